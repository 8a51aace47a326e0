/*
 * Hosts a web page in a WebView and gives it a JavaScript bridge for wallet accounts, public keys,
 * balances, prices, message and PSBT signing, and Lightning-side queries and transfers. Most
 * bridge calls record the page's callback ID in pendingCallbacks under a method-name key. They
 * then post an android Message on EventBus, usually with a main-looper Handler as its target,
 * whose handleMessage turns msg.obj into the page's reply. A reply looks up and removes the stored
 * ID and resolves or rejects it through window.bitpocket._resolveCallback or _rejectCallback.
 * Per-domain connection state is loaded from SharedPreferences in onCreate, changed by connect and
 * disconnect calls, saved back as JSON, and decides which wallet-switch icons show. A script asset
 * is evaluated after every page load, and onMessageEvent handles wallet switches, cancellation and
 * gesture checks arriving on the bus.
 */
package com.prisaza.bitpocket.discover;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.prisaza.bitpocket.App;
import com.prisaza.bitpocket.BaseActivity;
import com.prisaza.bitpocket.BuildConfig;
import com.prisaza.bitpocket.LnSwitchWalletActivity;
import com.prisaza.bitpocket.R;
import com.prisaza.bitpocket.SwitchWalletActivity;
import com.prisaza.bitpocket.components.ConnectionConfirmDialog;
import com.prisaza.bitpocket.components.MoreMenuDialog;
import com.prisaza.bitpocket.components.PasswordConfirmDialog;
import com.prisaza.bitpocket.components.SignDetailsDialog;
import com.prisaza.bitpocket.config.Constants;
import com.prisaza.bitpocket.utils.JsonUtil;
import com.prisaza.bitpocket.utils.NetworkTools;
import com.prisaza.bitpocket.utils.SPUtils;
import com.prisaza.bitpocket.utils.Utils;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the EventBus subscriber for the page's lifetime: it registers in onCreate and
 * unregisters in onDestroy. Bridge replies reach the page only while this instance and its WebView
 * exist.
 */
public class DiscoverActivity extends BaseActivity {

    private static final String TEST_URL = "https://test.example/h5/wx.html";

    private static final String TAG = "BitPocketJSBridge";

    private Toolbar toolbar;
    private WebView webView;

    private ImageButton btnBack, btnForward, btnRefresh, btnMore;
    private ImageView ivLnSwitch;
    private ImageView ivBtcSwitch;
    private TextView txtTitle;
    /**
     * Starting URL from the intent. It is reloaded after a cache clear and gives the fallback
     * domain while currentDomain is still empty.
     */
    private String url = "";
    private String title = "";
    /**
     * Tags the picker launch in onShowFileChooser so onActivityResult can tell its result apart
     * from other activity results.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 10001;

    /**
     * The WebView's pending file-chooser callback; at most one is held. Every path answers it
     * exactly once (with URIs or null) and then drops it: a new chooser request, a failed launch,
     * the activity result, or onDestroy.
     */
    private ValueCallback<Uri[]> filePathCallback;

    /**
     * Keyed by bridge method name, not by callback ID, so two calls of the same method before a
     * reply leave only the newer ID stored. Insertion order matters because onMessageEvent cancels
     * the last inserted key. The map is synchronized because bridge methods run on the WebView's
     * JavaScript thread while replies run on the main thread.
     */
    private Map<String, String> pendingCallbacks = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Domain to connected flag, saved under PREF_DAPP_CONNECTION_MAP. isLnAuthorized reads it
     * together with dappWalletTypeMap.
     */
    private Map<String, Boolean> dappConnectionMap = new LinkedHashMap<>();

    private static final String PREF_DAPP_CONNECTION_MAP = "dapp_connected_map";
    private static final String PREF_DAPP_WALLET_TYPE_MAP = "dapp_wallet_type_map";

    // 保存每个 DApp 域名对应的钱包类型集合，例如 "BTC"、"LN"
    private Map<String, Set<String>> dappWalletTypeMap = new HashMap<>();
    /**
     * Host of the page being shown, written by the WebViewClient callbacks on the UI thread and
     * read by bridge methods on the JavaScript thread, hence volatile. It stays empty until the
     * first page callback, and getCurrentDomain then falls back to the intent URL's host.
     */
    private volatile String currentDomain = "";

    /**
     * Last price result from mempool.space, shared by all getBtcPrices calls. It is served again
     * while its lastUpdateOn is less than five minutes old.
     */
    private BtcPrices btcPricesCache;

    // Set while the LN connect password dialog is open: a matched gesture there (1011) is
    // answered with 1009.
    private Runnable lnGestureConnect;

