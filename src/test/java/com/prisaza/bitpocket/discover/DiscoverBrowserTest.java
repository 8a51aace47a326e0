/*
 * Tests the DApp browser activity. It covers the first load and title taken from the intent, the
 * WebView settings, and the loading dialog that follows page progress. It also covers injecting
 * the bundled discover script on each finished page, the back and refresh buttons, the file
 * chooser, and leaving when the app's localhost page starts. The more menu's copy, clear and home
 * items are checked through menu(), which opens the menu, clicks one item and checks that the menu
 * closed. MainActivity is built before the DApp page, as in the other DApp tests.
 */
package com.prisaza.bitpocket.discover;

import static com.prisaza.bitpocket.discover.DappTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.view.View;
import android.webkit.*;
import android.widget.TextView;

import com.prisaza.bitpocket.*;
import com.prisaza.bitpocket.components.LoadingDialog;
import com.prisaza.bitpocket.components.MoreMenuDialog;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/** Jobs 16-17: the DApp browser and its more menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DiscoverBrowserTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ActivityController<DiscoverActivity> discover;
    private DiscoverActivity activity;
    private WebView web;
    private ShadowWebView shadow;

    @Before
    public void setUp() {
        reset(app);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        discover = openDapp(app);
        activity = discover.get();
        web = web(activity);
        shadow = shadowOf(web);
    }

    @After
    public void tearDown() {
        discover.destroy();
        main.destroy();
    }

    @Test
    public void browsesTheDapp() throws Exception {
        TextView title = activity.findViewById(R.id.txt_title);
        assertEquals("https://dapp.example/", shadow.getLastLoadedUrl());
        assertEquals("Dapp", title.getText().toString());
        // A release build: no remote debugging, no file-URL access to local files or other origins.
        WebSettings settings = web.getSettings();
        assertFalse(RecordingWebView.debuggingEnabled || settings.getAllowFileAccess()
                || settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
        // The loading dialog is already showing when the first page load starts.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        WebChromeClient chrome = shadow.getWebChromeClient();
        // The dialog stays at progress 85 and is hidden at 86.
        chrome.onProgressChanged(web, 85);
        assertTrue(loading.isShowing());
        chrome.onProgressChanged(web, 86);
        assertFalse(loading.isShowing());

        // canGoBack is set before the page finishes, and the back button is expected to be enabled
        // after onPageFinished.
        shadow.setCanGoBack(true);
        WebViewClient client = shadow.getWebViewClient();
        // Two finished pages must give two injections of the exact asset file contents, so the
        // script is injected on every finished page.
        client.onPageFinished(web, "https://dapp.example/");
        client.onPageFinished(web, "https://dapp.example/");
        String shim = new String(Files.readAllBytes(Paths.get("src/main/assets/discover.injectionScript.js")), StandardCharsets.UTF_8);
        assertEquals(2, Collections.frequency(scripts(activity), shim));
        assertEquals(web.getTitle(), title.getText().toString());

        View back = activity.findViewById(R.id.btn_back);
        assertTrue(back.isEnabled());
        back.performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        activity.findViewById(R.id.btn_refresh).performClick();
        assertEquals(1, shadow.getReloadInvocations());
        // The picker's answer reaches the page (a pick needs the WebView provider, which the host lacks).
        Object[] chosen = {"unanswered"};
        // chosen starts out non-null, so finding null after the cancel proves the callback was
        // called with null.
        assertTrue(chrome.onShowFileChooser(web, uris -> chosen[0] = uris, null));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);

        assertFalse(activity.isFinishing());
        // A page starting on the app's own localhost port closes the DApp browser.
        client.onPageStarted(web, "http://localhost:" + App.port + "/", null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreMenuCopiesClearsAndGoesHome() {
        // Connecting BTC first lets the clear item be seen to drop the connection.
        RecordingWebView.answers.put("window.NativeToH5Bridge.getAccount()", "{\"data\":[\"bc1qa\"]}");
        ((DiscoverActivity.BitPocketJSBridge) shadow.getJavascriptInterface("BitPocketBridge")).getAccounts("id1", "[]");
        scripts(activity);
        View btc = activity.findViewById(R.id.ivBtcSwitch);
        assertEquals(View.VISIBLE, btc.getVisibility());

        menu(R.id.menu_copy);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(web.getUrl(), cm.getPrimaryClip().getItemAt(0).getText().toString());

        // Right after clear, the last loaded URL is still /next; the reload of the intent's URL
        // appears only once scripts() has idled the main looper.
        web.loadUrl("https://dapp.example/next");
        menu(R.id.menu_clear);
        assertEquals("https://dapp.example/next", shadow.getLastLoadedUrl());
        assertTrue(scripts(activity).get(scripts(activity).size() - 1).contains("localStorage.clear();"));
        assertEquals(View.GONE, btc.getVisibility());
        assertEquals("https://dapp.example/", shadow.getLastLoadedUrl());

        // The home item finishes the DApp browser.
        menu(R.id.menu_home);
        assertTrue(activity.isFinishing());
    }

    /**
     * Checks that the dialog opened is the more menu and that clicking an item closes it.
     */
    private void menu(int item) {
        activity.findViewById(R.id.btn_more).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu instanceof MoreMenuDialog);
        menu.findViewById(item).performClick();
        assertFalse(menu.isShowing());
    }
}
