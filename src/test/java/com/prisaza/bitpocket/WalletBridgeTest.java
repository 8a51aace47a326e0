/*
 * Drives the WebAppInterface that MainActivity registers as AndroidInterface straight from Java,
 * the way page script would call it. Each test checks both the side effects (stored settings,
 * started activities, files, HTTP requests) and the JavaScript the activity sends back. Every test
 * gets a fresh MainActivity whose WebView is shadowed by RecordingWebView, so each evaluated
 * script is captured in order. Answers that go through the main looper show only after idle(), and
 * HTTP answers arrive from other threads, so await polls for them.
 */
package com.prisaza.bitpocket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.prisaza.bitpocket.utils.GesturePasswordStore;
import com.prisaza.bitpocket.utils.SPUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Jobs 8, 10, 11: the web wallet's AndroidInterface calls on MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class WalletBridgeTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BaseWebViewActivity.WebAppInterface bridge;
    /**
     * Holds the scripts the activity evaluates, in order; scripts() is what the assertions read.
     */
    private RecordingWebView web;

    @BeforeClass
    public static void hosts() throws Exception {
        // Trusts the test certificate before the app's OkHttp client is built, as TestHosts
        // requires.
        TestHosts.install();
    }

    @Before
    public void open() {
        // Both lists are static, so without clearing they would carry recorded answers and cached
        // messages over from the previous test.
        RecordingWebView.answers.clear();
        BaseWebViewActivity.messageCacheList.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        WebView webView = activity.findViewById(R.id.webView);
        web = RecordingWebView.of(webView);
        // The bridge is the exact object the page would call, fetched back from the shadow rather
        // than built anew.
        bridge = (BaseWebViewActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidInterface");
    }

    @After
    public void close() {
        controller.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Posts message 1008 carrying the candidate password to EventBus; the reply arrives on the
     * handler as "true" or "false". got[0] is read straight after post with no idle, so the answer
     * is seen only if it reaches handleMessage while post is still running.
     */
    private String checkPassword(String password) {
        String[] got = new String[1];
        Handler target = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                got[0] = (String) m.obj;
            }
        };
        EventBus.getDefault().post(Message.obtain(target, 1008, password));
        return got[0];
    }

    @Test
    public void secretsReachThePageAndThePasswordCheck() {
        // Syncing the password answers cb with success, and getPassword then hands pw1 back
        // through cb2; both callbacks are posted to the looper, hence the idle.
        bridge.syncH5PasswordToApp("{\"password\":\"pw1\",\"callback\":\"cb\"}");
        bridge.getPassword("{\"callback\":\"cb2\"}");
        idle();
        // JSONObject.quote shows that each result is passed as a single quoted JSON string
        // argument, not as an object literal.
        assertTrue(web.scripts().contains("window.cb(" + JSONObject.quote("{\"success\":true}") + ")"));
        assertTrue(web.scripts().contains("window.cb2(" + JSONObject.quote("{\"success\":true,\"data\":\"pw1\"}") + ")"));
        // The synced password is what the 1008 check compares against: pw1 matches and pw2 does
        // not.
        assertEquals("true", checkPassword("pw1"));
        assertEquals("false", checkPassword("pw2"));
    }

    @Test
    public void gestureAndBiometricSwitches() throws Exception {
        // Enabling the lock opens SetUnlockActivity with type 0, not the 1 that WelcomeActivity
        // sends.
        bridge.setUnlockPasswordEnabledToApp("{\"enabled\":true}");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetUnlockActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("type", -1));

        GesturePasswordStore.saveGesturePassword(activity, "01258");
        // Disabling removes the stored gesture and tells the page to clear its own copy; the &&
        // guard keeps a page without clearH5Password from throwing.
        bridge.setUnlockPasswordEnabledToApp("{\"enabled\":false}");
        idle();
        assertFalse(GesturePasswordStore.hasGesturePassword(activity));
        assertTrue(web.scripts().contains("window.clearH5Password && window.clearH5Password()"));

        // Both getBiometryType calls run before the idle, and each one reads the availability set
        // just before it: false gives 'none' and true gives 'touchID'.
        ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(false);
        bridge.getBiometryType("{\"callback\":\"bt\"}");
        biometrics.setCanAuthenticate(true);
        bridge.getBiometryType("{\"callback\":\"bt\"}");
        idle();
        assertTrue(web.scripts().contains("bt('none')"));
        assertTrue(web.scripts().contains("bt('touchID')"));

        // disableBiometricAuth clears the flag synchronously, so no idle is needed before the
        // check.
        SPUtils.getInstance(activity).setBiometricAuthEnabled(true);
        bridge.disableBiometricAuth("{}");
        assertFalse(SPUtils.getInstance(activity).isBiometricAuthEnabled());
    }

    @Test
    public void appInfoAndLocale() throws Exception {
        assertEquals("1.4.3", bridge.getAppVersion());
        assertEquals("Android", bridge.getAppChannel());
        assertEquals(0, bridge.getNetWorkType());
        bridge.updateWalletCount("{\"count\":3}");
        // The count lands in the bitpocket_prefs file under wallet_count; because the default is
        // 0, a missing write also fails the check.
        assertEquals(3, activity.getSharedPreferences("bitpocket_prefs", 0).getInt("wallet_count", 0));

        // Changing the language stores it under app_language, finishes MainActivity and restarts
        // at WelcomeActivity, which must then come up with a zh locale.
        bridge.setAppLocale("{\"lang\":\"zh\"}");
        assertEquals("zh", SPUtils.getInstance(activity).getString("app_language", ""));
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup();
        assertEquals("zh", welcome.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        welcome.destroy();
    }

    @Test
    public void requestLogIsWrittenAndShared() throws Exception {
        // Before any request is saved there is no log file, so sharing only shows the toast.
        bridge.shareLogFile();
        idle();
        assertEquals("日志文件不存在", ShadowToast.getTextOfLatestToast());

        // Saving writes the raw JSON after a [REQUEST] tag into the file at getLogFilePath.
        bridge.saveRequestLog("{\"url\":\"/a\"}");
        String log = new String(Files.readAllBytes(Paths.get(bridge.getLogFilePath())), "UTF-8");
        assertTrue(log.contains("[REQUEST] {\"url\":\"/a\"}"));
        bridge.shareLogFile();
        idle();
        // Sharing starts a chooser whose inner intent carries the log as a content URI under the
        // app's FileProvider authority, not as a file path.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.prisaza.bitpocket.fileprovider", uri.getAuthority());
    }

    /**
     * Polls for up to 5 s (50 × 100 ms) until at least count scripts are recorded, then returns
     * the count-th one; if too few arrive, get throws IndexOutOfBoundsException.
     */
    private String await(int count) throws InterruptedException {
        for (int i = 0; i < 50 && web.scripts().size() < count; i++) {
            Thread.sleep(100);
            idle();
        }
        return web.scripts().get(count - 1);
    }

    @Test
    public void nativeHttpCallsAnswerThePage() throws Exception {
        MockWebServer server = new MockWebServer();
        try {
            String body = "{\"a\":\"x\"}";
            // The three queued answers are consumed in order by the first GET, the second GET and
            // the POST below.
            server.enqueue(new MockResponse().setBody(body));
            server.enqueue(new MockResponse().setResponseCode(404));
            server.enqueue(new MockResponse().setResponseCode(400).setBody("{\"error\":\"it's bad\"}\r\n<p>"));
            String cbs = "\"successCallback\":\"successCb\",\"errorCallback\":\"errorCb\"}";
            String url = server.url("/q").toString();
            // params go into the query string, so "a b" must come back decoded from the URL the
            // server saw.
            bridge.nativeHttpGet("{\"url\":\"" + url + "\",\"params\":{\"k\":\"a b\"}," + cbs);
            assertEquals("successCb(" + JSONObject.quote(body) + ")", await(1));
            assertEquals("a b", server.takeRequest().getRequestUrl().queryParameter("k"));

            bridge.nativeHttpGet("{\"url\":\"" + url + "\"," + cbs);
            // A non-2xx answer with no body reaches errorCb as code, reason and URL, for example
            // 404-Not Found:<url>.
            assertEquals("errorCb(" + JSONObject.quote("404-Not Found:" + url) + ")", await(2));
            server.takeRequest();

            bridge.nativeHttpPost("{\"url\":\"" + url + "\",\"params\":{\"n\":1}," + cbs);
            String error = await(3);
            // For the 400 reply the expected text is code_body with the apostrophe and the line
            // feed removed and the carriage return kept, all quoted as one JSON string.
            assertEquals("errorCb(" + JSONObject.quote("400_{\"error\":\"its bad\"}\r<p>") + ")", error);
            Context js = Context.enter();
            try {
                // Rhino compiling the whole callback string checks that it is valid JavaScript as
                // the page would evaluate it; a syntax error throws here.
                js.compileString(error, "errorCb", 1, null);
            } finally {
                Context.exit();
            }
            RecordedRequest post = server.takeRequest();
            assertEquals("POST", post.getMethod());
            // POST sends params as a JSON body rather than in the query string.
            assertTrue(post.getHeader("Content-Type").startsWith("application/json"));
            assertEquals("{\"n\":1}", post.getBody().readUtf8());
        } finally {
            server.shutdown();
        }
    }
}
