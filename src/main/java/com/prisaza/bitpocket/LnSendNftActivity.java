/*
 * Shows the locally served lightning token-send page for an NFT transfer. start packs the transfer
 * details into Intent extras, onCreate copies them into fields, and loadUrl builds the page's
 * query string from those fields. Pressing back posts a finish event on the default EventBus, then
 * closes the screen.
 */
package com.prisaza.bitpocket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import androidx.activity.OnBackPressedCallback;

import com.prisaza.bitpocket.config.Constants;

import org.greenrobot.eventbus.EventBus;

public class LnSendNftActivity extends BaseWebViewActivity {

    private String apiKey;
    private String assetId;
    private String to;
    private String outTradeNo;

    /**
     * Package-private launcher; the destination goes under the extra key toAddress, which onCreate
     * reads back with the same key.
     */
    static void start(Context context, String apiKey, String assetId, String to, String outTradeNo) {
        context.startActivity(new Intent(context, LnSendNftActivity.class)
                .putExtra("apiKey", apiKey)
                .putExtra("assetId", assetId)
                .putExtra("toAddress", to)
                .putExtra("outTradeNo", outTradeNo));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are copied before super.onCreate so the fields are already set if loadUrl runs
        // during the base class setup.
        apiKey = getIntent().getStringExtra("apiKey");
        assetId = getIntent().getStringExtra("assetId");
        to = getIntent().getStringExtra("toAddress");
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
        // type is fixed at 1 and no amount is sent; a null outTradeNo becomes an empty value.
        StringBuilder builder = new StringBuilder()
                .append("http://localhost:").append(App.port)
                .append("/#/pages/lightning_wallet/token/token_send")
                .append("?apiKey=").append(apiKey)
                .append("&assetId=").append(assetId)
                .append("&toAddress=").append(to)
                .append("&type=").append("1")
                .append("&outTradeNo=").append(outTradeNo == null ? "" : outTradeNo);
        webView.loadUrl(builder.toString());
    }

}
