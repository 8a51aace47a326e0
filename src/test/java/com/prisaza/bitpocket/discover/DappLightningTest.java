/*
 * Tests the Lightning side of the DApp provider and the wallet switch icons. Connecting runs
 * through two dialogs: a connect dialog that names the page's host, then a password or gesture
 * dialog. Only after both does the wallet run its account script and the DApp receive accounts.
 * The switch pages opened from the icons send the chosen address back to the DApp as
 * accountsChanged events. Every activity is built through build() or discover(), which record the
 * controllers, so tearDown destroys all of them whatever a test opened.
 */
package com.prisaza.bitpocket.discover;

import static com.prisaza.bitpocket.discover.DappTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.prisaza.bitpocket.*;
import com.prisaza.bitpocket.utils.GesturePasswordStore;
import com.prisaza.bitpocket.utils.SPUtils;
import com.prisaza.bitpocket.utils.SecurePasswordStore;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Jobs 22 and 23: the DApp's Lightning provider, the switch icons and accountsChanged events. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DappLightningTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by build() and discover() in build order, so tearDown can destroy every activity a
     * test opened.
     */
    private final List<ActivityController<?>> built = new ArrayList<>();

    @Before
    public void setUp() {
        reset(app);
        // The password dialog compares what is typed against this stored value, which is why the
        // tests type "pw".
        SecurePasswordStore.savePassword(app, "pw");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : built) c.destroy();
    }

    /**
     * A null intent is passed for MainActivity, which needs no extras.
     */
    private <T extends Activity> T build(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        built.add(c);
        return c.get();
    }

    private DiscoverActivity discover() {
        ActivityController<DiscoverActivity> c = openDapp(app);
        built.add(c);
        return c.get();
    }

    /**
     * Clicks the icon, checks which page was started, and builds that page with the same intent,
     * so its extras arrive unchanged.
     */
    private Activity open(Activity from, int icon, Class<? extends Activity> page) {
        from.findViewById(icon).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(page.getName(), next.getComponent().getClassName());
        return build(page, next);
    }

    private static Object bridge(Activity a, String name) {
        return shadowOf(web(a)).getJavascriptInterface(name);
    }

    @Test
    public void lightningNeedsConnectionThenServesAccountsBalanceAndSends() {
        MainActivity main = build(MainActivity.class, null);
        BaseWebViewActivity.WebAppInterface wallet = (BaseWebViewActivity.WebAppInterface) bridge(main, "AndroidInterface");
        DiscoverActivity d = discover();
        WebView page = web(d);
        // The page is reported as finished loading before the DApp starts calling.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://dapp.example/");
        DiscoverActivity.BitPocketJSBridge dapp = (DiscoverActivity.BitPocketJSBridge) bridge(d, "BitPocketBridge");
        View lnSwitch = d.findViewById(R.id.ivLnSwitch);

        // Before connecting, a Lightning balance request is refused with a hint to call
        // requestAccounts first.
        dapp.lnGetBalance("b1", "[]");
        assertTrue(scripts(d).contains("window.bitpocket._rejectCallback(\"b1\" , \"Unauthorized, call requestAccounts() first.\");"));

        // Once the request is authorised, this recorded answer lets the account script return
        // directly.
        RecordingWebView.answers.put("window.NativeToH5BridgeLN.getAccount()", "{\"data\":[\"ln1\"]}");
        dapp.lnRequestAccounts("r1", "[]");
        Dialog connect = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) connect.findViewById(R.id.tv_connect_message)).getText().toString().contains("dapp.example"));
        // Confirming the connect dialog opens the password dialog, and only the correct password
        // completes the connection.
        connect.findViewById(R.id.btn_confirm).performClick();
        Dialog pw = ShadowDialog.getLatestDialog();
        ((EditText) pw.findViewById(R.id.et_password)).setText("pw");
        pw.findViewById(R.id.btn_confirm_password).performClick();
        assertEquals(View.VISIBLE, lnSwitch.getVisibility());
        assertTrue(scripts(d).contains("window.bitpocket._resolveCallback(\"r1\", [\"ln1\"]);"));

        dapp.lnGetBalance("b2", "[]");
        assertTrue(scripts(main).contains("window.NativeToH5BridgeLN.getBalance()"));
        // The wallet's reply wraps the result in success/data/msg fields, and only the data object
        // is passed on to the DApp.
        wallet.getLNBalanceCallBack("{\"success\":true,\"data\":{\"sats\":5},\"msg\":\"\"}");
        assertTrue(scripts(d).contains("window.bitpocket._resolveCallback(\"b2\", {\"sats\":5});"));

        // The parameters arrive as a JSON array, and the send page is started from the wallet
        // activity, not from the DApp page.
        dapp.lnSendSats("s1", "[\"key\",\"addr\",1500,\"no1\"]");
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(LnSendSatsActivity.class.getName(), send.getComponent().getClassName());
        // Leaving the send page with back rejects the pending request with "canceled".
        build(LnSendSatsActivity.class, send).getOnBackPressedDispatcher().onBackPressed();
        assertTrue(scripts(d).contains("window.bitpocket._rejectCallback(\"s1\" , \"canceled\");"));

        // Disconnect resolves with the string "true" and hides the Lightning icon.
        dapp.lnDisconnect("d1", "[]");
        assertTrue(scripts(d).contains("window.bitpocket._resolveCallback(\"d1\", \"true\");"));
        assertEquals(View.GONE, lnSwitch.getVisibility());
    }

    @Test
    public void gestureInTheConnectDialogAuthorisesOnlyWhileItIsOpen() {
        // The stored gesture matches the cells 0-1-2-4 that drawGesture draws.
        GesturePasswordStore.saveGesturePassword(app, "0124");
        MainActivity main = build(MainActivity.class, null);
        DiscoverActivity d = discover();
        WebView page = web(d);
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://dapp.example/");
        DiscoverActivity.BitPocketJSBridge dapp = (DiscoverActivity.BitPocketJSBridge) bridge(d, "BitPocketBridge");
        RecordingWebView.answers.put("window.NativeToH5BridgeLN.getAccount()", "{\"data\":[\"ln1\"]}");

        dapp.lnRequestAccounts("r0", "[]");
        // The connect dialog is confirmed, and the password dialog that follows is closed without
        // authorising.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_close).performClick();
        // Idling here lets the dialog's closing finish before the event below is posted.
        scripts(d);
        // An EventBus Message with what 1009 and obj "true", posted after the dialog has closed,
        // must not start the account request.
        EventBus.getDefault().post(Message.obtain(null, 1009, "true"));
        assertFalse(scripts(main).contains("window.NativeToH5BridgeLN.getAccount()"));

        dapp.lnRequestAccounts("r1", "[]");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // This time the gesture is drawn while the password dialog is still open, so the account
        // request goes through.
        drawGesture();
        assertTrue(scripts(main).contains("window.NativeToH5BridgeLN.getAccount()"));
        assertEquals(View.VISIBLE, d.findViewById(R.id.ivLnSwitch).getVisibility());
        assertTrue(scripts(d).contains("window.bitpocket._resolveCallback(\"r1\", [\"ln1\"]);"));
    }

    @Test
    public void switchIconsOpenSwitchPagesWhoseChoiceReachesTheDapp() {
        // Prefilling both stored maps makes the page open already connected for BTC and Lightning,
        // so both icons show without a connect flow.
        SPUtils.getInstance(app).putString("dapp_connected_map", "{\"dapp.example\":true}");
        SPUtils.getInstance(app).putString("dapp_wallet_type_map", "{\"dapp.example\":[\"BTC\",\"LN\"]}");
        DiscoverActivity d = discover();

        Activity page = open(d, R.id.ivBtcSwitch, SwitchWalletActivity.class);
        ((BaseWebViewActivity.WebAppInterface) bridge(page, "AndroidInterface")).switchBtcWallet("{\"currentAddress\":\"bc1qnew\"}");
        assertTrue(page.isFinishing());
        page = open(d, R.id.ivLnSwitch, LnSwitchWalletActivity.class);
        ((BaseWebViewActivity.WebAppInterface) bridge(page, "AndroidInterface")).switchLnWallet("{\"currentAddress\":\"lnnew\"}");
        assertTrue(page.isFinishing());

        // The BTC choice is emitted on the unisat object and the Lightning choice on the ln
        // object.
        String emitted = String.join("\n", scripts(d));
        assertTrue(emitted.contains("window.bitpocket.unisat._emit('accountsChanged', [\"bc1qnew\"])"));
        assertTrue(emitted.contains("window.bitpocket.ln._emit('accountsChanged', [\"lnnew\"])"));
    }
}
