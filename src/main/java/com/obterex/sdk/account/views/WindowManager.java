/*
 * Keeps a stack of account popup windows over the current activity's content view, with only the
 * top one on screen. Each show call builds a window from its WindowId and pushes it unless that id
 * is already on top. Pushing hides the old top; popping dismisses the top and redisplays the one
 * beneath. Login, logout and bind callbacks clear or step back through the stack, and onPause and
 * onResume hide and re-show the top window as the activity goes away and returns. All state is one
 * Stack held by a single eagerly created instance.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.utils.ContextUtils;

import java.util.Stack;

public class WindowManager {
    private static final String LOG_TAG = WindowManager.class.getSimpleName();
    private static final WindowManager instance = new WindowManager();
    /**
     * The top of the stack is the visible window; lower entries are hidden but kept, so popWindow
     * can bring them back.
     */
    private Stack<BaseWindow> windowStack = new Stack<BaseWindow>();

    public static WindowManager getInstance() {
        return instance;
    }

    private WindowManager() {}

    public boolean isUserCenterInStack() {
        return isWindowInStack(WindowId.UserCenter);
    }

    public boolean isMainLoginInStack() {
        // Email login counts as main login, so either id anywhere on the stack answers true.
        return isWindowInStack(WindowId.MainLogin) || isWindowInStack(WindowId.EmailLogin);
    }

    public boolean isResetPasswordInStack() {
        return isWindowInStack(WindowId.ResetPassword);
    }

    public boolean isChangePasswordInStack() {
        return isWindowInStack(WindowId.ChangePassword);
    }

    public boolean isBindAccountWithEmailInStack() {
        return isWindowInStack(WindowId.BindAccountWithEmail);
    }

    /**
     * Scans every entry, not just the top, so a window buried under others still counts as
     * present.
     */
    private boolean isWindowInStack(WindowId windowId) {
        for (BaseWindow window : windowStack) {
            if (window.id.equals(windowId)) {
                return true;
            }
        }

        return false;
    }

    public void showLogin() {
        showWindow(WindowId.MainLogin);
    }

    public void showBind() {
        showWindow(WindowId.BindAccount);
    }

    public void showUserCenter() {
        showWindow(WindowId.UserCenter);
    }

    public void showSwitchAccount() {
        showWindow(WindowId.SwitchAccount);
    }

    public void showChangePassword() {
        showWindow(WindowId.ChangePassword);
    }

    public void showSwitchToBoundAccount() {
        showWindow(WindowId.SwitchToBoundAccount);
    }

    public void showAccountMismatch() {
        showWindow(WindowId.AccountMismatch);
    }

    public void showEmailAccount() {
        showWindow(WindowId.EmailLogin);
    }

    protected void showWindow(final WindowId windowId) {
        // Repeating the id already on top does nothing; calling showLogin twice leaves one
        // MainLogin entry. The same id lower in the stack does not stop a new push.
        if (windowStack.isEmpty() || !windowStack.peek().id.equals(windowId)) {
            pushWindow(BaseWindow.createWindowById(windowId));
        }
    }

    protected void pushWindow(final BaseWindow window) {
        if (!windowStack.isEmpty()) {
            // Hidden rather than dismissed, so it can be shown again when the new window is
            // popped.
            windowStack.peek().hide();
        }

        windowStack.add(window);
        displayWindow(window);
    }

    protected void popWindow() {
        if (!windowStack.isEmpty()) {
            // The removed window is dismissed before it leaves the stack, and the next one, hidden
            // earlier by pushWindow, is put back on screen.
            windowStack.peek().dismiss();
            windowStack.pop();
            if (!windowStack.isEmpty()) {
                displayWindow(windowStack.peek());
            }
        }
    }

    protected void clearWindows() {
        // Every entry is hidden and the stack emptied, so onResume has nothing left to redisplay.
        for (BaseWindow window : windowStack) {
            window.hide();
        }

        windowStack.clear();
    }

    public int getStackSize() {
        return windowStack.size();
    }

    private void displayWindow(final BaseWindow window) {
        final Activity activity = ContextUtils.getCurrentActivity();
        // Anchors to the activity's content view, centred both ways with no offset;
        // getCurrentActivity must return an activity or the call throws a NullPointerException.
        final View parentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        window.showAtLocation(parentView, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
    }

    // Callbacks

    public void onLoginSuccess() {
        clearWindows();
    }

    public void onLoginError(final ObterexError error) {
        Toast.makeText(ContextUtils.getCurrentActivity(), error.getLocalizedErrorMsg(), Toast.LENGTH_LONG).show();
    }

    public void onBindAccountSuccess() {
        // Each check looks anywhere in the stack, but back() acts on the top window. The two
        // checks run in turn, so both can fire and step back twice.
        if (isBindAccountWithEmailInStack()) {
            windowStack.peek().back();
        }
        if(isUserCenterInStack()) {
            windowStack.peek().back();
        }
    }

    public void onBindAccountError(final ObterexError error) {
        if (isBindAccountWithEmailInStack() && !windowStack.empty()) {
            windowStack.peek().back();
        }
        if(isUserCenterInStack() && !windowStack.empty()) {
            windowStack.peek().back();
        }
    }

    public void onChangePasswordPending(final String fpid) {
        ChangePasswordWindow.onChangePasswordPending(fpid);
    }

    public void onChangePasswordError(final ObterexError error) {
        ChangePasswordWindow.onChangePasswordError(error);
    }

    public void onResetPasswordPending(final String fpid) {
        ResetPasswordWindow.onResetPasswordPending(fpid);
    }

    public void onResetPasswordError(final ObterexError error) {
        ResetPasswordWindow.onResetPasswordError(error);
    }

    public void onLogout() {
        clearWindows();
    }

    public void onPause() {
        Log.i(LOG_TAG, "onPause()");
        // Only the top window is visible, so only it is hidden; the stack is kept intact for
        // onResume.
        if (windowStack.size() != 0) {
            windowStack.peek().hide();
        }
    }

    public void onResume() {
        Log.i(LOG_TAG, "onResume()");
        final Activity activity = ContextUtils.getCurrentActivity();
        final View parentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (windowStack.size() != 0) {
            // While the content view is not yet shown, the method reposts itself after 50 ms on a
            // Handler for the calling thread's looper, and keeps doing so until the view appears.
            // It then places the top window the same way displayWindow does.
            if (!parentView.isShown()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onResume(); //rerun method until view is in foreground/available
                    }
                }, 50);
            } else {
                windowStack.peek().showAtLocation(parentView, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            }
        }
    }
}
