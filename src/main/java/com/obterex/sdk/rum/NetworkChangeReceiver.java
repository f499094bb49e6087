/*
 * Keeps one process-wide record of the network type ("wifi", "none" or "mobile") and calls
 * ObterexRum's onNetworkChange with the old and new type when a connectivity broadcast shows a
 * different type. initialize must run first. Until it does, the type reads "none" and no
 * broadcasts arrive. Calling it again refreshes the type but never registers a second receiver.
 */
package com.obterex.sdk.rum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.obterex.sdk.utils.SystemUtil;

/**
 * Watches connectivity and reports each change of network type to ObterexRum as a
 * network_switch event.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    private static NetworkChangeReceiver receiver;
    private static String currentNetworkType = "none";

    /**
     * Registers the receiver once, on the application context, and records the current type.
     */
    public static synchronized void initialize(Context context) {
        currentNetworkType = getNetworkType(context);
        if (receiver == null) {
            receiver = new NetworkChangeReceiver();
            context.getApplicationContext().registerReceiver(receiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static String getCurrentNetworkType() {
        return currentNetworkType;
    }

    public static String getCarrierName(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Answers null instead of throwing when the telephony service cannot be read.
            return tm.getNetworkOperatorName();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A getNetworkState of 1 maps to "wifi" and 0 maps to "none". Any other value, such as 2,
     * counts as "mobile".
     */
    private static String getNetworkType(Context context) {
        switch (SystemUtil.getNetworkState(context)) {
            case 1:
                return "wifi";
            case 0:
                return "none";
            default:
                return "mobile";
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String newType = getNetworkType(context);
        String oldType = currentNetworkType;
        // A broadcast that leaves the type unchanged, such as a second wifi broadcast while on
        // wifi, sends no event.
        if (!newType.equals(oldType)) {
            currentNetworkType = newType;
            ObterexRum.getInstance().onNetworkChange(oldType, newType);
        }
    }
}
