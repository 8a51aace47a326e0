/*
 * Opens the local web page for switching lightning wallets, with the add-wallet option turned off
 * by the showAddWallet=false query parameter.
 */
package com.prisaza.bitpocket;

import android.content.Context;
import android.content.Intent;

public class LnSwitchWalletActivity extends BaseWebViewActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, LnSwitchWalletActivity.class));
    }

    @Override
    protected void loadUrl() {
        String urlString = "http://localhost:" + App.port + "/#/pages/lightning_wallet/switch_wallet?showAddWallet=false";
        webView.loadUrl(urlString);
    }
}
