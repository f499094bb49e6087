/*
 * Runs account management for the app: initialize reads feature flags from a JSON config, and the
 * public calls for login, register, bind, unbind and the password actions build request maps keyed
 * by "method". These maps go to the session's authenticate or unbind, or to RequestHelper; social
 * account types first get a uid and access token through ObterexSdk.callApi("Social.login").
 * Outcomes come back through the protected on* methods, which send each result either to the
 * WindowManager screens currently on the stack or to the app's Delegate. A force-binding flag and
 * a static job queue change that routing. The shared state is the singleton's delegate and flags,
 * the static cache of sign-in methods and the job queue. Callers must call setDelegate, then
 * openSession, before logging in.
 */
package com.obterex.sdk.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.views.WindowManager;
import com.obterex.sdk.internal.JobQueue;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getInstance hands out the one static instance created when the class loads; most state lives in
 * its fields, but the sign-in method cache and the job queue are static.
 */
public class ObterexAccount extends BaseModule {
    private static final String LOG_TAG = ObterexAccount.class.getSimpleName();
    private static final String MODULE_TAG = "ACCOUNT";
    /**
     * Holds at most one pending Delegate notification, because the bind callbacks clear it before
     * adding their job; runJobsInQueue drains it.
     */
    private static final JobQueue jobQueue = new JobQueue();
    private static final ObterexAccount instance = new ObterexAccount();

    private Delegate delegate;
    private boolean enableWelcomeMessage = true;
    private boolean enableForceBinding = false;
    /**
     * Set by onOpenSession when it starts a forced bind, then read and cleared by the bind
     * callbacks, which then finish the login instead of reporting a bind result.
     */
    private boolean forceBindingFlag;
    /**
     * 72 * 60 * 60 * 1000 = 259,200,000 ms, so 72 hours; the product fits in an int before it
     * widens to long. The force_binding_after_seconds config key replaces it.
     */
    private long forceBindingAfterMillis = 72 * 60 * 60 * 1000;
    private boolean enableBindAccountInUserCenter = true;
    private boolean enableSwitchAccountInUserCenter = true;
    private boolean enableLogoutInUserCenter = true;
    private boolean enableSwitchToBoundAccount = true;
    private boolean enableChangePassword = true;
    private boolean enableFanpage = false;
    private boolean enableCheckSession = true;
    private String fanpageUrl;
    /**
     * Public and writable, so callers can change these after initialize has set them.
     */
    public boolean showEmail = true;
    public boolean showGuest = true;
    public static ObterexAccount getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        // A repeat call returns before reading anything, so flags from a later config are ignored.
        if (isModuleInitialized()) {
            Log.w(LOG_TAG, "ObterexAccount.initialize() is called more than once, please check your codes.");
            return;
        }
        // Each key is checked with has() so a missing key keeps its default; a key whose value has
        // the wrong type makes getBoolean or getString throw JSONException out of initialize.
        if (config.has("passport_client_api_endpoint")) {
            String passporturl = config.getString("passport_client_api_endpoint");
            // An empty endpoint string leaves the current passport endpoint unchanged.
            if (!TextUtils.isEmpty(passporturl)){
                RuntimeConstantsUtils.setPassportClientEndpoint(passporturl);
            }
        }

        if (config.has("enable_welcome_msg")) {
            enableWelcomeMessage = config.getBoolean("enable_welcome_msg");
        }

        if (config.has("enable_force_binding_window")) {
            enableForceBinding = config.getBoolean("enable_force_binding_window");
            // Read only when the enable flag is present; the value is in seconds, so 3600 becomes
            // 3,600,000 ms.
            if (config.has("force_binding_after_seconds")) {
                forceBindingAfterMillis = config.getLong("force_binding_after_seconds") * 1000;
            }
        }

        if (config.has("enable_bind_account")) {
            enableBindAccountInUserCenter = config.getBoolean("enable_bind_account");
        }

        if (config.has("enable_switch_account")) {
            enableSwitchAccountInUserCenter = config.getBoolean("enable_switch_account");
        }

        if (config.has("enable_change_password")) {
            enableChangePassword = config.getBoolean("enable_change_password");
        }

        if (config.has("enable_logout")) {
            enableLogoutInUserCenter = config.getBoolean("enable_logout");
        }

        if (config.has("enable_switch_to_bound_account")) {
            enableSwitchToBoundAccount = config.getBoolean("enable_switch_to_bound_account");
        }

        // Both keys must be present; with only one of them, the fanpage stays disabled and
        // fanpageUrl stays null.
        if (config.has("enable_fanpage") && config.has("fanpage_url")) {
            enableFanpage = config.getBoolean("enable_fanpage");
            fanpageUrl = config.getString("fanpage_url");
        }

