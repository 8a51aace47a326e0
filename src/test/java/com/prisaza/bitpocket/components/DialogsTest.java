/*
 * Shows each dialog over a live MainActivity and drives it through its views: typed passwords,
 * drawn gestures, button clicks and dismissals. The test registers itself on EventBus and keeps
 * only the what of each posted Message, which shows whether a gesture match (1011) or a password
 * check (1008) was sent. The outcome of a password check only shows after the main looper idles,
 * so the sign test idles after each entry.
 */
package com.prisaza.bitpocket.components;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.leondevlifelog.gesturelockview.GestureLockView;
import com.prisaza.bitpocket.MainActivity;
import com.prisaza.bitpocket.R;
import com.prisaza.bitpocket.utils.GesturePasswordStore;
import com.prisaza.bitpocket.utils.SecurePasswordStore;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 24: the password, gesture, sign, connection and loading dialogs over the wallet screen. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private final List<Integer> posted = new ArrayList<>();

    @Subscribe
    public void onMessage(Message m) {
        posted.add(m.what);
    }

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        controller.destroy();
    }

    /**
     * Types into the password field and presses confirm; the same ids serve both the dialog made
     * here and the one SignDetailsDialog opens.
     */
    private static void type(Dialog d, String text) {
        ((EditText) d.findViewById(R.id.et_password)).setText(text);
        d.findViewById(R.id.btn_confirm_password).performClick();
    }

    private static void assertError(Dialog d, String text) {
        TextView error = d.findViewById(R.id.tv_error_message);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(text, error.getText().toString());
    }

    /** Drags through the cells (0..8, row by row) of a 300x300 grid. */
    private static void draw(GestureLockView view, int... cells) {
        // Cell n sits at column n % 3 and row n / 3 and is hit at its centre, so cell 5 gives x
        // 250 and y 150; the view must already be laid out at 300x300.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // The first cell is ACTION_DOWN, the last ACTION_UP and the rest ACTION_MOVE, one
            // millisecond apart.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == cells.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action,
                    100 * (cells[i] % 3) + 50, 100 * (cells[i] / 3) + 50, 0));
        }
    }

    @Test
    public void passwordDialogChecksInputAndGestureShortcut() {
        List<String> typed = new ArrayList<>();
        PasswordConfirmDialog dialog = new PasswordConfirmDialog(main);
        dialog.setOnPasswordConfirmListener(typed::add);
        dialog.show();
        // Empty and whitespace-only input give the same error and never reach the listener.
        for (String blank : new String[]{"", "   "}) {
            type(dialog, blank);
            assertError(dialog, "Please enter password");
        }
        type(dialog, "pw1");
        assertEquals(Arrays.asList("pw1"), typed);

        dialog.findViewById(R.id.tv_gesture).performClick();
        // Without a stored gesture, the shortcut only shows the gesture_not_set toast.
        assertEquals(main.getString(R.string.gesture_not_set), ShadowToast.getTextOfLatestToast());

        GesturePasswordStore.saveGesturePassword(main, "0125");
        dialog.findViewById(R.id.tv_gesture).performClick();
        Dialog gesture = ShadowDialog.getLatestDialog();
        assertTrue(gesture instanceof GestureConfirmDialog);
        // The idle lets the gesture dialog finish showing before its view is fetched and laid out
        // by hand at 300x300, the size draw's coordinates assume.
        shadowOf(Looper.getMainLooper()).idle();
        GestureLockView lock = gesture.findViewById(R.id.ges_view);
        lock.layout(0, 0, 300, 300);
        // 0-1-2-4 differs from the stored 0125 in its last cell, so the error shows and nothing is
        // posted; 0-1-2-5 matches, posts 1011 and closes both the gesture dialog and the password
        // dialog under it.
        draw(lock, 0, 1, 2, 4);
        assertError(gesture, main.getString(R.string.gesture_error));
        assertFalse(posted.contains(1011));
        draw(lock, 0, 1, 2, 5);
        assertTrue(posted.contains(1011));
        assertFalse(gesture.isShowing());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void signDetailsShowsContentAndConfirmsOnlyForRightPassword() {
        SecurePasswordStore.savePassword(main, "pw1");
        int[] confirmed = {0};
        SignDetailsDialog sign = new SignDetailsDialog(main);
        sign.setOnConfirmClickListener(() -> confirmed[0]++);
        sign.show();
        View text = sign.findViewById(R.id.tv_sign_content);
        View html = sign.findViewById(R.id.webView);
        // Plain "hello" shows in the TextView and "<div>hello</div>" in the WebView, with only one
        // of them visible at a time.
        sign.setSignContent("hello");
        assertEquals("hello", ((TextView) text).getText().toString());
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.GONE, html.getVisibility());
        sign.setSignContent("<div>hello</div>");
        assertEquals(View.VISIBLE, html.getVisibility());
        assertEquals(View.GONE, text.getVisibility());

        // Confirm first asks for the password in a PasswordConfirmDialog instead of confirming
        // directly.
        sign.findViewById(R.id.btn_confirm).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        assertTrue(password instanceof PasswordConfirmDialog);
        // A wrong password still posts the 1008 check but leaves the listener uncalled and shows
        // password_incorrect; pw1, saved above, confirms exactly once and closes both dialogs.
        type(password, "wrong");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(posted.contains(1008));
        assertEquals(0, confirmed[0]);
        assertError(password, main.getString(R.string.password_incorrect));
        type(password, "pw1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, confirmed[0]);
        assertFalse(sign.isShowing());
        assertFalse(password.isShowing());
    }

    @Test
    public void connectionAndLoadingDialogs() {
        List<String> answers = new ArrayList<>();
        ConnectionConfirmDialog connect = new ConnectionConfirmDialog(main, "DemoDapp");
        connect.setOnConnectionConfirmListener(new ConnectionConfirmDialog.OnConnectionConfirmListener() {
            public void onConnectionConfirmed() { answers.add("confirm"); }
            public void onConnectionCancelled() { answers.add("cancel"); }
        });
        connect.show();
        assertTrue(((TextView) connect.findViewById(R.id.tv_connect_message)).getText().toString().contains("DemoDapp"));
        // Confirm and the close icon each call their own listener once and dismiss the dialog,
        // which can then be shown again.
        connect.findViewById(R.id.btn_confirm).performClick();
        assertFalse(connect.isShowing());
        connect.show();
        connect.findViewById(R.id.iv_close).performClick();
        assertEquals(Arrays.asList("confirm", "cancel"), answers);
        assertFalse(connect.isShowing());

        LoadingDialog loading = new LoadingDialog(main);
        loading.show();
        ImageView image = loading.findViewById(R.id.img_loading);
        // The animation starts on show, stops on dismiss and starts again on the next show, and
        // the looper is idled before each later check.
        assertTrue(((AnimationDrawable) image.getDrawable()).isRunning());
        // BaseActivity registers the dialog as its own dismiss listener and shows it again later
        loading.setOnDismissListener(loading);
        loading.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((AnimationDrawable) image.getDrawable()).isRunning());
        loading.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((AnimationDrawable) image.getDrawable()).isRunning());
    }
}
