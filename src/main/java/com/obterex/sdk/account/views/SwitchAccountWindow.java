package com.obterex.sdk.account.views;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

/**
 * Lets a logged-in player leave for another account: a new guest account, the email login or an
 * enabled social type. The current login ends first, since login() returns at once while a user
 * is logged in.
 */
public class SwitchAccountWindow extends BaseWindow {
    private static View view;

    static {
        final Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_switch_account"), null);
    }

    public SwitchAccountWindow() {
        super(view = viewForCurrentActivity(view, "fp__account_switch_account"), WindowId.SwitchAccount);

        final Activity activity = ContextUtils.getCurrentActivity();

        Button newGuestBtn = (Button) view.findViewById(
                ResourceUtils.getId(activity, "fp__account_switch_new_guest_button"));
        Button emailLoginBtn = (Button) view.findViewById(
                ResourceUtils.getId(activity, "fp__account_switch_email_login_button"));
        LinearLayout socialLy = (LinearLayout) view.findViewById(
                ResourceUtils.getId(activity, "fp__account_switch_social_layout"));

        newGuestBtn.setTransformationMethod(null);
        emailLoginBtn.setTransformationMethod(null);
        newGuestBtn.setVisibility(ObterexAccount.getInstance().showGuest ? View.VISIBLE : View.GONE);
        emailLoginBtn.setVisibility(ObterexAccount.getInstance().showEmail ? View.VISIBLE : View.GONE);

        newGuestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leaveCurrentAccount();
                ObterexAccount.getInstance().createNewExpressAccount();
            }
        });

        emailLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leaveCurrentAccount();
                ObterexAccount.getInstance().loginEmail();
            }
        });

        // One button for each social type whose helper the social module enables. The view is
        // shared, so the buttons of an earlier window are removed first.
        socialLy.removeAllViews();
        for (final ObterexAccountType type : ObterexAccountType.values()) {
            if (type.getGroup().equals(ObterexAccountType.Group.Social)
                    && ObterexSdk.isModuleHelperEnabled("social", type.getSocialType())) {
                Button socialBtn = new Button(activity);
                socialBtn.setText(type.name());
                socialBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        leaveCurrentAccount();
                        ObterexAccount.getInstance().login(type);
                    }
                });
                socialLy.addView(socialBtn);
            }
        }
    }

    /**
     * Logs out and closes every account window, this one included, wherever it was opened from.
     */
    private static void leaveCurrentAccount() {
        ObterexAccount.getInstance().logout();
        WindowManager.getInstance().clearWindows();
    }
}