    /**
     * The "url" and "title" extras set here are the ones onCreate reads back; url is loaded into
     * the WebView as given.
     */
    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, DiscoverActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * Order matters here. Both connection maps are loaded before initViews, because initViews
     * calls setIvSwitchIcon, which reads dappWalletTypeMap. The WebView is configured before
     * loadUrl so the bridge and clients are in place for the first page. The shared sign dialog is
     * created last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_discover);

        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        setTitle("");
        EventBus.getDefault().register(this);
        // 加载每个 DApp 的连接/钱包类型状态（用于在切换钱包/切换域名后刷新 ivSwitch 图标）
        loadDappConnectionMap();
        loadDappWalletTypeMap();
        // With currentDomain still empty at this point, the icons set inside initViews are chosen
        // by the host of the intent URL.
        initViews();
        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);  // 显示返回按钮
        this.toolbar.setNavigationIcon(R.mipmap.icon_back);
        this.toolbar.setNavigationOnClickListener(v -> finish());
        this.txtTitle = this.findViewById(R.id.txt_title);
        this.txtTitle.setText(this.title);

        // Also calls showLoading; the indicator is hidden once page progress passes 85.
        initWebView();
        this.webView.loadUrl(url);
        // One SignDetailsDialog instance is reused by every showConfirmDialog call, which replaces
        // its address, content and listeners each time.
        this.dialog= new SignDetailsDialog(DiscoverActivity.this);
    }

    /**
     * Wires the toolbar buttons and switch icons. updateNavigationButtons later sets the back and
     * forward buttons' enabled state and alpha.
     */
    private void initViews() {
        btnBack = findViewById(R.id.btn_back);
        btnForward = findViewById(R.id.btn_forward);
        btnRefresh = findViewById(R.id.btn_refresh);
        btnMore = findViewById(R.id.btn_more);

        // Pressing back with no history does nothing here. Leaving the screen goes through the
        // navigation icon, the home menu entry or the system back key.
        btnBack.setOnClickListener(v -> {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        });

        btnForward.setOnClickListener(v -> {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        });

        btnRefresh.setOnClickListener(v -> webView.reload());

        btnMore.setOnClickListener(v -> showMorePopupMenu());
        ivLnSwitch = findViewById(R.id.ivLnSwitch);
        ivBtcSwitch = findViewById(R.id.ivBtcSwitch);
        // Must run after the findViewById calls above, because setIvSwitchIcon sets both image
        // views' visibility.
        setIvSwitchIcon(); // 初始化时根据当前钱包类型设置正确的图标
        ivLnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LnSwitchWalletActivity.start(DiscoverActivity.this);
            }
        });
        ivBtcSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DiscoverActivity.this,SwitchWalletActivity.class));
            }
        });
    }

    /**
     * Each switch icon is visible only when the current domain's recorded wallet-type set contains
     * its type. For example, {"BTC"} shows the BTC icon and hides the LN one, and a domain with no
     * record hides both. It touches views, so bridge-thread callers wrap it in runOnUiThread.
     */
    private void setIvSwitchIcon() {
        // 根据当前域名记录的钱包类型决定显示哪个切换按钮
        String domain = getCurrentDomain();
        Set<String> walletTypes = dappWalletTypeMap.get(domain);

        if (walletTypes != null && walletTypes.contains("LN")) {
            ivLnSwitch.setImageResource(R.mipmap.icon_small_ln);
            ivLnSwitch.setVisibility(View.VISIBLE);
        } else {
            ivLnSwitch.setVisibility(View.GONE);
        }

        if (walletTypes != null && walletTypes.contains("BTC")) {
            ivBtcSwitch.setImageResource(R.mipmap.icon_small_btc);
            ivBtcSwitch.setVisibility(View.VISIBLE);
        } else {
            ivBtcSwitch.setVisibility(View.GONE);
        }
    }

    /**
     * Configures the WebView, attaches the bridge object and both clients. It runs before the
     * first loadUrl.
     */
    private void initWebView() {

        showLoading();

        webView = findViewById(R.id.webView);

        // 在初始化 WebView 之前启用远程调试（仅调试版）
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        // Appends " BitPocket/" plus the app version to the default user agent, so loaded pages
        // can see the app's version in every request.
        String userAgent =
                webView.getSettings().getUserAgentString() + " BitPocket/" + Utils.getAppVersion(this);

        webView.getSettings().setUserAgentString(userAgent);

        // WebView 设置
        WebSettings webSettings = webView.getSettings();
        // JavaScript is required for the bridge and the injected script. DOM storage enables the
        // localStorage and sessionStorage that onClearClicked empties.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Together with the two file-URL settings below, pages cannot read local files through
        // file URLs.
        webSettings.setAllowFileAccess(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // file 协议（如 file://）页面不得跨域或读取本地文件
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);

        // 添加 JavaScript 接口（局部类，方法将被异步调用）
        webView.addJavascriptInterface(new BitPocketJSBridge(), "BitPocketBridge");

        // WebViewClient 在页面加载完成后注入 shim
        webView.setWebViewClient(new WebViewClient() {


            // Any URL containing ":" followed by App.port, anywhere in the string including the
            // query, closes the activity before the domain or buttons are updated. All other URLs
            // update currentDomain at load start, so bridge calls during loading use the new host.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (url.contains(":" + App.port)) {
                    Log.i(TAG, "禁止访问本地url");
                    DiscoverActivity.this.finish();
                    return;
                } else {
                    // 更新当前 domain
                    currentDomain = extractDomainFromUrl(url);
                    updateNavigationButtons();
                }
            }

            // The script is injected again on every finished load because a new document starts
            // without the previous page's globals. The domain is re-read here before the switch
            // icons are refreshed, so the icons match the page that actually finished, including
            // after redirects.
            @Override
            public void onPageFinished(WebView view, String url) {
                // 注入 shim
                injectShim();
                // 确保域名被解析
                currentDomain = extractDomainFromUrl(url);
                // The toolbar title keeps the intent's title until a loaded page reports a
                // non-empty title of its own.
                String pageTitle = view.getTitle();
                if (pageTitle != null && !pageTitle.isEmpty()) {
                    runOnUiThread(() -> txtTitle.setText(pageTitle));
                }
                // 根据当前域名的连接状态更新切换按钮（确保在 unify 到 currentDomain 后再判断）
                updateIvSwitchVisibilityForCurrentDomain();
                // Refreshed here as well as at load start, since the back and forward history has
                // settled by the time a load finishes.
                updateNavigationButtons();
            }

            // Also covers history entries that do not start a new page load, such as in-page
            // navigation, keeping the back and forward buttons in step.
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                updateNavigationButtons();
            }
        });

        // WebChromeClient 可监听进度并控制 loading 显示
        webView.setWebChromeClient(new WebChromeClient() {
            // The loader is hidden once progress passes 85 rather than at 100, so a slow trailing
            // resource does not keep it up. The finishing and destroyed checks avoid touching a
            // dialog on a dead activity.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // 当进度大于 85% 时关闭加载指示器
                if (newProgress > 85) {

                    if (!isFinishing() && !isDestroyed()) {
                        hideLoading();
                    }
                }
            }
            // Any earlier callback is answered with null before the new one is stored, because the
            // WebView waits on each callback. Returning true promises the callback will be
            // answered later in onActivityResult. On a failed launch, the callback is answered
            // with null, cleared, and false is returned.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (DiscoverActivity.this.filePathCallback != null) {
                    DiscoverActivity.this.filePathCallback.onReceiveValue(null);
                }
                DiscoverActivity.this.filePathCallback = filePathCallback;
                Intent intent;
                // The params' own intent is used when available; otherwise a plain
                // ACTION_GET_CONTENT intent is used.
                if (fileChooserParams != null) {
                    intent = fileChooserParams.createIntent();
                } else {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                }
                // 如果需要限定为 JSON，可在调用方或使用参数配置；这里打开通用文件选择器
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Replaces any MIME type the params' intent carried from the page's accept list,
                // so the picker offers every file type.
                intent.setType("*/*");
                try {
                    startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "open file chooser failed", e);
                    if (DiscoverActivity.this.filePathCallback != null) {
                        DiscoverActivity.this.filePathCallback.onReceiveValue(null);
                        DiscoverActivity.this.filePathCallback = null;
                    }
                    Toast.makeText(DiscoverActivity.this, "Unable to open file picker", Toast.LENGTH_SHORT).show();
                    return false;
                }

            }
        });

    }

    /**
     * Static cache of the asset script, shared by all instances of this activity for the life of
     * the process, so the asset is read at most once after a successful read.
     */
    static String injectionJs;

    /**
     * On an IOException the cache stays null, so the next finished page tries reading the asset
     * again.
     */
    private void injectShim() {
        if (injectionJs == null) {
            try (InputStream is = getApplicationContext().getAssets().open("discover.injectionScript.js");
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so each line gets a newline back. Without it,
                    // a // comment in the script would swallow the following line.
                    stringBuilder.append(line).append("\n");
                }
                injectionJs = stringBuilder.toString();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "read js injection", e);
            }
        }
        webView.evaluateJavascript(injectionJs, null);
    }

    /**
     * 从 SharedPreferences 加载 dapp 连接状态到内存映射
     */
    private void loadDappConnectionMap() {
        // Stored form is a JSON object such as {"a.com":true}; a value optBoolean cannot read as a
        // boolean becomes false. Any parse failure leaves the map empty rather than partly filled.
        // The map is cleared before filling, so repeated loads do not keep stale domains.
        try {
            String jsonStr = SPUtils.getInstance(this).getString(PREF_DAPP_CONNECTION_MAP, "{}");
            // A blank stored value is treated as no entries.
            if (TextUtils.isEmpty(jsonStr)) jsonStr = "{}";
            JSONObject obj = new JSONObject(jsonStr);
            dappConnectionMap.clear();
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String domain = keys.next();
                boolean connected = obj.optBoolean(domain, false);
                dappConnectionMap.put(domain, connected);
            }
        } catch (Exception e) {
            dappConnectionMap.clear();
        }
    }

    /**
     * 将内存映射持久化到 SharedPreferences
     */
    private void saveDappConnectionMap() {
        // Rewrites the whole stored object from the in-memory map. Any exception is dropped,
        // leaving the previously stored value in place.
        try {
            JSONObject obj = new JSONObject();
            for (Map.Entry<String, Boolean> e : dappConnectionMap.entrySet()) {
                obj.put(e.getKey(), e.getValue());
            }
            SPUtils.getInstance(this).putString(PREF_DAPP_CONNECTION_MAP, obj.toString());
        } catch (Exception ignored) {
        }
    }
    /**
     * 从 SharedPreferences 加载 dapp 钱包类型状态
     */
    private void loadDappWalletTypeMap() {
        // Accepts a single string or an array per domain: {"a.com":"LN"} loads as {LN}, and
        // {"b.com":["BTC","LN"]} as {BTC, LN}. Domains whose value is an empty array or another
        // type are left out. One bad entry throws and empties the whole map.
        try {

            String jsonStr = SPUtils.getInstance(this).getString(PREF_DAPP_WALLET_TYPE_MAP, "{}");
            if (TextUtils.isEmpty(jsonStr)) jsonStr = "{}";
            JSONObject obj = new JSONObject(jsonStr);
            dappWalletTypeMap.clear();
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String domain = keys.next();
                Set<String> types = new HashSet<>();
                Object val = obj.get(domain);
                if (val instanceof String) {
                    types.add((String) val);
                } else if (val instanceof JSONArray) {
                    JSONArray arr = (JSONArray) val;
                    for (int i = 0; i < arr.length(); i++) {
                        types.add(arr.getString(i));
                    }
                }
                if (!types.isEmpty()) dappWalletTypeMap.put(domain, types);
            }
        } catch (Exception e) {
            dappWalletTypeMap.clear();
        }
    }

    /**
     * 将钱包类型映射持久化到 SharedPreferences
     */
    private void saveDappWalletTypeMap() {
        // Every set is saved as a JSON array, even with one element. HashSet order is not fixed,
        // so the array order may change between saves.
        try {
            JSONObject obj = new JSONObject();
            for (Map.Entry<String, Set<String>> e : dappWalletTypeMap.entrySet()) {
                JSONArray arr = new JSONArray();
                for (String t : e.getValue()) {
                    arr.put(t);
                }
                obj.put(e.getKey(), arr);
            }
            SPUtils.getInstance(this).putString(PREF_DAPP_WALLET_TYPE_MAP, obj.toString());
        } catch (Exception ignored) {
        }
    }


    /**
     * 获取当前页面对应的 Domain，如果从未成功解析则回退到构造时的 url 的 host
     */
    private String getCurrentDomain() {
        // Returns the last parsed page host when there is one. Otherwise it returns the intent
        // URL's host, or "" when that cannot be parsed either.
        if (!TextUtils.isEmpty(currentDomain)) return currentDomain;
        return extractDomainFromUrl(url);
    }

    /**
     * 从 url 中提取 host
     */
    private String extractDomainFromUrl(String u) {
        try {
            if (TextUtils.isEmpty(u)) return "";
            Uri parsed = Uri.parse(u);
            String host = parsed.getHost();
            return host != null ? host : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 根据当前页面 domain 记录的钱包类型刷新 ivSwitch
     */
    private void updateIvSwitchVisibilityForCurrentDomain() {
        // Safe to call from either thread: on the UI thread runOnUiThread runs the update at once,
        // and from other threads it queues it.
        runOnUiThread(() -> this.setIvSwitchIcon());
    }

    @Override
    protected void onDestroy() {
        // A chooser still open when the activity dies is answered with null, so the WebView is not
        // left waiting for it.
        hideLoading();
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
            this.filePathCallback = null;
        }
        super.onDestroy();

        // After this, bus messages no longer reach onMessageEvent, and replies posted for this
        // instance's handlers find no activity to update.
        EventBus.getDefault().unregister(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A result for the chooser code with no stored callback goes to super. This happens after
        // onDestroy or replacement has already answered it. A cancelled pick answers null, and an
        // OK result answers the URIs that parseResult extracts from the data intent.
        if (requestCode ==  FILE_CHOOSER_REQUEST_CODE) {
            if (this.filePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            Uri[] results = null;
            if (resultCode == RESULT_OK) {
                results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            }
            this.filePathCallback.onReceiveValue(results);
            this.filePathCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // System back walks the page's history first and only closes the activity when there is
        // none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Disabled buttons are dimmed to alpha 0.3. It reads WebView state, so it is only called from
     * client callbacks on the UI thread.
     */
    private void updateNavigationButtons() {
        btnBack.setEnabled(webView.canGoBack());
        btnBack.setAlpha(webView.canGoBack() ? 1.0f : 0.3f);

        btnForward.setEnabled(webView.canGoForward());
        btnForward.setAlpha(webView.canGoForward() ? 1.0f : 0.3f);
    }


    /**
     * A new menu dialog is built on every tap; its listener is attached after show.
     */
    private void showMorePopupMenu() {
        MoreMenuDialog dialog =  new MoreMenuDialog(this);
        dialog.show();
        dialog.setOnMenuClickListener(new MoreMenuDialog.OnMenuClickListener() {

            @Override
            public void onCopyClicked() {
                String currentUrl = webView.getUrl();
                Utils.copyToClipboard(DiscoverActivity.this,"current url", currentUrl);
                Toast.makeText(DiscoverActivity.this, "URL copied to clipboard", Toast.LENGTH_SHORT).show();
            }

            // Forgets both records for the current domain and saves them. It then runs a script
            // that empties localStorage and sessionStorage and starts deleting Cache Storage
            // entries. The callback fires when that function returns, which is before the
            // promise-based cache deletion finishes. It then refreshes the icons and reloads the
            // starting URL, not the current page.
            @Override
            public void onClearClicked() {
                // 清理当前 dapp 连接/钱包记录
                String domain = getCurrentDomain();
                // With no domain, nothing is removed from the maps, but the page storage is still
                // cleared and the starting URL reloaded.
                if (!TextUtils.isEmpty(domain)) {
                    dappConnectionMap.remove(domain);
                    dappWalletTypeMap.remove(domain);
                    saveDappConnectionMap();
                    saveDappWalletTypeMap();
                }
                // 清理 WebView 的本地缓存（localStorage、sessionStorage、caches）
                webView.evaluateJavascript("(function() {" +
                        "localStorage.clear();" +
                        "sessionStorage.clear();" +
                        "caches && caches.keys().then(function(names) {" +
                        "  for (let name of names) caches.delete(name);" +
                        "});" +
                        "})()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Toast.makeText(DiscoverActivity.this, "Cache cleared", Toast.LENGTH_SHORT).show();
                        updateIvSwitchVisibilityForCurrentDomain();
                        // Reloads the activity's starting URL, so the user returns to the entry
                        // page rather than the page that was open.
                        webView.loadUrl(url);
                    }
                });
            }

            @Override
            public void onHomeClicked() {
               finish();
            }
        });
    }

    /**
     * EventBus delivers every posted android Message here on the main thread, including the ones
     * this class posts itself for other screens. Any what value not listed in the switch is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Message msg) {
        Object msgObj = msg.obj;
        // A null obj becomes the text "null". A quoted reply such as "\"true\"" is reduced to true
        // before the comparisons below.
        String result = String.valueOf(msgObj);
        result = cleanJsonString(result);
        switch (msg.what) {
            // 1011 (a matched gesture) is answered with 1009 by the wallet screen
            // (BaseWebViewActivity); a second answer here confirmed the signing twice.
            case Constants.EVENT_BUS_BITPOCKET_CHECKPWD_CALLBACK:
                // Runs the stored connect action only while the LN password dialog is open and the
                // check reported "true"; otherwise the event is ignored here.
                if (lnGestureConnect != null && "true".equals(result)) {
                    lnGestureConnect.run();
                }
                break;
            // Rejects exactly one pending call with "canceled": the key inserted last. With keys
            // [getAccounts, signPsbt], only signPsbt is rejected and getAccounts stays pending.
            case Constants.EVENT_BUS_FINISH_H5_ACTIVITY:
                if (pendingCallbacks == null || pendingCallbacks.isEmpty()) {
                    return;
                }

                Optional<String> lastKey;
                // Streaming a synchronizedMap's key view is not covered by the map's own locking,
                // so the map is locked by hand while reduce keeps the last key.
                synchronized (pendingCallbacks) {
                    lastKey = pendingCallbacks.keySet().stream()
                            .reduce((first, second) -> second);
                }
                String pendingKey = lastKey.orElse(null);
                if (TextUtils.isEmpty(pendingKey)) {
                    return;
                }
                sendJsCallbackError(pendingKey,"canceled");
                break;
            // Expects obj to be the new address as a String. An empty or null address sends no
            // event to the page.
            case Constants.EVENT_BUS_BTC_WALLET_SWITCHED:{
                // 当钱包切换时，通知 JS 地址已变（通过 UniSat 规范）
                String newAddress = (String) msgObj;
                if (!TextUtils.isEmpty(newAddress)) {
                    emitUnisatAccountsChangedEvent(Arrays.asList(newAddress));
                    Log.i(TAG, "BTC wallet switched to: " + newAddress + ", emitted accountsChanged event");
                }
                break;
            }
            // Same as the BTC case, but the address is announced on the page's ln namespace.
            case Constants.EVENT_BUS_LN_WALLET_SWITCHED: {
                // 当 LN 钱包切换时，通知 JS 地址已变
                String newAddress = (String) msgObj;
                if (!TextUtils.isEmpty(newAddress)) {
                    emitLnAccountsChangedEvent(Arrays.asList(newAddress));
                    Log.i(TAG, "LN wallet switched to: " + newAddress + ", emitted accountsChanged event");
                }
                break;
            }

        }
    }

    /**
     * Trims the text and removes one pair of surrounding double quotes, without unescaping
     * anything inside. "  \"abc\"  " becomes abc. A lone quote character has length 1 and is
     * returned unchanged. Null gives "".
     */
    private String cleanJsonString(String input) {
        if (input == null) return "";
        // 去除首尾空格
        String s = input.trim();
        // 去除首尾的双引号（如果存在）
        if (s.startsWith("\"") && s.endsWith("\"") && s.length() >= 2) {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }

    // 回调给 JS 的通用方法
    private void sendJsCallback(final String methodName, final String jsonResult, boolean addQuotes) {
        // Answers the callback stored under methodName once. The entry is removed before the
        // script is built, so a second reply for the same key finds nothing and sends nothing.
        // With addQuotes the result becomes a JS string literal, for example
        // _resolveCallback("id", "release"). Without it the text is inserted as is, so it must
        // already be valid JS such as ["addr1"].
        String callbackId = pendingCallbacks.get(methodName);
        if (TextUtils.isEmpty(callbackId)) {
            return;
        }
        pendingCallbacks.remove(methodName);
        String script = String.format("window.bitpocket._resolveCallback(%s, %s);",
                JSONObject.quote(callbackId), addQuotes ? JSONObject.quote(jsonResult) : jsonResult);
Log.i("sendJsCallback",script);
        // evaluateJavascript needs the UI thread, and callers include the bridge thread and
        // network callbacks.
        runOnUiThread(() -> webView.post(() -> webView.evaluateJavascript(script,null)));
    }

    // 错误回调给 JS 的方法
    private void sendJsCallbackError(final String methodName, final String error) {
        // Same lookup and removal as sendJsCallback. The error text is always quoted, and
        // webView.post moves the script onto the UI thread from any caller.
        String callbackId = pendingCallbacks.get(methodName);
        if (TextUtils.isEmpty(callbackId) ) {
            return;
        }
        pendingCallbacks.remove(methodName);
        String script = String.format("window.bitpocket._rejectCallback(%s , %s);",
                JSONObject.quote(callbackId), JSONObject.quote(error));
        webView.post(() -> webView.evaluateJavascript(script,null));
    }
    // 廣播

    public void emitLnAccountsChangedEvent(List<String> accounts) {
        // The account list becomes a JSON array literal, for example ["addr1"]. The script fires
        // only when window.bitpocket.ln._emit exists, so a page without the injected object
        // ignores it.
        runOnUiThread(() -> {
            try {
                // 先将 List<String> 转为 JSON 字符串数组，再插入到 JS 代码中
                JSONArray jsonArray = new JSONArray(accounts);
                String js = String.format(
                        "if (window.bitpocket && window.bitpocket.ln && window.bitpocket.ln._emit) {" +
                                "  window.bitpocket.ln._emit('accountsChanged', %s);" +
                                "}",
                        jsonArray.toString()
                );
                webView.evaluateJavascript(js, null);
                Log.i(TAG, "Emitted LN accountsChanged event: " + jsonArray.toString());
            } catch (Exception e) {
                Log.e(TAG, "Failed to emit accountsChanged event", e);
            }
        });
    }

    /**
     * 主动触发 JS 事件（UniSat 规范 - BTC 钱包）
     * 例如：window.bitpocket.unisat._emit('accountsChanged', ['new_address']);
     *
     * 当钱包地址发生变化时调用此方法，通知 dapp 刷新地址
     *
     * @param accounts 新的账户列表（通常只包含一个地址）
     */
    public void emitUnisatAccountsChangedEvent(List<String> accounts) {
        // Same guarded form as the LN variant but aimed at window.bitpocket.unisat. onMessageEvent
        // calls it with a one-element list.
        runOnUiThread(() -> {
            try {
                // 先将 List<String> 转为 JSON 字符串数组，再插入到 JS 代码中
                JSONArray jsonArray = new JSONArray(accounts);
                String js = String.format(
                        "if (window.bitpocket && window.bitpocket.unisat && window.bitpocket.unisat._emit) {" +
                                "  window.bitpocket.unisat._emit('accountsChanged', %s);" +
                                "}",
                        jsonArray.toString()
                );
                webView.evaluateJavascript(js, null);
                Log.i(TAG, "Emitted Unisat accountsChanged event: " + jsonArray.toString());
            } catch (Exception e) {
                Log.e(TAG, "Failed to emit accountsChanged event", e);
            }
        });
    }

    // 解析 LN 返回结果并回调给 JS
    private void sendLnJsCallBack(String methodName, String jsonString) {
        // Expects {"success":bool,"data":...,"msg":string}. String data is sent quoted, while
        // array or object data is sent raw. Any other data type, such as a number or null,
        // resolves with an empty string. "msg" is read even on success, so a reply without it is
        // rejected with the parser's exception message.
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            boolean success = jsonObject.getBoolean("success");
            Object dataObj = jsonObject.get("data");

            String contentToSend = "";
            boolean shouldAddQuotes = true;

            if (dataObj instanceof String) {
                contentToSend = dataObj.toString();
            } else if (dataObj instanceof JSONArray) {
                contentToSend = jsonObject.getJSONArray("data").toString();
                shouldAddQuotes = false;
            } else if (dataObj instanceof JSONObject) {
                contentToSend = jsonObject.getJSONObject("data").toString();
                shouldAddQuotes = false;
            }

            String msg = jsonObject.getString("msg");

            if (success) {
                sendJsCallback(methodName, contentToSend, shouldAddQuotes);
            } else {
                sendJsCallbackError(methodName, msg);
            }

        } catch (JSONException e) {
            sendJsCallbackError(methodName, e.getMessage());
        }
    }


    /**
     * Joins the current domain's wallet types with commas, for example "BTC,LN" in set order, or
     * returns "" when the domain has no record.
     */
    private String getWalletType() {
        String domain = getCurrentDomain();
        if (domain == null || dappWalletTypeMap == null) {
            return "";
        }
        Set<String> walletTypes = dappWalletTypeMap.get(domain);
        return (walletTypes != null && !walletTypes.isEmpty())
                ? String.join(",", walletTypes)
                : "";
    }


    /**
     * Chooses which handler runs once postMessageForGetAccount has an address. Its name() also
     * serves as the pendingCallbacks key when that account step fails.
     */
    enum MethodEnum {
        SIGN_PSBT,
        SIGN_MSG,
        GET_BIHELIX_BALANCE
    }

    public class BitPocketJSBridge {

        // 此方法会被 JS 调用
        // webview -> native

        // 提取公共的Post事件
        private void postEvent(String methodName, int msgWhat, Object obj) {
            // Posts a plain bus message with no reply handler, but only when an ID is already
            // pending under methodName.
            String callbackId = pendingCallbacks.get(methodName);
            if (callbackId == null) {
                return;
            }
            Message msg = Message.obtain();
            msg.what = msgWhat;
            msg.obj = obj;
            EventBus.getDefault().post(msg);
        }

        /**
         * Takes the same path as getAccounts; there is no connect-confirmation dialog on the BTC
         * side.
         */
        @JavascriptInterface
        public void requestAccounts(String callbackId, String jsonArgs) {
            getAccounts(callbackId, jsonArgs); // 逻辑可复用
        }

        @JavascriptInterface
        public void getAccounts(String callbackId, String jsonArgs) {

            // The reply must look like {"data":[...]}, and the data array is passed to the page
            // raw. Only a successful parse records the domain as connected with BTC; the early
            // return on failure leaves the connection state unchanged.
            handleAsyncCallWithLocalCallback("getAccounts", callbackId,Constants.EVENT_BUS_BITPOCKET_GETACCOUNT,(msg ) -> {
                    String jsonString = String.valueOf(msg.obj);

                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    JSONArray dataArray = jsonObject.getJSONArray("data");
                    String addressString = dataArray.toString();
                    sendJsCallback("getAccounts", addressString, false);
                } catch (Exception e) {
                    Log.e(TAG, "getAccounts回调结果解析异常", e);
                    sendJsCallbackError("getAccounts", "Failed to parse accounts");
                    return;
                }
                saveDomainConnectStatus();
            });

        }

        @JavascriptInterface
        public void getEthereumAccounts(String callbackId, String jsonArgs) {
            // A successful reply is also recorded under the "BTC" wallet type, so the BTC switch
            // icon appears for this domain.
            handleAsyncCallWithLocalCallback("getEthereumAccounts", callbackId, Constants.EVENT_BUS_BITPOCKET_GET_ETHEREUM_ACCOUNTS, (msg) -> {
                String jsonString = String.valueOf(msg.obj);
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    JSONArray dataArray = jsonObject.getJSONArray("data");
                    String addressString = dataArray.toString();
                    sendJsCallback("getEthereumAccounts", addressString, false);
                } catch (Exception e) {
                    Log.e(TAG, "getEthereumAccounts回调结果解析异常", e);
                    sendJsCallbackError("getEthereumAccounts", "Failed to parse ethereum accounts");
                    return;
                }
                saveDomainConnectStatus("BTC");
            });
        }


        /**
         * Overload used by the BTC account calls; it always records "BTC".
         */
        private void saveDomainConnectStatus() {
            saveDomainConnectStatus("BTC");
        }

        /**
         * 记录当前域名与钱包类型的连接关系
         */
        private void saveDomainConnectStatus(String walletType) {
            // Does nothing for an empty domain, for example a page without a host. Adding a type
            // already in the set changes nothing, but both maps are still rewritten. Callers run
            // on the main thread, so the icon refresh queued here runs after the current message
            // finishes.
            String domain = getCurrentDomain();
            if (TextUtils.isEmpty(domain)) {
                return;
            }
            dappConnectionMap.put(domain,true);
            Set<String> walletTypes = dappWalletTypeMap.get(domain);
            if (walletTypes == null) {
                walletTypes = new HashSet<>();
                dappWalletTypeMap.put(domain, walletTypes);
            }
            walletTypes.add(walletType);
            saveDappConnectionMap();
            saveDappWalletTypeMap();
            // 在主线程更新界面
            runOnUiThread(() -> setIvSwitchIcon());
        }


        @JavascriptInterface
        public void getBiHelixAccounts(String callbackId, String jsonArgs) {
            // Reply parsing and BTC recording match getAccounts; the page is answered under the
            // same getAccounts key.
            handleAsyncCallWithLocalCallback("getAccounts",callbackId,Constants.EVENT_BUS_BITPOCKET_GETBIHELIXACCOUNT,(msg) -> {
                String jsonString = String.valueOf(msg.obj);
                try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        JSONArray dataArray = jsonObject.getJSONArray("data");
                        String addressString = dataArray.toString();
                        sendJsCallback("getAccounts", addressString, false);
                } catch (Exception e) {
                    Log.e(TAG, "getAccounts回调结果解析异常", e);
                    sendJsCallbackError("getAccounts", "Failed to parse accounts");
                    return;
                }
                saveDomainConnectStatus();
            });
        }


        @JavascriptInterface
        public void getNetwork(String callbackId, String jsonArgs) {
            // Answered at once with the string release; the ID is registered first so that
            // sendJsCallback finds it.
            pendingCallbacks.put("getNetwork", callbackId);
            sendJsCallback("getNetwork", "release",true);
        }

        @JavascriptInterface
        public void switchNetwork(String callbackId, String jsonArgs) {
            // Resolves with the string "true" at once; nothing else is read or changed by this
            // call.
            pendingCallbacks.put("switchNetwork", callbackId);
            sendJsCallback("switchNetwork", "true",true);
        }


        @JavascriptInterface
        public void getPublicKey(String callbackId, String jsonArgs) {
            Log.i(TAG, "getPublicKey: "+callbackId);
            // The reply object's text is inserted raw, so the handler's sender must already supply
            // a JS literal, such as a quoted string or a JSON value.
            handleAsyncCallWithLocalCallback("getPublicKey",callbackId,Constants.EVENT_BUS_BITPOCKET_GETPUBLICKEY,
                    (msg) ->  sendJsCallback("getPublicKey", msg.obj.toString(),false)
                    );
        }

        @JavascriptInterface
        public void getBiHelixPublicKey(String callbackId, String jsonArgs) {
            Log.i(TAG, "getBiHelixPublicKey: "+callbackId);
            // Uses the same getPublicKey key and reply handling as getPublicKey; only the event
            // posted differs.
            handleAsyncCallWithLocalCallback("getPublicKey",callbackId,Constants.EVENT_BUS_BITPOCKET_GETBIHELIXPUBLICKEY,
                    (msg) ->  sendJsCallback("getPublicKey", msg.obj.toString(),false)
            );

        }
        @JavascriptInterface
        public void signMessage(String callbackId, String jsonArgs) {
            // Signing is done in two bus round trips. First COMMON_GETACCOUNT returns the address
            // shown in the confirm dialog. Then handleSignMessage posts SIGNMESSAGE with the
            // message text.
            postMessageForGetAccount(Constants.EVENT_BUS_BITPOCKET_COMMON_GETACCOUNT,
                    Constants.EVENT_BUS_BITPOCKET_SIGNMESSAGE,
                    MethodEnum.SIGN_MSG, callbackId, jsonArgs);
        }
        @JavascriptInterface
        public void biHelixSignMessage(String callbackId, String jsonArgs) {

            // Same two-step flow as signMessage, but the address comes from the BiHelix account
            // event.
            postMessageForGetAccount(Constants.EVENT_BUS_BITPOCKET_GETBIHELIXACCOUNT,
                    Constants.EVENT_BUS_BITPOCKET_BIHELIXSIGNMESSAGE,
                    MethodEnum.SIGN_MSG, callbackId, jsonArgs);
        }
        @JavascriptInterface
        public void signPsbt(String callbackId, String jsonArgs) {
            // Goes through handleSignPsbtMessage: parse for display, user confirmation, then
            // processSignPsbt with the SIGN_PSBT event.
            postMessageForGetAccount(Constants.EVENT_BUS_BITPOCKET_COMMON_GETACCOUNT,
                    Constants.EVENT_BUS_BITPOCKET_SIGN_PSBT,
                    MethodEnum.SIGN_PSBT, callbackId, jsonArgs);
        }

        @JavascriptInterface
        public void signTAPsbt(String callbackId, String jsonArgs) {

            // Identical to signPsbt apart from the signing event sent after confirmation.
            postMessageForGetAccount(Constants.EVENT_BUS_BITPOCKET_COMMON_GETACCOUNT,
                    Constants.EVENT_BUS_BITPOCKET_SIGN_TA_PSBT,
                    MethodEnum.SIGN_PSBT, callbackId, jsonArgs);
        }
        @JavascriptInterface
        public void biHelixSignPsbt(String callbackId, String jsonArgs) {

            postMessageForGetAccount(Constants.EVENT_BUS_BITPOCKET_GETBIHELIXACCOUNT,
                    Constants.EVENT_BUS_BITPOCKET_BIHELIX_SIGN_PSBT,
                    MethodEnum.SIGN_PSBT, callbackId, jsonArgs);
        }

        @JavascriptInterface
        public void getBiHelixBalance(String callbackId, String jsonArgs) {
            // Gets the BiHelix address first, then sums that address's UTXOs from mempool.space in
            // handleGetBiHelixBalance.
            postMessageForGetAccount(Constants.EVENT_BUS_BITPOCKET_GETBIHELIXACCOUNT,
                    Constants.EVENT_BUS_BITPOCKET_GET_BIHELIX_BALANCE,
                    MethodEnum.GET_BIHELIX_BALANCE, callbackId, jsonArgs);
        }

        @JavascriptInterface
        public void getBtcPrices(String callbackId, String jsonArgs) {

            // The cache counts as fresh while lastUpdateOn is later than now minus 300000 ms.
            // Fetched 240000 ms ago, it is served from memory; at exactly 300000 ms it is fetched
            // again. The ID is registered before either path so that both can answer it.
            pendingCallbacks.put("getBtcPrices", callbackId);
            long now = System.currentTimeMillis();
            long fiveMinutesAgo = now - 5 * 60 * 1000;
            if (btcPricesCache != null && fiveMinutesAgo < btcPricesCache.lastUpdateOn) {
                String json = JsonUtil.serialize(btcPricesCache);
                sendJsCallback("getBtcPrices", json,false);
                return;
            }
            // mempool.space 的 BTC 价格信息接口
            String url = "https://mempool.space/api/v1/prices";
            // A failed request rejects the page's call with the message NetworkTools supplies.
            Consumer<String> error = (msg) -> sendJsCallbackError("getBtcPrices", msg);
            // The reply JSON is serialized before the new cache entry is stamped with the current
            // time. The stamp is what the next call's freshness check reads.
            NetworkTools.get(url , error, (prices) -> {
                String json = JsonUtil.serialize(prices);
                btcPricesCache = prices;
                btcPricesCache.lastUpdateOn = System.currentTimeMillis();
                sendJsCallback("getBtcPrices", json,false);
            },new TypeReference<BtcPrices>(){});
        }

        @JavascriptInterface
        public void signTAMessage(String callbackId, String jsonArgs) {
            // Same two-step flow as signMessage, ending with the SIGN_TA_MESSAGE event.
            postMessageForGetAccount(Constants.EVENT_BUS_BITPOCKET_COMMON_GETACCOUNT,
                    Constants.EVENT_BUS_BITPOCKET_SIGN_TA_MESSAGE,
                    MethodEnum.SIGN_MSG, callbackId, jsonArgs);
        }


        /**
         * The base64 PSBT travels as msg.obj. Whatever the receiving screen puts in the reply's
         * obj is inserted into the page's resolve call raw.
         */
        @JavascriptInterface
        public void openBtcPayForSignedPsbt(String callbackId, String psbtBase64) {
            Log.i("openBtcPayForSignedPsbt",callbackId+"  "+psbtBase64);
           pendingCallbacks.put("openBtcPayForSignedPsbt",callbackId);
            Message msg = Message.obtain(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    sendJsCallback("openBtcPayForSignedPsbt",msg.obj.toString(),false);
                }
            });
            msg.what = Constants.EVENT_BUS_BITPOCKET_OPEN_BTCPAY_FOR_SIGNED_PSBT;
            msg.obj = psbtBase64;
            EventBus.getDefault().post(msg);
        }

        @JavascriptInterface
        public void pushPsbt(String callbackId, String psbtBase64) {
            // Same shape as openBtcPayForSignedPsbt, but with the PUSH_PSBT event; the reply text
            // is likewise passed to the page unquoted.
            pendingCallbacks.put("pushPsbt",callbackId);
            Message msg = Message.obtain(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    sendJsCallback("pushPsbt",msg.obj.toString(),false);
                }
            });
            msg.what = Constants.EVENT_BUS_BITPOCKET_PUSH_PSBT;
            msg.obj = psbtBase64;
            EventBus.getDefault().post(msg);
        }

        // 获取地址
        void postMessageForGetAccount(int getAccountWhat,
                                      int actualCalledH5Method,
                                      MethodEnum methodEnum, String callbackId, String jsonArgs) {

            // The account reply must be {"data":[address,...]}, and only the first address is
            // used. Any failure, such as bad JSON or an empty array, registers the ID under the
            // enum name (for example "SIGN_PSBT") and rejects it with "Failed to get account". The
            // follow-up handlers register their own keys.
            Message msg = Message.obtain(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);

                    try {
                        String jsonString = String.valueOf(msg.obj);
                        JSONObject jsonObject = new JSONObject(jsonString);
                        JSONArray dataArray = jsonObject.getJSONArray("data");
                        String address = dataArray.getString(0);

                        if (methodEnum == MethodEnum.SIGN_PSBT) {
                            // 签名PSBT
                            handleSignPsbtMessage(actualCalledH5Method, address, callbackId, jsonArgs);
                        } else if (methodEnum == MethodEnum.GET_BIHELIX_BALANCE) {
                            //查询BiHelix的余额,  utxo
                            handleGetBiHelixBalance(callbackId, address);
                        } else if (methodEnum == MethodEnum.SIGN_MSG) {
                            handleSignMessage(actualCalledH5Method, address, callbackId, jsonArgs);
                        }
                    } catch (Exception e) {
                        // 错误处理 （比较严重的）
                        Log.e(TAG, "error when process getAccount", e);
                        pendingCallbacks.put(methodEnum.name(), callbackId);
                        sendJsCallbackError(methodEnum.name(), "Failed to get account");
                    }
                }
            });
            // msg.obj stays null; the account request needs no arguments.
            msg.what = getAccountWhat;
            EventBus.getDefault().post(msg);
        }
        // 获取钱包ID
        @JavascriptInterface
        public void getWalletId(String callbackId, String jsonArgs) {

            // The wallet ID text is passed to the page unquoted.
            handleAsyncCallWithLocalCallback("getWalletId",callbackId,Constants.EVENT_BUS_BITPOCKET_GET_WALLET_ID,(msg)->{
                String walletId= msg.obj.toString();
                sendJsCallback("getWalletId", walletId,false);
            });

        }

        // 获取钱包的描述符
        @JavascriptInterface
        public void getBiHelixDescriptor(String callbackId, String jsonArgs) {
            Log.e(TAG, "getBiHelixDescriptor");
            // Surrounding quotes are removed and then added back by quoting. A reply of "\"d\""
            // and a reply of d both reach the page as the JS string "d".
            handleAsyncCallWithLocalCallback("getBiHelixDescriptor",
                    callbackId,
                    Constants.EVENT_BUS_BITPOCKET_GET_BIHELIX_DESCRIPTOR,
                    (msg) -> {
                        String descriptor = cleanJsonString(msg.obj.toString());
                        Log.i("getBiHelixDescriptorCallBack---", descriptor);
                        sendJsCallback("getBiHelixDescriptor", descriptor,true);
                    });
        }

        /**
         * 获取钱包余额
         */
        @JavascriptInterface
        public void getBalance(String callbackId, String jsonArgs) {
            Log.i(TAG, "getBalance: "+callbackId);
            // The balance text is inserted unquoted, so it must already be a JSON value.
            handleAsyncCallWithLocalCallback("getBalance", callbackId, Constants.EVENT_BUS_BITPOCKET_GETBALANCE, (msg) -> {
                sendJsCallback("getBalance", msg.obj.toString(),false);
            });
        }


        // ==================== LN 钱包 JS 接口 ====================

        /**
         * 请求 LN 钱包账户授权
         */
        @JavascriptInterface
        public void lnRequestAccounts(String callbackId, String jsonArgs) {
            // An authorized domain skips the dialogs and gets its accounts at once. Otherwise a
            // connection dialog opens on the UI thread. Confirming leads to the password dialog.
            // Cancelling only closes it; nothing is registered or sent for this callbackId.
            Log.i(TAG, "lnRequestAccounts: " + callbackId);

            // 获取当前 domain
            String domain = getCurrentDomain();

            // 已授权则直接返回账户
            if (isLnAuthorized(domain)) {
                lnGetAccounts(callbackId, jsonArgs);
                return;
            }

            // 未授权，一次性确认连接与输入密码
            runOnUiThread(() -> {
                // The bridge call may arrive after the user has left, and showing a dialog on a
                // finishing activity would fail.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                ConnectionConfirmDialog dialog = new ConnectionConfirmDialog(DiscoverActivity.this, domain);
                dialog.setOnConnectionConfirmListener(new ConnectionConfirmDialog.OnConnectionConfirmListener() {
                    @Override
                    public void onConnectionConfirmed() {
                        showPasswordDialog(callbackId, jsonArgs);
                    }

                    @Override
                    public void onConnectionCancelled() {
                        // 用户取消
                    }


                });
                dialog.show();
            });
        }

        // 公共的异步调用封装：记录回调 ID 并投递消息，结果交给 cb 处理
        private void handleAsyncCallWithLocalCallback(String methodName,
                                                      String callbackId,
                                                      int msgWhat, Consumer<Message> cb
        ) {
            // Registers the ID before posting, so a reply that comes back quickly still finds it.
            // The Message's target is a main-looper Handler, so cb runs on the main thread and may
            // touch views. msg.obj is left null.
            pendingCallbacks.put(methodName, callbackId);
            Message msg = Message.obtain(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    cb.accept(msg);
                }
            });
            msg.what = msgWhat;
            EventBus.getDefault().post(msg);
        }
        /**
         * Three routes run the same connect action: a typed password confirmed by the CHECKPWD
         * reply, a biometric success, or the gesture result through lnGestureConnect. connect
         * records "LN" before calling lnGetAccounts. Without that order, checkLnAuth would reject
         * the call because the domain is not yet authorized.
         */
        private void showPasswordDialog(String callbackId, String jsonArgs) {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            PasswordConfirmDialog passwordDialog = new PasswordConfirmDialog(DiscoverActivity.this);
            Runnable connect = () -> {
                saveDomainConnectStatus("LN");
                lnGetAccounts(callbackId, jsonArgs);
            };
            passwordDialog.setOnPasswordConfirmListener(password -> {
                // 将密码通过 EventBus 转发验证
                Message msg = Message.obtain(new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(@NonNull Message message) {
                        super.handleMessage(message);
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        // The verification reply is expected to be the text "true" or something
                        // else; the reply object is cast to String.
                        String success = (String) message.obj;
                        if (!"true".equals(success)) {
                            // A wrong password keeps the dialog open with an error, so the user
                            // can retry without starting over.
                            passwordDialog.showErrorMessage(getString(R.string.password_incorrect));
                            return;
                        }

                        // 密码验证成功，授权并继续请求 accounts
                        connect.run();
                        // Dismissing after connect also fires the dismiss listener, which clears
                        // lnGestureConnect.
                        passwordDialog.dismiss();
                    }

                });
                msg.what = Constants.EVENT_BUS_BITPOCKET_CHECKPWD;
                msg.obj = password;
                EventBus.getDefault().post(msg);
            });
            passwordDialog.setOnBiometricSuccessListener(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                connect.run();
                passwordDialog.dismiss();
            });
            // Stored only while this dialog is showing; clearing it on dismiss means a later
            // gesture result cannot connect a dialog that is gone.
            lnGestureConnect = connect;
            passwordDialog.setOnDismissListener(d -> lnGestureConnect = null);
            passwordDialog.show();
        }

        /**
         * 获取 LN 钱包账户地址
         * 如果未授权会被拦截
         */
        @JavascriptInterface
        public void lnGetAccounts(String callbackId, String jsonArgs) {
            Log.i(TAG, "lnGetAccounts: " + callbackId);
            // Unlike getAccounts, an unparseable reply still resolves, with the raw text inserted
            // unquoted, and nothing is recorded for the domain here.
            if (!checkLnAuth(callbackId, "lnGetAccounts")) return;

            handleAsyncCallWithLocalCallback("lnGetAccounts", callbackId, Constants.EVENT_BUS_LN_GET_ACCOUNTS, (msg) -> {
                String jsonString = String.valueOf(msg.obj);
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    JSONArray dataArray = jsonObject.getJSONArray("data");
                    sendJsCallback("lnGetAccounts", dataArray.toString(), false);
                } catch (Exception e) {
                    Log.e(TAG, "lnGetAccounts回调结果解析异常", e);
                    sendJsCallback("lnGetAccounts", jsonString, false);
                }
            });
        }

        /**
         * 获取 LN 钱包余额
         */
        @JavascriptInterface
        public void lnGetBalance(String callbackId, String jsonArgs) {
            Log.i(TAG, "lnGetBalance: " + callbackId);
            // Each LN query below checks authorization first and then unwraps the success, data
            // and msg envelope in sendLnJsCallBack.
            if (!checkLnAuth(callbackId, "lnGetBalance")) return;

            handleAsyncCallWithLocalCallback("lnGetBalance", callbackId, Constants.EVENT_BUS_LN_GET_BALANCE, (msg) -> {
                String response = msg.obj.toString();
                sendLnJsCallBack("lnGetBalance", response);
            });
        }

        /**
         * 获取 LN 钱包的 Token 列表
         */
        @JavascriptInterface
        public void lnGetTokenList(String callbackId, String jsonArgs) {
            Log.i(TAG, "lnGetTokenList: " + callbackId);
            // The reply is unwrapped by sendLnJsCallBack, so a success:false envelope rejects the
            // page call with its msg text.
            if (!checkLnAuth(callbackId, "lnGetTokenList")) return;

            handleAsyncCallWithLocalCallback("lnGetTokenList", callbackId, Constants.EVENT_BUS_LN_GET_TOKEN_LIST, (msg) -> {
                String response = msg.obj.toString();
                sendLnJsCallBack("lnGetTokenList", response);
            });
        }

        /**
         * 获取 LN 钱包下的 NFT 列表
         */
        @JavascriptInterface
        public void lnGetNFTList(String callbackId, String jsonArgs) {
            Log.i(TAG, "lnGetNFTList: " + callbackId);
            // Same authorization check and envelope handling as lnGetTokenList, with the NFT-list
            // event.
            if (!checkLnAuth(callbackId, "lnGetNFTList")) return;

            handleAsyncCallWithLocalCallback("lnGetNFTList", callbackId, Constants.EVENT_BUS_LN_GET_NFT_LIST, (msg) -> {
                String response = msg.obj.toString();
                sendLnJsCallBack("lnGetNFTList", response);
            });
        }

        /**
         * 获取 LN 网络的资产元信息
         */
        @JavascriptInterface
        public void lnGetAssetMetaInfo(String callbackId, String jsonArgs) {
            // Unlike the list queries, the page's jsonArgs go along as msg.obj, so the receiver
            // gets the asset query.
            Log.i(TAG, "lnGetAssetMetaInfo: " + callbackId + " args: " + jsonArgs);
            if (!checkLnAuth(callbackId, "lnGetAssetMetaInfo")) return;
            pendingCallbacks.put("lnGetAssetMetaInfo", callbackId);
            Message msg = Message.obtain(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    String response = msg.obj.toString();
                    sendLnJsCallBack("lnGetAssetMetaInfo", response);
                }
            });
            msg.what = Constants.EVENT_BUS_LN_GET_ASSET_META_INFO;
            msg.obj = jsonArgs;
            EventBus.getDefault().post(msg);
        }

        /**
         * 获取 LN NFT 元信息
         */
        @JavascriptInterface
        public void lnGetNftMetaInfo(String callbackId, String jsonArgs) {
            Log.i(TAG, "lnGetNftMetaInfo: " + callbackId + " args: " + jsonArgs);
            // Same pattern as lnGetAssetMetaInfo: it forwards the page's arguments and unwraps the
            // reply envelope.
            if (!checkLnAuth(callbackId, "lnGetNftMetaInfo")) return;
            pendingCallbacks.put("lnGetNftMetaInfo", callbackId);
            Message msg = Message.obtain(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    String response = msg.obj.toString();
                    sendLnJsCallBack("lnGetNftMetaInfo", response);
                }
            });
            msg.what = Constants.EVENT_BUS_LN_GET_NFT_META_INFO;
            msg.obj = jsonArgs;
            EventBus.getDefault().post(msg);
        }

        /**
         * 执行 LN 转账
         */
        @JavascriptInterface
        public void lnSendSats(String callbackId, String jsonArgs) {
            // The transfer reply is not unwrapped: whatever the receiver returns is passed to
            // resolve as is, so a failure result still resolves.
            Log.i("lnSendSats", callbackId + "  " + jsonArgs);
            if (!checkLnAuth(callbackId, "lnSendSats")) return;
            pendingCallbacks.put("lnSendSats", callbackId);
            Message msg = Message.obtain(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    sendJsCallback("lnSendSats", msg.obj.toString(), false);
                }
            });
            msg.what = Constants.EVENT_BUS_LN_SEND_SATS;
            msg.obj = jsonArgs;
            EventBus.getDefault().post(msg);
        }

        /**
         * 执行 LN Token 转账
         */
        @JavascriptInterface
        public void lnSendToken(String callbackId, String jsonArgs) {
            Log.i("lnSendToken", callbackId + "  " + jsonArgs);
            // Same forward-and-resolve pattern as lnSendSats, with the token-transfer event.
            if (!checkLnAuth(callbackId, "lnSendToken")) return;
            pendingCallbacks.put("lnSendToken", callbackId);
            Message msg = Message.obtain(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    sendJsCallback("lnSendToken", msg.obj.toString(), false);
                }
            });
            msg.what = Constants.EVENT_BUS_LN_SEND_TOKEN;
            msg.obj = jsonArgs;
            EventBus.getDefault().post(msg);
        }

        /**
         * 执行 LN NFT 转账
         */
        @JavascriptInterface
        public void lnSendNFT(String callbackId, String jsonArgs) {
                Log.i("lnSendNFT", callbackId + "  " + jsonArgs);
            // Same forward-and-resolve pattern as lnSendSats, with the NFT-transfer event.
            if (!checkLnAuth(callbackId, "lnSendNFT")) return;
                pendingCallbacks.put("lnSendNFT", callbackId);
                Message msg = Message.obtain(new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(@NonNull Message msg) {
                        super.handleMessage(msg);
                        sendJsCallback("lnSendNFT", msg.obj.toString(), false);
                    }
                });
                msg.what = Constants.EVENT_BUS_LN_SEND_NFT;
                msg.obj = jsonArgs;
                EventBus.getDefault().post(msg);

        }

        /**
         * 断开连接调用
         */
        @JavascriptInterface
        public void lnDisconnect(String callbackId, String jsonArgs) {
            // Removes only "LN" from the domain's set. With {BTC, LN} the domain keeps {BTC} and
            // stays connected; with {LN} both records for the domain are removed. Maps are saved
            // only when the domain had a set. The page is always told "true", even if nothing was
            // recorded.
            String domain = getCurrentDomain();
            // 清除该 domain 的连接记录
            if (!TextUtils.isEmpty(domain)) {
                Set<String> walletTypes = dappWalletTypeMap.get(domain);
                    if (walletTypes != null) {
                        walletTypes.remove("LN");
                        if (walletTypes.isEmpty()) {
                            dappConnectionMap.remove(domain);
                            dappWalletTypeMap.remove(domain);
                        }
                        saveDappConnectionMap();
                        saveDappWalletTypeMap();
                    }
                // 更新 ivSwitch 的可见性
                runOnUiThread(() -> setIvSwitchIcon());
            }

            pendingCallbacks.put("lnDisconnect", callbackId);
            sendJsCallback("lnDisconnect", "true", true);
        }

        /**
         * 断开连接调用
         */
        @JavascriptInterface
        public void btcDisconnect(String callbackId, String jsonArgs) {
            // Mirror of lnDisconnect for "BTC": an LN record on the same domain survives, and the
            // reply is always "true".
            String domain = getCurrentDomain();
            // 清除该 domain 的连接记录
            if (!TextUtils.isEmpty(domain)) {
                Set<String> walletTypes = dappWalletTypeMap.get(domain);
                if (walletTypes != null) {
                    walletTypes.remove("BTC");
                    if (walletTypes.isEmpty()) {
                        dappConnectionMap.remove(domain);
                        dappWalletTypeMap.remove(domain);
                    }
                    saveDappConnectionMap();
                    saveDappWalletTypeMap();
                }
                // 更新 ivSwitch 的可见性
                runOnUiThread(() -> setIvSwitchIcon());

            }



            pendingCallbacks.put("btcDisconnect", callbackId);
            sendJsCallback("btcDisconnect", "true", true);
        }

        // ==================== 辅助方法 ====================

        /**
         * 检查当前域名是否已通过 LN 钱包授权
         */
        private boolean checkLnAuth(String callbackId, String methodName) {
            // Registers the ID only to reject it immediately, since sendJsCallbackError answers
            // only registered keys.
            String domain = getCurrentDomain();
            if (!isLnAuthorized(domain)) {
                pendingCallbacks.put(methodName, callbackId);
                sendJsCallbackError(methodName, "Unauthorized, call requestAccounts() first.");
                return false;
            }
            return true;
        }

        /**
         * 检查域名是否已通过 LN 钱包授权
         */
        private boolean isLnAuthorized(String domain) {
            // All three conditions must hold: a non-empty domain, a connected flag of TRUE, and
            // "LN" in the domain's type set. A domain recorded as connected with only {BTC} is not
            // authorized here.
            Set<String> walletTypes = dappWalletTypeMap.get(domain);

            return !TextUtils.isEmpty(domain) && Boolean.TRUE.equals(dappConnectionMap.get(domain))
                    && walletTypes != null && walletTypes.contains("LN");
        }

    }

    /**
     * Registers "signPsbt" first and keeps the first argument, the PSBT, as fallback dialog
     * content. It then posts PARSE_PSBT with the full argument JSON. If that reply holds an "html"
     * field, the html is shown instead. If argsJson itself cannot be parsed, the error is only
     * logged; no dialog opens and no reply is sent.
     */
    void handleSignPsbtMessage(int what, String address, String callbackId, String argsJson) {

        pendingCallbacks.put("signPsbt", callbackId);
      try {
          JSONArray arr = new JSONArray(argsJson);
          String args = arr.getString(0);

          Runnable onConfirm = () -> processSignPsbt(what, callbackId, argsJson);
          Runnable onCancel = () -> sendJsCallbackError("signPsbt", "refuse to sign");

          Message msg = Message.obtain(new Handler(Looper.getMainLooper()) {
              @Override
              public void handleMessage(@NonNull Message msg) {
                  super.handleMessage(msg);
                  String rawData = (String) msg.obj;
                  String content = args;
                  try {
                      // A reply may arrive as a quoted, escaped string.
                      // "\"{\\\"html\\\":\\\"x\\\"}\"" loses its outer quotes and then its
                      // escapes, becoming {"html":"x"}. Escaped quotes are undone before doubled
                      // backslashes.
                      String jsonString = rawData;

                      // 如果是被双引号包裹的字符串，需要剥离
                      if (jsonString != null && jsonString.startsWith("\"") && jsonString.endsWith("\"")) {
                          // 移除首尾双引号
                          jsonString = jsonString.substring(1, jsonString.length() - 1);

                          // 处理转义字符
                          jsonString = jsonString.replace("\\\"", "\"")
                                  .replace("\\\\", "\\");
                      }
                      // Any parse failure is only logged, and the dialog still shows the raw PSBT
                      // text.
                      JSONObject jsonObject = new JSONObject(jsonString);
                      // 检查是否有html字段
                      if (jsonObject.has("html")) {

                          content = jsonObject.getString("html");
                      }
                  }catch (Exception e){
                      Log.e(TAG,"Parse PSBT Callback Error",e);
                  }
                  // The dialog is always shown, so the user confirms or refuses even when the
                  // parse step failed.
                  showConfirmDialog(address, content, onConfirm, onCancel);
              }
          });
          msg.what = Constants.EVENT_BUS_BITPOCKET_PARSE_PSBT;
          msg.obj = argsJson;

          EventBus.getDefault().post(msg);

      } catch (Exception e) {
          Log.e(TAG, "handleSignPsbtMessage error", e);
      }
    }

    /**
     * The address goes straight into the mempool.space UTXO URL. Network failures and processing
     * errors both reject the page call through failedConsumer.
     */
    private void handleGetBiHelixBalance(String callbackId, String address) {
        pendingCallbacks.put("getBiHelixBalance", callbackId);

        String url= "https://mempool.space/api/address/"+address+"/utxo";

        TypeReference<List<MempoolBalanceUtxo>> typeReference = new TypeReference<List<MempoolBalanceUtxo>>() {};

        Consumer<String> failedConsumer = new Consumer<String>() {
            @Override
            public void accept(String message) {
                sendJsCallbackError("getBiHelixBalance", message);
            }
        };
        NetworkTools.get(url,failedConsumer, new Consumer<List<MempoolBalanceUtxo>>() {
            @Override
            public void accept(List<MempoolBalanceUtxo> mempoolBalanceUtxos) {
                // Values are summed by confirmation status. UTXOs of 1000 and 500 confirmed plus
                // 200 unconfirmed give confirmed 1500, unconfirmed 200 and total 1700. An empty
                // list gives zeros.
                try {

                    // 累计确认余额（confirmed=true的utxo）
                    long confirmed = mempoolBalanceUtxos.stream()
                            .filter(utxo -> utxo.status.confirmed)
                            .map(utxo -> utxo.value)
                            .reduce(Long::sum)
                            .orElse(0L);

                    // 累计未确认余额（confirmed=false的utxo）
                    long unconfirmed = mempoolBalanceUtxos.stream()
                            .filter(utxo -> !utxo.status.confirmed)
                            .map(utxo -> utxo.value)
                            .reduce(Long::sum)
                            .orElse(0L);

                    // 计算总余额
                    long total = confirmed + unconfirmed;

                    // Serialized to JSON and sent unquoted, so the page receives an object with
                    // confirmed, unconfirmed and total fields.
                    Balance balance = new Balance();
                    balance.confirmed = confirmed;
                    balance.unconfirmed = unconfirmed;
                    balance.total = total;

                    String json = JsonUtil.serialize(balance);

                    sendJsCallback("getBiHelixBalance", json, false);
                } catch (Exception e) {
                    Log.e(TAG, "getBiHelixBalance", e);
                    failedConsumer.accept(e.getMessage());
                }
            }
        }, typeReference);

    }

    /**
     * Builds {"psbt": first argument, "opts": second argument}. When there is no second argument,
     * org.json drops the opts key rather than storing null. A bad argument array rejects with
     * "Invalid JSON input" before anything is posted.
     */
    private void processSignPsbt(int what, String callbackId, String argsJson) {
        try {
            JSONArray arr = new JSONArray(argsJson);
            String messageToSign = arr.getString(0);
            JSONObject opts = arr.length() > 1 ? arr.getJSONObject(1) : null;

            JSONObject arg = new JSONObject();
            arg.put("psbt", messageToSign);
            arg.put("opts", opts);
            // Registered again right before posting, so the key holds this callbackId when the
            // signing event goes out.
            pendingCallbacks.put("signPsbt", callbackId);
            Message msg = Message.obtain(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    // 签名完成
                    String rawData = msg.obj.toString();
                    Log.i("signPsbtCallback---",rawData);
                    try {
                         // The reply must carry success, data and msg. A string result is sent
                         // quoted, while an array result is sent raw. Any other data type resolves
                         // with an empty quoted string.
                         boolean success = new JSONObject(rawData).getBoolean("success");
                         Object result= new JSONObject(rawData).get("data");
                         String resultString="";
                         boolean pushSignedPsbt = true;
                         if(result instanceof String){
                             resultString = (String) result;
                         }else if (result instanceof JSONArray){
                             JSONArray jsonArray = new JSONObject(rawData).getJSONArray("data");
                             resultString = jsonArray.toString();
                             pushSignedPsbt =false;
                         }

                        String msgText = new JSONObject(rawData).getString("msg");
                        if (success) {
                            sendJsCallback("signPsbt", resultString, pushSignedPsbt);

                        } else {
                            sendJsCallbackError("signPsbt", msgText);
                        }
                    } catch (JSONException e) {
                        Log.e("signPsbtCallback","signPsbt error",e);
                        sendJsCallbackError("signPsbt", e.getMessage());
                    }
                }
            });
            msg.what = what;
            // Unlike the other events, obj here is a JSONObject, not a String.
            msg.obj = arg;
            EventBus.getDefault().post(msg);

        } catch (JSONException e) {
            Log.e(TAG, "Invalid signPsbt argsJson", e);
            sendJsCallbackError("signPsbt", "Invalid JSON input");
        }
    }

    /**
     * Shared confirmation dialog, created in onCreate and reused by every signing request.
     */
    SignDetailsDialog dialog;
    /**
     * Runs on the UI thread and does nothing once the activity is finishing. The listeners are
     * replaced on every call, so only the latest request's confirm or cancel action runs.
     */
    void showConfirmDialog(String walletAddress, String content, Runnable positive, Runnable negative) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            dialog.show();
            dialog.setWalletAddress(walletAddress);
            dialog.setSignContent(content);
            dialog.setOnConfirmClickListener(positive::run);
            dialog.setOnCloseClickListener(negative::run);
        });
    }

    /**
     * Only the first argument is used as the message. If it cannot be read, the error is logged
     * and the page gets no reply. Confirming posts the signing event with that message as obj, and
     * the signed result is passed to resolve unquoted; refusing rejects with "refuse to sign".
     */
    void handleSignMessage(int what, String address, String callbackId, String argsJson) {
        String messageToSign = null;
        try {
            JSONArray arr = new JSONArray(argsJson);
            messageToSign = arr.getString(0);
        } catch (Exception e) {
            Log.e(TAG, "get sign message arg", e);
            return;
        }

        pendingCallbacks.put("signMessage", callbackId);



        // Lambdas can capture only effectively final locals, and messageToSign is assigned inside
        // the try above.
        String finalMessageToSign = messageToSign;
        showConfirmDialog(address, messageToSign, () -> {
            Message msg = Message.obtain(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    String signedMsg = msg.obj.toString();
                    sendJsCallback("signMessage", signedMsg, false);
                }
            });
            msg.what = what;
            msg.obj = finalMessageToSign;
            EventBus.getDefault().post(msg);
        }, () -> {
            sendJsCallbackError("signMessage", "refuse to sign");
        });
    }


}
