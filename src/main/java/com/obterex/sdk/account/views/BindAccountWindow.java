/*
 * Screen for linking the current session to another sign-in method, sharing one inflated layout
 * among all instances. The constructor swaps in a view for the current activity, looks up its
 * widgets and sets listeners. The Facebook and Google Plus buttons call ObterexAccount.bind, while
 * the switch-account and email links open other windows. reload, run by the constructor and again
 * after each show, writes the session's fpid into the text and hides switch-account while the user
 * center is in the stack. It then sets which bind buttons show from availableAccountTypes, filled
 * on the first reload.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import java.util.HashSet;
import java.util.Set;

public class BindAccountWindow extends BaseWindow {

    /**
     * Inflated on first use, and again for each new activity. Every instance shares this view, so
     * listeners set by a later instance replace earlier ones.
     */
    private static View view;

    static {
        Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater layoutInflater = (LayoutInflater)activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = layoutInflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_bind_account"), null);
    }

    /**
     * Null until the first reload fills it; later reloads reuse the same set.
     */
    private Set<ObterexAccountType> availableAccountTypes;

    private ImageButton switchAccountButton;
    private Button fbBindLargeBtn;
    private Button gpBindLargeBtn;
    private ImageButton fbBindSmallBtn;
    private ImageButton gpBindSmallBtn;
    private TextView fpidText;
    private TextView bindEmailClickable;

    public BindAccountWindow() {
        // Assigning inside the super call stores the possibly reinflated view in the static field
        // before BaseWindow and the lookups below use it.
        super(view = viewForCurrentActivity(view, "fp__account_bind_account"), WindowId.BindAccount);

        Activity activity = ContextUtils.getCurrentActivity();

        this.switchAccountButton = (ImageButton)view.findViewById(ResourceUtils.getId(activity, "fp__account_switch_account_button"));
        this.fbBindLargeBtn = (Button)view.findViewById(ResourceUtils.getId(activity, "fp__account_bind_fb_large_button"));
        this.gpBindLargeBtn = (Button)view.findViewById(ResourceUtils.getId(activity, "fp__account_bind_gp_large_button"));
        this.fbBindSmallBtn = (ImageButton)view.findViewById(ResourceUtils.getId(activity, "fp__account_bind_fb_small_button"));
        this.gpBindSmallBtn = (ImageButton)view.findViewById(ResourceUtils.getId(activity, "fp__account_bind_gp_small_button"));
        this.fpidText = (TextView)view.findViewById(ResourceUtils.getId(activity, "fp__account_fpid"));
        this.bindEmailClickable = (TextView)view.findViewById(ResourceUtils.getId(activity, "fp__account_bind_email_clickable"));

        // Clearing the transformation keeps the labels as written, so a theme's all-caps setting
        // does not change them.
        this.fbBindLargeBtn.setTransformationMethod(null);
        this.gpBindLargeBtn.setTransformationMethod(null);

        this.switchAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WindowManager.getInstance().showWindow(WindowId.SwitchAccount);
            }
        });

        this.fbBindLargeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ObterexAccount.getInstance().bind(ObterexAccountType.Facebook);
            }
        });

        this.gpBindLargeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ObterexAccount.getInstance().bind(ObterexAccountType.GooglePlus);
            }
        });

        this.fbBindSmallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ObterexAccount.getInstance().bind(ObterexAccountType.Facebook);
            }
        });

        this.gpBindSmallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ObterexAccount.getInstance().bind(ObterexAccountType.GooglePlus);
            }
        });

        this.bindEmailClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WindowManager.getInstance().showWindow(WindowId.BindAccountWithEmail);
            }
        });

        this.reload();
    }

    @Override
    public void reload() {
        // The view is shared, so "{digits}" left by an earlier window is replaced too, as in the
        // user center.
        fpidText.setText(fpidText.getText().toString().replaceAll("\\{\\d*\\}", "{" + ObterexAccount.getInstance().getSession().getFpid() + "}"));

        if (WindowManager.getInstance().isUserCenterInStack())
            switchAccountButton.setVisibility(View.GONE);
        else
            switchAccountButton.setVisibility(View.VISIBLE);

        if (availableAccountTypes != null) {
            setButtonsVisibility();
        } else {
            // The set is filled synchronously with Email and Facebook, so the progress dialog is
            // shown and dismissed within this same call, and the constructor's reload makes every
            // later reload take the branch above.
            final Activity activity = ContextUtils.getCurrentActivity();
            final ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setMessage("Please wait...");
            dialog.show();

            availableAccountTypes = new HashSet<ObterexAccountType>();
            availableAccountTypes.add(ObterexAccountType.Email);
            availableAccountTypes.add(ObterexAccountType.Facebook);

            setButtonsVisibility();

            if(dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Only Facebook and Google Plus are counted; Email in the set does not count, since the email
     * link depends only on the session's account type and the showEmail flag.
     */
    private void setButtonsVisibility() {
        ObterexAccountType type = ObterexAccount.getInstance().getSession().getAccountType();

        int availableAccountCount = 0;
        boolean fbAvailable = false;
        boolean gpAvailable = false;
        if (availableAccountTypes.contains(ObterexAccountType.Facebook)) {
            fbAvailable = true;
            availableAccountCount++;
        }
        if (availableAccountTypes.contains(ObterexAccountType.GooglePlus)) {
            gpAvailable = true;
            availableAccountCount++;
        }

        // Email binding is offered only when the session is not already an Email account and
        // showEmail is set.
        boolean emailAvailable = !type.equals(ObterexAccountType.Email) && ObterexAccount.getInstance().showEmail;
        if (emailAvailable)
            bindEmailClickable.setVisibility(View.VISIBLE);
        else
            bindEmailClickable.setVisibility(View.GONE);

        // Zero providers hide all four buttons, one shows its large button, two show both small
        // buttons; example: the set {Email, Facebook} counts 1 with fbAvailable true, so only the
        // large Facebook button is shown.
        if (availableAccountCount == 0) {
            fbBindLargeBtn.setVisibility(View.GONE);
            gpBindLargeBtn.setVisibility(View.GONE);
            fbBindSmallBtn.setVisibility(View.GONE);
            gpBindSmallBtn.setVisibility(View.GONE);
        } else if (availableAccountCount == 1) {
            fbBindSmallBtn.setVisibility(View.GONE);
            gpBindSmallBtn.setVisibility(View.GONE);

            if (fbAvailable) {
                fbBindLargeBtn.setVisibility(View.VISIBLE);
            } else if (gpAvailable) {
                gpBindLargeBtn.setVisibility(View.VISIBLE);
            }
        } else {
            fbBindLargeBtn.setVisibility(View.GONE);
            gpBindLargeBtn.setVisibility(View.GONE);

            if (fbAvailable) {
                fbBindSmallBtn.setVisibility(View.VISIBLE);
            }
            if (gpAvailable) {
                gpBindSmallBtn.setVisibility(View.VISIBLE);
            }
        }
    }
}
