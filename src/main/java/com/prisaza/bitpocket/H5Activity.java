package com.prisaza.bitpocket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * A web page opened from the wallet, its title in the action bar.
 */
public class H5Activity extends BaseWebViewActivity {
    private String url;

    public static void start(Context context, String url, String title) {
        context.startActivity(new Intent(context, H5Activity.class)
                .putExtra("url", url)
                .putExtra("title", title));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which loads the page.
        url = getIntent().getStringExtra("url");
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
    }

    @Override
    protected void loadUrl() {
        webView.loadUrl(url);
    }
}
