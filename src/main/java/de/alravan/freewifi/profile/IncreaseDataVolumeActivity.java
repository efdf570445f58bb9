/*
 * Shows the data volume screen with login and registration overlays. openLogin and openRegister
 * add LoginFragment or RegisterFragment to the overlay container and slide it up from below the
 * bottom edge. The fragments report back through the two listener methods. A registration leads
 * straight into the login overlay, and a login closes the screen.
 */
package de.alravan.freewifi.profile;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import de.alravan.freewifi.R;
import de.alravan.freewifi.activity.BaseActivity;
import de.alravan.freewifi.profile.account.LoginFragment;
import de.alravan.freewifi.profile.account.RegisterFragment;

import org.json.JSONObject;

public class IncreaseDataVolumeActivity extends BaseActivity implements LoginFragment.LoginInteractionListener, RegisterFragment.RegisterInteractionListener {

    @Override
    public void onLoginSuccess(JSONObject response) {
        Log.d("IncreaseDataVolume", "onLoginSuccess");
        // A successful login ends this screen and returns to the one that opened it; the response
        // itself is not read here.
        finish();
    }

    @Override
    public void onRegisterSuccess() {
        Log.d("IncreaseDataVolume", "onRegisterSuccess");
        // After registering, the user still has to log in, so the login overlay is added on top.
        openLogin(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.activity_datavolume);

        findViewById(R.id.back_button)
                .setOnClickListener(v -> {
                    finish();
                    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_right_out);
                });
    }

    /**
     * Click handler whose View argument is never read, which is why onRegisterSuccess can pass
     * null.
     */
    public void openLogin(View v) {
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.overlayFragment, new LoginFragment());
        ft.commit();
        RelativeLayout layout = findViewById(R.id.overlayFragment);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Starts the overlay one full display height below its place (for example 1920 pixels on a
        // 1920-pixel-tall display), then animates translationY to 0 over 250 ms.
        layout.setTranslationY(displayMetrics.heightPixels);
        layout.setVisibility(View.VISIBLE);
        ObjectAnimator animation = ObjectAnimator.ofFloat(layout, "TranslationY", 0f);
        animation.setDuration(250);
        animation.start();
    }

    /**
     * Same slide-up as openLogin, with RegisterFragment in the overlay.
     */
    public void openRegister(View v) {
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.overlayFragment, new RegisterFragment());
        ft.commit();
        RelativeLayout layout = findViewById(R.id.overlayFragment);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        layout.setTranslationY(displayMetrics.heightPixels);
        layout.setVisibility(View.VISIBLE);
        ObjectAnimator animation = ObjectAnimator.ofFloat(layout, "TranslationY", 0f);
        animation.setDuration(250);
        animation.start();
    }
}
