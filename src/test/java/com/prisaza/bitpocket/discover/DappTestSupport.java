package com.prisaza.bitpocket.discover;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.prisaza.bitpocket.BaseWebViewActivity;
import com.prisaza.bitpocket.R;
import com.prisaza.bitpocket.RecordingWebView;
import com.prisaza.bitpocket.utils.SPUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
}
