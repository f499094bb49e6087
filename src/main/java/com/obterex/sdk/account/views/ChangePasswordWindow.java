/*
 * Form for changing the account password, plus static callbacks that report the outcome with
 * toasts. The constructor reuses or reinflates the shared layout and clears the old, new and
 * confirm fields. It then sets the button to validate them before calling
 * ObterexAccount.changePassword with the old password and the first new entry.
 * onChangePasswordPending and onChangePasswordError each show a long toast on the current
 * activity: a fixed success message or the error's localized text.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

public class ChangePasswordWindow extends BaseWindow {

    /**
     * Applies to the old password as well as both new entries.
     */
    private static final int MIN_PASSWORD_LEN = 6;

    /**
     * Inflated on first use and again for each new activity; shared by every instance.
     */
    private static View view;

    static {
        Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater layoutInflater = (LayoutInflater)activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = layoutInflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_change_password"), null);
    }

    public ChangePasswordWindow() {
        super(view = viewForCurrentActivity(view, "fp__account_change_password"), WindowId.ChangePassword);

        final Activity activity = ContextUtils.getCurrentActivity();

        final EditText oldPasswordField = (EditText)view.findViewById(ResourceUtils.getId(activity, "fp__account_old_password_field"));
        final EditText newPasswordField = (EditText)view.findViewById(ResourceUtils.getId(activity, "fp__account_new_password_field"));
        final EditText confirmPasswordField = (EditText)view.findViewById(ResourceUtils.getId(activity, "fp__account_re_enter_new_password_field"));
        Button changePasswordBtn = (Button)view.findViewById(ResourceUtils.getId(activity, "fp__account_change_password_button"));

        changePasswordBtn.setTransformationMethod(null);

        // Cleared on each construction because the shared view would otherwise keep text typed
        // into an earlier instance.
        oldPasswordField.setText("");
        newPasswordField.setText("");
        confirmPasswordField.setText("");

        changePasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String oldPassword = oldPasswordField.getText().toString();
                String newPassword1 = newPasswordField.getText().toString();
                String newPassword2 = confirmPasswordField.getText().toString();

                // Any empty field shows the minimum-length message, the same toast as a too-short
                // entry. Example: old "secret1", new "abc123", confirm "abc124" pass both length
                // checks (7, 6, 6) and fail only on the mismatch.
                if (oldPassword.isEmpty() || newPassword1.isEmpty() || newPassword2.isEmpty()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, ResourceUtils.getStringId(activity, "fp__account_error_min_password_len"), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (oldPassword.length() < MIN_PASSWORD_LEN || newPassword1.length() < MIN_PASSWORD_LEN || newPassword2.length() < MIN_PASSWORD_LEN) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, ResourceUtils.getStringId(activity, "fp__account_error_min_password_len"), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (newPassword2.isEmpty() || !newPassword2.equals(newPassword1)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, ResourceUtils.getStringId(activity, "fp__account_error_password_not_match"), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // Only the first new entry is sent; the confirmation serves the match check
                    // above.
                    ObterexAccount.getInstance().changePassword(oldPassword, newPassword1);
                }
            }
        });
    }

    /**
     * Shows the password-changed message from resources as a long toast on the current activity.
     */
    public static void onChangePasswordPending(String fpid) {
        Toast.makeText(ContextUtils.getCurrentActivity(), ResourceUtils.getStringId(ContextUtils.getCurrentActivity(), "fp__account_change_password_changed"), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the failure's localized message as a long toast on the current activity.
     */
    public static void onChangePasswordError(ObterexError error) {
        Toast.makeText(ContextUtils.getCurrentActivity(), error.getLocalizedErrorMsg(), Toast.LENGTH_LONG).show();
    }
}
