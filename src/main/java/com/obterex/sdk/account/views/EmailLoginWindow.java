/*
 * Email sign-in screen, built as the EmailLogin window. The constructor reuses or reinflates the
 * shared layout and clears the fields, focusing the email one. It sets the login button to check
 * the email format and a minimum password length before calling ObterexAccount.login as Email with
 * both values. The reset-password link opens the ResetPassword window. Unlike the default, the
 * window lets back() pop it even when it is the only one in the stack.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.content.Context;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class EmailLoginWindow extends BaseWindow {

    private static final int MIN_PASSWORD_LEN = 6;

    /**
     * Inflated on first use and again for each new activity; shared by every instance.
     */
    private static View view;

    static {
        Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater layoutInflater = (LayoutInflater)activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = layoutInflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_email_login"), null);
    }

    public EmailLoginWindow() {
        super(view = viewForCurrentActivity(view, "fp__account_email_login"), WindowId.EmailLogin);

        final Activity activity = ContextUtils.getCurrentActivity();

        final EditText emailField = (EditText)view.findViewById(ResourceUtils.getId(activity, "fp__account_email_field"));
        final EditText passwordField = (EditText)view.findViewById(ResourceUtils.getId(activity, "fp__account_password_field"));
        Button loginButton = (Button)view.findViewById(ResourceUtils.getId(activity, "fp__account_email_login_button"));
        TextView resetPasswordClickable = (TextView)view.findViewById(ResourceUtils.getId(activity, "fp__account_reset_password_clickable"));

        loginButton.setTransformationMethod(null);

        // Cleared per construction because the shared view keeps text from earlier instances.
        emailField.setText("");
        passwordField.setText("");
        emailField.requestFocus();

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();
                // Only the first failing check shows a toast. Example: a well-formed email with
                // password "12345" fails on length 5 < 6, while an empty or malformed email fails
                // first whatever the password.
                if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, ResourceUtils.getStringId(activity, "fp__account_error_invalid_email"), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (password.length() < MIN_PASSWORD_LEN) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, ResourceUtils.getStringId(activity, "fp__account_error_min_password_len"), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // The parameters use the same "email" and "password" keys as the email bind
                    // request in BindAccountWithEmailWindow.
                    Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put("email",  email);
                    parameters.put("password", password);
                    ObterexAccount.getInstance().login(ObterexAccountType.Email, parameters);
                }
            }
        });

        resetPasswordClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WindowManager.getInstance().showWindow(WindowId.ResetPassword);
            }
        });
    }

    @Override
    protected boolean canBeClosedByUser() {
        return true;
    }
}
