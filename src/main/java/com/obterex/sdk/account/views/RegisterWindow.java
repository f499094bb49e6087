/*
 * Shows the email registration form on a shared layout view and clears its three fields each time
 * a window is built. When the register button is pressed, it checks the input and only then hands
 * the email and password to ObterexAccount.register. The checks run in a fixed order (email
 * format, password length, then confirmation), and only the first failure is reported as a short
 * toast. Nothing is sent until all three checks pass.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

public class RegisterWindow extends BaseWindow {
    /**
     * Passwords shorter than this many characters are rejected; a password of exactly six
     * characters passes.
     */
    private static final int MIN_PASSWORD_LEN = 6;

    private static View view;
    static {
        final Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater)activity.getBaseContext()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_register"), null);
    }

    public RegisterWindow() {
        super(view = viewForCurrentActivity(view, "fp__account_register"), WindowId.Register);

        final Activity activity = ContextUtils.getCurrentActivity();
        final EditText emailField = (EditText)view.findViewById(
                ResourceUtils.getId(activity, "fp__account_email_field"));
        final EditText passwordField = (EditText)view.findViewById(
                ResourceUtils.getId(activity, "fp__account_password_field"));
        final EditText confirmPasswordField = (EditText)view.findViewById(
                ResourceUtils.getId(activity, "fp__account_confirm_password_field"));
        final Button registerBtn = (Button)view.findViewById(
                ResourceUtils.getId(activity, "fp__account_register_button"));

        registerBtn.setTransformationMethod(null);

        // The fields are emptied because the view is shared, so text typed into an earlier
        // instance would otherwise still be showing.
        emailField.setText("");
        passwordField.setText("");
        confirmPasswordField.setText("");

        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailField.getText().toString();
                final String password = passwordField.getText().toString();
                final String confirmPassword = confirmPasswordField.getText().toString();

                // The email is tested exactly as typed, without trimming, and must fully match the
                // platform email pattern, so an address with a leading space fails.
                if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, ResourceUtils.getStringId(activity,
                                            "fp__account_error_invalid_email"),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                } else if (password.length() < MIN_PASSWORD_LEN) {
                    // Reached only with a valid email. For example, the password "abc" has length
                    // 3, which is under 6, so this toast shows.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, ResourceUtils.getStringId(activity,
                                            "fp__account_error_min_password_len"),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                } else if (confirmPassword.isEmpty() || !confirmPassword.equals(password)) {
                    // The confirmation must be non-empty and equal the password exactly, including
                    // case.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, ResourceUtils.getStringId(activity,
                                            "fp__account_error_password_not_match"),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                } else {
                    // Only input that passed all three checks gets here; the result of registering
                    // is handled by ObterexAccount, not by this window.
                    ObterexAccount.getInstance().register(email, password);
                }

            }
        });
    }

    /**
     * Returning true marks this window as one the user may close; the main login window does not
     * override this.
     */
    @Override
    protected boolean canBeClosedByUser() {
        return true;
    }
}
