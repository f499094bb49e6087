/*
 * Holds the one process-wide login session: the fpid, session key and expiry, plus the account
 * type and any email or social details, stored under "session" through LocalStorageUtils. The
 * static initializer restores a stored copy if there is one and marks it as cached and Closed;
 * otherwise it creates an empty session. State moves from Closed to Opened when open() finds no
 * usable login, and to Active after a restored session, a login, a bind or an unbind succeeds.
 * open(), authenticate() and unbind() send requests through RequestHelper and report each outcome
 * to ObterexAccount callbacks. authenticate() and unbind() refuse a Closed session, so open() must
 * run first.
 */
package com.obterex.sdk.account;

import android.os.Bundle;
import android.util.Log;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable so that save() can store the whole object and the static field can read it back at
 * class load.
 */
public class ObterexSession implements Serializable {

    private static final long serialVersionUID = 7421096634182621219L;

    private static final String LOG_TAG = ObterexSession.class.getSimpleName();

    private static final String KEY_SESSION = "session";

    /**
     * Static initializers run in textual order, so this read happens before the static block below
     * inspects the result. The cast expects the object that save() wrote under the same key.
     */
    private static ObterexSession instance = (ObterexSession) LocalStorageUtils
            .readObject(KEY_SESSION);
    private static final String KEY_IS_NEW_USER = "is_new";
    private static final String KEY_UID_CREATE_TS = "created_ts";

    static {
        // Init singleton instance from local storage if possible. Otherwise,
        // use a new one.
        if (instance == null) {
            instance = new ObterexSession();
        } else {
            // A restored session keeps its fpid, key and expiry but starts Closed. isFromCache is
            // what lets open() consider reusing those credentials.
            instance.isFromCache = true;
            instance.state = State.Closed;
        }

    }

    /**
     * Set only by the static block for a restored session, and reset by clear(). open() reuses
     * stored credentials only while this is true.
     */
    private boolean isFromCache = false;

    private String fpid, sessionKey;
    private ObterexAccountType accountType;
    private String snsPlatform;
    private String snsName;
    private String snsId;
    private String email;
    private String snsAccessToken;
    /**
     * Unix time in seconds, set as the current millis divided by 1000 plus a server-supplied
     * lifetime. For example, 5,000,000 ms with a lifetime of 3,600 gives 8,600. A value of 0 means
     * no session.
     */
    private long expireOn;// in second
    /**
     * Wall-clock millis of the last login made from a non-Active session. clear() does not reset
     * it, so it survives close() and logout().
     */
    private long firstLoginMillis;
    /**
     * This field is serialized with the object, but the static block forces a restored copy back
     * to Closed.
     */
    private State state;

    /**
     * Every caller and every request callback in this class works on this same object, so changes
     * are seen everywhere at once.
     */
    public static ObterexSession getInstance() {
        return instance;
    }

    private ObterexSession() {
        state = State.Closed;
    }

    /**
     * Called only after state is set to Active. A non-active session leaves the stored copy as it
     * was.
     */
    protected void save() {
        if (isActive()) {
            // only save active session.
            LocalStorageUtils.writeObject(KEY_SESSION, this);
        }
    }

    /**
     * Clears the stored copy and every identity field, but leaves state and firstLoginMillis
     * untouched. Each caller sets state itself.
     */
    protected void clear() {
        LocalStorageUtils.wipe(KEY_SESSION);
        fpid = null;
        sessionKey = null;
        expireOn = 0;
        email = null;

        accountType = null;
        snsPlatform = null;
        snsId = null;
        snsName = null;
        snsAccessToken = null;

        isFromCache = false;
    }

    /**
     * Clear all information of current session.
     */
    public void close() {
        // Closed makes isOpened() false, so authenticate() and unbind() do nothing until open()
        // runs again.
        state = State.Closed;
        clear();
    }

    /**
     * Close current session and log out social (if logged in).
     */
    public void logout() {
        // The order matters: the session is cleared before ObterexAccount hears about the logout,
        // so the callback sees an empty session.
        deactive();
        ObterexAccount.getInstance().onLogout();
    }

