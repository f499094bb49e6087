/*
 * Builds the account center on a shared layout view. It binds the buttons, wires them to
 * ObterexAccount and WindowManager actions, and shows optional buttons according to module and
 * account settings. It then calls reload to fill in the player's id and bound-account details, and
 * reload can run again later to refresh them on the same widgets. The constructor only ever makes
 * optional buttons visible; reload is the only place that hides any, namely bind for social
 * accounts and change password when email is off.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

public class UserCenterWindow extends BaseWindow {
    private static View view;

    private Button closeBtn;
    private Button bindBtn;
    private Button switchBtn;
    private Button changePasswordBtn;
    private Button supportBtn;
    private Button fanpageBtn;
    private  TextView logoutClickable;

    private TextView fpidField;
    private TextView boundInfoField;

    static {
        final Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater)activity.getBaseContext()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_user_center"), null);
    }

    public UserCenterWindow() {
        super(view = viewForCurrentActivity(view, "fp__account_user_center"), WindowId.UserCenter);

        final Activity activity = ContextUtils.getCurrentActivity();

        closeBtn = (Button)view.findViewById(
                ResourceUtils.getId(activity, "fp__account_close_button"));
        bindBtn = (Button)view.findViewById(
                ResourceUtils.getId(activity, "fp__account_bind_account_button"));
        switchBtn = (Button)view.findViewById(
                ResourceUtils.getId(activity, "fp__account_switch_account_button"));
        changePasswordBtn = (Button)view.findViewById(
                ResourceUtils.getId(activity, "fp__account_change_password_button"));

        supportBtn = (Button)view.findViewById(
                ResourceUtils.getId(activity, "fp__account_support_button"));

        fanpageBtn = (Button) view.findViewById(
                ResourceUtils.getId(activity, "fp__account_fanpage_button"));

        logoutClickable = (TextView)view.findViewById(ResourceUtils.getId(activity, "fp__account_logout_clickable"));
        fpidField = (TextView)view.findViewById(
                ResourceUtils.getId(activity, "fp__account_fpid"));
        boundInfoField = (TextView)view.findViewById(
                ResourceUtils.getId(activity, "fp__account_bound_info"));

        // Clears each button's text transformation so labels keep the case written in the
        // resources.
        closeBtn.setTransformationMethod(null);
        bindBtn.setTransformationMethod(null);
        switchBtn.setTransformationMethod(null);
        changePasswordBtn.setTransformationMethod(null);
        supportBtn.setTransformationMethod(null);
        fanpageBtn.setTransformationMethod(null);

        logoutClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onCloseUserCenter runs before logout, so the account object learns that the
                // center closed before the session ends.
                ObterexAccount.getInstance().onCloseUserCenter();
                ObterexAccount.getInstance().logout();
            }
        });
        bindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObterexAccount.getInstance().bind();
            }
        });
        switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().showSwitchAccount();
            }
        });
        changePasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().showChangePassword();
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queued account jobs run first, then the close is reported, and only after that
                // is the window dismissed.
                ObterexAccount.getInstance().runJobsInQueue();
                ObterexAccount.getInstance().onCloseUserCenter();
                dismiss();
            }
        });

        // The support button is shown and wired only when the helpshift module is enabled, and it
        // then asks the SDK to call helpshift.showFAQs with no arguments.
        if(ObterexSdk.isModuleEnabled("helpshift")){
            supportBtn.setVisibility(View.VISIBLE);
            supportBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ObterexSdk.callApi("helpshift.showFAQs", null);
                }
            });
        }

        if (ObterexAccount.getInstance().isEnableLogoutInUserCenter()) {
            logoutClickable.setVisibility(View.VISIBLE);
        }

        // The fanpage URL is read at click time, not when the button is set up, and opened with a
        // view intent from whichever activity is current at that moment.
        if(ObterexAccount.getInstance().isEnableFanpage()){
            fanpageBtn.setVisibility(View.VISIBLE);
            fanpageBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse(ObterexAccount.getInstance().getFanpageUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    ContextUtils.getCurrentActivity().startActivity(intent);
                }
            });
        }

        // reload must come after the fields above are bound, since it writes into fpidField,
        // boundInfoField and the buttons.
        reload();
    }

    @Override
    protected boolean canBeClosedByUser() {
        return true;
    }

    @Override
    public void reload() {
        ObterexAccount obterexAccount = ObterexAccount.getInstance();
        ObterexSession session = obterexAccount.getSession();
        // Any brace pair holding only digits, including an empty {}, is replaced with the current
        // fpid in braces, so the label can be refreshed repeatedly. For example, 'ID: {}' with
        // fpid 1024 becomes 'ID: {1024}', and a later reload with fpid 2048 turns it into 'ID:
        // {2048}'.
        fpidField.setText(fpidField.getText().toString()
                .replaceAll("\\{\\d*\\}", "{" + session.getFpid() + "}"));
        if (obterexAccount.isEnableBindAccountInUserCenter()) {

            // Guest and email accounts show their status and keep the bind button; any other type
            // is treated as social, shows platform and name, and hides bind. The whole block is
            // skipped when binding is disabled, leaving both widgets as they were.
            ObterexAccountType accountType = session.getAccountType();
            if(accountType.equals(ObterexAccountType.Express)){
                boundInfoField.setText("(Guest)");
                bindBtn.setVisibility(View.VISIBLE);
            }else if(accountType.equals(ObterexAccountType.Email)){
                boundInfoField.setText("("+session.getEmail()+")");
                bindBtn.setVisibility(View.VISIBLE);
            }else {
                boundInfoField.setText("(" + accountType.getSocialPlatform() + ":"
                        + session.getSnsName() + ")");
                bindBtn.setVisibility(View.GONE);
            }
        }

        if (obterexAccount.isEnableSwitchAccountInUserCenter()) {
            switchBtn.setVisibility(View.VISIBLE);
        }

        if (obterexAccount.isEnableChangePassword()) {
            changePasswordBtn.setVisibility(View.VISIBLE);
        }

        // This check runs after the change-password setting, so when email is hidden the button
        // stays gone even if change password is enabled.
        if(!ObterexAccount.getInstance().showEmail){
            changePasswordBtn.setVisibility(View.GONE);
        }
    }
}
