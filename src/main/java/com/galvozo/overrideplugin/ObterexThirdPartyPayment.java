/*
 * Receives payment events from the third-party helper. For both a finished purchase and a found
 * pending purchase, it asks Unity's NativeServiceManager to refresh player data and ignores the
 * passed string.
 */
package com.galvozo.overrideplugin;

import com.obterex.sdk.payment.thirdparty.ObterexThirdpartyHelper;
import com.unity3d.player.UnityPlayer;

public class ObterexThirdPartyPayment implements ObterexThirdpartyHelper.Delegate {
    static final String TAG = "ObterexThirdPartyPayment";

    @Override
    public void onPurchaseFinished(String throughCargo) {
        UnityPlayer.UnitySendMessage("NativeServiceManager", "RefreshPlayerData", "");
    }

    @Override
    public void onPendingPurchaseFound(String throughCargo) {
        UnityPlayer.UnitySendMessage("NativeServiceManager", "RefreshPlayerData", "");
    }
}
