/*
 * Tests DApp signing. A signMessage or signPsbt call on the DApp bridge opens a sign dialog, and
 * confirming it opens a password or gesture dialog. Only after that does the wallet WebView
 * receive the signing script. The wallet's callback then becomes a resolve script in the DApp
 * WebView, while closing the sign dialog rejects the request and the wallet is never asked. setUp
 * records a getAccount answer so the dialog can show the BTC address, and builds MainActivity
 * before the DApp page.
 */
package com.prisaza.bitpocket.discover;

import static com.prisaza.bitpocket.discover.DappTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.prisaza.bitpocket.*;
import com.prisaza.bitpocket.utils.GesturePasswordStore;
import com.prisaza.bitpocket.utils.SecurePasswordStore;

import java.util.Collections;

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

/** Job 19: DApp signing through the wallet screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DappSigningTest {
    private ActivityController<MainActivity> main;
    private ActivityController<DiscoverActivity> dapp;
    private BaseWebViewActivity.WebAppInterface wallet;
    private DiscoverActivity.BitPocketJSBridge bridge;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        reset(app);
        // confirm() types "pw", which must match this stored password.
        SecurePasswordStore.savePassword(app, "pw");
        // The sign dialog shows this address in tv_wallet_address.
        RecordingWebView.answers.put("window.NativeToH5Bridge.getAccount()", "{\"data\":[\"bc1qa\"]}");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        dapp = openDapp(app);
        wallet = (BaseWebViewActivity.WebAppInterface) shadowOf(web(main.get())).getJavascriptInterface("AndroidInterface");
        bridge = (DiscoverActivity.BitPocketJSBridge) shadowOf(web(dapp.get())).getJavascriptInterface("BitPocketBridge");
    }

    @After
    public void tearDown() {
        dapp.destroy();
        main.destroy();
    }

    /** Confirms the sign dialog and types the password. */
    private static void confirm() {
        // The latest dialog must be the sign dialog, because confirming it is what opens the
        // password dialog read next.
        Dialog sign = ShadowDialog.getLatestDialog();
        sign.findViewById(R.id.btn_confirm).performClick();
        Dialog pw = ShadowDialog.getLatestDialog();
        ((EditText) pw.findViewById(R.id.et_password)).setText("pw");
        pw.findViewById(R.id.btn_confirm_password).performClick();
        // After a correct password, both dialogs must have closed.
        assertFalse(sign.isShowing() || pw.isShowing());
    }

    @Test
    public void signMessageSignsAfterPasswordOrRefusesOnClose() {
        bridge.signMessage("s1", "[\"hello\"]");
        // The sign dialog appears only after the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sign = ShadowDialog.getLatestDialog();
        assertEquals("bc1qa", ((TextView) sign.findViewById(R.id.tv_wallet_address)).getText().toString());
        assertEquals("hello", ((TextView) sign.findViewById(R.id.tv_sign_content)).getText().toString());
        confirm();
        // The message is passed to the wallet as a quoted JSON string argument.
        assertTrue(scripts(main.get()).contains("window.NativeToH5Bridge.signMessage(\"hello\")"));
        wallet.signMessageCallBack("\"sig\"");
        assertTrue(scripts(dapp.get()).contains("window.bitpocket._resolveCallback(\"s1\", \"sig\");"));

        bridge.signMessage("s2", "[\"again\"]");
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the dialog refuses the request, and the assertion after that confirms no signing
        // script reached the wallet.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_close).performClick();
        assertTrue(scripts(dapp.get()).contains("window.bitpocket._rejectCallback(\"s2\" , \"refuse to sign\");"));
        assertFalse(scripts(main.get()).contains("window.NativeToH5Bridge.signMessage(\"again\")"));
    }

    @Test
    public void signPsbtShowsParsedInputsThenPushes() {
        // The key ends at the opening parenthesis, and the test relies on it answering the
        // parsePsbt call whatever PSBT is passed. The answer is a JSON string holding an object
        // whose html the dialog shows.
        RecordingWebView.answers.put("window.NativeToH5Bridge.parsePsbt(", "\"{\\\"html\\\":\\\"<div>inputs</div>\\\"}\"");
        bridge.signPsbt("p1", "[\"cHNidP8=\",{\"autoFinalized\":true}]");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sign = ShadowDialog.getLatestDialog();
        WebView details = sign.findViewById(R.id.webView);
        // The parsed inputs are loaded as HTML into the dialog's own WebView, which is made
        // visible.
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals("<div>inputs</div>", shadowOf(details).getLastLoadDataWithBaseURL().data);
        confirm();
        // The options object is passed on to the wallet exactly as the DApp sent it.
        assertTrue(scripts(main.get()).contains("window.NativeToH5Bridge.signPsbt(\"cHNidP8=\",{\"autoFinalized\":true})"));
        // Only the data field of the wallet's reply reaches the DApp.
        wallet.signPsbtCallBack("{\"success\":true,\"data\":\"signedpsbt\",\"msg\":\"\"}");
        assertTrue(scripts(dapp.get()).contains("window.bitpocket._resolveCallback(\"p1\", \"signedpsbt\");"));

        // Pushing a PSBT goes straight to the wallet, with no dialog to confirm.
        bridge.pushPsbt("u1", "[\"signedpsbt\",\"livenet\"]");
        assertTrue(scripts(main.get()).contains("window.NativeToH5Bridge.pushPsbt(\"signedpsbt\",\"livenet\")"));
        wallet.pushPsbtCallBack("\"txid1\"");
        assertTrue(scripts(dapp.get()).contains("window.bitpocket._resolveCallback(\"u1\", \"txid1\");"));
    }

    @Test
    public void gestureConfirmsEachSigningOnce() {
        // The stored gesture matches the 0-1-2-4 cells that drawGesture draws.
        GesturePasswordStore.saveGesturePassword(RuntimeEnvironment.getApplication(), "0124");
        for (String id : new String[]{"g1", "g2"}) {
            bridge.signMessage(id, "[\"" + id + "\"]");
            shadowOf(Looper.getMainLooper()).idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
            drawGesture();
            String request = "window.NativeToH5Bridge.signMessage(\"" + id + "\")";
            // Each gesture must send its signing script exactly once. A count of 2 for the second
            // id would mean one confirmation was acted on twice.
            assertEquals(request, 1, Collections.frequency(scripts(main.get()), request));
            wallet.signMessageCallBack("\"sig-" + id + "\"");
            assertTrue(scripts(dapp.get()).contains("window.bitpocket._resolveCallback(\"" + id + "\", \"sig-" + id + "\");"));
        }
    }
}
