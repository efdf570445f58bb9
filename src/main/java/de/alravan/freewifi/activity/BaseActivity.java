/*
 * Base activity whose setLayout sets the content view and always returns true.
 */
package de.alravan.freewifi.activity;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    protected boolean setLayout(int resId) {
        setContentView(resId);
        return true;
    }
}