    public void deactive() {
        // Reads accountType, so it needs a session with an account type; clear() sets it to null.
        // Social accounts also get a Social.logout call through ObterexSdk.callApi, keyed by
        // social_type.
        if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
            Bundle socialParams = new Bundle();
            socialParams.putString("social_type",
                    accountType.getSocialType());
            ObterexSdk.callApi("Social.logout", new Class[]{Bundle.class},
                    socialParams);
        }
        // Opened rather than Closed, so authenticate() can log in again without another open().
        state = State.Opened;
        clear();
    }

    /**
     * The counterpart of deactive(): the session is logged in again with what it holds.
     */
    protected void active() {
        state = State.Active;
    }

    /**
     * Picks one of three paths. If the session is already opened, it reports whether it is active.
     * If a restored cached session has an fpid, a key and a positive expiry, it validates that
     * session. Otherwise it fails at once with onOpenSession(false).
     */
    public void open() {
        if (isOpened()) {
            ObterexAccount.getInstance().onOpenSession(isActive());
        } else if (isFromCache && fpid != null && sessionKey != null && expireOn > 0) {
            // Check local cache firstly.
            Calendar now = Calendar.getInstance();
            Calendar savedDate = Calendar.getInstance();
            // expireOn is in seconds and Calendar needs millis, so it is multiplied by 1000. For
            // example, 8,600 becomes 8,600,000 ms, and the session counts only if that lies after
            // the current time.
            savedDate.setTimeInMillis(expireOn * 1000);
            if (savedDate.after(now)) {
                // Session in local is valid. Check server's session again.
                if (ObterexAccount.getInstance().isEnableCheckSession()) {
                    // Check server session if checking is enabled.
                    Map<String, String> parameters = new HashMap<String, String>();
                    // check_session is sent with useServer=true, so it goes to the passport server
                    // endpoint and not the client one.
                    parameters.put("method", "check_session");
                    parameters.put("session_key", sessionKey);
                    RequestHelper.request(parameters, true,
                            new RequestHelper.OnRequestListener() {
                                @Override
                                public void onSuccess(JSONObject data) {
                                    try {
                                        // The server must echo the same fpid. A missing or
                                        // different fpid takes the invalid branch below, which
                                        // wipes the local session.
                                        if (data.has("fpid") && fpid
                                                .equals(data.getString("fpid"))) {
                                            // Server side's session is valid.
                                            // Update session's expire
                                            // time.
                                            expireOn = (System
                                                    .currentTimeMillis() / 1000)
                                                    + data.getLong("expire_in");

                                            // If use social, check its
                                            // status
                                            // firstly.
                                            if (accountType
                                                    .getGroup()
                                                    .equals(ObterexAccountType.Group.Social)) {
                                                Bundle socialParams = new Bundle();

                                                socialParams
                                                        .putString(
                                                                "social_type",
                                                                accountType
                                                                        .getSocialType());
                                                // callApi returns an Object, which is cast and
                                                // unboxed as a Boolean.
                                                boolean isSocialLoggedIn = (Boolean) ObterexSdk
                                                        .callApi(
                                                                "Social.isUserLoggedIn",
                                                                new Class[]{Bundle.class},
                                                                socialParams);
                                                if (isSocialLoggedIn) {
                                                    // Social channel is
                                                    // valid.
                                                    state = State.Active;
                                                    ObterexAccount.getInstance()
                                                            .onOpenSession(true);
                                                } else {
                                                    // Social channel is
                                                    // invalid, prompt to
                                                    // validate social channel
                                                    // or
                                                    // guide express user to
                                                    // bind.
                                                    if (ObterexAccount
                                                            .getInstance()
                                                            .isEnableSwitchToBoundAccount()) {
                                                        // prompt to
                                                        // validate.
                                                        state = State.Opened;
                                                        // In this branch needSocialReLogin() replaces
                                                        // onOpenSession, so no open callback fires.
                                                        ObterexAccount
                                                                .getInstance()
                                                                .needSocialReLogin();
                                                    } else {
                                                        // Guide express
                                                        // user to bind.
                                                        state = State.Opened;
                                                        Log.e(LOG_TAG,
                                                                "Social session expired");
                                                        ObterexAccount
                                                                .getInstance()
                                                                .onOpenSession(
                                                                        false);
                                                    }
                                                }
                                            } else {
                                                state = State.Active;
                                                ObterexAccount.getInstance()
                                                        .onOpenSession(true);
                                            }
                                        } else {
                                            // invalid session, remove local
                                            // session and need to login
                                            // again.
                                            state = State.Opened;
                                            // Clears both the fields and the stored copy, so the
                                            // next process start also begins with no session.
                                            clear();
                                            ObterexAccount.getInstance()
                                                    .onOpenSession(false);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // A response that cannot be parsed is treated the same as
                                        // a session the server rejected.
                                        state = State.Opened;
                                        clear();
                                        ObterexAccount.getInstance()
                                                .onOpenSession(false);
                                    }
                                }

                                @Override
                                public void onError(ObterexError error) {
                                    // A request failure reports the session as not logged in, but
                                    // keeps the local credentials, unlike a rejected session.
                                    state = State.Opened;
                                    ObterexAccount.getInstance().onOpenSession(
                                            false);
                                }
                            });
                } else {
                    // Disable to check, just use local session.
                    state = State.Active;
                    ObterexAccount.getInstance().onOpenSession(true);
                }
            } else {
                // Session has expired, disable local session
                state = State.Opened;
                // The expired data is neither cleared nor wiped from storage; only the state
                // changes.
                ObterexAccount.getInstance().onOpenSession(false);
            }
        } else {
            // Fail to recover session.
            state = State.Opened;
            ObterexAccount.getInstance().onOpenSession(false);
        }
    }

    /**
     * Sends the caller's parameters to the client endpoint. On success it removes the unbound
     * login method from this session and takes a new fpid, key and expiry from the response.
     */
    public void unbind(final ObterexAccountType unbindAccountType,
                       Map<String, String> parameters) {
        // Only a Closed session is refused; an Opened but inactive session still sends the
        // request.
        if (!isOpened()) {
            Log.e(LOG_TAG, "In authenticate(): session not opened.");
            ObterexAccount.getInstance().onUnbindAccountError(
                    ObterexError.UserNotLoggedIn);
            return;
        }
        RequestHelper.request(parameters,
                new RequestHelper.OnRequestListener() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        try {
                            // When email is unbound, email is cleared. The account type falls back
                            // to Express only if email was the main login.
                            if(unbindAccountType.getGroup().equals(ObterexAccountType.Group.Email)){
                                if(ObterexSession.instance.getAccountType().getGroup().equals(ObterexAccountType.Group.Email)){
                                    ObterexSession.instance.setAccountType(ObterexAccountType.Express);
                                }
                                ObterexSession.instance.email = null;
                            }else if(unbindAccountType.getGroup().equals(ObterexAccountType.Group.Social)){
                                Bundle socialParams = new Bundle();
                                // social_type is read from this session's own accountType field,
                                // before the account type is replaced below.
                                socialParams.putString("social_type",
                                        accountType.getSocialType());
                                ObterexSdk.callApi("Social.logout",
                                        new Class[]{Bundle.class}, socialParams);
                                ObterexSession.instance.snsAccessToken = null;
                                ObterexSession.instance.snsId = null;
                                ObterexSession.instance.snsName = null;
                                ObterexSession.instance.snsPlatform = null;
                                // After a social unbind, the type becomes Email if an email is
                                // still held, otherwise Express.
                                if(ObterexSession.instance.getEmail()!=null){
                                    ObterexSession.instance.setAccountType(ObterexAccountType.Email);
                                }else{
                                    ObterexSession.instance.setAccountType(ObterexAccountType.Express);
                                }
                            }
                            // The response must carry fpid, session_key and session_expire_in. A
                            // missing key throws before save(), so any earlier field changes stay
                            // in memory only.
                            ObterexSession.instance.fpid = data.getString("fpid");
                            ObterexSession.instance.sessionKey = data
                                    .getString("session_key");
                            ObterexSession.instance.expireOn = (System
                                    .currentTimeMillis() / 1000)
                                    + data.getLong("session_expire_in");
                            ObterexSession.instance.state = State.Active;
                            // Runs after state is set to Active, because save() writes only active
                            // sessions.
                            save();
                            ObterexAccount.getInstance().onUnbindAccountSuccess(
                                    ObterexSession.instance);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ObterexAccount
                                    .getInstance()
                                    .onUnbindAccountError(
                                            ObterexError.FailedToParseAccountResponse);
                        }
                    }

                    @Override
                    public void onError(ObterexError error) {
                        ObterexAccount.getInstance().onUnbindAccountError(
                                error);
                    }
                });
    }

    /**
     * One request serves two purposes. If the session is not Active it is a login; if it is Active
     * it binds another account to the current one. oldStateIsActive decides which callbacks fire.
     */
    public void authenticate(final ObterexAccountType accountType,
                             final Map<String, String> parameters) {
        // A Closed session returns here without calling any ObterexAccount callback.
        if (!isOpened()) {
            Log.e(LOG_TAG, "In authenticate(): session not opened.");
            return;
        }

        // Captured before the asynchronous request, so the response is judged against the state at
        // call time.
        final boolean oldStateIsActive = isActive();
        final String oldFpid = fpid;

        RequestHelper.request(parameters,
                new RequestHelper.OnRequestListener() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        try {
                            // An Active session that gets a different fpid back means the
                            // credentials belong to another user. The session is left unchanged
                            // and only an error is reported.
                            if (oldStateIsActive
                                    && data.has("fpid")
                                    && !oldFpid.equals(data.getString("fpid"))) {
                                // This Social Account has been bound.
                                if (accountType.getGroup().equals(
                                        ObterexAccountType.Group.Social)) {
                                    // log out social account.
                                    Bundle socialParams = new Bundle();
                                    socialParams.putString(
                                            "social_type",
                                            accountType.getSocialType());
                                    ObterexSdk.callApi("Social.logout",
                                            new Class[]{Bundle.class},
                                            socialParams);
                                }
                                // Stays null if the request had no platform_id; it is attached to
                                // the error with setExtra.
                                String platformId = null;
                                if (parameters.containsKey("platform_id")) {
                                    platformId = parameters.get("platform_id");
                                }
                                ObterexError error = null;
                                // Only GooglePlus, Facebook and VK have their own errors; every
                                // other type, Email included, gets AccountBoundToOther.
                                switch (accountType) {
                                    case GooglePlus:
                                        error = ObterexError
                                                .GooglePlusAccountBoundToOther;
                                        break;
                                    case Facebook:
                                        error = ObterexError
                                                .FacebookAccountBoundToOther;
                                        break;
                                    case VK:
                                        error = ObterexError
                                                .VkAccountBoundToOther;
                                        break;
                                    default:
                                        error = ObterexError.AccountBoundToOther;
                                        break;
                                }
                                error.setExtra(platformId);
                                ObterexAccount.getInstance().onBindAccountError(
                                        error);
                                return;
                            }

                            // Update information of current session.
                            clear();
                            instance.accountType = accountType;

                            String userIdentify = null;
                            // Social logins take their details from the request parameters. Email
                            // logins take the email parameter. Express logins become Email when
                            // the response carries a non-null email.
                            if (accountType.getGroup().equals(
                                    ObterexAccountType.Group.Social)) {
                                snsPlatform = accountType.name();
                                snsId = parameters.get("platform_id");
                                snsName = parameters.get("platform_name");
                                snsAccessToken = parameters.get("access_token");
                                email = parameters.get("platform_email");
                                // userIdentify stays null for an Express login that has no email.
                                userIdentify = parameters.get("social_type");
                            } else if (accountType.getGroup().equals(
                                    ObterexAccountType.Group.Email)) {
                                email = parameters.get("email");
                                userIdentify="email";
                            } else if (accountType.getGroup().equals(
                                    ObterexAccountType.Group.Express)) {
                                if (data.has("email") && !data.isNull("email")) {
                                    instance.accountType = ObterexAccountType.Email;
                                    email = data.getString("email");
                                    userIdentify="email";
                                }
                            }

                            // A missing key here throws after clear() has run, so the session is
                            // left empty and the error callbacks fire.
                            instance.fpid = data.getString("fpid");
                            instance.sessionKey = data.getString("session_key");
                            instance.expireOn = (System.currentTimeMillis() / 1000)
                                    + data.getLong("session_expire_in");
                            instance.state = State.Active;
                            if (!oldStateIsActive) {
                                // A new login starts the time that forced binding counts from.
                                instance.firstLoginMillis = System.currentTimeMillis();
                            }
                            save();
                            // created_ts arrives as a string of seconds, and "0" is treated as
                            // absent. It is stored as millis, so "1500" becomes 1,500,000, keyed
                            // to the current fpid.
                            if (data.has(KEY_UID_CREATE_TS) && !"0".equals(data.getString(KEY_UID_CREATE_TS))){
                                ContextUtils.getCurrentUser().update(userIdentify, snsId, email, data.getString(KEY_UID_CREATE_TS));
                                JSONObject objectUidCreateTs = new JSONObject();
                                objectUidCreateTs.put("fpid", instance.fpid);
                                long createTs = Long.parseLong(data.getString(
                                        KEY_UID_CREATE_TS), 10) * 1000;
                                objectUidCreateTs.put(KEY_UID_CREATE_TS, createTs);
                                Log.e(LOG_TAG, KEY_UID_CREATE_TS + ":" + objectUidCreateTs.toString());
                                LocalStorageUtils.save(KEY_UID_CREATE_TS, objectUidCreateTs.toString());
                            }
                            // is_new is optional; only an explicit true logs the fpid as a new
                            // user.
                            if (data.has(KEY_IS_NEW_USER) && data.getBoolean(KEY_IS_NEW_USER)) {
                                ObterexSdk.logNewUser(data.getString("fpid"));
                            }

                            // The success callback depends on the state at call time, not on the
                            // current state, which is now always Active.
                            if (!oldStateIsActive) {
                                // New Login
                                ObterexAccount.getInstance().onLoginSuccess(
                                        instance);
                            } else {
                                // Bind successfully.
                                ObterexAccount.getInstance()
                                        .onBindAccountSuccess(instance);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Parse failures are routed the same way as successes: to login errors
                            // for a new login and to bind errors for an Active session.
                            if (!oldStateIsActive) {
                                // New Login
                                ObterexAccount
                                        .getInstance()
                                        .onLoginError(
                                                ObterexError.FailedToParseAccountResponse);
                            } else {
                                // Bind complete, but failed to parse
                                ObterexAccount
                                        .getInstance()
                                        .onBindAccountError(
                                                ObterexError.FailedToParseAccountResponse);
                            }
                        }
                    }

                    @Override
                    public void onError(ObterexError error) {
                        if (!oldStateIsActive) {
                            // New Login
                            ObterexAccount.getInstance().onLoginError(error);
                        } else {
                            // Bind failed.
                            ObterexAccount.getInstance()
                                    .onBindAccountError(error);
                        }
                    }
                });
    }

    public boolean isActive() {
        return state.equals(State.Active);
    }

    /**
     * True for both Opened and Active, so an Opened session can authenticate but is not yet logged
     * in.
     */
    public boolean isOpened() {
        return !state.equals(State.Closed);
    }

    public String getFpid() {
        return fpid;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public ObterexAccountType getAccountType() {
        return accountType;
    }

    public String getEmail() {
        return email;
    }

    public String getSnsPlatform() {
        return snsPlatform;
    }

    public String getSnsId() {
        return snsId;
    }

    public String getSnsName() {
        return snsName;
    }

    public String getSnsAccessToken() {
        return snsAccessToken;
    }

    /**
     * Stays 0 until this object has logged in from a non-active state.
     */
    public long getFirstLoginMillis() {
        return firstLoginMillis;
    }

    protected void setAccountType(ObterexAccountType accountType) {
        this.accountType = accountType;
    }

    public void setSnsAccessToken(String snsAccessToken) {
        this.snsAccessToken = snsAccessToken;
    }

    public void setSnsId(String snsId) {
        this.snsId = snsId;
    }

    public void setSnsName(String snsName) {
        this.snsName = snsName;
    }

    public void setSnsPlatform(String snsPlatform) {
        this.snsPlatform = snsPlatform;
    }

    @Override
    public String toString() {
        return String.format("{fpid=%s, session_key=%s, expires=%d}", fpid,
                sessionKey, expireOn);
    }

    /**
     * The access token is left out. The method returns null if a JSONException occurs, and it
     * needs accountType to be set, because name() is called on it.
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        String jsonString = null;

        try {
            json.put("fpid", fpid);
            json.put("session_key", sessionKey);
            json.put("email", email);
            json.put("expire_on", expireOn);
            json.put("account_type", accountType.name());
            json.put("sns_platform", snsPlatform);
            json.put("sns_id", snsId);
            json.put("sns_name", snsName);
            jsonString = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonString;
    }

    /**
     * Closed means open() has not run. Opened means it ran and there is no login. Active means
     * logged in with the current fpid and key.
     */
    private enum State {
        Closed, Opened, Active
    }

}
