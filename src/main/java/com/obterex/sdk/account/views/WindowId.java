package com.obterex.sdk.account.views;

/**
 * The account windows, one id each; BaseWindow.createWindowById makes the window of an id.
 */
public enum WindowId {
    MainLogin,
    EmailLogin,
    Register,
    BindAccount,
    BindAccountWithEmail,
    ResetPassword,
    ChangePassword,
    SwitchAccount,
    UserCenter,
    SwitchToBoundAccount,
    AccountMismatch
}
