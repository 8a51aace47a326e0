/*
 * Shows the wallet-switch page from the local web server on App.port, with adding wallets turned
 * off.
 */
package com.prisaza.bitpocket;

public class SwitchWalletActivity extends BaseWebViewActivity {

    @Override
    protected void loadUrl() {
        String url = "http://localhost:" + App.port + "/#/pages/wallet/switch_wallet?showAddWallet=false";
        webView.loadUrl(url);
    }

}
