/*
 * Drives the gesture-lock screen with real touch events on its pattern view. Type 0 sets a pattern
 * through two matching draws and pushes a script into MainActivity's WebView. Type 1 checks a
 * drawn pattern against the stored digest and opens MainActivity only when it matches.
 */
package com.prisaza.bitpocket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.prisaza.bitpocket.utils.GesturePasswordStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 4: the gesture lock sets (type 0) and checks (type 1) the pattern. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SetUnlockActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clear() {
        // Both collections are static, so they are emptied before each test to keep scripts and
        // cached messages from leaking between tests; the stored gesture is cleared for the same
        // reason.
        RecordingWebView.answers.clear();
        BaseWebViewActivity.messageCacheList.clear();
        GesturePasswordStore.clearGesturePassword(app);
    }

    private ActivityController<SetUnlockActivity> open(int type) {
        return Robolectric.buildActivity(SetUnlockActivity.class,
                new Intent(app, SetUnlockActivity.class).putExtra("type", type)).setup();
    }

    /** Drags a finger over the centres of the given cells (0-8, row by row) of the 3x3 grid. */
    private static void draw(Activity activity, int... cells) {
        View view = activity.findViewById(R.id.ges_view);
        // The coordinates below treat each cell of this 300-pixel square as 100 pixels, so cell
        // 5's centre is (250, 150).
        view.layout(0, 0, 300, 300);
        // This sends one event more than there are cells: 0,1,2,5 sends DOWN, then three MOVEs,
        // then an UP that repeats the last cell.
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(0, i, action, cell % 3 * 100 + 50, cell / 3 * 100 + 50, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void settingDrawsTwiceRestartsOnMismatchAndSavesOnMatch() {
        // MainActivity is built first so that its WebView exists to receive the script sent once
        // the pattern is saved.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<SetUnlockActivity> set = open(0);
        TextView msg = set.get().findViewById(R.id.txt_msg);
        draw(set.get(), 0, 1, 2, 5);
        assertEquals(app.getString(R.string.gesture_enter_again), msg.getText().toString());
        // A second draw that differs from the first restarts the setting flow: the minimum-length
        // prompt returns, an error toast shows and nothing is saved.
        draw(set.get(), 0, 1, 2, 4);
        assertEquals(app.getString(R.string.gesture_connect_least_4), msg.getText().toString());
        assertEquals(app.getString(R.string.gesture_error), ShadowToast.getTextOfLatestToast());
        assertFalse(GesturePasswordStore.hasGesturePassword(app));

        draw(set.get(), 0, 1, 2, 5);
        draw(set.get(), 0, 1, 2, 5);
        // The saved pattern is the cell indices joined in drawing order, here 0125.
        assertTrue(GesturePasswordStore.verifyGesturePassword(app, "0125"));
        assertTrue(RecordingWebView.of((WebView) main.get().findViewById(R.id.webView)).scripts()
                .contains("window.setUnlockPasswordToH5 && window.setUnlockPasswordToH5('11')"));
        assertTrue(set.get().isFinishing());
        set.destroy();
        main.destroy();
    }

    @Test
    public void checkingOpensMainOnlyForTheStoredGesture() {
        // Saving directly skips the setting flow, so only the check path is exercised.
        GesturePasswordStore.saveGesturePassword(app, "0125");
        ActivityController<SetUnlockActivity> check = open(1);
        draw(check.get(), 0, 1, 2, 4);
        assertEquals(app.getString(R.string.gesture_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(check.get()).getNextStartedActivity());
        assertFalse(check.get().isFinishing());

        draw(check.get(), 0, 1, 2, 5);
        Intent next = shadowOf(check.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(check.get().isFinishing());
        check.destroy();
    }
}
