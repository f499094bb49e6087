package com.obterex.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.SdkTestBase;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.ResourceUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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

    @Override
    protected void relaunch() throws Exception {
        super.relaunch();
        heard.clear();
        restoreSession();
    }

    /** What ObterexSession's static initializer does in a new process: the saved session, closed, or a new one. */
    private static void restoreSession() throws Exception {
        ObterexSession session = (ObterexSession) LocalStorageUtils.readObject("session");
        if (session == null) {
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

    /** install() from the stubs/ config, then the game's setDelegate and openSession. */
    private void start() {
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
        account.openSession();
        waitFor(() -> heard.stream().anyMatch(event -> event.startsWith("open ")));
    }

    /** Idles the main looper until the delegate hears this. */
    private void await(String event) {
        waitFor(() -> heard.contains(event));
    }

    private String loginAsGuest() {
        account.login(ObterexAccountType.Express);
        waitFor(() -> account.isUserLoggedIn());
        return account.getSession().getFpid();
    }

    /** The account window on top: the popup shown last. */
    private static View top() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T find(String id) {
        T view = (T) top().findViewById(ResourceUtils.getId(activity, id));
        assertNotNull(id, view);
        return view;
    }

    private void click(String id) {
        assertTrue(id, find(id).performClick());
    }

    private void type(String id, String text) {
        this.<EditText>find(id).setText(text);
    }

    private String text(String id) {
        return this.<TextView>find(id).getText().toString();
    }

    @Test
    public void savedSessionIsRestoredAndCheckedOnTheNextLaunch() throws Exception {
        start();
        assertEquals("[open false]", heard.toString());
        String fpid = loginAsGuest();
        relaunch();
        start();
        await("login " + fpid);
        assertEquals("[open true, login " + fpid + "]", heard.toString());
    }

    @Test
    public void guestButtonOfTheLoginWindowSignsInByGuid() throws Exception {
        start();
        account.login();
        assertEquals(View.VISIBLE, find("fp__account_express_login_button").getVisibility());
        assertEquals(View.VISIBLE, find("email_layout").getVisibility());
        assertEquals(View.GONE, find("fp__account_social_play_with").getVisibility());
        click("fp__account_express_login_button");
        waitFor(() -> account.isUserLoggedIn());
        String fpid = account.getSession().getFpid();
        assertEquals("[open false, login " + fpid + "]", heard.toString());
        assertTrue(text("fp__account_login_welcome_msg").contains(fpid));
        assertEquals(1, awaitLogged("vf_bi.core", "new_user", 1).size());
    }
}
