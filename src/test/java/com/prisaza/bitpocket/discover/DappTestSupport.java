package com.prisaza.bitpocket.discover;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.prisaza.bitpocket.BaseWebViewActivity;
import com.prisaza.bitpocket.R;
import com.prisaza.bitpocket.RecordingWebView;
import com.prisaza.bitpocket.utils.SPUtils;
import com.github.leondevlifelog.gesturelockview.GestureLockView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Test helper for the DApp tests: a clean slate, the DApp page, its WebView and the scripts run in it. */
final class DappTestSupport {
    private DappTestSupport() {
    }

    /** Forgets recorded answers, cached wallet messages and every DApp connection. */
    static void reset(Application app) {
        RecordingWebView.answers.clear();
        BaseWebViewActivity.messageCacheList.clear();
        SPUtils.getInstance(app).putString("dapp_connected_map", "{}");
        SPUtils.getInstance(app).putString("dapp_wallet_type_map", "{}");
    }

    /** Opens https://dapp.example/ titled "Dapp" in the DApp browser. */
    static ActivityController<DiscoverActivity> openDapp(Application app) {
        return Robolectric.buildActivity(DiscoverActivity.class, new Intent(app, DiscoverActivity.class)
                .putExtra("url", "https://dapp.example/").putExtra("title", "Dapp")).setup();
    }

    static WebView web(Activity a) {
        return a.findViewById(R.id.webView);
    }

    /** The scripts the activity's WebView has run, once the main looper is idle. */
    static List<String> scripts(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return RecordingWebView.of(web(a)).scripts();
    }

    /** Taps the open password dialog's gesture shortcut and draws cells 0-1-2-4 ("0124"). */
    static void drawGesture() {
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_gesture).performClick();
        GestureLockView lock = ShadowDialog.getLatestDialog().findViewById(R.id.ges_view);
        lock.layout(0, 0, 300, 300);
        int[] cells = {0, 1, 2, 4};
        for (int i = 0; i < cells.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            lock.dispatchTouchEvent(MotionEvent.obtain(0, i, action, 50 + 100 * (cells[i] % 3), 50 + 100 * (cells[i] / 3), 0));
        }
    }
}
