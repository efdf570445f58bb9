/*
 * Shows an overlay that subscribes an e-mail address to the hotspot. Pressing the register button
 * builds the subscribe request and passes it to Hotspot.subscribe, with this fragment as the
 * callback. onSubscribeResponse shows an invalid-address error on the field, or on a mail-sent
 * info code plays a success sequence and notifies the host after about 2300 ms. The host activity
 * must implement RegisterInteractionListener; onAttach and onDetach keep the listener field in
 * step with attachment.
 */
package de.alravan.freewifi.profile.account;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.alravan.freewifi.Hotspot;
import de.alravan.freewifi.R;
import de.alravan.freewifi.SubscribeListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterFragment extends Fragment implements SubscribeListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach; the delayed success step skips the
     * call when it is null.
     */
    private RegisterInteractionListener listener;

    private EditText emailField;
    private View progressView;

    /**
     * Only a completely empty field is skipped. Whitespace or a malformed address is sent, and the
     * server's error code must reject it.
     */
    private void submitEmail() {
        String email = emailField.getText().toString();
        if (email.equals("")) {
            return;
        }
        progressView.setVisibility(View.VISIBLE);
        Log.d("Register", "email: " + email);

        // Both policy flags are always sent as true, and the address goes in email_address with
        // type mail.
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("action", "subscribe");
        queryParams.put("policy_accept", "true");
        queryParams.put("connect_policy_accept", "true");
        queryParams.put("email_address", email);
        queryParams.put("type", "mail");

        Hotspot.subscribe(queryParams, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);

        // The close button hides the overlay the same way as the login screen: it slides the
        // overlay down by the screen height in 250 ms, then hides it, resets its offset to 0 and
        // removes this fragment.
        rootView.findViewById(R.id.overlay_close_button).setOnClickListener(view -> {
            final View target = ((View)container.getParent()).findViewById(R.id.overlayFragment);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;
            target.animate().translationY(height).setDuration(250).withEndAction(new Runnable() {
                @Override
                public void run() {
                    target.setVisibility(View.GONE);
                    target.setTranslationY(0);
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.remove(RegisterFragment.this);
                    fragmentTransaction.commit();
                }
            });
        });
        rootView.findViewById(R.id.registerButton).setOnClickListener(v -> submitEmail());

        emailField = rootView.findViewById(R.id.register_email);
        progressView = rootView.findViewById(R.id.progress);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time so that listener never holds a wrong type later.
        if (context instanceof RegisterInteractionListener) {
            listener = (RegisterInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnRegisterInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSubscribeResponse(String response) {
        progressView.setVisibility(View.GONE);
        try {
            JSONObject result = new JSONObject(response);
            // Only the invalid-address code shows an error, on the e-mail field. Any other error
            // code ends the call silently, with just the progress view hidden.
            if (result.has("error")) {
                switch (result.getJSONObject("error").getString("code")) {
                    case "error_subscribe_invalid-email-address":
                        emailField.setError(getString(R.string.register_email_invalid));
                        break;
                    default:
                }
                return;
            }

            // A response without an info object throws and is only logged. Of the info codes, only
            // mail-send and mail-resend lead to the success panel; any other returns with no
            // visible change.
            String code = result.getJSONObject("info").getString("code");
            if (!(code.equals("info_mail-subscribe_mail-send") || code.equals("info_mail-subscribe_mail-resend"))) {
                return;
            }

            // The success text is formatted with the address read from the field at response time,
            // which can differ from the one that was sent.
            final View target = getView().findViewById(R.id.overlayFragmentInner);
            ((TextView) target.findViewById(R.id.success_text)).setText(getString(R.string.register_complete, emailField.getText()));
            {
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int height = displaymetrics.heightPixels;
                target.setTranslationY(height);
                target.setVisibility(View.VISIBLE);
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(target, "TranslationY", 0);
                objectAnimator.setDuration(300);
                objectAnimator.start();
            }
            final Interpolator interpolator = PathInterpolatorCompat.create(0.25f, 0.1f, 0.25f, 1f);
            final ImageView icon = getView().findViewById(R.id.success_icon);
            final View text = getView().findViewById(R.id.success_text);
            // The icon scale and the text fade all run 300 ms with a bounce after a 500 ms delay,
            // so all are complete at 800 ms.
            icon.setScaleX(0);
            icon.setScaleY(0);
            text.setAlpha(0);
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(icon, "scaleX", 1f);
            objectAnimator.setDuration(300);
            objectAnimator.setInterpolator(new BounceInterpolator());
            objectAnimator.setStartDelay(500);
            objectAnimator.start();
            objectAnimator = ObjectAnimator.ofFloat(icon, "scaleY", 1f);
            objectAnimator.setDuration(300);
            objectAnimator.setInterpolator(new BounceInterpolator());
            objectAnimator.setStartDelay(500);
            objectAnimator.start();
            objectAnimator = ObjectAnimator.ofFloat(text, "alpha", 1f);
            objectAnimator.setDuration(300);
            objectAnimator.setInterpolator(new BounceInterpolator());
            objectAnimator.setStartDelay(500);
            objectAnimator.start();
            // After 2000 ms the panel is animated to alpha 1 for 300 ms, then made transparent,
            // and the host is told. Unlike the login screen, this fragment does not close itself.
            new Handler().postDelayed(() -> target.animate().alpha(1f).setInterpolator(interpolator).setDuration(300).withEndAction(() -> {
                target.setAlpha(0);
                // Once the screen is left the fragment is detached and listener is null.
                if (listener != null) {
                    listener.onRegisterSuccess();
                }
            }), 2000);

        } catch (Exception e) {
            Log.e("Register", "Fehler in subscribeComfortWifi", e);
        }
    }

    @Override
    public void onSubscribeError() {
        // Only the progress view is hidden; no error appears on the field.
        progressView.setVisibility(View.GONE);
    }

    public interface RegisterInteractionListener {

        void onRegisterSuccess();

    }
}
