/*
 * Opens wallet pages under Robolectric and checks where each bridge call or EventBus message
 * leads: the activities started, the URL a page loads, the script it evaluates and the Message it
 * posts back. The test subscribes itself to EventBus so that every posted Message is recorded.
 * open() keeps each controller, and tearDown destroys them after unregistering. Pages are driven
 * either through their AndroidInterface bridge or by posting Messages whose what selects the
 * action and whose obj carries the arguments.
 */
package com.prisaza.bitpocket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.prisaza.bitpocket.discover.DiscoverActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Jobs 9, 12, 14, 15: the wallet page's navigation, QR scan, switch pages and send pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class WalletPagesTest {
    /**
     * Holds the controllers from open() for tearDown to destroy; the send-page loop destroys its
     * own pages.
     */
    private final List<ActivityController<?>> built = new ArrayList<>();
    private final List<Message> posted = new ArrayList<>();

    @Subscribe
    public void onMessage(Message m) {
        // Stores a copy so that what and obj stay as posted even if the original Message is reused
        // after delivery.
        posted.add(Message.obtain(m));
    }

    @Before
    public void setUp() {
        RecordingWebView.answers.clear();
        BaseWebViewActivity.messageCacheList.clear();
        // Registered per test and unregistered in tearDown, or EventBus would keep delivering to
        // instances left over from earlier tests.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        for (ActivityController<?> c : built) c.destroy();
    }

    /**
     * A null intent is allowed, in which case Robolectric builds the activity's default launch
     * intent.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        built.add(c);
        return c.get();
    }

    private static String url(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private static BaseWebViewActivity.WebAppInterface bridge(Activity a) {
        return (BaseWebViewActivity.WebAppInterface) shadowOf((WebView) a.findViewById(R.id.webView))
                .getJavascriptInterface("AndroidInterface");
    }

    /**
     * Throws if the page has evaluated nothing yet, so it is only called right after an action
     * that evaluates a script.
     */
    private static String lastScript(Activity a) {
        List<String> s = RecordingWebView.of(a.findViewById(R.id.webView)).scripts();
        return s.get(s.size() - 1);
    }

    private Message lastPosted() {
        return posted.get(posted.size() - 1);
    }

    @Test
    public void openWebViewDiscoverAndClosePage() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        String page = "{\"url\":\"https://x.example/p\",\"title\":\"T\"";
        // Without open_in_sys_browser the page opens in H5Activity, which loads the url and uses
        // title as its title; set to true, it sends an ACTION_VIEW intent to the system browser
        // instead.
        bridge(main).openWebView(page + "}");
        H5Activity h5 = open(H5Activity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("https://x.example/p", url(h5));
        assertEquals("T", h5.getTitle().toString());

        bridge(main).openWebView(page + ",\"open_in_sys_browser\":true}");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://x.example/p", view.getDataString());

        // openDiscover passes url and title on as extras to DiscoverActivity instead of loading
        // them itself.
        bridge(main).openDiscover(page + "}");
        Intent discover = shadowOf(main).getNextStartedActivity();
        assertEquals(DiscoverActivity.class.getName(), discover.getComponent().getClassName());
        assertEquals("https://x.example/p", discover.getStringExtra("url"));
        assertEquals("T", discover.getStringExtra("title"));

        // Closing from the page posts a 1032 message and finishes only that H5Activity.
        bridge(h5).closeCurrentPage("{}");
        assertEquals(1032, lastPosted().what);
        assertTrue(h5.isFinishing());
    }

    @Test
    public void scanQrCodeReturnsTextOrFailure() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        // The callback names must survive until the scan result comes back, since the answer later
        // calls window.ok or window.bad.
        bridge(main).scanQRCode("{\"successCallback\":\"ok\",\"errorCallback\":\"bad\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // The scan is started for a result, so the answer has to be fed back with receiveResult
        // below.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(QRScannerActivity.class.getName(), scan.getComponent().getClassName());

        QRScannerActivity scanner = open(QRScannerActivity.class, scan);
        // A decoded QR result finishes the scanner with RESULT_OK and puts the text in its result
        // intent.
        scanner.barcodeResult(new BarcodeResult(new Result("text", null, null, BarcodeFormat.QR_CODE), null));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        // The text reaches window.ok as a JSON-quoted string, while a cancelled scan calls
        // window.bad with a fixed message.
        assertEquals("javascript:window.ok(\"text\")", lastScript(main));

        shadowOf(main).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:window.bad('Scanning failed')", lastScript(main));
    }

    @Test
    public void switchPagesPostTheChosenWalletAndClose() throws Exception {
        // Both switch pages are routes in the local wallet served on App.port, with the add-wallet
        // option turned off by the query.
        String base = "http://localhost:" + App.port + "/#/pages/";
        Activity btc = open(SwitchWalletActivity.class, null);
        assertEquals(base + "wallet/switch_wallet?showAddWallet=false", url(btc));
        bridge(btc).switchBtcWallet("{\"currentAddress\":\"bc1qx\"}");
        // Choosing a BTC wallet posts 1033 with its address and the Lightning page below posts
        // 1031; both then finish.
        assertEquals(1033, lastPosted().what);
        assertEquals("bc1qx", lastPosted().obj);
        assertTrue(btc.isFinishing());

        Activity ln = open(LnSwitchWalletActivity.class, null);
        assertEquals(base + "lightning_wallet/switch_wallet?showAddWallet=false", url(ln));
        bridge(ln).switchLnWallet("{\"currentAddress\":\"ln1\"}");
        assertEquals(1031, lastPosted().what);
        assertEquals("ln1", lastPosted().obj);
        assertTrue(ln.isFinishing());
    }

    @Test
    public void sendMessagesOpenSendPagesAndBackCloses() {
        MainActivity main = open(MainActivity.class, null);
        String base = "http://localhost:" + App.port + "/#/pages/";
        // Each row holds the message what, the JSON array for obj and the expected route, with the
        // array entries filling the query in order: 1019 with ["bc1qto",2000] gives
        // btc_send?to=bc1qto&amountInSats=2000. Rows 1029 and 1030 share token_send; 1030 has no
        // amount and adds type=1.
        Object[][] cases = {
                {1019, "[\"bc1qto\",2000]", "wallet/btc_send?to=bc1qto&amountInSats=2000"},
                {1028, "[\"key\",\"addr\",1500,\"no1\"]",
                        "lightning_wallet/send?apiKey=key&to=addr&amountInSats=1500&outTradeNo=no1"},
                {1029, "[\"key\",\"as1\",\"addr\",250,\"no2\"]",
                        "lightning_wallet/token/token_send?apiKey=key&assetId=as1&toAddress=addr&amount=250&outTradeNo=no2"},
                {1030, "[\"key\",\"nft1\",\"addr\",\"no3\"]",
                        "lightning_wallet/token/token_send?apiKey=key&assetId=nft1&toAddress=addr&type=1&outTradeNo=no3"},
        };
        // pages[i] is the activity expected for cases[i], so the two arrays must stay in the same
        // order.
        Class<?>[] pages = {SendBtcActivity.class, LnSendSatsActivity.class, LnSendTokenActivity.class, LnSendNftActivity.class};
        for (int i = 0; i < cases.length; i++) {
            post((int) cases[i][0], (String) cases[i][1]);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(pages[i].getName(), intent.getComponent().getClassName());
            ActivityController<? extends Activity> page =
                    Robolectric.buildActivity(pages[i].asSubclass(Activity.class), intent).setup();
            assertEquals(base + cases[i][2], url(page.get()));
            ((ComponentActivity) page.get()).getOnBackPressedDispatcher().onBackPressed();
            // Back on a send page posts 1032 and finishes it, just as closeCurrentPage does on
            // H5Activity.
            assertEquals(1032, lastPosted().what);
            assertTrue(page.get().isFinishing());
            page.destroy();
        }
        // A 1028 array with five entries instead of four starts no activity at all.
        post(1028, "[\"key\",\"addr\",1500,\"no1\",\"x\"]");
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * The Handler only serves as a target for Message.obtain; idling lets any work the subscriber
     * posts to the main looper run before the caller looks for a started activity.
     */
    private static void post(int what, String obj) {
        Message m = Message.obtain(new Handler(Looper.getMainLooper()), what, obj);
        EventBus.getDefault().post(m);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
