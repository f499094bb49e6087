package com.obterex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives Google Play's install referrer broadcast and hands it to the SDK's modules.
 */
public class ObterexInstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ObterexSdk.onInstallReferrerReceiver(context, intent);
    }
}
