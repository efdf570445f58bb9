/*
 * Shows a first-run consent screen with two checkboxes, each beside a text whose embedded link
 * opens a document in FAQActivity. Each check change recolours its label and calls
 * updateNextButtonState, which enables the next button only while both boxes are checked. Tapping
 * next stores the current time under a per-mandant key in the "settings" preferences, then opens
 * SplashScreenActivity and finishes. The button's clickable flag doubles as the record of whether
 * it is currently shown as enabled.
 */
package de.alravan.freewifi.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.CheckBox;
import android.widget.TextView;

import de.alravan.freewifi.Hotspot;
import de.alravan.freewifi.R;
import de.alravan.freewifi.profile.FAQActivity;

public class FirstRunActivity extends BaseActivity {

    private CheckBox termsCheckBox;
    private CheckBox privacyCheckBox;
    private View nextButton;

    // Fades the next button in once both checkboxes are checked, and out again otherwise.
    private void updateNextButtonState() {
        if (termsCheckBox.isChecked() && privacyCheckBox.isChecked()) {
            // Already clickable means the fade-in has already run, so returning here stops every
            // later check change from restarting the animation.
            if (nextButton.isClickable())
                return;
            // Setting the start alpha first makes the animation always run from the disabled level
            // 0.5, because ofFloat with one value animates from the view's current alpha.
            nextButton.setAlpha(0.5f);

            // Cubic Bezier easing with control points (0.25, 0.1) and (0.25, 1); the fade-out
            // below uses the same curve.
            Interpolator interpolator = PathInterpolatorCompat.create(0.25f, 0.1f, 0.25f, 1);
            ObjectAnimator oa = ObjectAnimator.ofFloat(nextButton, "Alpha", 1);
            oa.setDuration(300);
            oa.setInterpolator(interpolator);
            oa.start();

            // This flag is what the early returns read, so it must change in step with the visible
            // state.
            nextButton.setClickable(true);
        } else {
            if (!nextButton.isClickable())
                return;
            nextButton.setAlpha(1.0f);

            Interpolator interpolator = PathInterpolatorCompat.create(0.25f, 0.1f, 0.25f, 1);
            ObjectAnimator oa = ObjectAnimator.ofFloat(nextButton, "Alpha", 0.5f);
            oa.setDuration(300);
            oa.setInterpolator(interpolator);
            oa.start();

            nextButton.setClickable(false);
        }
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.activity_firstrun);
        termsCheckBox = findViewById(R.id.nutzungsbedingungenCheckBox);
        TextView termsLink = findViewById(R.id.nutzungsbedingungenLink);
        privacyCheckBox = findViewById(R.id.datenschutzCheckBox);
        TextView privacyLink = findViewById(R.id.datenschutzLink);
        nextButton = findViewById(R.id.weiterButton);

        ((TextView) findViewById(R.id.wifi_name_firstrun)).setText(Hotspot.getWifiName());

        final String mandant = Hotspot.getMandant();
        nextButton.setOnClickListener(v -> {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            // commit() writes synchronously rather than in the background, so the value is stored
            // before the activity finishes; the SuppressLint on onCreate silences the lint warning
            // for this. The time is whole seconds, e.g. 1,700,000,000,123 ms becomes
            // 1,700,000,000.
            SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
            prefs.edit().putLong(mandant + "_firstRunCompleteDate",
                    System.currentTimeMillis() / 1000).commit();
            Intent intent = new Intent(this, SplashScreenActivity.class);
            // If a SplashScreenActivity instance already exists in the task, the activities above
            // it are cleared instead of a second copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
        // setOnClickListener marks the view clickable, so this call must come after it, or the
        // button would start enabled while both boxes are unchecked.
        nextButton.setClickable(false);

        termsCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            compoundButton.setBackgroundResource(isChecked ? R.drawable.icon_checkbox_checked : R.drawable.icon_checkbox);
            termsLink.setTextColor(ContextCompat.getColor(this, isChecked ? R.color.black100 : R.color.black30));
            updateNextButtonState();
        });
        SpannableString termsText = new SpannableString(getString(R.string.nutzungsbedingungen_link));
        // The span covers characters 13 up to 45 (end exclusive) of the string resource; these
        // offsets must fit the resource text, because setSpan throws if the string is shorter than
        // 45 characters.
        termsText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(FirstRunActivity.this, FAQActivity.class);
                // The "FILENAME" extra passes the terms document from Hotspot to FAQActivity.
                intent.putExtra("FILENAME", Hotspot.getAgbFile());
                startActivity(intent);
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_left_out);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the span's default link colour but removes the underline.
                ds.setUnderlineText(false);
            }
        }, 13, 45, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Taps outside the span toggle the checkbox. Taps on the span are handled by
        // LinkMovementMethod, which leaves the link selected, so they reach this listener too but
        // toggle nothing.
        termsLink.setOnClickListener(v -> {
            Log.d("FirstRun", "onClick");
            if (termsLink.getSelectionStart() == -1) {
                termsCheckBox.setChecked(!termsCheckBox.isChecked());
            }
        });
        termsLink.setText(termsText);
        // Without LinkMovementMethod the TextView would not send taps to the ClickableSpan, and
        // the link would do nothing.
        termsLink.setMovementMethod(LinkMovementMethod.getInstance());
        // Colour of the highlight shown on the link text while it is selected.
        termsLink.setHighlightColor(ContextCompat.getColor(this, R.color.colorPrimary));

        privacyCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            compoundButton.setBackgroundResource(isChecked ? R.drawable.icon_checkbox_checked : R.drawable.icon_checkbox);
            privacyLink.setTextColor(ContextCompat.getColor(this, isChecked ? R.color.black100 : R.color.black30));
            updateNextButtonState();
        });
        SpannableString privacyText = new SpannableString(getString(R.string.datenschutz_link));
        // Same span setup as for the terms, but over characters 13 up to 33; the privacy string
        // resource must be at least 33 characters long.
        privacyText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(FirstRunActivity.this, FAQActivity.class);
                intent.putExtra("FILENAME", Hotspot.getDsFile());
                startActivity(intent);
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_left_out);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, 13, 33, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Uses the same selection check as the terms text above, so only taps outside the link
        // toggle the privacy checkbox.
        privacyLink.setOnClickListener(v -> {
            Log.d("FirstRun", "onClick");
            if (privacyLink.getSelectionStart() == -1) {
                privacyCheckBox.setChecked(!privacyCheckBox.isChecked());
            }
        });
        privacyLink.setText(privacyText);
        privacyLink.setMovementMethod(LinkMovementMethod.getInstance());
        privacyLink.setHighlightColor(ContextCompat.getColor(this, R.color.colorPrimary));
    }
}
