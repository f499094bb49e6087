/*
 * Builds the account-mismatch window. Its layout is inflated once when the class loads. Each new
 * window passes the shared view through viewForCurrentActivity, wires its two buttons and hands
 * either choice to the ObterexAccount singleton.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

/**
 * Shown when the social account signed in again differs from the bound one: continue signs in
 * with the new one, cancel asks for the social login again.
 */
public class AccountMismatchWindow extends BaseWindow {
    /**
     * Shared by every instance, and reassigned by each constructor before its buttons are looked
     * up.
     */
    private static View view;

    static {
        // Runs on first use of the class, so a current activity must exist by then or the
        // inflation fails.
        final Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_account_mismatch"), null);
    }

    public AccountMismatchWindow() {
        // The assignment happens inside the super call, so the lookups below search the same view
        // that BaseWindow was given.
        super(view = viewForCurrentActivity(view, "fp__account_account_mismatch"), WindowId.AccountMismatch);

        final Activity activity = ContextUtils.getCurrentActivity();

        Button continueBtn = (Button) view.findViewById(
                ResourceUtils.getId(activity, "fp__account_mismatch_continue_button"));
        Button cancelBtn = (Button) view.findViewById(
                ResourceUtils.getId(activity, "fp__account_mismatch_cancel_button"));

        // Clearing the transformation method shows the labels as written, with no transformation
        // such as the upper-casing a theme may apply.
        continueBtn.setTransformationMethod(null);
        cancelBtn.setTransformationMethod(null);

        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObterexAccount.getInstance().onAccountMismatchContinue();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObterexAccount.getInstance().onAccountMismatchCancel();
            }
        });
    }
}
