/*
 * Form for binding an email address and password to the current account. The constructor reuses or
 * reinflates the shared layout, clears its three fields and focuses the email field. The button's
 * listener checks the input in a fixed order. It either shows one toast for the first failed check
 * or passes the email and password to ObterexAccount.bind as an Email account.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.content.Context;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class BindAccountWithEmailWindow extends BaseWindow {

    /**
     * Passwords shorter than this are rejected; exactly six characters pass.
     */
    private static final int MIN_PASSWORD_LEN = 6;

    /**
     * Inflated on first use and again for each new activity; shared by every instance.
     */
    private static View view;

    static {
        Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater layoutInflater = (LayoutInflater)activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = layoutInflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_bind_account_with_email"), null);
    }

    public BindAccountWithEmailWindow() {
        super(view = viewForCurrentActivity(view, "fp__account_bind_account_with_email"), WindowId.BindAccountWithEmail);

        final Activity activity = ContextUtils.getCurrentActivity();

        final EditText emailField = (EditText)view.findViewById(ResourceUtils.getId(activity, "fp__account_email_field"));
        final EditText passwordField = (EditText)view.findViewById(ResourceUtils.getId(activity, "fp__account_password_field"));
        final EditText confirmPasswordField = (EditText)view.findViewById(ResourceUtils.getId(activity, "fp__account_confirm_password_field"));
        Button bindBtn = (Button)view.findViewById(ResourceUtils.getId(activity, "fp__account_bind_with_email_button"));

        bindBtn.setTransformationMethod(null);

        // The shared view keeps text typed into an earlier instance, so the fields are cleared
        // each time a window is built.
        emailField.setText("");
        passwordField.setText("");
        confirmPasswordField.setText("");
        emailField.requestFocus();

        bindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = emailField.getText().toString();
                String password1 = passwordField.getText().toString();
                String password2 = confirmPasswordField.getText().toString();
                // Checks stop at the first failure: email format, then password length, then a
                // non-empty matching confirmation. Example: a well-formed email with password
                // "abc12" fails on length 5 < 6 and shows only the length toast.
                if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    // runOnUiThread runs the task at once when called on the UI thread, where
                    // click listeners run, so each toast shows immediately.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, ResourceUtils.getStringId(activity, "fp__account_error_invalid_email"), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (password1.length() < MIN_PASSWORD_LEN) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, ResourceUtils.getStringId(activity, "fp__account_error_min_password_len"), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (password2.isEmpty() || !password2.equals(password1)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, ResourceUtils.getStringId(activity, "fp__account_error_password_not_match"), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // Only the first password goes into the request; the confirmation is used
                    // solely for the match check above.
                    Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put("email",  email);
                    parameters.put("password", password1);
                    ObterexAccount.getInstance().bind(ObterexAccountType.Email, parameters);
                }
            }
        });
    }
}
