/*
 * Drives the account module as a game does. begin() installs, sets a delegate that records each
 * callback as a short string in heard, and opens the session. Tests then call ObterexAccount or
 * click views of the account popups found by resource name, and compare heard and the session with
 * what the stub passport answered. Facebook logins are answered through the activity's
 * started-for-result intent, or made current beforehand with logIntoFacebook. relaunch() closes
 * the windows, resets statics through the base class and rebuilds the static session from storage,
 * so one account can be followed across processes.
 */
package com.obterex.sdk.account;

import static com.obterex.sdk.social.SocialTest.logIntoFacebook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.SdkTestBase;
import com.obterex.sdk.account.views.WindowManager;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.ResourceUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The account module as a game drives it after install from the stubs/ config: sessions, login,
 * register, binding, passwords and the account windows, against the stubs/ passport.
 */
public class AccountTest extends SdkTestBase {
    private final ObterexAccount account = ObterexAccount.getInstance();
    /** What the game's delegate heard, in order. */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void newProcessSession() throws Exception {
        restoreSession();
    }

    /** A new process has no windows: those left open are closed, since their views are shared. */
    @After
    public void closeWindows() {
        WindowManager.getInstance().onLogout();
    }

    /** The Facebook SDK's statics outlive a test: its session ends with it. */
    @After
    public void endFacebookSession() {
        if (FacebookSdk.isInitialized()) LoginManager.getInstance().logOut();
    }

    @Override
    protected void relaunch() throws Exception {
        // Windows close before the old activity is destroyed, and heard is cleared afterwards, so
        // what follows holds only the new process's callbacks.
        closeWindows();
        super.relaunch();
        heard.clear();
        restoreSession();
    }

