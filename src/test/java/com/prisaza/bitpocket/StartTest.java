/*
 * Boots the app under Robolectric and checks the start path: the App instance and its local HTTP
 * server, WelcomeActivity's timed hand-off to MainActivity or to the gesture check, the terms
 * link, and how MainActivity sets up its WebView. Each test builds its activities through an
 * ActivityController and then drives the main looper or clicks by hand. It reads the started
 * Intent back from the activity's shadow and destroys the controller at the end. The last test
 * installs the RecordingWebView shadow so that the debugging flag set on the WebView can also be
 * checked.
 */
package com.prisaza.bitpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.prisaza.bitpocket.utils.GesturePasswordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

/** Jobs 1-3: the app starts, Welcome routes on, the wallet screen loads the local page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsServerAndKeepsInstance() throws Exception {
        // The cast and assertSame together check that the application Robolectric created is the
        // same object that App.getInstance() hands out.
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, App.getInstance());
        // Only ports 18080 to 18089 inclusive are accepted for the server bound at start-up.
        assertTrue(App.port >= 18080 && App.port <= 18089);
        // A plain GET on the loopback root must answer 200, so the server is already listening
        // before any activity opens.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + App.port + "/").openConnection();
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void welcomeOpensMainAfterTwoSeconds() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Advances the paused main looper by 2.1 s, just past the two-second delay, so the posted
        // hand-off runs; idling for less would leave getNextStartedActivity returning null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // WelcomeActivity must call finish along with the hand-off, so it does not stay in the
        // back stack under MainActivity.
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // Opens the screen it reached, as the launcher would (README: the start command).
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // The URL MainActivity loaded is only printed here, not asserted.
        String url = shadowOf((WebView) main.get().findViewById(R.id.webView)).getLastLoadedUrl();
        System.out.println("Reached " + main.get().getClass().getSimpleName() + " showing " + url);
        main.destroy();
    }

    @Test
    public void welcomeOpensGestureCheckWhenLockIsOn() {
        // A saved gesture switches the enter button's route from the wallet screen to the gesture
        // check.
        GesturePasswordStore.saveGesturePassword(RuntimeEnvironment.getApplication(), "01258");
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        controller.get().findViewById(R.id.enter_button).performClick();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SetUnlockActivity.class.getName(), next.getComponent().getClassName());
        // This route sends type 1; WalletBridgeTest shows that enabling the lock from the page
        // sends 0.
        assertEquals(1, next.getIntExtra("type", -1));
        controller.destroy();
    }

    @Test
    public void termsPartOpensTermsPage() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        TextView terms = controller.get().findViewById(R.id.terms_container);
        // Collects the clickable spans over the whole terms text and treats the first one as the
        // terms link, so reordering the spans would change which page opens.
        ClickableSpan[] spans = ((SpannableString) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
        spans[0].onClick(terms);
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(Constants.TERMS_OF_SERVICE_URL, next.getStringExtra("url"));
        assertEquals("Terms of Use", next.getStringExtra("title"));
        controller.destroy();
    }

    @Test
    @Config(shadows = RecordingWebView.class)
    public void mainLoadsLocalWalletWithBridge() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = controller.get().findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        // MainActivity loads the local server's root through localhost, on the same port App
        // chose.
        assertEquals("http://localhost:" + App.port + "/", shadow.getLastLoadedUrl());
        // Page script reaches native code through the object registered as AndroidInterface, which
        // must be a WebAppInterface.
        assertTrue(shadow.getJavascriptInterface("AndroidInterface") instanceof BaseWebViewActivity.WebAppInterface);
        // Only the suffix is checked: a space, then BitPocket/1.4.3, the same version that
        // getAppVersion reports in WalletBridgeTest.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" BitPocket/1.4.3"));
        // A release build: no remote debugging, no file-URL access to local files or other origins.
        WebSettings settings = webView.getSettings();
        // Any one of the four flags being true fails the test; debuggingEnabled comes from the
        // RecordingWebView shadow, since WebView offers no getter for that setting.
        assertFalse(RecordingWebView.debuggingEnabled || settings.getAllowFileAccess()
                || settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
        controller.destroy();
    }
}
