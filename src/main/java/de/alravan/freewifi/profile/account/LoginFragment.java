/*
 * Shows a login overlay that signs the user in to the hotspot. Pressing the login button shows a
 * progress view and calls Hotspot.disconnect. When the disconnect finishes or fails,
 * onDisconnectResponse calls Hotspot.authenticate with the current field contents. onAuthResponse
 * then either marks both fields with an error, or stores the credentials and plays a success
 * sequence that finally notifies the host and closes the overlay. The host activity must implement
 * LoginInteractionListener; onAttach and onDetach keep loginListener in step with attachment.
 */
package de.alravan.freewifi.profile.account;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.alravan.freewifi.AuthListener;
import de.alravan.freewifi.DisconnectListener;
import de.alravan.freewifi.Hotspot;
import de.alravan.freewifi.R;

import org.json.JSONObject;

public class LoginFragment extends Fragment implements AuthListener, DisconnectListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach. A null value means the fragment is
     * no longer attached, which the delayed success step checks before calling it.
     */
    private LoginInteractionListener loginListener;
    /**
     * Kept so the success path can reuse the close animation by calling callOnClick on it.
     */
    private View closeButton;

    private EditText usernameField;
    private EditText passwordField;
    private View progressView;

    /**
     * No empty-field check is made, so blank credentials are sent too. The progress view stays
     * visible until onAuthResponse or onAuthError hides it.
     */
    private void attemptLogin() {
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        progressView.setVisibility(View.VISIBLE);
        // Disconnect first; authentication follows in onDisconnectResponse
        Hotspot.disconnect(username, password, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        closeButton = rootView.findViewById(R.id.overlay_close_button);
        closeButton.setOnClickListener(view -> {
            // The overlay container is looked up in the parent of the fragment's container, so the
            // whole overlay slides away and not just this fragment's layout.
            final View target = ((View)container.getParent()).findViewById(R.id.overlayFragment);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;
            // Sliding by the full screen height moves the overlay just past the bottom edge. After
            // 250 ms it is hidden, its offset is reset to 0 so a later show starts in place, and
            // this fragment is removed.
            target.animate().translationY(height).setDuration(250).withEndAction(() -> {
                target.setVisibility(View.GONE);
                target.setTranslationY(0);
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(LoginFragment.this);
                fragmentTransaction.commit();
            });
        });

        View loginButton = rootView.findViewById(R.id.loginButton);
        usernameField = rootView.findViewById(R.id.login_username);
        passwordField = rootView.findViewById(R.id.login_password);

        loginButton.setOnClickListener(v -> attemptLogin());

        progressView = rootView.findViewById(R.id.progress);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time so that loginListener never holds a wrong type later; a host
        // without the interface crashes here.
        if (context instanceof LoginInteractionListener) {
            loginListener = (LoginInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnLoginInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        loginListener = null;
    }

    @Override
    public void onDisconnectResponse(String response) {
        Log.v("Login", String.valueOf(response));
        // The fields are read again here, so text edited while the disconnect was running is what
        // gets authenticated.
        Hotspot.authenticate(usernameField.getText().toString(), passwordField.getText().toString(), this);
    }

    @Override
    public void onDisconnectError() {
        Log.e("Login", "Disconnect Error");
        // A failed disconnect is treated as a finished one with a null response, so authentication
        // is still attempted and the log shows the text null.
        onDisconnectResponse(null);
    }

    @Override
    public void onAuthResponse(String response) {
        progressView.setVisibility(View.GONE);
        try {
            final String username = usernameField.getText().toString();
            final String password = passwordField.getText().toString();
            // A response that is not valid JSON, or an error object without a code, throws and
            // lands in the outer catch, which only logs. The progress view is already hidden, so
            // the user sees nothing else.
            final JSONObject result = new JSONObject(response);
            // Any error is a failed login. A used-up volume is named as such, every other error as
            // a wrong username or password.
            if (result.has("error")) {
                String message = getString(result.getJSONObject("error").getString("code").equals("error_logon_volume-quota-reached-detail")
                        ? R.string.datavolume_consumed : R.string.login_invalid);
                usernameField.setError(message);
                passwordField.setError(message);
                return;
            }

            // Credentials are stored per mandant: for a mandant m the keys are m_login and
            // m_password. apply writes in the background, so this call does not block.
            SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
            String mandant = Hotspot.getMandant();
            prefs.edit()
                    .putString(mandant + "_login", username)
                    .putString(mandant + "_password", password)
                    .apply();

            // The success panel starts one screen height below its place and slides up to offset 0
            // in 300 ms.
            final View target = getView().findViewById(R.id.overlayFragmentInner);
            ((TextView) target.findViewById(R.id.success_text)).setText(getString(R.string.login_complete));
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
            // Icon and text start invisible. All three animations wait 500 ms, so the icon reaches
            // full size with an overshoot at 1000 ms and the text is fully shown at 800 ms.
            icon.setScaleX(0);
            icon.setScaleY(0);
            text.setAlpha(0);
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(icon, "scaleX", 1f);
            objectAnimator.setDuration(500);
            objectAnimator.setInterpolator(new OvershootInterpolator());
            objectAnimator.setStartDelay(500);
            objectAnimator.start();
            objectAnimator = ObjectAnimator.ofFloat(icon, "scaleY", 1f);
            objectAnimator.setDuration(500);
            objectAnimator.setInterpolator(new OvershootInterpolator());
            objectAnimator.setStartDelay(500);
            objectAnimator.start();
            objectAnimator = ObjectAnimator.ofFloat(text, "alpha", 1f);
            objectAnimator.setDuration(300);
            objectAnimator.setInterpolator(new BounceInterpolator());
            objectAnimator.setStartDelay(500);
            objectAnimator.start();
            // At 2000 ms the earlier animations are done. The panel is then animated to alpha 1
            // for 300 ms, and only at its end, about 2300 ms after the response, is the host told
            // and the overlay closed.
            new Handler().postDelayed(() -> {
                try {
                    JSONObject user = result.getJSONObject("user");
                    target.animate().alpha(1f).setInterpolator(interpolator).setDuration(300).withEndAction(() -> {
                        // Once the screen is left the fragment is detached and there is no one to tell.
                        if (loginListener == null) {
                            return;
                        }
                        target.setAlpha(0);
                        loginListener.onLoginSuccess(user);
                        //Close
                        closeButton.callOnClick();
                    });
                } catch (Exception e) {
                    Log.e("Login", "Fehler in onLoginSuccess", e);
                }
            }, 2000);

        } catch (Exception e) {
            Log.e("Login", "Fehler in authenticateComfortWifi", e);
        }
    }

    @Override
    public void onAuthError() {
        // Only the progress view is hidden; no error appears on the fields.
        Log.e("Login", "Authenticate Error");
        progressView.setVisibility(View.GONE);
    }

    public interface LoginInteractionListener {

        /**
         * Receives the user object taken from the authentication response.
         */
        void onLoginSuccess(JSONObject user);

    }
}