        if (config.has("enable_check_session")) {
            enableCheckSession = config.getBoolean("enable_check_session");
        }

        //是否显示邮箱登陆账号
        if (config.has("show_email")) {
            showEmail = config.getBoolean("show_email");
        }

        //是否显示游客登陆账号
        if (config.has("show_guest")) {
            showGuest = config.getBoolean("show_guest");
        }

        // These are set last, so if a JSONException is thrown above, the module stays
        // uninitialized and a later initialize call reads the config again.
        moduleConfig = config;
        moduleInitialized = true;
    }

    /**
     * The class name is logged first, so a null argument throws NullPointerException and the
     * delegate is left unchanged.
     */
    public void setDelegate(Delegate delegate) {
        LogUtil.LogToFile(delegate.getClass().getSimpleName(), "setDelegate", MODULE_TAG);
        this.delegate = delegate;
    }

    /**
     * The later delegate calls in this class assume a delegate is set, and this is the one place
     * that checks for it.
     */
    public void openSession() {
        if (delegate == null) {
            Log.e(LOG_TAG, "Delegate not set, please call setDelegate() first.");
            return;
        }
        LogUtil.LogToFile(null, "openSession", MODULE_TAG);
        ObterexSession.getInstance().open();
    }


    /**
     * Asks the server for the current fpid's account info and passes its platform ids to the
     * delegate. Nothing happens when no one is logged in, and on a request error the result is
     * only logged, so the delegate hears nothing in either case.
     */
    public void bindSocialInfo() {
        boolean islogin = getInstance().isUserLoggedIn();
        if (islogin) {
            Map<String, String> params = new HashMap<>();
            params.put("game_id", ContextUtils.getGameId());
            params.put("fpid", getInstance().getSession().getFpid());
            params.put("method", "get_account_info");
            RequestHelper.request(params, false, new RequestHelper.OnRequestListener() {
                @Override
                public void onSuccess(JSONObject data) {
                    Log.e("get_account_info", "bindSocialInfo:" + data.toString());
                    List<String> platformIds = new ArrayList<>();
                    try {
                        // If platform_ids is missing, the exception is caught and the delegate
                        // gets an empty list. Empty entries are skipped, so ["", "p:1"] yields
                        // ["p:1"].
                        JSONArray ja = data.getJSONArray("platform_ids");
                        for (int i = 0; i < ja.length(); i++) {
                            String id = ja.optString(i);
                            if (TextUtils.isEmpty(id)) {
                                continue;
                            }
                            platformIds.add(id);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    delegate.onBindSocialInfo(platformIds);
                }

                @Override
                public void onError(ObterexError error) {
                    Log.e("get_account_info", "bindSocialInfo onerror:" + error.toJsonString());
                }
            });

        }
    }

    public void login() {
        LogUtil.LogToFile(null, "login", MODULE_TAG);
        // A null type makes the full login overload open the login window.
        login(null, null);
    }


    /**
     * Opens the email window directly, without the logged-in and session-open checks that login
     * runs.
     */
    public void loginEmail(){
        WindowManager.getInstance().showEmailAccount();
    }

    public void login(ObterexAccountType accountType) {
        // accountType must be non-null here because getSocialType is called on it; use login() to
        // show the picker.
        LogUtil.LogToFile(accountType.getSocialType(), "login", MODULE_TAG);
        login(accountType, null);
    }

    /**
     * Routing: an already logged-in user gets a silent return, and a closed session is only
     * logged. Email with no parameters opens the email window, and a null type opens the login
     * window. A social type goes through the social SDK first; any other type authenticates
     * directly with the caller's parameters.
     */
    public void login(final ObterexAccountType accountType, Map<String, String> parameters) {
        if (isUserLoggedIn()) {
            return;
        }
        if(!getSession().isOpened()) {
            Log.e(LOG_TAG, "Session not open, please call openSession() first().");
            return;
        }

        // Email with parameters skips this branch and reaches the direct authenticate path at the
        // end.
        if (accountType == ObterexAccountType.Email && parameters == null) {
            WindowManager.getInstance().showEmailAccount();
        }
        else if (accountType == null) {
            WindowManager.getInstance().showLogin();
        } else {
            if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
                Bundle socialParams = new Bundle();
                socialParams.putString("social_type", accountType.getSocialType());
                ObterexSdk.callApi("Social.login", socialParams, new ObterexCallback() {
                    @Override
                    public void onSuccess(JSONObject userProfile) {
                        Log.i(LOG_TAG, "Social Login Success uid = " + userProfile.optString("uid"));
                        try {
                            Map<String, String> loginParams = new HashMap<>();
                            loginParams.put("method", accountType.getApi());
                            loginParams.put("social_type", accountType.getSocialPlatform());
                            // The platform id joins the social platform and the uid, so platform
                            // "p" and uid "42" give "p:42".
                            loginParams.put("platform_id", String.format("%s:%s", accountType.getSocialPlatform(), userProfile.getString("uid")));
                            loginParams.put("access_token", userProfile.getString("access_token"));
                            if (userProfile.has("email")) {
                                loginParams.put("platform_email", userProfile.getString("email"));
                            }
                            if (userProfile.has("name")) {
                                loginParams.put("platform_name", userProfile.getString("name"));
                            }
                            getSession().authenticate(accountType, loginParams);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onLoginError(ObterexError.ErrorUnspecific);
                        }
                    }

                    @Override
                    public void onError(ObterexError error) {
                        onLoginError(error);
                    }
                });
            } else {
                if (parameters == null) {
                    parameters = new HashMap<>();
                }
                // This writes into the caller's map, so the caller sees the added "method" entry.
                parameters.put("method", accountType.getApi());
                getSession().authenticate(accountType, parameters);
            }
        }
    }

    /**
     * Creates an email account through the session's authenticate using the "signup" method; it
     * has the same logged-in and session-open checks as login.
     */
    public void register(String email, String password) {
        if (isUserLoggedIn()) {
            Log.e(LOG_TAG, "User has already logged in, try to logout first.");
            return;
        }
        if(!getSession().isOpened()) {
            Log.e(LOG_TAG, "Session not open, please call openSession() first.");
            return;
        }
        Map<String, String> parameters = new HashMap<>();
        parameters.put("method", "signup");
        parameters.put("email", email);
        parameters.put("password", password);
        getSession().authenticate(ObterexAccountType.Email, parameters);
    }

    public void createNewExpressAccount(){
        // The guid is the md5 of the Android id plus the current time in milliseconds, so each
        // call produces a new value. It is saved before login(Express) runs, and it is overwritten
        // even when login returns early for a user who is already logged in.
        Context context = ContextUtils.getCurrentActivity();
        String androidId = DeviceUtils.getAndroidId(context);
        String time = Long.toString(System.currentTimeMillis());
        androidId = androidId + time;
        String guid = DeviceUtils.md5(androidId);
        LocalStorageUtils.save("guid", guid);
        login(ObterexAccountType.Express);
    }

    /**
     * When no one is logged in, this only logs a warning and the delegate is not called.
     */
    public void logout() {
        if (!isUserLoggedIn()) {
            Log.w(LOG_TAG, "User not logged in.");
            return;
        }
        LogUtil.LogToFile(null, "logout", MODULE_TAG);
        ObterexSession session = getSession();
        ObterexAccountType accountType = session.getAccountType();
        // call Social.logout() if needed.
        if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
            Bundle socialParams = new Bundle();
            socialParams.putString("social_type", accountType.getSocialType());
            ObterexSdk.callApi("Social.logout", new Class[]{Bundle.class}, socialParams);
        }
        session.logout();
    }

    /**
     * A null type makes the full bind overload open the bind window.
     */
    public void bind() {
        LogUtil.LogToFile(null, "bind", MODULE_TAG);
        bind(null, null);
    }

    public void bind(ObterexAccountType accountType) {
        bind(accountType, null);
    }

    /**
     * Links another login method to the logged-in account. An Express target is refused with
     * ErrorUnspecific. Social types run Social.login first and send the current fpid with the
     * platform id. Every other type signs up with the given parameters plus the fpid.
     */
    public void bind(final ObterexAccountType accountType, Map<String, String> parameters) {
        if (!isUserLoggedIn()) {
            Log.e(LOG_TAG, "User is not logged in.");
            return;
        }
        if (accountType == null) {
            WindowManager.getInstance().showBind();
        } else {
            LogUtil.LogToFile(accountType.getSocialType(), "bind", MODULE_TAG);
            if (accountType.equals(ObterexAccountType.Express)) {
                onBindAccountError(ObterexError.ErrorUnspecific);
            } else if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
                Bundle socialParams = new Bundle();
                socialParams.putString("social_type", accountType.getSocialType());
                ObterexSdk.callApi("Social.login", socialParams, new ObterexCallback() {
                    @Override
                    public void onSuccess(JSONObject userProfile) {
                        Log.i(LOG_TAG, "Social Login Success uid = " + userProfile.optString("uid"));
                        try {
                            Map<String, String> loginParams = new HashMap<>();
                            loginParams.put("method", accountType.getApi());
                            // Sending the current fpid, and unlike login no social_type, is what
                            // ties the social identity to the existing account rather than
                            // starting a new login.
                            loginParams.put("fpid", getSession().getFpid());
                            loginParams.put("platform_id", String.format("%s:%s", accountType.getSocialPlatform(), userProfile.getString("uid")));
                            loginParams.put("access_token", userProfile.getString("access_token"));
                            if (userProfile.has("email")) {
                                loginParams.put("platform_email", userProfile.getString("email"));
                            }
                            if (userProfile.has("name")) {
                                loginParams.put("platform_name", userProfile.getString("name"));
                            }
                            getSession().authenticate(accountType, loginParams);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Every social failure, whether a parse error or a social SDK error,
                            // is reported as FailedToBindWithSocialID, and the original error is
                            // not passed on.
                            onBindAccountError(ObterexError.FailedToBindWithSocialID);
                        }
                    }

                    @Override
                    public void onError(ObterexError error) {
                        onBindAccountError(ObterexError.FailedToBindWithSocialID);
                    }
                });
            } else {
                if (parameters == null) {
                    parameters = new HashMap<>();
                }
                // The method is "signup" for every non-social type, and it replaces any method
                // already in the caller's map, which is changed in place.
                parameters.put("method", "signup");
                parameters.put("fpid", getSession().getFpid());
                getSession().authenticate(accountType, parameters);
            }
        }
    }

    /**
     * Works out the identifier to unbind from the session, then calls the two-argument unbind.
     * Every failure goes straight to the delegate. The log call runs before the login check, so
     * accountType must be non-null.
     */
    public void unbind(ObterexAccountType accountType) {
        LogUtil.LogToFile(accountType.getSocialType(), "unbind", MODULE_TAG);
        if (!isUserLoggedIn()) {
            Log.e(LOG_TAG, "User is not logged in.");
            delegate.onUnbindAccountError(ObterexError.UserNotLoggedIn);
            return;
        }
        String platformIdOrEmail = null;
        if (accountType.getGroup().equals(ObterexAccountType.Group.Email)) {
            if (ObterexSession.getInstance().getEmail() == null) {
                Log.e(LOG_TAG, "Unbind with email called when email in session is null");
                delegate.onUnbindAccountError(ObterexError.EmailNotFound);
                return;
            }
            platformIdOrEmail = ObterexSession.getInstance().getEmail();
        } else if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
            // A social unbind is allowed only for the type the session is currently logged in
            // with; for example, unbinding a social type while logged in as Express fails with
            // BadPlatformType.
            if (!ObterexSession.getInstance().getAccountType().equals(accountType)
                    || ObterexSession.getInstance().getSnsId() == null) {
                Log.e(LOG_TAG, "Unbind with " + accountType +
                        "called, when current accountType is " + ObterexSession.getInstance().getAccountType());
                delegate.onUnbindAccountError(ObterexError.BadPlatformType);
                return;
            }
            platformIdOrEmail = ObterexSession.getInstance().getSnsId();
        } else {
            Log.e(LOG_TAG, "Unbind dont support this accountType: " + accountType);
            delegate.onUnbindAccountError(ObterexError.UnknownAccountType);
            return;
        }

        unbind(accountType, platformIdOrEmail);
    }

    public void unbind(final ObterexAccountType accountType, String platformIdOrEmail) {
        if (!isUserLoggedIn()) {
            Log.e(LOG_TAG, "User is not logged in when trying to unbind");
            delegate.onUnbindAccountError(ObterexError.UserNotLoggedIn);
            return;
        }
        Map<String, String> unbindParams = new HashMap<>();
        if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
            // "xx:".indexOf(":") is 2. An id whose colon is at index 2 is sent unchanged. Any
            // other id, including "42" with no colon or one whose colon is elsewhere, gets the
            // platform name and a colon in front, so "42" becomes "p:42".
            if (platformIdOrEmail.indexOf(":") != "xx:".indexOf(":")) {
                unbindParams.put("platform_id", accountType.getSocialPlatform() + ":" + platformIdOrEmail);
            } else {
                unbindParams.put("platform_id", platformIdOrEmail);
            }
        } else if (accountType.getGroup().equals(ObterexAccountType.Group.Email)) {
            // For email, the argument is ignored and the session's email is sent.
            unbindParams.put("email", ObterexSession.getInstance().getEmail());
        } else {
            Log.e(LOG_TAG, "Unbind dont support this accountType: " + accountType);
            delegate.onUnbindAccountError(ObterexError.UnknownAccountType);
            return;
        }

        unbindParams.put("method", "unbind");
        unbindParams.put("session_key", ObterexSession.getInstance().getSessionKey());
        // The copy lets the session key be removed for logging without touching the map that is
        // sent.
        Map logMap = new HashMap(unbindParams);
        // keep the session key out of the log file
        logMap.remove("session_key");
        logMap.put("accountType", accountType.getSocialType());
        JSONObject jsonObject = new JSONObject(logMap);
        LogUtil.LogToFile(jsonObject.toString(), "unbind", MODULE_TAG);
        ObterexSession.getInstance().unbind(accountType, unbindParams);
    }

    /**
     * This runs with no login check, taking the fpid straight from the session. A success response
     * must contain "fpid", otherwise FailedChangePassword is reported. The Delegate has no
     * change-password callback, so results reach only the change-password window.
     */
    public void changePassword(String oldPassword, String newPassword) {
        LogUtil.LogToFile(null, "changePassword", MODULE_TAG);

        Map<String, String> changePasswordParams = new HashMap<>();
        changePasswordParams.put("game_id", ContextUtils.getGameId());
        changePasswordParams.put("game_key", ContextUtils.getGameKey());
        changePasswordParams.put("method", "change_password");
        changePasswordParams.put("fpid", ObterexSession.getInstance().getFpid());
        changePasswordParams.put("old_password", oldPassword);
        changePasswordParams.put("new_password", newPassword);

        RequestHelper.request(changePasswordParams, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    Log.i(LOG_TAG, "changePassword success = " + data.toString());
                    onChangePasswordPending(data.getString("fpid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    onChangePasswordError(ObterexError.FailedChangePassword);
                }
            }

            @Override
            public void onError(ObterexError error) {
                Log.i(LOG_TAG, "changePassword error = " + error.toString());
                onChangePasswordError(error);
            }
        });
    }

    /**
     * This needs no login or open session. The email is logged through a JSONObject so it is
     * escaped as JSON text. A success response without "fpid" is reported as
     * FailedToParseAccountResponse.
     */
    public void resetPassword(String email) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.LogToFile(jsonObject.toString(), "resetPassword", MODULE_TAG);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("method", "reset_password");
        parameters.put("email", email);

        RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    onResetPasswordPending(data.getString("fpid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    onResetPasswordError(ObterexError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(ObterexError error) {
                onResetPasswordError(error);
            }
        });
    }

    public void showUserCenter() {
        if (!isUserLoggedIn()) {
            Log.e(LOG_TAG, "User is not logged in.");
            return;
        }
        LogUtil.LogToFile(null, "showUserCenter", MODULE_TAG);
        WindowManager.getInstance().showUserCenter();
    }

    /**
     * Static and filled on the first successful response; nothing in this class clears it.
     * Listeners receive this same set object, so changing it changes the cache.
     */
    private static Set<ObterexAccountType> availableAccountTypes;

    public void getAvailableAccountTypes(final OnGetAccountTypesListener listener) {
        // result cached
        if (availableAccountTypes != null) {
            listener.onSuccess(availableAccountTypes);
            return;
        }

        Map<String, String> parameters = new HashMap<>();
        parameters.put("method", "retrieve_signin_methods");
        parameters.put("game_id", ContextUtils.getGameId());
        RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    // A missing or non-array signin_methods makes getJSONArray throw
                    // JSONException, which is reported below as FailedToParseAccountResponse.
                    JSONArray types = data.getJSONArray("signin_methods");
                    if (types == null) {
                        listener.onError(ObterexError.FailedToParseAccountResponse);
                    } else {
                        availableAccountTypes = new HashSet<>();
                        for (int i = 0; i < types.length(); i++) {
                            // Names are lowercased before fromString. A social type is kept only
                            // if its social helper, looked up by the lowercased enum name, is
                            // enabled. Unrecognized names are logged and skipped, so the set can
                            // be empty.
                            String type = types.getString(i).toLowerCase();
                            ObterexAccountType accountType = ObterexAccountType.fromString(type);
                            // ignore unrecognized types
                            if (accountType == null) {
                                Log.w(LOG_TAG, "Unrecognized account type: " + type);
                            } else if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
                                if (ObterexSdk.isModuleHelperEnabled("social", accountType.name().toLowerCase())) {
                                    availableAccountTypes.add(accountType);
                                } else {
                                    Log.w(LOG_TAG, String.format("Social module %s not enabled.", accountType.name()));
                                }
                            } else {
                                availableAccountTypes.add(accountType);
                            }
                        }
                        listener.onSuccess(availableAccountTypes);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(ObterexError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(ObterexError error) {
                listener.onError(error);
            }
        });
    }

    /**
     * Being logged in means the shared session is active, not merely opened.
     */
    public boolean isUserLoggedIn() {
        return getSession().isActive();
    }

    public ObterexSession getSession() {
        return ObterexSession.getInstance();
    }


    public void needSocialReLogin() {
        WindowManager.getInstance().showSwitchToBoundAccount();
    }

    /**
     * Signs in again with the social type the session already has. If the returned platform id
     * matches the stored snsId, it authenticates. Otherwise it stores the new identity in the
     * session and shows the mismatch window, whose Continue and Cancel handlers are below. A parse
     * error or a social SDK error reports onOpenSession(false).
     */
    public void socialReLogin() {
        final ObterexAccountType accountType = getSession().getAccountType();
        Bundle socialParams = new Bundle();
        socialParams.putString("social_type", accountType.getSocialType());
        ObterexSdk.callApi("Social.login", socialParams, new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject userProfile) {
                try {
                    ObterexSession session = getSession();
                    String platformId = String.format("%s:%s", accountType.getSocialPlatform(), userProfile.getString("uid"));
                    String accessToken = userProfile.getString("access_token");
                    String platformEmail = null;
                    String platformName = null;
                    if (userProfile.has("email")) {
                        platformEmail = userProfile.getString("email");
                    }
                    if (userProfile.has("name")) {
                        platformName = userProfile.getString("name");
                    }
                    // With a stored snsId of "p:42", uid "42" re-authenticates the same account,
                    // while uid "7" leads to the mismatch window.
                    if (platformId.equals(ObterexAccount.getInstance().getSession().getSnsId())) {
                        Map<String, String> loginParams = new HashMap<>();
                        loginParams.put("method", accountType.getApi());
                        loginParams.put("platform_id", platformId);
                        loginParams.put("access_token", accessToken);
                        if (platformEmail != null) {
                            loginParams.put("platform_email", platformEmail);
                        }
                        if (platformName != null) {
                            loginParams.put("platform_name", platformName);
                        }
                        session.authenticate(accountType, loginParams);
                    } else {
                        // These are kept in the session so onAccountMismatchContinue can build its
                        // login request from it; the name is stored as null when the profile has
                        // none.
                        session.setSnsId(platformId);
                        session.setSnsAccessToken(accessToken);
                        session.setSnsName(platformName);
                        WindowManager.getInstance().showAccountMismatch();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onOpenSession(false);
                }
            }

            @Override
            public void onError(ObterexError error) {
                onOpenSession(false);
            }
        });
    }

    /**
     * Falls back to Express: the session is activated and saved, then reported as open and logged
     * in. Because onOpenSession is bypassed, the force-binding check does not run here.
     */
    public void onSwitchToSocialLoginCancel() {
        ObterexSession session = getSession();
        session.setAccountType(ObterexAccountType.Express);
        session.active();
        session.save();
        delegate.onOpenSession(true);
        onLoginSuccess(session);
    }

    public void onAccountMismatchCancel() {
        // restart social re-login
        socialReLogin();
    }

    /**
     * Logs in with the social identity stored by socialReLogin. No platform_email is sent, because
     * the session does not keep it.
     */
    public void onAccountMismatchContinue() {
        ObterexSession session = getSession();
        ObterexAccountType accountType = session.getAccountType();
        Map<String, String> loginParams = new HashMap<>();
        loginParams.put("method", accountType.getApi());
        loginParams.put("platform_id", session.getSnsId());
        loginParams.put("access_token", session.getSnsAccessToken());
        if (session.getSnsName() != null) {
            loginParams.put("platform_name", session.getSnsName());
        }
        session.authenticate(accountType, loginParams);
    }

    /**
     * The delegate is told first. For a logged-in session whose first login is older than the
     * limit, a forced bind starts, and login success waits for the bind result. For example, 80
     * hours with the 72-hour default triggers the bind, while 10 hours reports success at once.
     * When isLoggedIn is false, only the delegate is told.
     */
    protected void onOpenSession(boolean isLoggedIn) {
        delegate.onOpenSession(isLoggedIn);
        if (isLoggedIn) {
            long millisSinceFirstLogin = System.currentTimeMillis() - ObterexAccount.getInstance().getSession().getFirstLoginMillis();
            if (enableForceBinding && millisSinceFirstLogin > forceBindingAfterMillis) {
                forceBindingFlag = true;
                bind();
            } else {
                onLoginSuccess(getSession());
            }
        }
    }

    /**
     * Saves the fpid as the recent user id, closes the login flow in any open windows, records the
     * login for analytics, notifies the delegate and then shows the welcome popup if it is
     * enabled.
     */
    protected void onLoginSuccess(ObterexSession session) {
        LocalStorageUtils.save("CONTEXT_UTILS_RECENTLY_USERID", session.getFpid());
        if (WindowManager.getInstance().getStackSize() != 0) {
            WindowManager.getInstance().onLoginSuccess();
        }
        ObterexSdk.logUserLogin(session.getFpid());
        delegate.onLoginSuccess(session);
        if (enableWelcomeMessage) {
            showLoginWelcome();
        }
    }

    /**
     * Exactly one receiver gets the error: the main login window if it is on the stack, otherwise
     * the delegate.
     */
    protected void onLoginError(ObterexError error) {
        if (WindowManager.getInstance().isMainLoginInStack()) {
            WindowManager.getInstance().onLoginError(error);
        } else {
            delegate.onLoginError(error);
        }
    }

    /**
     * With the user center open, the windows are told now and the delegate call waits in the job
     * queue until runJobsInQueue, replacing any earlier pending job. Outside the user center, a
     * forced bind is finished as a login success rather than reported as a bind.
     */
    protected void onBindAccountSuccess(final ObterexSession session) {
        if (!WindowManager.getInstance().isUserCenterInStack()) {
            if (forceBindingFlag) {
                forceBindingFlag = false;
                onLoginSuccess(session);
            } else {
                WindowManager.getInstance().onLoginSuccess();
                delegate.onBindAccountSuccess(session);
            }
        } else {
            jobQueue.clear();
            jobQueue.add(new JobQueue.Job() {
                @Override
                public void run() {
                    delegate.onBindAccountSuccess(session);
                }
            });
            WindowManager.getInstance().onBindAccountSuccess();
        }
    }

    /**
     * A failed forced bind still completes the login, so force binding never blocks a user who is
     * already logged in.
     */
    protected void onBindAccountError(final ObterexError error) {
        if (!WindowManager.getInstance().isUserCenterInStack()) {
            if (forceBindingFlag) {
                forceBindingFlag = false;
                onLoginSuccess(ObterexAccount.getInstance().getSession());
            } else {
                WindowManager.getInstance().onBindAccountError(error);
                delegate.onBindAccountError(error);
            }
        } else {
            jobQueue.clear();
            jobQueue.add(new JobQueue.Job() {
                @Override
                public void run() {
                    delegate.onBindAccountError(error);
                }
            });
            WindowManager.getInstance().onBindAccountError(error);
        }
    }

    protected void onUnbindAccountSuccess(ObterexSession session) {
        delegate.onUnbindAccountSuccess(session);
    }

    protected void onUnbindAccountError(ObterexError error) {
        delegate.onUnbindAccountError(error);
    }

    /**
     * Outcomes reach only the change-password window and are dropped when it is not on the stack.
     */
    protected void onChangePasswordPending(String fpid) {
        if (WindowManager.getInstance().isChangePasswordInStack()) {
            WindowManager.getInstance().onChangePasswordPending(fpid);
        }
    }

    protected void onChangePasswordError(ObterexError error) {
        if (WindowManager.getInstance().isChangePasswordInStack()) {
            WindowManager.getInstance().onChangePasswordError(error);
        }
    }

    /**
     * The result goes to the reset window when it is open, otherwise to the delegate, never both.
     */
    protected void onResetPasswordPending(String fpid) {
        if (WindowManager.getInstance().isResetPasswordInStack()) {
            WindowManager.getInstance().onResetPasswordPending(fpid);
        } else {
            delegate.onResetPasswordPending(fpid);
        }
    }

    protected void onResetPasswordError(ObterexError error) {
        if (WindowManager.getInstance().isResetPasswordInStack()) {
            WindowManager.getInstance().onResetPasswordError(error);
        } else {
            delegate.onResetPasswordError(error);
        }
    }

    /**
     * The user center is told only when it is open; analytics and the delegate are told every
     * time.
     */
    protected void onLogout() {
        if (WindowManager.getInstance().isUserCenterInStack()) {
            WindowManager.getInstance().onLogout();
        }

        ObterexSdk.logUserLogout();
        delegate.onLogout();
    }

    public void onCloseUserCenter() {
        delegate.onCloseUserCenter();
    }

    /**
     * Inflates the welcome layout and replaces "{}" in the welcome string with an identifier that
     * depends on the account group. It then shows the popup at the top of the visible area and
     * dismisses it 3000 ms later. It returns quietly when there is no window, or when the session
     * is not opened or has no account type.
     */
    private void showLoginWelcome() {
        final PopupWindow welcomePopup;

        // Inflate the welcome message layout.
        Activity activity = ContextUtils.getCurrentActivity();

        Window window = activity.getWindow();
        if (window == null) {
            Log.w(LOG_TAG, "Could not get current active window.");
            return;
        }

        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.fp__account_login_welcome, null);

        // Initialize welcome message.
        String welcomeText = activity.getResources().getString(R.string.fp__account_login_welcome);
        ObterexSession session = getSession();
        if (!session.isOpened() || session.getAccountType() == null) {
            return;
        }

        switch (session.getAccountType().getGroup()) {
            case Express:
                // The pattern \{\} matches the literal "{}", and every occurrence is replaced.
                welcomeText = welcomeText.replaceAll("\\{\\}", session.getFpid());
                break;
            case Social:
                // use the social name instead of fpid when available
                if (session.getSnsName() == null) {
                    welcomeText = welcomeText.replaceAll("\\{\\}", session.getFpid());
                } else {
                    // quoteReplacement stops '$' or '\' in a social name from being read as
                    // replaceAll group syntax; the text becomes the name followed by the enum name
                    // in parentheses.
                    welcomeText = welcomeText.replaceAll("\\{\\}", Matcher.quoteReplacement(session.getSnsName()
                            + " (" + session.getAccountType().name() + ")"));
                }
                break;
            case Email:
                welcomeText = welcomeText.replaceAll("\\{\\}", session.getEmail());
                break;
            default:
                Log.e(LOG_TAG, "Error in showLoginWelcome(): Unknown login type.");
                break;
        }

        TextView welcomeTextView = (TextView) view.findViewById(R.id.fp__account_login_welcome_msg);
        if (welcomeText == null) {
            return;
        }
        welcomeTextView.setText(welcomeText);

        // Show the welcome message.
        welcomePopup = new PopupWindow(view);
        if (welcomePopup == null) {
            return;
        }
        welcomePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // PopupWindow sizes are in pixels, so this is a fixed height of 200 pixels whatever the
        // screen density.
        welcomePopup.setHeight(200);
        welcomePopup.setAnimationStyle(R.style.fp__account_login_welcome_popup_slide);

        // Dismiss after 2 + 1 second.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // By the time this delayed task runs, the popup may already be gone, so it is
                // dismissed only if still showing.
                if (welcomePopup != null && welcomePopup.isShowing()) {
                    welcomePopup.dismiss();
                }
            }
        }, 3000);

        Rect rectangle = new Rect();
        // rectangle.top is where the visible display area begins, so the popup's y offset places
        // it below anything covering the top of the screen.
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        welcomePopup.showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content),
                Gravity.TOP, 0, rectangle.top);
    }

    /**
     * Supplied by the app through setDelegate; most results reach it either directly or later
     * through the job queue.
     */
    public interface Delegate {
        void onOpenSession(boolean isLoggedIn);

        void onLoginSuccess(ObterexSession session);

        void onLoginError(ObterexError error);

        void onBindAccountSuccess(ObterexSession session);

        void onBindAccountError(ObterexError error);

        void onBindSocialInfo(List<String> platformIds);

        void onUnbindAccountSuccess(ObterexSession session);

        void onUnbindAccountError(ObterexError error);

        void onResetPasswordPending(String fpid);

        void onResetPasswordError(ObterexError error);

        void onLogout();

        void onCloseUserCenter();
    }

    /**
     * These getters expose the flags read by initialize; before initialize runs, or when a key is
     * absent, they return the field defaults.
     */
    public boolean isEnableBindAccountInUserCenter() {
        return enableBindAccountInUserCenter;
    }

    public boolean isEnableSwitchAccountInUserCenter() {
        return enableSwitchAccountInUserCenter;
    }

    public boolean isEnableChangePassword() {
        return enableChangePassword;
    }

    public boolean isEnableLogoutInUserCenter() {
        return enableLogoutInUserCenter;
    }

    public boolean isEnableFanpage() {
        return enableFanpage;
    }

    public String getFanpageUrl() {
        return fanpageUrl;
    }

    public boolean isEnableSwitchToBoundAccount() {
        return enableSwitchToBoundAccount;
    }

    public boolean isEnableCheckSession() {
        return enableCheckSession;
    }

    /**
     * Pause and resume are forwarded to the window manager.
     */
    @Override
    public void onPause() {
        WindowManager.getInstance().onPause();
    }

    @Override
    public void onResume() {
        WindowManager.getInstance().onResume();
    }

    /**
     * Called once per request, either from the cache synchronously or after the server responds.
     */
    public interface OnGetAccountTypesListener {
        void onSuccess(Set<ObterexAccountType> availableAccountTypes);

        void onError(ObterexError error);
    }

    /**
     * Runs and removes queued jobs on the caller's thread until poll returns null; the bind
     * callbacks keep the queue to at most one job.
     */
    public void runJobsInQueue() {
        JobQueue.Job job;
        while ((job = jobQueue.poll()) != null) {
            job.run();
        }
    }
}
