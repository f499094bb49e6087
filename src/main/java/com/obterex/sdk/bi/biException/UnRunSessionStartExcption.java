/*
 * Unchecked exception thrown when a BI event is built before the BI session has started; the
 * no-argument form also writes an error log.
 */
package com.obterex.sdk.bi.biException;

import android.util.Log;

public class UnRunSessionStartExcption extends RuntimeException {
    public UnRunSessionStartExcption(String msg) {
        super(msg);
    }

    public UnRunSessionStartExcption() {
        super("ObterexSDK.startGameServer() 方法没有被调用，bi无法使用");
        Log.e("UnRunSessionStartExcption","error:ObterexSDK.startGameServer()方法没有被调用，bi无法使用。该方法需要游戏角色进入游戏后调用一次");
    }
}
