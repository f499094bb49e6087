/*
 * Builds the main login screen on a layout view that all instances share. Each login button calls
 * ObterexAccount.login with its own account type, and the register and email-login links open
 * WindowManager windows. The constructor reads the guest and email flags from ObterexAccount and
 * the social type names from ObterexSdk, then turns those names into a set of account types.
 * setButtonsVisibility uses that set to show one large social button, two small buttons under a
 * heading, or none. Because the view is static, any visibility one instance sets stays on the view
 * until a later instance changes it.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainLoginWindow extends BaseWindow {
    /**
     * Inflated when the class loads, and again when a window is built for another activity than
     * the one it was inflated for. Every instance binds its widgets and listeners onto this view.
     */
    private static View view;

    private LinearLayout emailLy;
    private Button expressLoginBtn;
    private Button fbLargeLoginBtn;
    private Button wcLargeLoginBtn;
    private Button gpLargeLoginBtn;
    private ImageButton fbSmallLoginBtn;
    private ImageButton gpSmallLoginBtn;

    static {
        final Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_main_login"), null);

    }

    public MainLoginWindow() {
        // The shared view is replaced by whatever viewForCurrentActivity returns before it reaches
        // BaseWindow, so the lookups below and setButtonsVisibility all work on the view this
        // window was built with.
        super(view = viewForCurrentActivity(view, "fp__account_main_login"), WindowId.MainLogin);

        final Activity activity = ContextUtils.getCurrentActivity();

        emailLy = (LinearLayout)view.findViewById(ResourceUtils.getId(activity, "email_layout"));

        expressLoginBtn = (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_express_login_button"));
        fbLargeLoginBtn = (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_fb_large_login_button"));
        gpLargeLoginBtn = (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_gp_large_login_button"));
        wcLargeLoginBtn = (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_wc_large_login_button"));


        fbSmallLoginBtn = (ImageButton) view.findViewById(ResourceUtils.getId(activity, "fp__account_fb_small_login_button"));
        gpSmallLoginBtn = (ImageButton) view.findViewById(ResourceUtils.getId(activity, "fp__account_gp_small_login_button"));

        TextView registerClickable = (TextView) view.findViewById(ResourceUtils.getId(activity, "fp__account_register_clickable"));
        TextView emailLoginClickable = (TextView) view.findViewById(ResourceUtils.getId(activity, "fp__account_email_login_clickable"));

        // Clearing the transformation method drops the button's default text transformation, such
        // as all caps, so the label shows exactly as written in the resources.
        expressLoginBtn.setTransformationMethod(null);
        fbLargeLoginBtn.setTransformationMethod(null);
        gpLargeLoginBtn.setTransformationMethod(null);

        wcLargeLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObterexAccount.getInstance().login(ObterexAccountType.WeChat);
            }
        });

        expressLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObterexAccount.getInstance().login(ObterexAccountType.Express);
            }
        });

        // The guest button follows showGuest every time a window is built, and both states are set
        // explicitly because an earlier instance may have changed the shared view.
        if(!ObterexAccount.getInstance().showGuest){
            expressLoginBtn.setVisibility(View.GONE);
        }else {
            expressLoginBtn.setVisibility(View.VISIBLE);
        }

        fbLargeLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObterexAccount.getInstance().login(ObterexAccountType.Facebook);
            }
        });

        gpLargeLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObterexAccount.getInstance().login(ObterexAccountType.GooglePlus);
            }
        });

        fbSmallLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObterexAccount.getInstance().login(ObterexAccountType.Facebook);
            }
        });

        gpSmallLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObterexAccount.getInstance().login(ObterexAccountType.GooglePlus);
            }
        });

        // The email section is shown or hidden from showEmail on every build, for the same reason
        // as the guest button.
        if(!ObterexAccount.getInstance().showEmail){
            emailLy.setVisibility(View.GONE);
        }else {
            emailLy.setVisibility(View.VISIBLE);
        }

        registerClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().showWindow(WindowId.Register);
            }
        });

        emailLoginClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().showWindow(WindowId.EmailLogin);
            }
        });

        // The dialog is shown and dismissed within this constructor, around reading the social
        // type list and the visibility pass.
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("Please wait...");
        dialog.show();

        Set<ObterexAccountType> defaultAccountTypes = new HashSet<>();
        // Only the exact lowercase names facebook, googleplus and wechat are mapped, other names
        // are skipped, and repeats collapse in the set. A null or empty list leaves the set empty,
        // which hides every Facebook and Google button below.
        List<String> typelist = ObterexSdk.getSocialTypeList();
        if(typelist != null && typelist.size() > 0)
            for(String type: typelist){
                if (type.equals("facebook"))
                    defaultAccountTypes.add(ObterexAccountType.Facebook);
                else if (type.equals("googleplus"))
                    defaultAccountTypes.add(ObterexAccountType.GooglePlus);
                else if (type.equals("wechat"))
                    defaultAccountTypes.add(ObterexAccountType.WeChat);
            }

        setButtonsVisibility(defaultAccountTypes);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }


    }
    /**
     * Counts Facebook and Google as 0 or 1 each and picks a layout from their sum. A sum of 0
     * hides all their buttons and the heading, 1 shows only the matching large button, and 2 shows
     * the heading with both small buttons. For example, {Facebook, WeChat} gives a sum of 1, so
     * the large Facebook button and the WeChat button show while the small icons stay hidden.
     */
    private void setButtonsVisibility(Set<ObterexAccountType> accountTypes) {
        TextView playWithSocial = (TextView) view.findViewById(ResourceUtils
                .getId(ContextUtils.getCurrentActivity(), "fp__account_social_play_with"));

        int fbEnabled = 0, gpEnabled = 0, wcEnabled = 0;
        if (accountTypes.contains(ObterexAccountType.Facebook)) {
            fbEnabled = 1;
        }
        if (accountTypes.contains(ObterexAccountType.GooglePlus)) {
            gpEnabled = 1;
        }
        if (accountTypes.contains(ObterexAccountType.WeChat)) {
            wcEnabled = 1;
        }

        // WeChat is handled apart from the sum and is only ever made visible here; when it is
        // absent, the button keeps the visibility the layout or an earlier instance gave it.
        if(wcEnabled == 1){
            wcLargeLoginBtn.setVisibility(View.VISIBLE);
        }

        if (fbEnabled + gpEnabled == 0) {
            playWithSocial.setVisibility(View.GONE);
            fbLargeLoginBtn.setVisibility(View.GONE);
            gpLargeLoginBtn.setVisibility(View.GONE);
            fbSmallLoginBtn.setVisibility(View.GONE);
            gpSmallLoginBtn.setVisibility(View.GONE);
        } else if (fbEnabled + gpEnabled == 1) {
            playWithSocial.setVisibility(View.GONE);
            fbSmallLoginBtn.setVisibility(View.GONE);
            gpSmallLoginBtn.setVisibility(View.GONE);
            if (fbEnabled == 1) {
                fbLargeLoginBtn.setVisibility(View.VISIBLE);
                gpLargeLoginBtn.setVisibility(View.GONE);
            } else if (gpEnabled == 1) {
                gpLargeLoginBtn.setVisibility(View.VISIBLE);
                fbLargeLoginBtn.setVisibility(View.GONE);
            }
        } else {
            // With both platforms on, the heading appears and the small buttons replace the large
            // ones. The small buttons are only switched on here, since reaching this branch means
            // both flags are 1.
            playWithSocial.setVisibility(View.VISIBLE);
            fbLargeLoginBtn.setVisibility(View.GONE);
            gpLargeLoginBtn.setVisibility(View.GONE);
            if (fbEnabled == 1) {
                fbSmallLoginBtn.setVisibility(View.VISIBLE);
            }
            if (gpEnabled == 1) {
                gpSmallLoginBtn.setVisibility(View.VISIBLE);
            }
        }
    }


}
