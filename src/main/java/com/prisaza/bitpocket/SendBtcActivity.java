/*
 * Shows the locally served bitcoin send page, prefilled with a destination and an amount in sats
 * that onCreate reads from extras and loadUrl places in the URL; pressing back posts a finish
 * event and closes.
 */
package com.prisaza.bitpocket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import androidx.activity.OnBackPressedCallback;

import com.prisaza.bitpocket.config.Constants;

import org.greenrobot.eventbus.EventBus;

public class SendBtcActivity extends BaseWebViewActivity {

    private String to;
    private long amountInSats;

    static void start(Context context, String to, long amountInSats) {
        context.startActivity(new Intent(context, SendBtcActivity.class)
                .putExtra("to", to)
                .putExtra("amountInSats", amountInSats));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        to = getIntent().getStringExtra("to");
        // A missing amount reads as 0, and it is still sent as 0 rather than left out.
        amountInSats = getIntent().getLongExtra("amountInSats", 0);
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Message msg = Message.obtain();
                msg.what = Constants.EVENT_BUS_FINISH_H5_ACTIVITY;
                EventBus.getDefault().post(msg);

                setEnabled(false);
                finish();
            }
        });
    }

    @Override
    protected void loadUrl() {
        // Unlike the lightning screens there is no apiKey or outTradeNo; a null to appends as the
        // text null.
        String urlString = "http://localhost:" + App.port + "/#/pages/wallet/btc_send?to=" + to + "&amountInSats=" + amountInSats;
        webView.loadUrl(urlString);
    }
}
