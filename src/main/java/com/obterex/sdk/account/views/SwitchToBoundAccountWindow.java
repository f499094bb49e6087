/*
 * Offers a choice between carrying on with quick play and logging in again with the social account
 * named in the current session. Its alert and button texts are built from string templates whose
 * {} placeholders are filled from the session's platform and name. The two buttons call
 * ObterexAccount's cancel and re-login methods.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import java.util.regex.Matcher;

public class SwitchToBoundAccountWindow extends BaseWindow {
    private static View view;

    static {
        final Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_switch_to_bound_account"), null);
    }

    public SwitchToBoundAccountWindow() {
        super(view = viewForCurrentActivity(view, "fp__account_switch_to_bound_account"), WindowId.SwitchToBoundAccount);

        final Activity activity = ContextUtils.getCurrentActivity();

        final TextView switchAlert = (TextView) view.findViewById(
                ResourceUtils.getId(activity, "fp__account_bound_switch_alert"));
        final Button quickPlayBtn = (Button) view.findViewById(
                ResourceUtils.getId(activity, "fp__account_bound_quick_play_anyway_button"));
        final Button socialLoginBtn = (Button) view.findViewById(
                ResourceUtils.getId(activity, "fp__account_bound_play_with_bound_account_button"));

        quickPlayBtn.setTransformationMethod(null);
        socialLoginBtn.setTransformationMethod(null);

        // Session values are read once at construction, so the texts show the session as it was
        // when the window was built.
        ObterexSession session = ObterexAccount.getInstance().getSession();
        String snsPlatform = session.getSnsPlatform();
        String snsName = session.getSnsName();

        // Placeholders are filled left to right with platform, name, platform. For example, with
        // platform Facebook and name Player$1, the template 'Use {} account {}? Log in with {}'
        // becomes 'Use Facebook account Player$1? Log in with Facebook'. Quoting the name stops a
        // $ or backslash in it from being read as a group reference.
        String switchAlertText = activity.getString(ResourceUtils.getStringId(activity, "fp__account_bound_switch_alert"))
                .replaceFirst("\\{\\}", snsPlatform).replaceFirst("\\{\\}", Matcher.quoteReplacement(snsName))
                .replaceFirst("\\{\\}", snsPlatform);
        switchAlert.setText(switchAlertText);
        // Unlike the alert, every placeholder in the button label is replaced with the platform.
        socialLoginBtn.setText(activity.getString(ResourceUtils.getStringId(activity, "fp__account_bound_play_with_bound_account"))
                .replaceAll("\\{\\}", snsPlatform));

        quickPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObterexAccount.getInstance().onSwitchToSocialLoginCancel();
            }
        });

        socialLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObterexAccount.getInstance().socialReLogin();
            }
        });
    }
}
