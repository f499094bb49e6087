/*
 * Base popup for the account screens, tied to WindowManager's window stack. Because the popup is
 * focusable, a Back key press calls dismiss. A dismiss with no recorded operation is turned into
 * back(), which records Back and asks WindowManager to pop. It does so only when the stack holds
 * more than one window or the subclass allows closing. With Back or Hide recorded, the popup
 * really closes and the record resets to None; createWindowById builds a fresh subclass per id,
 * and each show is followed by reload.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

public abstract class BaseWindow extends PopupWindow {

    private static enum Operation {
        None,
        Back,
        Hide
    }

    protected WindowId id;
    private Operation operation;
    private View view;

    public BaseWindow(View view, WindowId id) {
        super(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        this.view = view;
        this.id = id;

        this.operation = Operation.None;

        this.setBackgroundDrawable(null);
        this.setTouchable(true);
        this.setFocusable(true);
        this.setOutsideTouchable(false);
        // Touches whose point lies outside the content view's hit rectangle return true and are
        // consumed, so they never reach the window; touches inside return false and are handled
        // normally.
        this.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Rect bounds = new Rect();
                BaseWindow.this.view.getHitRect(bounds);

                return !bounds.contains((int)event.getX(), (int)event.getY());
            }
        });

        ImageButton backButton = (ImageButton) view.findViewById(ResourceUtils.getId(ContextUtils.getCurrentActivity(), "com_obterex_sdk_account_back_button"));
        if(backButton != null) {
            // With an empty stack the button is INVISIBLE rather than GONE, so it keeps its place
            // in the layout; otherwise a click calls back().
            if (WindowManager.getInstance().getStackSize() < 1) {
                backButton.setVisibility(View.INVISIBLE);
            } else {
                backButton.setVisibility(View.VISIBLE);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        back();
                    }
                });
            }
        }
    }

    /**
     * Empty hook that subclasses override to refresh their shared views.
     */
    public void reload()
    {
    }

    /**
     * A window class's shared view while it belongs to the current activity. Otherwise the layout
     * is inflated again by the activity's own inflater, so no window shows widgets of a finished
     * activity.
     */
    protected static View viewForCurrentActivity(View view, String layout) {
        Activity activity = ContextUtils.getCurrentActivity();
        if (view.getContext() == activity) {
            return view;
        }
        LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return layoutInflater.inflate(ResourceUtils.getLayoutId(activity, layout), null);
    }

    /**
     * Each call constructs a new window; an id with no case here gives null.
     */
    public static BaseWindow createWindowById(WindowId id)
    {
        BaseWindow window = null;
        switch (id)
        {
            case MainLogin:
                window = new MainLoginWindow();
                break;
            case EmailLogin:
                window = new EmailLoginWindow();
                break;
            case Register:
                window = new RegisterWindow();
                break;
            case BindAccount:
                window = new BindAccountWindow();
                break;
            case BindAccountWithEmail:
                window = new BindAccountWithEmailWindow();
                break;
            case ResetPassword:
                window = new ResetPasswordWindow();
                break;
            case ChangePassword:
                window = new ChangePasswordWindow();
                break;
            case SwitchAccount:
                window = new SwitchAccountWindow();
                break;
            case UserCenter:
                window = new UserCenterWindow();
                break;
            case SwitchToBoundAccount:
                window = new SwitchToBoundAccountWindow();
                break;
            case AccountMismatch:
                window = new AccountMismatchWindow();
                break;
        }

        return window;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        reload();
    }

    @Override
    public void dismiss() {
        // Only a recorded Back or Hide reaches PopupWindow.dismiss, and the reset to None lets the
        // next plain dismiss turn into back() again.
        if(!operation.equals(Operation.None)) {
            super.dismiss();

            setOperation(Operation.None);
        } else {
            back();
        }
    }

    protected void back() {
        // Example: with one window in the stack, the default canBeClosedByUser of false leaves it
        // shown and records nothing; EmailLoginWindow returns true, so it is popped even when
        // alone.
        if (WindowManager.getInstance().getStackSize() > 1 || canBeClosedByUser()) {
            // Recorded before popWindow, so any dismiss during or after the pop really closes the
            // popup instead of re-entering back().
            setOperation(Operation.Back);

            WindowManager.getInstance().popWindow();
        }
    }

    protected void hide() {
        // Hide is set first so dismiss closes the popup without touching the stack.
        setOperation(Operation.Hide);
        dismiss();
    }

    protected boolean canBeClosedByUser() {
        return false;
    }

    private synchronized void setOperation(Operation operation)
    {
        this.operation = operation;
    }
}