    /** What ObterexSession's static initializer does in a new process: the saved session, closed, or a new one. */
    private static void restoreSession() throws Exception {
        // The session saved by an earlier launch in this test, or null when none was saved or it
        // was removed.
        ObterexSession session = (ObterexSession) LocalStorageUtils.readObject("session");
        if (session == null) {
            // The no-argument constructor is not public, hence the reflection.
            Constructor<ObterexSession> constructor = ObterexSession.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            session = constructor.newInstance();
        } else {
            set(session, "isFromCache", true);
            set(session, "state", "Closed");
        }
        set(null, "instance", session);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void set(Object session, String name, Object value) throws Exception {
        Field field = ObterexSession.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(session, field.getType().isEnum() ? Enum.valueOf((Class) field.getType(), (String) value) : value);
    }

    private void start() {
        // Returns once the delegate has heard "open true" or "open false", whichever openSession()
        // reports.
        begin();
        waitFor(() -> heard.stream().anyMatch(event -> event.startsWith("open ")));
    }

    /** install() from the stubs/ config, then the game's setDelegate and openSession. */
    private void begin() {
        assertEquals("success", install());
        account.setDelegate(new ObterexAccount.Delegate() {
            public void onOpenSession(boolean isLoggedIn) { heard.add("open " + isLoggedIn); }
            public void onLoginSuccess(ObterexSession session) { heard.add("login " + session.getFpid()); }
            public void onLoginError(ObterexError error) { heard.add("loginError " + error); }
            public void onBindAccountSuccess(ObterexSession session) { heard.add("bind " + session.getFpid()); }
            public void onBindAccountError(ObterexError error) { heard.add("bindError " + error); }
            public void onBindSocialInfo(List<String> platformIds) { heard.add("socialInfo " + platformIds); }
            public void onUnbindAccountSuccess(ObterexSession session) { heard.add("unbind " + session.getFpid()); }
            public void onUnbindAccountError(ObterexError error) { heard.add("unbindError " + error); }
            public void onResetPasswordPending(String fpid) { heard.add("reset " + fpid); }
            public void onResetPasswordError(ObterexError error) { heard.add("resetError " + error); }
            public void onLogout() { heard.add("logout"); }
            public void onCloseUserCenter() { heard.add("closeUserCenter"); }
        });
        // The open is not awaited here. start() waits for it, while a test that expects a window
        // first calls begin() alone and waits on the window stack.
        account.openSession();
    }

    /** Facebook's login activity, started for a result, answers as the user or Facebook ended it. */
    private void answerFacebookLogin(int resultCode, Intent data) {
        // Takes the intent that the activity last started for a result, which the Facebook login
        // opens, and delivers resultCode and data back as its result. RESULT_CANCELED acts as the
        // user backing out; RESULT_OK with an empty Intent ends as FacebookLoginFailed.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
    }

    /** Idles the main looper until the delegate hears this. */
    private void await(String event) {
        // Matches whole entries, so "login " plus the fpid must equal an entry exactly.
        waitFor(() -> heard.contains(event));
    }

    /** A launch installs from the config cached by the one before; this waits for the server's to be cached. */
    private void awaitConfigCached(String part) {
        // config_set is the stored config string; part is a fragment that only the new config
        // holds, such as "\"force_binding_after_seconds\":0".
        waitFor(() -> LocalStorageUtils.retrieve("config_set", "").contains(part));
    }

    private Map<String, String> credentials(String email, String password) {
        // Parameters in the form the email login and bind calls take.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("email", email);
        parameters.put("password", password);
        return parameters;
    }

    private String loginAsGuest() {
        // Express is the guest type. The wait ends when the session is logged in, not when the
        // delegate hears of it.
        account.login(ObterexAccountType.Express);
        waitFor(() -> account.isUserLoggedIn());
        return account.getSession().getFpid();
    }

    private String register(String email, String password) {
        // Registering logs the new account in, so its fpid is read once the session reports that.
        account.register(email, password);
        waitFor(() -> account.isUserLoggedIn());
        return account.getSession().getFpid();
    }

    private String loginAsFacebook(String platformId) {
        return loginAsFacebook(platformId, "Ann");
    }

    /** Signs in with a social id as onAccountMismatchContinue does after socialReLogin. */
    private String loginAsFacebook(String platformId, String name) {
        // The type, social id, token and name are set on the session directly, so no Facebook
        // login runs; onAccountMismatchContinue() then signs in with them. The fpid is read from
        // the same session object afterwards.
        ObterexSession session = account.getSession();
        session.setAccountType(ObterexAccountType.Facebook);
        session.setSnsId(platformId);
        session.setSnsAccessToken("token");
        session.setSnsName(name);
        account.onAccountMismatchContinue();
        waitFor(() -> account.isUserLoggedIn());
        return session.getFpid();
    }

    /** The account window on top: the popup shown last. */
    private static View top() {
        // Account windows are PopupWindows, so the latest one the shadow application saw is the
        // one on top. The isShowing() check fails any test that looks at a dismissed window.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T find(String id) {
        // Ids are resolved by resource name through ResourceUtils and searched only in the top
        // window's content.
        T view = (T) top().findViewById(ResourceUtils.getId(activity, id));
        assertNotNull(id, view);
        return view;
    }

    private void click(String id) {
        // performClick() returns true only when a click listener ran, so a view without one fails
        // here.
        assertTrue(id, find(id).performClick());
    }

    private void type(String id, String text) {
        this.<EditText>find(id).setText(text);
    }

    private void fill(String email, String password, String confirmation) {
        // The field ids shared by the register and bind-with-email windows.
        type("fp__account_email_field", email);
        type("fp__account_password_field", password);
        type("fp__account_confirm_password_field", confirmation);
    }

    private void awaitToast(String text) {
        // For results that come back from the server. Local input checks show their toast at once
        // and are asserted directly.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private String string(String name) {
        return activity.getString(ResourceUtils.getStringId(activity, name));
    }

    private static int windows() {
        // The number of account windows the WindowManager holds; 0 means none is open.
        return WindowManager.getInstance().getStackSize();
    }

    private String text(String id) {
        return this.<TextView>find(id).getText().toString();
    }

    @Test
    public void savedSessionIsRestoredAndCheckedOnTheNextLaunch() throws Exception {
        start();
        // A first launch has no saved session, so the open reports false.
        assertEquals("[open false]", heard.toString());
        String fpid = loginAsGuest();
        relaunch();
        start();
        // The login comes after the open, once the saved session has been checked, so it is
        // awaited.
        await("login " + fpid);
        assertEquals("[open true, login " + fpid + "]", heard.toString());
    }

    @Test
    public void guestButtonOfTheLoginWindowSignsInByGuid() throws Exception {
        start();
        account.login();
        // Default config: guest button and email layout shown, social play-with row hidden.
        assertEquals(View.VISIBLE, find("fp__account_express_login_button").getVisibility());
        assertEquals(View.VISIBLE, find("email_layout").getVisibility());
        assertEquals(View.GONE, find("fp__account_social_play_with").getVisibility());
        click("fp__account_express_login_button");
        waitFor(() -> account.isUserLoggedIn());
        String fpid = account.getSession().getFpid();
        assertEquals("[open false, login " + fpid + "]", heard.toString());
        assertTrue(text("fp__account_login_welcome_msg").contains(fpid));
        // Exactly one new_user event in the BI core log for this first guest login.
        assertEquals(1, awaitLogged("vf_bi.core", "new_user", 1).size());
        account.logout();
        // After logout, a second guest login on this device returns the same fpid.
        assertEquals(fpid, loginAsGuest());
    }

    @Test
    public void savedSessionOutlivesAnUnreachableServerButNotOneThatRefusesIt() throws Exception {
        start();
        loginAsGuest();
        relaunch();
        // A new StubServer takes the old one's place; it never issued the saved session.
        server.stop();
        server = new StubServer(GAME_ID, GAME_KEY).start();
        start();
        // The cached config still names the old server: the check fails and the session stays.
        assertEquals("[open false]", heard.toString());
        assertNotNull(LocalStorageUtils.readObject("session"));
        // Host and port of the new server, without the scheme.
        awaitConfigCached(server.base().substring("http://".length()));
        relaunch();
        start();
        // This time the check reaches the new server, which refuses the session: the open is still
        // false, and now the saved session is deleted.
        assertEquals("[open false]", heard.toString());
        assertNull(LocalStorageUtils.readObject("session"));
        loginAsGuest();
    }

    @Test
    public void expiredSavedSessionOpensNotLoggedIn() throws Exception {
        start();
        loginAsGuest();
        set(account.getSession(), "expireOn", 1L);
        // save() writes the change to storage, where restoreSession() reads it.
        account.getSession().save();
        relaunch();
        start();
        assertEquals("[open false]", heard.toString());
        assertFalse(account.isUserLoggedIn());
    }

    @Test
    public void sessionCheckDisabledByConfigTrustsTheSavedSession() throws Exception {
        // With the check off, the server stopped below does not matter: the saved session is
        // reported as logged in.
        server.config().getJSONObject("account").put("enable_check_session", false);
        start();
        String fpid = loginAsGuest();
        relaunch();
        server.stop();
        start();
        assertEquals("[open true, login " + fpid + "]", heard.toString());
    }

    @Test
    public void loginWindowShowsTheButtonsTheConfigAndSocialTypesAllow() throws Exception {
        server.config().getJSONObject("account").put("show_guest", false).put("show_email", false);
        start();
        // Set after install. With two social types, the play-with row and the small buttons are
        // shown and the large Facebook button is hidden, as asserted below.
        ObterexSdk.setTypeList(Arrays.asList("facebook", "googleplus"));
        account.login();
        assertEquals(View.GONE, find("fp__account_express_login_button").getVisibility());
        assertEquals(View.GONE, find("email_layout").getVisibility());
        assertEquals(View.VISIBLE, find("fp__account_social_play_with").getVisibility());
        assertEquals(View.VISIBLE, find("fp__account_gp_small_login_button").getVisibility());
        assertEquals(View.GONE, find("fp__account_fb_large_login_button").getVisibility());
        // There is no googleplus adapter: Social.login fails and the window shows the error.
        click("fp__account_gp_small_login_button");
        // Asserted right after the click, so the failure is reported during it, and the delegate
        // hears nothing.
        assertEquals(ObterexError.ReflectionError.getLocalizedErrorMsg(), ShadowToast.getTextOfLatestToast());
        assertEquals("[open false]", heard.toString());
    }

    @Test
    public void loginWindowHidesTheLargeButtonOfAPlatformNoLongerOffered() {
        start();
        // A single social type gets its large button.
        ObterexSdk.setTypeList(Arrays.asList("googleplus"));
        account.login();
        assertEquals(View.VISIBLE, find("fp__account_gp_large_login_button").getVisibility());
        click("fp__account_express_login_button");
        waitFor(() -> account.isUserLoggedIn());
        account.logout();
        // When the login window is shown again after this change, the large googleplus button must
        // be hidden and Facebook's shown.
        ObterexSdk.setTypeList(Arrays.asList("facebook"));
        account.login();
        assertEquals(View.VISIBLE, find("fp__account_fb_large_login_button").getVisibility());
        assertEquals(View.GONE, find("fp__account_gp_large_login_button").getVisibility());
    }

    @Test
    public void windowsShownAfterARelaunchBelongToTheNewActivity() throws Exception {
        start();
        account.login(); // both windows' views are made for this first activity
        // Opens the email login window too, so both windows were built for this first activity.
        click("fp__account_email_login_clickable");
        relaunch();
        start();
        account.login();
        // After relaunch, the same windows are shown in the new activity, not in the destroyed
        // one.
        assertSame(activity, top().getContext());
        click("fp__account_email_login_clickable");
        assertSame(activity, top().getContext());
    }

    @Test
    public void loginWindowOffersFacebookWhoseCanceledLoginShowsTheError() {
        start();
        account.login();
        // Under the default type list, only Facebook's large button is offered.
        assertEquals(View.VISIBLE, find("fp__account_fb_large_login_button").getVisibility());
        assertEquals(View.GONE, find("fp__account_gp_large_login_button").getVisibility());
        click("fp__account_fb_large_login_button");
        answerFacebookLogin(Activity.RESULT_CANCELED, null);
        // A cancel started from the window shows as a toast, and the delegate hears nothing more.
        assertEquals(ObterexError.FacebookUserCanceledAction.getLocalizedErrorMsg(), ShadowToast.getTextOfLatestToast());
        assertEquals("[open false]", heard.toString());
    }

    @Test
    public void facebookLoginSignsInWithTheFacebookIdAndLogoutEndsBoth() {
        start();
        account.login(ObterexAccountType.Facebook);
        answerFacebookLogin(Activity.RESULT_OK, new Intent());
        // Called directly, a Facebook login that returned no data reaches the delegate as
        // FacebookLoginFailed.
        assertEquals("[open false, loginError FacebookLoginFailed]", heard.toString());
        logIntoFacebook("public_profile");
        // With a current Facebook login already in place, this call needs no Facebook activity
        // answer.
        account.login(ObterexAccountType.Facebook);
        waitFor(() -> account.isUserLoggedIn());
        // The id fb:10210 and the name Ann Lee come from that Facebook login.
        assertEquals("fb:10210", account.getSession().getSnsId());
        assertEquals("Welcome, Ann Lee (Facebook)!", text("fp__account_login_welcome_msg"));
        account.showUserCenter();
        assertEquals("(fb:Ann Lee)", text("fp__account_bound_info"));
        click("fp__account_logout_clickable");
        assertFalse(account.isUserLoggedIn());
        // The user center's logout ends both the SDK session and the Facebook login: no current
        // AccessToken remains.
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void savedFacebookSessionNeedsTheFacebookLoginOnTheNextLaunch() throws Exception {
        start();
        logIntoFacebook("public_profile");
        account.login(ObterexAccountType.Facebook);
        waitFor(() -> account.isUserLoggedIn());
        String fpid = account.getSession().getFpid();
        relaunch();
        start();
        // While the Facebook login is still current, the saved session logs in on the next launch.
        await("login " + fpid);
        relaunch();
        LoginManager.getInstance().logOut(); // the Facebook login has lapsed
        // begin() only: openSession() shows the bound-account window instead of reporting an open,
        // so the test waits for one window.
        begin();
        waitFor(() -> windows() == 1);
        assertEquals("This game is bound to a Facebook account (Ann Lee). Log in with Facebook again, or play as a guest?",
                text("fp__account_bound_switch_alert"));
        logIntoFacebook("public_profile");
        click("fp__account_bound_play_with_bound_account_button");
        await("login " + fpid);
        // The delegate hears only the login, with no open before it.
        assertEquals("[login " + fpid + "]", heard.toString());
    }

    @Test
    public void facebookBindsToTheGuestAndItsUnbindLogsFacebookOut() {
        start();
        String fpid = loginAsGuest();
        logIntoFacebook("public_profile");
        // The current Facebook login is bound to the guest, whose fpid stays the same.
        account.bind(ObterexAccountType.Facebook);
        await("bind " + fpid);
        assertEquals("fb:10210", account.getSession().getSnsId());
        account.unbind(ObterexAccountType.Facebook);
        await("unbind " + fpid);
        assertEquals(ObterexAccountType.Express, account.getSession().getAccountType());
        // Unbinding Facebook leaves a guest account and ends the Facebook login.
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void registerWindowChecksTheInputBeforeItRegisters() {
        start();
        account.login();
        click("fp__account_register_clickable");
        fill("ann.example.com", "secret1", "secret1");
        click("fp__account_register_button");
        // Each invalid input shows its toast during the click, before any request. First an email
        // without @; then a 5-letter password ("short"), where 7 letters ("secret1") pass; then a
        // confirmation that differs.
        assertEquals(string("fp__account_error_invalid_email"), ShadowToast.getTextOfLatestToast());
        fill("ann@example.com", "short", "short");
        click("fp__account_register_button");
        assertEquals(string("fp__account_error_min_password_len"), ShadowToast.getTextOfLatestToast());
        fill("ann@example.com", "secret1", "secret2");
        click("fp__account_register_button");
        assertEquals(string("fp__account_error_password_not_match"), ShadowToast.getTextOfLatestToast());
        fill("ann@example.com", "secret1", "secret1");
        click("fp__account_register_button");
        waitFor(() -> account.isUserLoggedIn());
        assertEquals("[open false, login " + account.getSession().getFpid() + "]", heard.toString());
        // Only valid input registers: the delegate hears one login, and the account type is Email.
        assertEquals(ObterexAccountType.Email, account.getSession().getAccountType());
        assertEquals("Welcome, ann@example.com!", text("fp__account_login_welcome_msg"));
    }

    @Test
    public void emailLoginWindowAndCallNeedTheRightPassword() throws Exception {
        start();
        String fpid = register("bob@example.com", "secret1");
        account.logout();
        heard.clear();
        // loginEmail() opens the email login window directly.
        account.loginEmail();
        type("fp__account_email_field", "bob@example.com");
        type("fp__account_password_field", "wrong-1");
        click("fp__account_email_login_button");
        // The window shows the server's WrongPassword as a toast.
        awaitToast(ObterexError.WrongPassword.getLocalizedErrorMsg());
        type("fp__account_password_field", "secret1");
        click("fp__account_email_login_button");
        await("login " + fpid);
        // A successful login from the window closes every window.
        assertEquals(0, windows());
        account.logout();
        account.login(ObterexAccountType.Email, credentials("bob@example.com", "wrong-1"));
        // Through the call, the same error reaches the delegate instead.
        await("loginError WrongPassword");
        account.login(ObterexAccountType.Email, credentials("bob@example.com", "secret1"));
        waitFor(() -> account.isUserLoggedIn());
        // Monitoring hears of each request, but not what it sent.
        List<JSONObject> monitored = awaitLogged("vf_rum", "service_monitorin", 5);
        // The count must be exactly 5. Each event's properties must contain neither the password
        // nor the Android id that launch() set.
        assertEquals(5, monitored.size());
        for (JSONObject event : monitored) {
            String properties = event.getJSONObject("properties").toString();
            assertFalse(properties, properties.contains("secret1") || properties.contains("a148faa8d76b100a"));
        }
    }

    @Test
    public void bindWindowBindsAnEmailToTheGuestAccount() {
        start();
        String fpid = loginAsGuest();
        account.bind();
        // The bind window shows the fpid as ID: {fpid}, and when opened directly it offers a
        // switch of account.
        assertEquals("ID: {" + fpid + "}", text("fp__account_fpid"));
        assertEquals(View.VISIBLE, find("fp__account_switch_account_button").getVisibility());
        click("fp__account_bind_fb_large_button");
        answerFacebookLogin(Activity.RESULT_CANCELED, null);
        // A canceled Facebook login while binding reaches the delegate as
        // FailedToBindWithSocialID.
        await("bindError FailedToBindWithSocialID");
        click("fp__account_bind_email_clickable");
        fill("cat@example.com", "secret1", "secret1");
        click("fp__account_bind_with_email_button");
        await("bind " + fpid);
        assertEquals("cat@example.com", account.getSession().getEmail());
        assertEquals(0, windows());
        // A single bind callback, although both the window and the session changed.
        assertEquals(1, heard.stream().filter(event -> event.startsWith("bind ")).count());
        account.bind();
        // Once an email is bound, the bind window no longer offers email.
        assertEquals(View.GONE, find("fp__account_bind_email_clickable").getVisibility());
    }

    @Test
    public void bindCallsAndACredentialOfAnotherAccount() throws Exception {
        start();
        // fb:77 is now bound to an account other than the guest made next.
        String other = loginAsFacebook("fb:77");
        account.logout();
        String fpid = loginAsGuest();
        assertNotEquals(other, fpid);
        account.bind(ObterexAccountType.Express);
        // Express cannot be bound: the delegate hears ErrorUnspecific.
        await("bindError ErrorUnspecific");
        account.bind(ObterexAccountType.Email, credentials("cat@example.com", "secret1"));
        // Binding an email by call, with credentials, succeeds and makes the account type Email.
        await("bind " + fpid);
        assertEquals(ObterexAccountType.Email, account.getSession().getAccountType());
        // What bind(Facebook) sends once the social login succeeds, with an id bound to another account.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("method", "sns_signin");
        parameters.put("fpid", fpid);
        parameters.put("platform_id", "fb:77");
        parameters.put("access_token", "token");
        account.getSession().authenticate(ObterexAccountType.Facebook, parameters);
        await("bindError FacebookAccountBoundToOther");
        // The error constant carries the conflicting platform id in its JSON's extra field, and
        // the session keeps the guest's fpid.
        assertEquals("fb:77", new org.json.JSONObject(ObterexError.FacebookAccountBoundToOther.toJsonString()).getString("extra"));
        assertEquals(fpid, account.getSession().getFpid());
    }

    @Test
    public void unbindFallsBackToWhatIsLeftAndSocialInfoFollows() {
        start();
        String fpid = register("dan@example.com", "secret1");
        account.unbind(ObterexAccountType.Email);
        await("unbind " + fpid);
        // Unbinding the only email leaves a guest account; unbinding again finds no email.
        assertEquals(ObterexAccountType.Express, account.getSession().getAccountType());
        account.unbind(ObterexAccountType.Email);
        await("unbindError EmailNotFound");
        account.logout();
        String social = loginAsFacebook("fb:88");
        account.bindSocialInfo();
        // bindSocialInfo() reports the bound platform ids: [fb:88] now, and [] after the unbind.
        await("socialInfo [fb:88]");
        account.unbind(ObterexAccountType.Facebook);
        await("unbind " + social);
        assertEquals(ObterexAccountType.Express, account.getSession().getAccountType());
        account.bindSocialInfo();
        await("socialInfo []");
    }

    @Test
    public void forcedBindingComesAfterItsTimeAndEndsAsTheLogin() throws Exception {
        // Forced binding is on, but not due until an hour after login.
        server.config().getJSONObject("account").put("enable_force_binding_window", true)
                .put("force_binding_after_seconds", 3600);
        start();
        String fpid = loginAsGuest();
        // The served config now says 0 s, but the next launch installs from the config cached
        // before, still 3600, so no window appears.
        server.config().getJSONObject("account").put("force_binding_after_seconds", 0);
        relaunch();
        start();
        await("login " + fpid);
        assertEquals(0, windows());
        // Once 0 is cached, the following launch opens with the forced bind window.
        awaitConfigCached("\"force_binding_after_seconds\":0");
        relaunch();
        start();
        // Only open true so far: the login is held until the forced binding ends.
        assertEquals("[open true]", heard.toString());
        click("fp__account_bind_email_clickable");
        fill("eve@example.com", "secret1", "secret1");
        click("fp__account_bind_with_email_button");
        await("login " + fpid);
        assertLoggedInAfterTheForcedBinding(fpid);
    }

    @Test
    public void failedForcedBindingAlsoEndsAsTheLogin() throws Exception {
        server.config().getJSONObject("account").put("enable_force_binding_window", true)
                .put("force_binding_after_seconds", 0);
        start();
        register("hal@example.com", "secret1");
        account.logout();
        String fpid = loginAsGuest();
        relaunch();
        start();
        click("fp__account_bind_email_clickable");
        fill("hal@example.com", "secret1", "secret1");
        click("fp__account_bind_with_email_button");
        // The held login is delivered even though the binding failed.
        await("login " + fpid);
        assertLoggedInAfterTheForcedBinding(fpid);
    }

    /** The delegate heard one login, and the SDK and the modules waiting for a login did too. */
    private void assertLoggedInAfterTheForcedBinding(String fpid) {
        assertEquals("[open true, login " + fpid + "]", heard.toString());
        assertEquals(0, windows());
        // ContextUtils' current user is the fpid, and the payment module, which waits for a login,
        // is enabled.
        assertEquals(fpid, ContextUtils.getCurrentUser().getUid());
        assertTrue(ObterexSdk.isModuleEnabled("payment"));
    }

    @Test
    public void changePasswordWindowChangesIt() {
        start();
        register("fay@example.com", "secret1");
        account.showUserCenter();
        click("fp__account_change_password_button");
        // The top window is now the change-password one. Its old-password field masks input, and
        // its button under the same id shows plain text.
        assertTrue(this.<EditText>find("fp__account_old_password_field").getTransformationMethod() instanceof PasswordTransformationMethod);
        assertNull(this.<Button>find("fp__account_change_password_button").getTransformationMethod());
        type("fp__account_old_password_field", "wrong-1");
        type("fp__account_new_password_field", "secret2");
        type("fp__account_re_enter_new_password_field", "secret2");
        click("fp__account_change_password_button");
        // A wrong old password brings the server's WrongPassword as a toast.
        awaitToast(ObterexError.WrongPassword.getLocalizedErrorMsg());
        type("fp__account_old_password_field", "secret1");
        click("fp__account_change_password_button");
        awaitToast(string("fp__account_change_password_changed"));
        account.logout();
        // The new password works for the email login call.
        account.login(ObterexAccountType.Email, credentials("fay@example.com", "secret2"));
        waitFor(() -> account.isUserLoggedIn());
    }

    @Test
    public void resetPasswordWindowAndCall() {
        start();
        String fpid = register("gus@example.com", "secret1");
        account.logout();
        account.resetPassword("nobody@example.com");
        // The calls report to the delegate: an unknown email gives EmailNotFound, a known one the
        // account's fpid.
        await("resetError EmailNotFound");
        account.resetPassword("gus@example.com");
        await("reset " + fpid);
        // While the reset window is open, it shows the results and the delegate hears none.
        int heardBefore = heard.size();
        account.loginEmail();
        click("fp__account_reset_password_clickable");
        type("fp__account_reset_email_field", "gus");
        click("fp__account_reset_button");
        // A malformed email is rejected at once, before any request.
        assertEquals(string("fp__account_error_invalid_email"), ShadowToast.getTextOfLatestToast());
        type("fp__account_reset_email_field", "gus@example.com");
        click("fp__account_reset_button");
        awaitToast(string("fp__account_reset_complete"));
        assertEquals(heardBefore, heard.size());
    }

    @Test
    public void availableAccountTypesAreCachedAndSocialOnesNeedTheirHelper() throws Exception {
        start();
        List<Set<ObterexAccountType>> answers = new ArrayList<>();
        ObterexAccount.OnGetAccountTypesListener listener = new ObterexAccount.OnGetAccountTypesListener() {
            public void onSuccess(Set<ObterexAccountType> types) { answers.add(types); }
            public void onError(ObterexError error) { heard.add("typesError " + error); }
        };
        account.getAvailableAccountTypes(listener);
        waitFor(() -> answers.size() == 1);
        // Facebook is offered and googleplus is not.
        assertEquals(EnumSet.of(ObterexAccountType.Express, ObterexAccountType.Facebook, ObterexAccountType.Email), answers.get(0));
        server.stop();
        account.getAvailableAccountTypes(listener);
        // With the server stopped, the second call answers from the cache during the call, with
        // the same Set object; no wait precedes this check.
        assertSame(answers.get(0), answers.get(1));
    }

    @Test
    public void userCenterShowsTheAccountAndTheActionsTheConfigAllows() throws Exception {
        // show_email false hides the password change, and the fan page is turned on with its URL.
        server.config().getJSONObject("account").put("show_email", false)
                .put("enable_fanpage", true).put("fanpage_url", "https://example.com/fans");
        start();
        String fpid = loginAsGuest();
        account.showUserCenter();
        assertEquals("ID: {" + fpid + "}", text("fp__account_fpid"));
        assertEquals("(Guest)", text("fp__account_bound_info"));
        for (String id : new String[]{"fp__account_bind_account_button", "fp__account_switch_account_button",
                "fp__account_fanpage_button", "fp__account_logout_clickable"}) {
            assertEquals(id, View.VISIBLE, find(id).getVisibility());
        }
        assertEquals(View.GONE, find("fp__account_change_password_button").getVisibility());
        click("fp__account_fanpage_button");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The fan page button starts an activity with the configured URL as its data.
        assertEquals("https://example.com/fans", intent.getDataString());
        assertNotNull(ContextUtils.getSessionId());
        click("fp__account_logout_clickable");
        // Logout from the user center first closes it, so closeUserCenter comes before logout.
        assertEquals("[open false, login " + fpid + ", closeUserCenter, logout]", heard.toString());
        assertEquals(0, windows());
        // The session id was set while logged in and is cleared by logout.
        assertNull(ContextUtils.getSessionId());
    }

    @Test
    public void userCenterSupportButtonOpensTheFaqsWhenHelpshiftIsEnabled() {
        start();
        loginAsGuest();
        account.showUserCenter();
        // Helpshift is enabled by the served config, so the support button shows.
        assertTrue(ObterexSdk.isModuleEnabled("helpshift"));
        assertEquals(View.VISIBLE, find("fp__account_support_button").getVisibility());
        click("fp__account_support_button");
        // The click opens Helpshift's FAQ screen, which Support.screen records.
        assertEquals("faqs", com.helpshift.support.Support.screen);
    }

    @Test
    public void closingTheUserCenterDeliversTheBindItHeldBack() {
        start();
        String fpid = loginAsGuest();
        account.showUserCenter();
        click("fp__account_bind_account_button");
        // Opened from the user center, the bind window hides switch account.
        assertEquals(View.GONE, find("fp__account_switch_account_button").getVisibility());
        click("fp__account_bind_email_clickable");
        fill("hal@example.com", "secret1", "secret1");
        click("fp__account_bind_with_email_button");
        waitFor(() -> account.getSession().getEmail() != null);
        // The user center shows the new email at once, but the bind callback is held until it
        // closes.
        assertEquals("(hal@example.com)", text("fp__account_bound_info"));
        assertFalse(heard.contains("bind " + fpid));
        click("fp__account_close_button");
        // Closing delivers the held bind, followed by closeUserCenter.
        assertEquals("[open false, login " + fpid + ", bind " + fpid + ", closeUserCenter]", heard.toString());
        assertEquals(0, windows());
    }

    @Test
    public void switchAccountWindowLeavesForANewGuestOrTheEmailLogin() {
        start();
        String first = loginAsGuest();
        account.bind();
        click("fp__account_switch_account_button");
        click("fp__account_switch_new_guest_button");
        waitFor(() -> account.isUserLoggedIn());
        String second = account.getSession().getFpid();
        assertNotEquals(first, second);
        // A new guest means a logout of the first account, then a login with a different fpid.
        assertEquals("[open false, login " + first + ", logout, login " + second + "]", heard.toString());
        assertEquals(0, windows());
        account.bind();
        assertEquals("ID: {" + second + "}", text("fp__account_fpid"));
        click("fp__account_switch_account_button");
        click("fp__account_switch_email_login_button");
        // Email login from the switch window logs out and leaves only the email login window.
        assertFalse(account.isUserLoggedIn());
        assertEquals(1, windows());
        assertNotNull(find("fp__account_email_login_button"));
    }

    @Test
    public void accountMismatchWindowContinuesWithTheNewSocialAccountOrAsksAgain() {
        start();
        // As socialReLogin leaves the session when the signed-in social account is not the bound one.
        ObterexSession session = account.getSession();
        session.setAccountType(ObterexAccountType.Facebook);
        session.setSnsId("fb:99");
        session.setSnsAccessToken("token");
        session.setSnsName("Ann");
        WindowManager.getInstance().showAccountMismatch();
        click("fp__account_mismatch_cancel_button");
        answerFacebookLogin(Activity.RESULT_CANCELED, null);
        // Cancel starts the Facebook login again; when that is canceled, the delegate hears a
        // second open false.
        assertEquals("[open false, open false]", heard.toString());
        click("fp__account_mismatch_continue_button");
        // Continue signs in with the social id left in the session.
        waitFor(() -> account.isUserLoggedIn());
        assertEquals("fb:99", session.getSnsId());
        assertEquals("Welcome, Ann (Facebook)!", text("fp__account_login_welcome_msg"));
        assertEquals(0, windows());
    }

    @Test
    public void boundAccountWindowLogsInAgainOrPlaysAsGuest() throws Exception {
        start();
        String fpid = loginAsFacebook("fb:55");
        // What open() does when the saved session's social login has lapsed.
        set(account.getSession(), "state", "Opened");
        // Shows the bound-account window with the social name taken from the session.
        account.needSocialReLogin();
        assertEquals("This game is bound to a Facebook account (Ann). Log in with Facebook again, or play as a guest?",
                text("fp__account_bound_switch_alert"));
        assertEquals("Play with Facebook", text("fp__account_bound_play_with_bound_account_button"));
        // Cleared so that only this window's callbacks are checked.
        heard.clear();
        click("fp__account_bound_play_with_bound_account_button");
        answerFacebookLogin(Activity.RESULT_CANCELED, null);
        // A canceled Facebook login reports open false.
        assertEquals("[open false]", heard.toString());
        click("fp__account_bound_quick_play_anyway_button");
        assertEquals("[open false, open true, login " + fpid + "]", heard.toString());
        assertTrue(account.isUserLoggedIn());
        // Play anyway opens the same fpid as logged in, now as a guest account.
        assertEquals(ObterexAccountType.Express, account.getSession().getAccountType());
        assertEquals(0, windows());
    }

    @Test
    public void socialNameWithDollarAndBackslashShowsAsItIsInEachWindow() throws Exception {
        start();
        loginAsFacebook("fb:66");
        set(account.getSession(), "state", "Opened");
        account.needSocialReLogin();
        assertTrue(text("fp__account_bound_switch_alert").contains("(Ann)"));
        click("fp__account_bound_quick_play_anyway_button");
        account.logout();
        // $ and \ are special in regex replacement strings, as a group reference and an escape.
        // Written in Java as "Jo $1 \\o/", the name Jo $1 \o/ must appear literally in both texts.
        loginAsFacebook("fb:66", "Jo $1 \\o/");
        assertEquals("Welcome, Jo $1 \\o/ (Facebook)!", text("fp__account_login_welcome_msg"));
        set(account.getSession(), "state", "Opened");
        account.needSocialReLogin();
        assertEquals("This game is bound to a Facebook account (Jo $1 \\o/). Log in with Facebook again, or play as a guest?",
                text("fp__account_bound_switch_alert"));
    }

    @Test
    public void windowStackFollowsBackButtonsSystemBackPauseAndResume() {
        start();
        account.loginEmail();
        // A window opened directly has nothing to go back to: its back button is invisible, and
        // system back closes it.
        assertEquals(View.INVISIBLE, find("com_obterex_sdk_account_back_button").getVisibility());
        pressBack();
        assertEquals(0, windows());
        account.login();
        click("fp__account_email_login_clickable");
        // Opened from the login window, the email window shows its back button, which returns to
        // the login window.
        assertEquals(View.VISIBLE, find("com_obterex_sdk_account_back_button").getVisibility());
        click("com_obterex_sdk_account_back_button");
        assertEquals(1, windows());
        pressBack();
        // The stack still holds one window after system back on the login window at its bottom.
        assertEquals(1, windows());
        PopupWindow login = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Pausing hides the window; resuming shows the login window again with its guest button.
        controller.pause();
        assertFalse(login.isShowing());
        controller.resume();
        waitFor(() -> login.isShowing());
        assertNotNull(find("fp__account_express_login_button"));
    }

    /** The system back key: a focusable popup window dismisses itself. */
    private static void pressBack() {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
    }
}
