/*
 * Exercises the DApp browser's BTC provider from the page's side. Each test calls a method on the
 * DApp WebView's BitPocketBridge interface. The answer then comes from one of three places: a
 * recorded script result, a callback delivered on the wallet screen's AndroidInterface, or a mock
 * HTTPS server. The test then checks the resolve or reject script that reaches the DApp WebView.
 * setUp clears the shared recorded answers and stored connection maps, then builds MainActivity
 * before the DApp page, so the wallet WebView exists when the DApp first asks it for something.
 */
package com.prisaza.bitpocket.discover;

import static com.prisaza.bitpocket.discover.DappTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.view.View;

import com.prisaza.bitpocket.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import okhttp3.mockwebserver.*;

/** Jobs 18, 20, 21: the DApp's BTC provider, answered through the wallet screen and mempool.space. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DappBtcProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ActivityController<DiscoverActivity> discover;

    /**
     * Installed once for the whole class, before any test starts a mock HTTPS server through the
     * same helper.
     */
    @BeforeClass
    public static void hosts() throws Exception {
        TestHosts.install();
    }

    @Before
    public void setUp() {
        // The reset must come before the activities are built, so they start from empty connection
        // maps and the BTC icon starts hidden.
        reset(app);
        // The DApp's requests are forwarded to this wallet screen's WebView, and wallet() reads
        // the scripts it ran.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        discover = openDapp(app);
    }

    @After
    public void tearDown() {
        discover.destroy();
        main.destroy();
    }

    /**
     * Calling methods on the object registered as BitPocketBridge acts like the DApp page's
     * JavaScript calling them.
     */
    private DiscoverActivity.BitPocketJSBridge dapp() {
        return (DiscoverActivity.BitPocketJSBridge) shadowOf(web(discover.get())).getJavascriptInterface("BitPocketBridge");
    }

    /**
     * Asserts that the previous DApp call made the wallet WebView run expectedScript, then hands
     * back the wallet's interface so the test can deliver the wallet's reply.
     */
    private BaseWebViewActivity.WebAppInterface wallet(String expectedScript) {
        assertTrue(scripts(main.get()).contains(expectedScript));
        return (BaseWebViewActivity.WebAppInterface) shadowOf(web(main.get())).getJavascriptInterface("AndroidInterface");
    }

    /**
     * value is raw JSON text, so a string result must carry its own quotes, for example
     * "\"02ab\"".
     */
    private void assertResolved(String id, String value) {
        assertTrue(scripts(discover.get()).contains("window.bitpocket._resolveCallback(\"" + id + "\", " + value + ");"));
    }

    private int btcIcon() {
        return discover.get().findViewById(R.id.ivBtcSwitch).getVisibility();
    }

    /**
     * Checks every 100 ms for up to 50 tries, about five seconds in all, for any bitpocket
     * callback naming id. scripts() idles the main looper on each pass, so replies posted after a
     * network round trip get run.
     */
    private String poll(String id) throws Exception {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            for (String s : scripts(discover.get())) {
                if (s.startsWith("window.bitpocket._") && s.contains("\"" + id + "\"")) return s;
            }
        }
        throw new AssertionError("no answer for " + id);
    }

    /**
     * Takes the text from the first '{' to the last '}', so a resolve script carrying a JSON
     * object yields that object.
     */
    private static JSONObject arg(String script) throws Exception {
        return new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
    }

    @Test
    public void btcProviderAnswersThroughWallet() {
        // No account the wallet can give yet ("null"): the DApp is refused and stays unconnected.
        dapp().getAccounts("id0", "[]");
        // Reject scripts have a space before the comma, unlike resolve scripts, so the expected
        // text must match that exactly.
        assertTrue(scripts(discover.get()).contains("window.bitpocket._rejectCallback(\"id0\" , \"Failed to parse accounts\");"));
        assertEquals(View.GONE, btcIcon());
        // With these scripts answered by recorded results, getAccounts resolves straight away with
        // no wallet callback.
        RecordingWebView.answers.put("window.NativeToH5Bridge.getAccount()", "{\"data\":[\"bc1qa\"]}");
        RecordingWebView.answers.put("window.NativeToH5Bridge.getWalletId()", "\"w1\"");
        dapp().getAccounts("id1", "[]");
        assertResolved("id1", "[\"bc1qa\"]");
        assertEquals(View.VISIBLE, btcIcon());
        // The icon is still shown in a freshly built DiscoverActivity, so the connection is kept
        // outside the activity.
        discover.destroy();
        discover = openDapp(app);
        assertEquals(View.VISIBLE, btcIcon());

        dapp().getPublicKey("id2", "[]");
        wallet("window.NativeToH5Bridge.getPublicKey()").getPublicKeyCallBack("\"02ab\"");
        assertResolved("id2", "\"02ab\"");
        dapp().getBalance("id3", "[]");
        wallet("window.NativeToH5Bridge.getBalance()").getBalanceCallBack("{\"total\":5}");
        assertResolved("id3", "{\"total\":5}");
        // The network and wallet id are answered without waiting for any wallet callback.
        dapp().getNetwork("id4", "[]");
        assertResolved("id4", "\"release\"");
        dapp().getWalletId("id5", "[]");
        assertResolved("id5", "\"w1\"");
        dapp().getEthereumAccounts("id6", "[]");
        // Ethereum accounts go to a different bridge object, with an empty string argument.
        wallet("window.NativeToH5BridgeEtherum.requestAccounts('')").requestAccountsCallBack("{\"data\":[\"0xab\"]}");
        assertResolved("id6", "[\"0xab\"]");

        // Disconnect resolves with the string "true" rather than a boolean, and hides the BTC
        // icon.
        dapp().btcDisconnect("id7", "[]");
        assertResolved("id7", "\"true\"");
        assertEquals(View.GONE, btcIcon());
    }

    @Test
    public void biHelixBalanceSumsUtxos() throws Exception {
        MockWebServer server = TestHosts.startHttps();
        try {
            // Two confirmed outputs give 1000 + 1500 = 2500, the unconfirmed one gives 300, and
            // the total is 2800.
            server.enqueue(new MockResponse().setBody("[" + utxo("t1", 1000, true) + "," + utxo("t2", 1500, true)
                    + "," + utxo("t3", 300, false) + "]"));
            dapp().getBiHelixBalance("id2", "[]");
            // The address comes from the wallet callback first, and only then is the server
            // queried for that address's outputs.
            wallet("window.NativeToH5Bridge.getBiHelixAccount('')").getAccountCallBack("{\"data\":[\"bc1qb\"]}");
            JSONObject balance = arg(poll("id2"));
            assertEquals("/api/address/bc1qb/utxo", server.takeRequest().getPath());
            assertEquals(2500, balance.getLong("confirmed"));
            assertEquals(300, balance.getLong("unconfirmed"));
            assertEquals(2800, balance.getLong("total"));
        } finally {
            // Shut down in finally, so a failing assertion does not leave the server running.
            server.shutdown();
        }
    }

    /**
     * Builds one output entry with vout 0 and a status.confirmed flag.
     */
    private static String utxo(String txid, long value, boolean confirmed) {
        return "{\"txid\":\"" + txid + "\",\"vout\":0,\"value\":" + value + ",\"status\":{\"confirmed\":" + confirmed + "}}";
    }

    @Test
    public void btcPricesFetchedOnceThenCached() throws Exception {
        MockWebServer server = TestHosts.startHttps();
        try {
            server.enqueue(new MockResponse().setBody("{\"time\":1,\"USD\":100000,\"EUR\":90000}"));
            dapp().getBtcPrices("p1", "[]");
            String first = poll("p1");
            JSONObject prices = arg(first);
            assertEquals(100000, prices.getLong("USD"));
            assertEquals(90000, prices.getLong("EUR"));
            assertEquals("/api/v1/prices", server.takeRequest().getPath());
            // The second request must produce the same script apart from its id, with the server
            // having seen only one request, so the prices are cached. The replace is exact here
            // because the payload contains no "p1".
            dapp().getBtcPrices("p2", "[]");
            assertEquals(first.replace("p1", "p2"), poll("p2"));
            assertEquals(1, server.getRequestCount());
        } finally {
            server.shutdown();
        }
    }
}
