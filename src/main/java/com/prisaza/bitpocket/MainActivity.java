package com.prisaza.bitpocket;

/**
 * The wallet screen: the web wallet served by the local server.
 */
public class MainActivity extends BaseWebViewActivity {

    @Override
    protected void loadUrl() {
        webView.loadUrl("http://localhost:" + App.port + "/");
    }
}
