package com.obterex.sdk.payment.thirdparty.util;

import android.content.Context;

import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

/**
 * The look of the third-party payment's windows: resources looked up by name in the app's
 * package, like the rest of the SDK's views.
 */
public class ThemeContext {
    private static final ThemeContext instance = new ThemeContext();

    public static ThemeContext getInstance() {
        return instance;
    }

    public int getLoadingWindowLayout() {
        return ResourceUtils.getLayoutId(ContextUtils.getCurrentActivity(), "fp__payment_thirdparty_loading");
    }

    public int getLoadingWindowBackgroundResource() {
        Context context = ContextUtils.getCurrentActivity();
        return context.getResources().getIdentifier("fp__payment_thirdparty_loading_background", "drawable",
                context.getPackageName());
    }
}
