/*
 * Shows the password reset form on a shared layout view. The reset button checks the typed email
 * and passes a valid address to ObterexAccount.resetPassword. The two static callbacks report the
 * outcome as long toasts on the current activity: either a fixed completion message or the error's
 * localized text.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

public class ResetPasswordWindow extends BaseWindow {
    private static View view;
    static {
        final Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater)activity.getBaseContext()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_reset_password"), null);
    }

    public ResetPasswordWindow() {
        super(view = viewForCurrentActivity(view, "fp__account_reset_password"), WindowId.ResetPassword);

        final Activity activity = ContextUtils.getCurrentActivity();
        final Button resetBtn = (Button)view.findViewById(
                ResourceUtils.getId(activity, "fp__account_reset_button"));
        final EditText emailField = (EditText)view.findViewById(
                ResourceUtils.getId(activity, "fp__account_reset_email_field"));

        resetBtn.setTransformationMethod(null);

        // Emptying and focusing the field on each build keeps an address from an earlier instance
        // off the shared view and puts the cursor in place for typing.
        emailField.setText("");
        emailField.requestFocus();

        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailField.getText().toString();
                // An empty or non-matching address only shows a toast, and no reset is requested.
                if(email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, ResourceUtils.getStringId(activity,
                                            "fp__account_error_invalid_email"),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                } else {
                    ObterexAccount.getInstance().resetPassword(email);
                }
            }
        });
    }

    /**
     * The fpid argument is not used; the same completion message shows whatever it holds.
     */
    public static void onResetPasswordPending(String fpid) {
        Toast.makeText(ContextUtils.getCurrentActivity(),
                ResourceUtils.getStringId(ContextUtils.getCurrentActivity(),
                        "fp__account_reset_complete"),
                Toast.LENGTH_LONG)
                .show();
    }

    /**
     * The toast text comes entirely from the error, so its wording depends on the error's
     * localized message.
     */
    public static void onResetPasswordError(ObterexError error) {
        Toast.makeText(ContextUtils.getCurrentActivity(), error.getLocalizedErrorMsg(),
                Toast.LENGTH_LONG)
                .show();
    }
}
