/*
 * Shows the locally served lightning token-send page for sending an amount of the asset named by
 * assetId. start stores the details as extras, onCreate copies them into fields before base setup,
 * and loadUrl turns them into query parameters; pressing back posts a finish event on the default
 * EventBus and closes.
 */
package com.prisaza.bitpocket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import androidx.activity.OnBackPressedCallback;

import com.prisaza.bitpocket.config.Constants;

import org.greenrobot.eventbus.EventBus;

public class LnSendTokenActivity extends BaseWebViewActivity {

    private String apiKey;
    private String assetId;
    private String to;
    private long amount;

    private String outTradeNo;

    /**
     * Opens the same page as LnSendNftActivity, but this launcher carries an amount instead of a
     * fixed type.
     */
    static void start(Context context, String apiKey, String assetId, String to, long amount, String outTradeNo) {
        context.startActivity(new Intent(context, LnSendTokenActivity.class)
                .putExtra("apiKey", apiKey)
                .putExtra("assetId", assetId)
                .putExtra("toAddress", to)
                .putExtra("amount", amount)
                .putExtra("outTradeNo", outTradeNo));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        apiKey = getIntent().getStringExtra("apiKey");
        assetId = getIntent().getStringExtra("assetId");
        to = getIntent().getStringExtra("toAddress");
        // The extra key is amount, not amountInSats; if it is absent it reads as 0.
        amount = getIntent().getLongExtra("amount", 0);
        outTradeNo = getIntent().getStringExtra("outTradeNo");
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
        // Example: apiKey k, assetId a1, toAddress x, amount 5 and no outTradeNo give
        // ?apiKey=k&assetId=a1&toAddress=x&amount=5&outTradeNo= with a trailing empty value.
        StringBuilder builder = new StringBuilder()
                .append("http://localhost:").append(App.port)
                .append("/#/pages/lightning_wallet/token/token_send")
                .append("?apiKey=").append(apiKey)
                .append("&assetId=").append(assetId)
                .append("&toAddress=").append(to)
                .append("&amount=").append(amount)
                .append("&outTradeNo=").append(outTradeNo == null ? "" : outTradeNo);
        webView.loadUrl(builder.toString());
    }

}
