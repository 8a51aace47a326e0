/*
 * Shows the locally served lightning send page for a payment in sats. Extras written by start are
 * copied into fields in onCreate and appended by loadUrl as query parameters; pressing back posts
 * a finish event, then closes.
 */
package com.prisaza.bitpocket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import androidx.activity.OnBackPressedCallback;

import com.prisaza.bitpocket.config.Constants;

import org.greenrobot.eventbus.EventBus;

public class LnSendSatsActivity extends BaseWebViewActivity {

    private String apiKey;
    private String to;

    private long amountInSats;

    private String outTradeNo;

    static void start(Context context, String apiKey, String to, long amount, String outTradeNo) {
        context.startActivity(new Intent(context, LnSendSatsActivity.class)
                .putExtra("apiKey", apiKey)
                .putExtra("toAddress", to)
                .putExtra("amountInSats", amount)
                .putExtra("outTradeNo", outTradeNo));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the fields are set if loadUrl runs during the base class
        // setup.
        apiKey = getIntent().getStringExtra("apiKey");
        to = getIntent().getStringExtra("toAddress");
        // A missing amountInSats extra reads as 0.
        amountInSats = getIntent().getLongExtra("amountInSats", 0);
        outTradeNo = getIntent().getStringExtra("outTradeNo");
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Message msg = Message.obtain();
                msg.what = Constants.EVENT_BUS_FINISH_H5_ACTIVITY;
                EventBus.getDefault().post(msg);

                // Disabling the callback first keeps a repeated back press from posting the finish
                // event again while the activity finishes.
                setEnabled(false);
                finish();
            }
        });
    }

    @Override
    protected void loadUrl() {
        // The destination goes out as to here, not toAddress; a null outTradeNo is sent empty,
        // while other null strings append as the text null.
        StringBuilder builder = new StringBuilder()
                .append("http://localhost:").append(App.port)
                .append("/#/pages/lightning_wallet/send")
                .append("?apiKey=").append(apiKey)
                .append("&to=").append(to)
                .append("&amountInSats=").append(amountInSats)
                .append("&outTradeNo=").append(outTradeNo == null ? "" : outTradeNo);
        webView.loadUrl(builder.toString());
    }

}
