/*
 * Hosts a web page in a WebView and connects it with native wallet screens in both directions.
 * Native callers post a Message on the EventBus, and onMessageEvent turns it into a call on a
 * window bridge object in the page. When the reply comes later, the Message waits in the static
 * messageCacheList. The page answers through window.AndroidInterface (WebAppInterface), whose
 * callback methods pop the oldest waiting Message, set the reply as its obj and run its Handler on
 * the UI thread. The same interface also lets the page open native screens, store passwords, run
 * HTTP requests, share logs and show biometric prompts, while subclasses choose the page by
 * overriding loadUrl.
 */
package com.prisaza.bitpocket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.prisaza.bitpocket.components.GestureConfirmDialog;
import com.prisaza.bitpocket.components.OnPasswordConfirmListener;
import com.prisaza.bitpocket.discover.DiscoverActivity;
import com.prisaza.bitpocket.config.Constants;
import com.prisaza.bitpocket.telemetry.AppTelemetry;
import com.prisaza.bitpocket.utils.GesturePasswordStore;
import com.prisaza.bitpocket.utils.HttpCallback;
import com.prisaza.bitpocket.utils.LogFileUtil;
import com.prisaza.bitpocket.utils.OkHttpManager;
import com.prisaza.bitpocket.utils.SPUtils;
import com.prisaza.bitpocket.utils.SecurePasswordStore;
import com.prisaza.bitpocket.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * web视图
 */
public class BaseWebViewActivity extends BaseActivity {
    /**
     * The two request codes differ (100 and 101) so that onActivityResult can tell a scanner
     * result from a file-picker result, since both come back through the same Activity result
     * path.
     */
    private static final int REQUEST_SCAN_QR_CODE = 100;
    private static final int REQUEST_FILE_CHOOSER = 101;

    /**
     * Names of the window functions the page passed to scanQRCode. They are set on the UI thread
     * right after the scanner is launched and read by handleQRScanResult when the result returns,
     * so only the most recent scan request's names are kept.
     */
    private String mSuccessCallback;
    private String mErrorCallback;
    /**
     * The WebView's pending file-chooser callback. At most one is held at a time; it is answered
     * with URIs or null and then set back to null in onActivityResult, when launching the picker
     * fails, when a newer request replaces it, or in onDestroy.
     */
    private ValueCallback<Uri[]> filePathCallback;
    
    /**
     * Static, so every instance of this Activity and its subclasses shares it and it outlives any
     * one of them. It works as a FIFO queue: onMessageEvent appends a Message whose reply comes
     * later, and popAndExecMessageTarget always removes index 0. A reply is therefore matched to a
     * request by position alone, not by type, and requests queued before the first reply must be
     * answered in the same order. Adds happen on the main thread and removes come from bridge
     * calls, hence the synchronized wrapper.
     */
    public final static List<Message> messageCacheList = Collections.synchronizedList(new ArrayList<>());
    protected WebView webView;
    private RelativeLayout root;
    /**
     * Log tag used by the bridge, the file chooser and the HTTP helpers. It is an instance field,
     * not a constant.
     */
    private String TAG = "JavascriptInterface";

    /**
     * Sets up the WebView in a fixed order: layout and EventBus registration, then bottom padding
     * (which needs root), then user agent and settings, the two clients, the JS bridge and finally
     * loadUrl. The bridge must be added before the first load, because an object added with
     * addJavascriptInterface only becomes visible to pages loaded after that call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Pairs with the unregister in onDestroy. Without this call onMessageEvent never receives
        // a Message, and without the unregister the bus would keep a reference to a finished
        // Activity.
        EventBus.getDefault().register(this);
        root = findViewById(R.id.root_view);
        webView = findViewById(R.id.webView);
        // Must run after root is assigned, because it changes root's bottom padding.
        setOppoNavigationBar();
        // 调试版启用WebView调试模式，方便在Chrome DevTools中查看WebView内容
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        //追加User-Agent标识
        String userAgent = webView.getSettings().getUserAgentString();
        // Appends a space, an app token and the version to the platform's default string. For
        // version 1.2.0 the user agent then ends with "/1.2.0".
        userAgent += " BitPocket/" + Utils.getAppVersion(this);
        webView.getSettings().setUserAgentString(userAgent);

        WebSettings webSettings = webView.getSettings();
        // The page and its bridge objects need JavaScript, and DOM storage gives the page
        // localStorage and sessionStorage.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setAllowFileAccess(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        // This client only logs failed loads and HTTP error statuses. Navigation otherwise keeps
        // the WebView defaults, and the page gets no extra notice of these errors.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.e("WebViewError", "Error: " + error.getDescription());
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // The status code alone is logged, for example 404, without the request URL.
                Log.e("WebViewHTTPError", "HTTP error: " + errorResponse.getStatusCode());
            }
        });

        // Handles a file input in the page by launching a system picker. The chosen URIs reach the
        // page later through onActivityResult.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // 取消之前的回调
                if (BaseWebViewActivity.this.filePathCallback != null) {
                    // Only one request can be pending, so an older callback is answered with null
                    // (meaning cancelled) before the new one takes its place. Otherwise the page's
                    // earlier file input would never get an answer.
                    BaseWebViewActivity.this.filePathCallback.onReceiveValue(null);
                }
                BaseWebViewActivity.this.filePathCallback = filePathCallback;

                // 创建文件选择Intent
                Intent intent;
                if (fileChooserParams != null) {
                    // createIntent builds a picker intent from the file input's settings; the
                    // fallback is a plain content request.
                    intent = fileChooserParams.createIntent();
                } else {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                }
                
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // This overrides any type createIntent set, so the picker offers every file type
                // whatever the page's accept attribute says.
                intent.setType("*/*"); // 支持所有文件类型，或者可以根据需要限制特定类型

                try {
                    // Returning true tells the WebView the callback will be answered later, from
                    // onActivityResult.
                    startActivityForResult(intent, REQUEST_FILE_CHOOSER);
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "Unable to open file picker", e);
                    // Launching failed, for example because no app handles the intent. The pending
                    // callback is answered with null and cleared, and a toast tells the user the
                    // picker could not open.
                    if (BaseWebViewActivity.this.filePathCallback != null) {
                        BaseWebViewActivity.this.filePathCallback.onReceiveValue(null);
                        BaseWebViewActivity.this.filePathCallback = null;
                    }
                    Toast.makeText(BaseWebViewActivity.this, "无法打开文件选择器", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        });

        // The object becomes window.AndroidInterface in page JavaScript. Only its methods marked
        // @JavascriptInterface can be called from the page.
        WebAppInterface jsBridge = new WebAppInterface(this);
        webView.addJavascriptInterface(jsBridge, "AndroidInterface");

        // Hook for subclasses. The base version is empty, so a plain instance shows a blank
        // WebView.
        loadUrl();
    }


    @Override
    public void onBackPressed() {
        // Back first steps through the WebView's own history. It leaves the Activity only when
        // there is no earlier page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // 清理文件选择回调
        if (filePathCallback != null) {
            // Answers a pending chooser with null before teardown, so the page's file input is not
            // left waiting.
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Delivers a bridge reply to the oldest waiting Message. Index 0 is removed, the reply string
     * goes into obj, and the Message's target Handler runs on the UI thread. When the queue is
     * empty the reply is logged and dropped. Example: getPublicKey is queued, then getBalance. The
     * first reply to arrive, through whichever callback method, goes to the getPublicKey
     * requester.
     */
    private void popAndExecMessageTarget(Object obj) {
        if (messageCacheList.isEmpty()) {
            Log.e(getLocalClassName(), "无message cache");
        } else {
            Message msg = messageCacheList.remove(0);
            if (msg != null) {
                msg.obj = obj;
                // 回调在其 Handler 所在的主线程执行，而非 JavaBridge 线程
                runOnUiThread(() -> {
                    try {
                        // Exceptions thrown by the requester's Handler are caught and logged here,
                        // so they do not end up on the UI thread unhandled.
                        msg.getTarget().handleMessage(msg);
                    } catch (Exception e) {
                        Log.e(getLocalClassName(), "回调处理异常", e);
                    }
                });
            }
        }

    }

    /**
     * Runs on the main thread, where evaluateJavascript must be called. Message.what picks one
     * branch, and there are three patterns. Immediate replies take the value evaluateJavascript
     * returns and pass it to msg's Handler. Deferred replies queue msg and wait for the page to
     * call a *CallBack bridge method. Native-only branches do the work here. Every reply path
     * calls msg.getTarget(), so requesters must send a Message that has a target Handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Message msg) {
        // The string argument passed to the page function is fixed, and the `&&` guard means the
        // call is skipped when the page does not define the function.
        if (msg.what == Constants.EVENT_BUS_SET_UNLOCK_PASSWORD) {
            webView.evaluateJavascript("window.setUnlockPasswordToH5 && window.setUnlockPasswordToH5('11')", null);
        } else if (msg.what == Constants.EVENT_BUS_BITPOCKET_CONNECT) {
            // The result is ignored and nothing is queued, so the requester gets no reply.
            webView.evaluateJavascript("window.NativeToH5Bridge.connect()", value -> {
            });
        } else if (msg.what == Constants.EVENT_BUS_BITPOCKET_GETACCOUNT) {
            // Immediate-reply pattern: value is the JSON text of what getAccount() returns. A
            // returned string "abc" arrives as "\"abc\"", and undefined arrives as "null".
            webView.evaluateJavascript("window.NativeToH5Bridge.getAccount()", value -> {
                msg.obj = value;
                msg.getTarget().handleMessage(msg);
            });
        } else if (msg.what == Constants.EVENT_BUS_BITPOCKET_COMMON_GETACCOUNT) {
            // Same call as the branch above, but the returned account text is also logged.
            webView.evaluateJavascript("window.NativeToH5Bridge.getAccount()", value -> {
                Log.i("H5", "account:" + value);
                msg.obj = value;
                msg.getTarget().handleMessage(msg);
            });
        } else if (msg.what == Constants.EVENT_BUS_BITPOCKET_GETBIHELIXACCOUNT) {
            // Deferred-reply pattern. msg is queued before the JS call so that the entry already
            // exists when the page's callback pops it, and the queue order follows the call order.
            messageCacheList.add(msg);

            webView.evaluateJavascript("window.NativeToH5Bridge.getBiHelixAccount('')", value -> {
            });
        } else if (msg.what == Constants.EVENT_BUS_BITPOCKET_GETPUBLICKEY) {
            messageCacheList.add(msg);

            // Deferred. The page answers through a callback such as getPublicKeyCallBack, which
            // pops the head of the queue.
            webView.evaluateJavascript("window.NativeToH5Bridge.getPublicKey()", value -> {
            });
        } else if (msg.what == Constants.EVENT_BUS_BITPOCKET_GETBIHELIXPUBLICKEY) {
            messageCacheList.add(msg);

            webView.evaluateJavascript("window.NativeToH5Bridge.getBiHelixPublicKey()", value -> {
            });
        } else if (msg.what == Constants.EVENT_BUS_BITPOCKET_GET_BIHELIX_DESCRIPTOR) {
            messageCacheList.add(msg);

            webView.evaluateJavascript("window.NativeToH5Bridge.getBiHelixDescriptor()", value -> {
            });
        } else if (msg.what == Constants.EVENT_BUS_BITPOCKET_SIGNMESSAGE) {
            messageCacheList.add(msg);

            // msg.obj must be a String here. JSONObject.quote turns it into a JS string literal,
            // escaping quotes, backslashes and control characters, so a"b becomes "a\"b" and
            // cannot end the argument early.
            String messageStr = (String) msg.obj;
            webView.evaluateJavascript("window.NativeToH5Bridge.signMessage(" + JSONObject.quote(messageStr) + ")", value -> {
            });
        } else if (msg.what == Constants.EVENT_BUS_BITPOCKET_BIHELIXSIGNMESSAGE) {
            messageCacheList.add(msg);

            // Same quoting rule as the signMessage branch, sent to biHelixSignMessage.
            String messageStr = (String) msg.obj;
            webView.evaluateJavascript("window.NativeToH5Bridge.biHelixSignMessage(" + JSONObject.quote(messageStr) + ")", value -> {
            });
        } else if (msg.what == Constants.EVENT_BUS_BITPOCKET_CHECKPWD) {
            String inputPassword = (String) msg.obj;
            // The check runs synchronously on the main thread. The reply is the string "true" or
            // "false", not a Boolean, and msg is never queued.
            msg.obj = SecurePasswordStore.verifyPassword(this, inputPassword) ? "true" : "false";
            msg.getTarget().handleMessage(msg);

        } else if (msg.what == Constants.EVENT_BUS_GESTURE_SUCCESS) {
            // A successful gesture is reported as a new CHECKPWD_CALLBACK event carrying "true".
            // The new Message has no target, and EventBus does not need one.
            Message confirmMsg = Message.obtain();
            confirmMsg.obj = "true";
            confirmMsg.what = Constants.EVENT_BUS_BITPOCKET_CHECKPWD_CALLBACK;
            EventBus.getDefault().post(confirmMsg);
        } else if (msg.what == Constants.EVENT_BUS_BITPOCKET_SIGN_PSBT) {
            try {
                // msg.obj must be a JSONObject with a "psbt" string and an optional "opts" object.
                // Without opts, the literal undefined is passed, so {"psbt":"abc"} becomes
                // signPsbt("abc",undefined). Any cast or parse failure removes the just-queued msg
                // again, so the queue only holds requests that reached the page.
                messageCacheList.add(msg);
                JSONObject jsonObject = (JSONObject) msg.obj;

                String psbtBase64 = jsonObject.getString("psbt");
                // opts is inserted as raw JSON text, which is also valid JS object-literal syntax,
                // so the page receives an object rather than a string.
                String psbtOptionsJson = jsonObject.has("opts") ? jsonObject.getJSONObject("opts").toString() : "undefined";

                webView.evaluateJavascript(
                        "window.NativeToH5Bridge.signPsbt(" + JSONObject.quote(psbtBase64) + "," + psbtOptionsJson + ")", value -> {
                        });
            } catch (Exception e) {
                // The lookup uses Message identity, because Message does not override equals, so
                // only this exact entry is removed.
                messageCacheList.remove(msg);
            }

        } else if (msg.what == Constants.EVENT_BUS_BITPOCKET_BIHELIX_SIGN_PSBT) {
            try {
                messageCacheList.add(msg);
                JSONObject jsonObject = (JSONObject) msg.obj;

                // Same input shape and failure handling as the signPsbt branch, sent to
                // biHelixSignPsbt.
                String psbtBase64 = jsonObject.getString("psbt");
                String psbtOptionsJson = jsonObject.has("opts") ? jsonObject.getJSONObject("opts").toString() : "undefined";

                webView.evaluateJavascript(
                        "window.NativeToH5Bridge.biHelixSignPsbt(" + JSONObject.quote(psbtBase64) + "," + psbtOptionsJson + ")", value -> {
                        });
            } catch (Exception e) {
                messageCacheList.remove(msg);
            }

        } else if (msg.what == Constants.EVENT_BUS_BITPOCKET_SIGN_TA_PSBT) {
            try {
                messageCacheList.add(msg);
                JSONObject jsonObject = (JSONObject) msg.obj;

                String psbtBase64 = jsonObject.getString("psbt");
                // Same input shape and failure handling again, sent to signTAPsbt.
                String psbtOptionsJson = jsonObject.has("opts") ? jsonObject.getJSONObject("opts").toString() : "undefined";

                webView.evaluateJavascript(
                        "window.NativeToH5Bridge.signTAPsbt(" + JSONObject.quote(psbtBase64) + "," + psbtOptionsJson + ")", value -> {
                        });
            } catch (Exception e) {
                messageCacheList.remove(msg);
            }

        } else if (msg.what == Constants.EVENT_BUS_BITPOCKET_SIGN_TA_MESSAGE) {
            try {
                messageCacheList.add(msg);
                // A non-String obj throws ClassCastException, which is caught, and the entry is
                // removed.
                String message = (String) msg.obj;
                webView.evaluateJavascript(
                        "window.NativeToH5Bridge.signTAMessage(" + JSONObject.quote(message) + ")", value -> {
                        });
            } catch (Exception e) {
                messageCacheList.remove(msg);
            }

        } else if (msg.what == Constants.EVENT_BUS_BITPOCKET_OPEN_BTCPAY_FOR_SIGNED_PSBT) {
            try {
                // obj is JSON array text in the form [toAddress, amount]; amount must fit a long.
                // No JS is called here. SendBtcActivity opens instead, and the queued entry waits
                // for a later bridge callback such as openBtcPayForSignedPsbtCallBack.
                messageCacheList.add(msg);
                String btcData = (String) msg.obj;
                JSONArray jsonArray = new JSONArray(btcData);

                // Apostrophes are escaped with a backslash before the address leaves this method,
                // so a'b becomes a\'b.
                String toAddress = jsonArray.getString(0).replace("'", "\\'");
                long amount = jsonArray.getLong(1);
                SendBtcActivity.start(this, toAddress, amount);
            } catch (Exception e) {
                messageCacheList.remove(msg);
            }

        } else if (msg.what == Constants.EVENT_BUS_BITPOCKET_PUSH_PSBT) {
            try {
                messageCacheList.add(msg);
                String dataStr = (String) msg.obj;
                JSONArray jsonArray = new JSONArray(dataStr);
                
                String psbtBase64 = jsonArray.getString(0);
                // obj is an array of two strings, [psbtBase64, network], and both are passed to
                // pushPsbt as quoted JS strings.
                String network = jsonArray.getString(1);
                webView.evaluateJavascript(
                        "window.NativeToH5Bridge.pushPsbt(" + JSONObject.quote(psbtBase64) + "," + JSONObject.quote(network) + ")", value -> {
                        });
            } catch (Exception e) {
                messageCacheList.remove(msg);
            }

        }else if (msg.what == Constants.EVENT_BUS_BITPOCKET_GET_WALLET_ID) {
            // Immediate-reply pattern, not queued: the JSON-encoded return value goes straight to
            // the requester.
            webView.evaluateJavascript("window.NativeToH5Bridge.getWalletId()", value -> {
                msg.obj = value;
                msg.getTarget().handleMessage(msg);
            });

        } else if (msg.what == Constants.EVENT_BUS_BITPOCKET_GETBALANCE) {
            // Deferred. The reply comes through getBalanceCallBack or whichever callback fires
            // first, since every callback pops the head.
            messageCacheList.add(msg);
            webView.evaluateJavascript("window.NativeToH5Bridge.getBalance()", value -> {
            });

        } else if (msg.what == Constants.EVENT_BUS_LN_REQUEST_ACCOUNTS) {
            // LN account requests use the immediate pattern, like the BTC getAccount branch.
            webView.evaluateJavascript("window.NativeToH5BridgeLN.requestAccounts()", value -> {
                msg.obj = value;
                msg.getTarget().handleMessage(msg);
            });
        } else if (msg.what == Constants.EVENT_BUS_LN_GET_ACCOUNTS) {
            webView.evaluateJavascript("window.NativeToH5BridgeLN.getAccount()", value -> {
                msg.obj = value;
                msg.getTarget().handleMessage(msg);
            });
        } else if (msg.what == Constants.EVENT_BUS_BITPOCKET_GET_ETHEREUM_ACCOUNTS) {
            // Deferred, with an empty string as the argument.
            messageCacheList.add(msg);
            webView.evaluateJavascript("window.NativeToH5BridgeEtherum.requestAccounts('')", value -> {
            });
        } else if (msg.what == Constants.EVENT_BUS_LN_GET_BALANCE) {
            messageCacheList.add(msg);
            webView.evaluateJavascript("window.NativeToH5BridgeLN.getBalance()", value -> {
            });
        } else if (msg.what == Constants.EVENT_BUS_LN_GET_TOKEN_LIST) {
            messageCacheList.add(msg);
            webView.evaluateJavascript("window.NativeToH5BridgeLN.getTokenList()", value -> {
            });
        } else if (msg.what == Constants.EVENT_BUS_LN_GET_NFT_LIST) {
            messageCacheList.add(msg);
            webView.evaluateJavascript("window.NativeToH5BridgeLN.getNFTList()", value -> {
            });
        } else if (msg.what == Constants.EVENT_BUS_LN_GET_ASSET_META_INFO) {
            // The entry is queued before parsing. obj is JSON array text whose first element is
            // the asset id, so ["x1"] becomes getAssetMetaInfo("x1"). If parsing fails, the
            // failure is logged and the entry is removed.
            messageCacheList.add(msg);
            try {
                String jsonData = (String) msg.obj;
                JSONArray jsonArray = new JSONArray(jsonData);
                String assetId = jsonArray.getString(0);
                webView.evaluateJavascript("window.NativeToH5BridgeLN.getAssetMetaInfo(" + JSONObject.quote(assetId) + ")", value -> {
                });
            } catch (Exception e) {
                Log.e("LN_ASSET_META", "Failed to parse assetId", e);
                messageCacheList.remove(msg);
            }
        } else if (msg.what == Constants.EVENT_BUS_LN_GET_NFT_META_INFO) {
            // Same array format as the asset branch, sent to getNftMetaInfo.
            messageCacheList.add(msg);
            try {
                String jsonData = (String) msg.obj;
                JSONArray jsonArray = new JSONArray(jsonData);
                String assetId = jsonArray.getString(0);
                webView.evaluateJavascript("window.NativeToH5BridgeLN.getNftMetaInfo(" + JSONObject.quote(assetId) + ")", value -> {
                });
            } catch (Exception e) {
                Log.e("LN_NFT_META", "Failed to parse assetId", e);
                messageCacheList.remove(msg);
            }
        } else if (msg.what == Constants.EVENT_BUS_LN_SEND_SATS) {
            try {
                // obj must be a JSON array of exactly four items: [apiKey, toAddress, satoshis,
                // outTradeNo]. Any other length is logged, the entry is removed, and the method
                // returns before any screen opens. satoshis is read with getLong, so a non-numeric
                // item throws and is caught. The entry stays queued while LnSendSatsActivity is
                // shown, until a bridge callback such as lnSendSatsCallBack pops it.
                messageCacheList.add(msg);
                String sendSatsData = (String) msg.obj;
                Log.e("sendSats", sendSatsData);
                JSONArray jsonArray = new JSONArray(sendSatsData);

                if (jsonArray.length() != 4) {
                    Log.e("sendSats", "Invalid parameters: expected 4 parameters [apiKey, toAddress, satoshis, outTradeNo], got " + jsonArray.length());
                    messageCacheList.remove(msg);
                    return;
                }

                String apiKey = jsonArray.getString(0);
                String toAddress = jsonArray.getString(1).replace("'", "\\'");
                // Read as a long, so amounts above the int range are kept exactly.
                long satoshis = jsonArray.getLong(2);
                String outTradeNo = jsonArray.getString(3);

                Log.i("sendSats", "DApp call, outTradeNo: " + outTradeNo);

                // Open confirmation page for DApp call (with apiKey and outTradeNo)
                LnSendSatsActivity.start(this, apiKey, toAddress, satoshis, outTradeNo);
            } catch (Exception e) {
                Log.e("sendSats", e.toString());
                messageCacheList.remove(msg);
            }
        } else if (msg.what == Constants.EVENT_BUS_LN_SEND_TOKEN) {
            try {
                messageCacheList.add(msg);
                String sendTokenData = (String) msg.obj;
                Log.i("sendToken", sendTokenData);
                JSONArray jsonArray = new JSONArray(sendTokenData);

                // Requires exactly five items: [apiKey, assetId, toAddress, amount, outTradeNo].
                // assetId and toAddress have apostrophes backslash-escaped, and amount is a long.
                if (jsonArray.length() != 5) {
                    Log.e("sendToken", "Invalid parameters: expected 5 parameters [apiKey, assetId, toAddress, amount, outTradeNo], got " + jsonArray.length());
                    messageCacheList.remove(msg);
                    return;
                }

                String apiKey = jsonArray.getString(0);
                String assetId = jsonArray.getString(1).replace("'", "\\'");
                String toAddress = jsonArray.getString(2).replace("'", "\\'");
                long amount = jsonArray.getLong(3);
                String outTradeNo = jsonArray.getString(4);

                Log.i("sendToken", "DApp call, outTradeNo: " + outTradeNo);

                // Open confirmation page for DApp call (with apiKey and outTradeNo)
                LnSendTokenActivity.start(this, apiKey, assetId, toAddress, amount, outTradeNo);
            } catch (Exception e) {
                Log.e("sendToken", e.toString());
                messageCacheList.remove(msg);
            }
        } else if (msg.what == Constants.EVENT_BUS_LN_SEND_NFT) {
            try {
                messageCacheList.add(msg);
                String sendNFTData = (String) msg.obj;
                Log.i("sendNFT", sendNFTData);
                JSONArray jsonArray = new JSONArray(sendNFTData);

                // Requires exactly four items: [apiKey, assetId, toAddress, outTradeNo]. There is
                // no amount field, and the entry stays queued while LnSendNftActivity is open.
                if (jsonArray.length() != 4) {
                    Log.e("sendNFT", "Invalid parameters: expected 4 parameters [apiKey, assetId, toAddress, outTradeNo], got " + jsonArray.length());
                    messageCacheList.remove(msg);
                    return;
                }

                String apiKey = jsonArray.getString(0);
                String assetId = jsonArray.getString(1).replace("'", "\\'");
                String toAddress = jsonArray.getString(2).replace("'", "\\'");
                String outTradeNo = jsonArray.getString(3);

                Log.i("sendNFT", "DApp call, outTradeNo: " + outTradeNo);

                // Open confirmation page for DApp call (with apiKey and outTradeNo)
                LnSendNftActivity.start(this, apiKey, assetId, toAddress, outTradeNo);
            } catch (Exception e) {
                Log.e("sendNFT", e.toString());
                messageCacheList.remove(msg);
            }
        }  else if (msg.what == Constants.EVENT_BUS_BITPOCKET_PARSE_PSBT) {
            try {
                // obj is an array [psbtBase64, opts?], and a missing opts becomes {}. Unlike the
                // other deferred branches, the reply comes from evaluateJavascript's own result,
                // handed to popAndExecMessageTarget as soon as the expression returns. Example:
                // ["abc"] becomes parsePsbt("abc", 0,{}).
                messageCacheList.add(msg);
                String paramsJson = (String) msg.obj;
                
                JSONArray jsonArray = new JSONArray(paramsJson);
                String psbtBase64 = jsonArray.getString(0);
                
                // 处理参数，如果psbtOptions存在则传递，否则使用空对象
                JSONObject psbtOptions = jsonArray.length() > 1 ? jsonArray.getJSONObject(1) : new JSONObject();
                String psbtOptionsJson = psbtOptions.toString();

                webView.evaluateJavascript(
                        "window.NativeToH5Bridge.parsePsbt(" + JSONObject.quote(psbtBase64) + ", 0," + psbtOptionsJson + ")", this::popAndExecMessageTarget);
                
            } catch (Exception e) {
                Log.e(TAG, "Error processing parse PSBT request", e);
                messageCacheList.remove(msg);
            }
        }
    }

    /**
     * Called once at the end of onCreate, after the bridge is attached. Subclasses override it to
     * load their page.
     */
    protected void loadUrl() {

    }

    // 处理二维码扫描结果
    public void handleQRScanResult(String qrCode) {
        // 检查二维码内容是否有效
        if (qrCode != null && !qrCode.isEmpty()) {
            // 构建JavaScript代码，扫描内容作为JS字符串字面量传入
            String jsCode = "javascript:window." + mSuccessCallback + "(" + JSONObject.quote(qrCode) + ")";
            // 调用评估JavaScript
            webView.evaluateJavascript(jsCode, null);
        } else {
            // handleQRScanResult sends non-empty text to window.<mSuccessCallback> as a quoted
            // string literal. Null or empty text, from a cancelled scan or missing data, calls
            // window.<mErrorCallback>('Scanning failed'). JavaScript reads the leading
            // "javascript:" as a statement label, so the call after it still runs.
            String jsCode = "javascript:window." + mErrorCallback + "('Scanning failed')";
            webView.evaluateJavascript(jsCode, null);
        }
    }

    /**
     * Routes results by request code. Every path also calls super, so results for requests started
     * elsewhere are still delivered.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SCAN_QR_CODE) {
            // A cancel or a missing result Intent is treated as a failed scan.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // 处理扫描结果
                String result = data.getStringExtra("SCAN_RESULT");
                // A missing SCAN_RESULT extra gives null, which handleQRScanResult also treats as
                // a failure.
                Log.d("H5Activity", "Scan result: " + result);
                // 在这里处理扫描结果或转发到 JavaScript
                handleQRScanResult(result);
            } else {
                handleQRScanResult(null);
            }
            super.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == REQUEST_FILE_CHOOSER) {
            // With no pending callback, because it was already answered or cleared, there is
            // nothing to deliver.
            if (filePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            Uri[] results = null;

            if (resultCode == Activity.RESULT_OK) {
                // parseResult is only tried on RESULT_OK and turns the returned Intent into the
                // URI array the WebView expects. On cancel, results stays null, which tells the
                // page nothing was picked.
                results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            }

            // The callback is answered once and then cleared, so the next chooser request starts
            // clean.
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // Other request codes only go to super.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Model names that get extra bottom padding. isSpecialDevice checks them against Build.MODEL,
     * plus one Build.DEVICE value.
     */
    private static final Set<String> SPECIAL_MODELS = new HashSet<>(Arrays.asList(
            "PKJ110",
            "PKT110",
            "PKC110",
            "PLB110",
            "PKB110",
            "PKK110",
            "PKM110",
            "PKU110"
    ));

    private boolean isSpecialDevice() {
        return "OP5A41L1".equals(Build.DEVICE) || SPECIAL_MODELS.contains(Build.MODEL);
    }

    /**
     * Acts only on the listed devices. It sets root's bottom padding to the navigation bar height
     * and keeps the existing left, top and right padding; other devices keep the layout as
     * inflated.
     */
    void setOppoNavigationBar() {
        if (isSpecialDevice()) {
            int navigationBarHeight = getNavigationBarHeight();
            root.setPadding(
                    root.getPaddingLeft(),
                    root.getPaddingTop(),
                    root.getPaddingRight(),
                    navigationBarHeight
            );
        }
    }

    /**
     * Looks up the framework dimen by name. It returns 0 when the resource is missing or the
     * device reports no on-screen navigation bar, and 0 padding leaves the layout unchanged.
     */
    private int getNavigationBarHeight() {
        // 获取系统导航栏高度
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0 && hasVirtualNavigationBar()) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    private boolean hasVirtualNavigationBar() {
        // 检查设备是否有虚拟导航栏
        int id = getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        // Reads the framework bool config_showNavigationBar by name. A missing resource, with id
        // 0, counts as no bar.
        return id > 0 && getResources().getBoolean(id);
    }



    /**
     * Emit LN account change event as a broadcast
     */
    private void emitLnAccountsChangedToAllActivities(String address) {
        try {
            // Send broadcast - all Activities registered to receive this will get it
            Intent broadcastIntent = new Intent("com.prisaza.bitpocket.LN_WALLET_SWITCHED");
            broadcastIntent.putExtra("address", address);
            sendBroadcast(broadcastIntent);
            Log.i("BaseWebViewActivity", "Broadcast sent: LN_WALLET_SWITCHED with address: " + address);
        } catch (Exception e) {
            Log.e("BaseWebViewActivity", "Failed to send LN_WALLET_SWITCHED broadcast", e);
        }
    }

    // 支持从h5js调用原生方法
    public class WebAppInterface {
        private Context context;


        public WebAppInterface(Context context) {
            this.context = context;
        }

        /**
         * Parses JSON text. On failure it reports the message through logError (telemetry) and
         * returns null, so a caller either checks for null or fails with a NullPointerException.
         */
        private JSONObject getJSONObject(String jsonStr) {
            try {
                return new JSONObject(jsonStr);
            } catch (Exception ex) {
                logError(ex.getMessage());
            }
            return null;
        }

        /**
         * Ignores its argument and just closes this page.
         */
        @JavascriptInterface
        public void switchWallet(String jsonStr) {
            finish();
        }

        @JavascriptInterface
        public void switchLnWallet(String jsonStr) {
            // Reads currentAddress from the JSON. A non-empty address is posted as
            // EVENT_BUS_LN_WALLET_SWITCHED with the address in obj. The page closes in either
            // case, even after malformed JSON.
            Log.i("BaseWebViewActivity", "switchLnWallet called with: " + jsonStr);
            // 解析 H5 传来的 currentAddress
            try {
                JSONObject json = new JSONObject(jsonStr);
                // optString with a "" default means a missing key behaves like an empty address,
                // and no event is posted.
                String lnAddress = json.optString("currentAddress", "");

                // 通知所有组件 LN 账户变更
                if (!TextUtils.isEmpty(lnAddress)) {
                    Message msg = Message.obtain();
                    msg.what = Constants.EVENT_BUS_LN_WALLET_SWITCHED;
                    msg.obj = lnAddress;
                    EventBus.getDefault().post(msg);
                    Log.i("BaseWebViewActivity", "Posted LN wallet switched event: " + lnAddress);
                }
            } catch (JSONException e) {
                Log.e("BaseWebViewActivity", "Failed to parse switchLnWallet JSON", e);
            }

            // 关闭当前页面
            finish();
        }

        @JavascriptInterface
        public void switchBtcWallet(String jsonStr) {
            // BTC counterpart of switchLnWallet: it posts EVENT_BUS_BTC_WALLET_SWITCHED for a
            // non-empty currentAddress and then closes the page.
            Log.i("BaseWebViewActivity", "switchBtcWallet called with: " + jsonStr);
            // 解析 H5 传来的 currentAddress
            try {
                JSONObject json = new JSONObject(jsonStr);
                String btcAddress = json.optString("currentAddress", "");

                // 通知所有组件 BTC 账户变更
                if (!TextUtils.isEmpty(btcAddress)) {
                    Message msg = Message.obtain();
                    msg.what = Constants.EVENT_BUS_BTC_WALLET_SWITCHED;
                    msg.obj = btcAddress;
                    EventBus.getDefault().post(msg);
                    Log.i("BaseWebViewActivity", "Posted BTC wallet switched event: " + btcAddress);
                }
            } catch (JSONException e) {
                Log.e("BaseWebViewActivity", "Failed to parse switchBtcWallet JSON", e);
            }

            // 关闭当前页面
            finish();
        }


        /**
         * Ignores its argument. On the UI thread it shares the log file: a missing file shows a
         * toast. Otherwise a content URI from the FileProvider authority <package>.fileprovider is
         * attached as EXTRA_STREAM with a read grant, so the receiving app can open it without
         * file permissions. If the authority or path is not configured, getUriForFile throws, and
         * that ends in the failure toast.
         */
        @JavascriptInterface
        public void upLoadLog(String jsonStr) {
            // 在主线程中执行UI操作
            runOnUiThread(() -> {
                try {
                    // 获取日志文件
                    File logFile = LogFileUtil.getLogFile(context);

                    if (!logFile.exists()) {
                        Toast.makeText(context, "日志文件不存在", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // 使用FileProvider获取文件的Content URI
                    Uri fileUri = FileProvider.getUriForFile(
                            context,
                            context.getPackageName() + ".fileprovider",
                            logFile
                    );

                    // 创建分享Intent
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // The subject line is "App Log - " plus today's date in yyyy-MM-dd form.
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                            "App Log - " + DateFormat.format("yyyy-MM-dd", new Date()));

                    // 添加读取权限
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // 启动分享Activity
                    Intent chooser = Intent.createChooser(shareIntent, "分享日志文件");
                    // Goes through a chooser so the user picks the receiving app.
                    startActivity(chooser);

                    Log.i("upLoadLog", "日志分享成功: " + logFile.getAbsolutePath());

                } catch (Exception e) {
                    Log.e("upLoadLog", "分享日志文件失败", e);
                    Toast.makeText(context, "分享失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }

        // 保存请求日志：将JSON字符串作为请求记录写入日志文件
        @JavascriptInterface
        public void saveRequestLog(String jsonStr) {
            // Writes the page's JSON text unchanged to the log file under the REQUEST label and
            // also logs it to logcat.
            Log.i("saveRequestLog", jsonStr);
            LogFileUtil.writeLog(context, jsonStr, "REQUEST");
        }

        @JavascriptInterface
        public void closeCurrentPage(String jsonStr) {
            // 发送关闭页面消息
            Message msg = Message.obtain();
            // Posts EVENT_BUS_FINISH_H5_ACTIVITY for other subscribers, then closes this page.
            // This class's onMessageEvent has no branch for that event.
            msg.what = Constants.EVENT_BUS_FINISH_H5_ACTIVITY;
            EventBus.getDefault().post(msg);
            // 关闭当前Activity
            finish();
        }

        @JavascriptInterface
        public void setAppLocale(String jsonStr) {
            Log.i("setAppLocale", jsonStr);
            // Expects {"lang": "..."}. Malformed JSON (a null object) and a missing lang both fall
            // back to "en". The value is stored under app_language, then this page closes and
            // WelcomeActivity starts so the new language takes effect.
            JSONObject jsonObject = getJSONObject(jsonStr);
            String lang;
            try {
                lang = jsonObject.getString("lang");
            } catch (Exception ex) {
                logError(ex.getMessage());
                lang = "en";
            }
            SPUtils.getInstance(BaseWebViewActivity.this).putString("app_language", lang);
            // 关闭当前Activity并重新打开WelcomeActivity
            finish();
            startActivity(new Intent(BaseWebViewActivity.this, WelcomeActivity.class));
        }

        @JavascriptInterface
        public void getBiHelixDescriptorCallBack(String jsonStr) {
            // Each *CallBack method passes its JSON text to popAndExecMessageTarget, which gives
            // it to the oldest queued Message whatever request that Message belonged to; the
            // method name does not choose the receiver.
            Log.i("getBiHelixDescriptorCallBack", "getBiHelixDescriptorCallBack:" + jsonStr);
            popAndExecMessageTarget(jsonStr);
        }

        @JavascriptInterface
        public void getPublicKeyCallBack(String jsonStr) {
            Log.i("getPublicKeyCallBack", "getPublicKeyCallBack:" + jsonStr);
            popAndExecMessageTarget(jsonStr);
        }

        @JavascriptInterface
        public void getBalanceCallBack(String jsonStr) {
            Log.i("getBalanceCallBack", jsonStr);
            popAndExecMessageTarget(jsonStr);
        }

        @JavascriptInterface
        public void getAccountCallBack(String jsonStr) {
            // Only the method name is logged, not the payload.
            Log.i("getAccountCallBack", "getAccountCallBack:");
            popAndExecMessageTarget(jsonStr);
        }

        @JavascriptInterface
        public void signMessageCallBack(String jsonStr) {
            Log.i("signMessageCallBack", "signMessageCallBack:" + jsonStr);
            popAndExecMessageTarget(jsonStr);
        }

        @JavascriptInterface
        public void signPsbtCallBack(String jsonStr) {
            // Same pop as the other callbacks; the PSBT payload is not logged.
            Log.i("signPsbtCallBack", "signPsbtCallBack:");
            popAndExecMessageTarget(jsonStr);
        }

        @JavascriptInterface
        public void signTAMessageCallBack(String jsonStr) {
            Log.i("signTAMessageCallBack-----", jsonStr);
            popAndExecMessageTarget(jsonStr);
        }

        @JavascriptInterface
        public void openBtcPayForSignedPsbtCallBack(String jsonStr) {
            // Pops the reply, then closes this page.
            Log.i("openBtcPayForSignedPsbtCallBack", jsonStr);
            popAndExecMessageTarget(jsonStr);
            finish();
        }
        
        @JavascriptInterface
        public void pushPsbtCallBack(String jsonStr) {
            Log.i("pushPsbtCallBack", jsonStr);
            popAndExecMessageTarget(jsonStr);
        }

        @JavascriptInterface
        public void requestAccountsCallBack(String jsonStr) {
            Log.i("requestAccountsCallBack", jsonStr);
            popAndExecMessageTarget(jsonStr);
        }

        @JavascriptInterface
        public void getLNAccountCallBack(String jsonStr) {
            Log.i("getLNAccountCallBack", jsonStr);
            popAndExecMessageTarget(jsonStr);
        }

        @JavascriptInterface
        public void getLNBalanceCallBack(String jsonStr) {
            Log.i("getLNBalanceCallBack", jsonStr);
            popAndExecMessageTarget(jsonStr);
        }

        @JavascriptInterface
        public void getLNTokenListCallBack(String jsonStr) {
            Log.i("getLNTokenListCallBack", jsonStr);
            popAndExecMessageTarget(jsonStr);
        }

        @JavascriptInterface
        public void getLNNFTListCallBack(String jsonStr) {
            Log.i("getLNNFTListCallBack", jsonStr);
            popAndExecMessageTarget(jsonStr);
        }

        @JavascriptInterface
        public void assetsDetailByIdCallBack(String jsonStr) {
            Log.i("assetsDetailByIdCallBack", jsonStr);
            popAndExecMessageTarget(jsonStr);
        }

        @JavascriptInterface
        public void nftDetailByIdCallBack(String jsonStr) {
            Log.i("nftDetailByIdCallBack", jsonStr);
            popAndExecMessageTarget(jsonStr);
        }

        @JavascriptInterface
        public void lnSendSatsCallBack(String jsonStr) {
            // Pops the reply for the queued send request, then closes this page.
            Log.i("lnSendSatsCallBack", jsonStr);
            popAndExecMessageTarget(jsonStr);
            finish();
        }

        @JavascriptInterface
        public void lnSendTokenCallBack(String jsonStr) {
            Log.i("lnSendTokenCallBack", jsonStr);
            popAndExecMessageTarget(jsonStr);
            finish();
        }

        @JavascriptInterface
        public void lnSendNFTCallBack(String jsonStr) {
            Log.i("lnSendNFTCallBack", jsonStr);
            popAndExecMessageTarget(jsonStr);
            finish();
        }


        @JavascriptInterface
        public void setUnlockPassword(String jsonStr) {
            // Opens SetUnlockActivity with 0 as its second argument; the page's argument is
            // ignored.
            SetUnlockActivity.start(context, 0);
        }

        @JavascriptInterface
        public void syncH5PasswordToApp(String json) {
            // Expects {"callback": name, "password": text}, where missing keys read as "". It
            // saves the password through SecurePasswordStore and answers window.<callback> with
            // the string form of {"success":true} or {"success":false,"msg":"save password
            // failed"}. Malformed JSON returns without any answer.
            try {
                JSONObject jsonObject = getJSONObject(json);
                if (jsonObject == null) return;

                String callbackName = jsonObject.optString("callback");
                String plainPassword = jsonObject.optString("password");

                // 用 SecurePasswordStore 保存密码
                boolean saved = SecurePasswordStore.savePassword(context, plainPassword);

                JSONObject resp = new JSONObject();
                resp.put("success", saved);
                if (!saved) {
                    resp.put("msg", "save password failed");
                }
                callJsonStringCallback(callbackName, resp);

            } catch (Exception e) {
                Log.e(TAG, "syncH5PasswordToApp error", e);
            }
        }

        @JavascriptInterface
        public void getPassword(String json) {
            try {
                JSONObject jsonObject = getJSONObject(json);
                if (jsonObject == null) return;

                String callbackName = jsonObject.optString("callback");

                // Reads the stored password. A null or empty result counts as not found, and the
                // reply is {"success":false,"data":"","msg":"password not found"}; otherwise data
                // holds the password.
                String password = SecurePasswordStore.getPassword(context);

                JSONObject resp = new JSONObject();
                boolean success = !TextUtils.isEmpty(password);

                resp.put("success", success);
                resp.put("data", success ? password : "");
                if (!success) {
                    resp.put("msg", "password not found");
                }

                callJsonStringCallback(callbackName, resp);

            } catch (Exception e) {
                Log.e(TAG, "getPassword error", e);
            }
        }

        /**
         * Sends body as a string argument. For callback cb and body {"success":true}, the page
         * runs window.cb("{\"success\":true}") and must JSON.parse the argument itself. It is
         * posted to the WebView's thread because this is called from the bridge thread. An empty
         * callback name or a null body sends nothing.
         */
        private void callJsonStringCallback(String callbackName, JSONObject body) {
            if (TextUtils.isEmpty(callbackName) || body == null) return;

            // 把 body 当作字符串参数传回 H5，避免在 JS 拼 JSON 引起语法问题
            String escaped = JSONObject.quote(body.toString());

            webView.post(() -> webView.evaluateJavascript(
                    "window." + callbackName + "(" + escaped + ")",
                    null
            ));
        }


        @JavascriptInterface
        public void updateWalletCount(String jsonStr) throws JSONException {
            // Expects {"count": int} and stores it through SPUtils. A missing or non-numeric count
            // makes getInt throw, and malformed JSON gives a null object, so nothing is stored in
            // either case.
            JSONObject jsonObject = getJSONObject(jsonStr);
            int count = jsonObject.getInt("count");
            SPUtils.getInstance(context).updateWalletCount(count);
        }


        @JavascriptInterface
        public void setUnlockPasswordEnabledToApp(String jsonStr) throws JSONException {
            // Expects {"enabled": bool}. Enabling when no gesture is saved opens SetUnlockActivity
            // and changes nothing here. Enabling with a saved gesture turns the flag on.
            JSONObject jsonObject = getJSONObject(jsonStr);
            boolean enabled = jsonObject.getBoolean("enabled");

            if (enabled && !GesturePasswordStore.hasGesturePassword(context)) {
                SetUnlockActivity.start(context, 0);
                return;
            }

            if (enabled) {
                GesturePasswordStore.setGestureEnabled(context, true);
            } else {
                // Disabling clears the stored gesture and then asks the page to clear its own
                // copy, but only if window.clearH5Password is defined.
                GesturePasswordStore.clearGesturePassword(context);
                webView.post(() ->
                        webView.evaluateJavascript(
                                "window.clearH5Password && window.clearH5Password()",
                                null
                        )
                );
            }

        }

        @JavascriptInterface
        public String getAppVersion() {
            // Returned to JavaScript synchronously as the installed versionName; lookup failures
            // give "".
            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                return packageInfo.versionName;
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        /**
         * Returns a fixed mainnet base URL string synchronously; nothing here switches it by
         * build.
         */
        @JavascriptInterface
        public String getNetWorkUrl() {
            // 正式网
            return "https://app-mainnet.wallet-host.example";
        }

        /**
         * 返回当前调用方。
         * - Play Google flavor： "Android-google"
         * - 其它 flavor： "Android"
         */
        @JavascriptInterface
        public String getAppChannel() {
            // Returns synchronously. The channel string depends on the flavor check in Utils.
            if (Utils.isGoogleFlavor(getApplicationContext())) {
                return "Android-google";
            }
            return "Android";
        }

        @JavascriptInterface
        public void openWebView(String jsonStr) throws JSONException {
            // Expects {"url","title"} and an optional open_in_sys_browser flag. url and title are
            // both required: getString throws for either one missing, and malformed JSON gives a
            // null object, so the error goes back out of the bridge call.
            JSONObject jsonObject = getJSONObject(jsonStr);
            String url = jsonObject.getString("url");
            String title = jsonObject.getString("title");
            // When the flag is true, an ACTION_VIEW intent hands the URL to an outside app such as
            // a browser. Otherwise it opens in H5Activity inside this app.
            if(jsonObject.has("open_in_sys_browser") && jsonObject.getBoolean("open_in_sys_browser")){
                Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }else{
                H5Activity.start(context, url, title);
            }
        }

        @JavascriptInterface
        public void openDiscover(String jsonStr) throws JSONException {
            // Needs the same url and title keys as openWebView and always opens DiscoverActivity.
            JSONObject jsonObject = getJSONObject(jsonStr);
            String url = jsonObject.getString("url");
            String title = jsonObject.getString("title");
            DiscoverActivity.start(context, url, title);
        }

        @JavascriptInterface
        public void scanQRCode(String jsonStr) throws JSONException {
            // Both callback names are required. They are saved in the same UI-thread runnable that
            // launches the scanner, so they are set before any result can return. A second scan
            // request overwrites the first one's names.
            JSONObject jsonObject = getJSONObject(jsonStr);
            final String successCallback = jsonObject.getString("successCallback");
            final String errorCallback = jsonObject.getString("errorCallback");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 创建启动二维码扫描活动的 Intent
                    Intent intent = new Intent(BaseWebViewActivity.this, QRScannerActivity.class);
                    // 启动二维码扫描活动，并期待得到扫描结果
                    startActivityForResult(intent, REQUEST_SCAN_QR_CODE);
                    mSuccessCallback = successCallback;
                    mErrorCallback = errorCallback;
                }
            });
        }

        @JavascriptInterface
        public void verifyGesturePassword(String jsonStr) throws JSONException {
            // Requires successCallback. When the gesture is confirmed, the dialog closes and
            // window.<successCallback>() runs with no arguments; there is no failure callback.
            JSONObject jsonObject = getJSONObject(jsonStr);
            final String successCallback = jsonObject.getString("successCallback");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 显示手势密码确认对话框
                    final GestureConfirmDialog gestureDialog = new GestureConfirmDialog(context);
                    gestureDialog.setOnPasswordConfirmListener(new OnPasswordConfirmListener() {
                        @Override
                        public void onPasswordConfirm(String password) {
                            gestureDialog.dismiss();
                            webView.post(() ->
                                    webView.evaluateJavascript(
                                            "window." + successCallback + "()",
                                            null
                                    )
                            );
                        }
                    });
                    gestureDialog.show();
                    
                }
            });


        }


        @JavascriptInterface
        public boolean logError(String errorMessage) {
            AppTelemetry.getInstance().handleLegacyError(errorMessage);
            return true;
        }

        // 处理 App Telemetry envelope
        @JavascriptInterface
        public void telemetry(String payload) {
            // The envelope is passed to AppTelemetry as raw text, without parsing here.
            AppTelemetry.getInstance().handleBridgeEnvelope(payload);
        }

        // 获取日志文件路径
        @JavascriptInterface
        public String getLogFilePath() {
            // Returns the log file's absolute path synchronously, or "" on failure.
            try {
                File logFile = LogFileUtil.getLogFile(context);
                return logFile.getAbsolutePath();
            } catch (Exception e) {
                Log.e("getLogFilePath", "获取日志路径失败", e);
                return "";
            }
        }

        // 获取日志目录路径
        @JavascriptInterface
        public String getLogDirectoryPath() {
            // Returns the log directory path synchronously, or "" on failure.
            try {
                return LogFileUtil.getLogDirectoryPath(context);
            } catch (Exception e) {
                Log.e("getLogDirectoryPath", "获取日志目录失败", e);
                return "";
            }
        }

        // 分享日志文件（系统分享）
        @JavascriptInterface
        public void shareLogFile() {
            // Same share flow as upLoadLog, with the same missing-file and failure toasts, but it
            // takes no argument and logs nothing on success.
            runOnUiThread(() -> {
                try {
                    File logFile = LogFileUtil.getLogFile(context);

                    if (!logFile.exists()) {
                        Toast.makeText(context, "日志文件不存在", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // 使用FileProvider获取文件URI
                    Uri fileUri = FileProvider.getUriForFile(
                            context,
                            context.getPackageName() + ".fileprovider",
                            logFile
                    );

                    // 创建分享Intent
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                            "App Log - " + DateFormat.format("yyyy-MM-dd", new Date()));

                    // 添加读取权限
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // 启动分享Activity
                    Intent chooser = Intent.createChooser(shareIntent, "分享日志文件");
                    startActivity(chooser);

                } catch (Exception e) {
                    Log.e("shareLogFile", "分享日志文件失败", e);
                    Toast.makeText(context, "分享失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }

        // 复制日志路径到剪贴板
        @JavascriptInterface
        public void copyLogPathToClipboard() {
            // Copies the absolute log path as a plain-text clip labelled "Log File Path" and shows
            // it in a long toast.
            runOnUiThread(() -> {
                try {
                    File logFile = LogFileUtil.getLogFile(context);
                    String logPath = logFile.getAbsolutePath();

                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                            context.getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText(
                            "Log File Path", logPath);
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(context, "日志路径已复制: " + logPath, Toast.LENGTH_LONG).show();

                } catch (Exception e) {
                    Log.e("copyLogPathToClipboard", "复制路径失败", e);
                    Toast.makeText(context, "复制失败", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        public void nativeHttpGet(String jsonStr) {
            // Expects {"url", optional "params" object, "successCallback", "errorCallback"}. The
            // request runs through OkHttpManager, and replies call the named global functions. A
            // missing url or malformed JSON is only logged, and the page gets no callback.
            Log.i(TAG,"httpGet:"+jsonStr);
            try {
                JSONObject jso = new JSONObject(jsonStr);
                final String url = jso.getString("url");
                final String successCallback = jso.optString("successCallback");
                final String errorCallback = jso.optString("errorCallback");
                Map<String, String> params = null;
                // Each params value becomes a string through optString, so {"a":1,"b":true} gives
                // a="1" and b="true".
                if (jso.has("params")) {
                    JSONObject paramsObject = jso.getJSONObject("params");
                    params = new HashMap<>();
                    for (Iterator<String> it = paramsObject.keys(); it.hasNext(); ) {
                        String key = it.next();
                        params.put(key, paramsObject.optString(key));
                    }
                }
                OkHttpManager.getInstance().get(url, params, new HttpCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Log.i(TAG,"httpGet:"+result);
                        // The body is passed as a quoted JS string literal, so the page receives
                        // text, not a parsed object.
                        String stringResult = JSONObject.quote(result);
                        Log.i(TAG,"httpGet:"+stringResult);
                        webView.evaluateJavascript(successCallback+"("+stringResult+")", null);
                    }
                    @Override
                    public void onError(int code, String error) {
                        Log.i(TAG,"httpGet:"+code+"  "+error);
                        // Apostrophes and newlines are removed. For 403, 404 and 500 the message
                        // is then replaced by status text plus the URL, so a 404 for url u gives
                        // "404-Not Found:u"; other codes keep the cleaned message.
                        String error2 = error.replace("'", "").replace("\n", "");
                        if (code==403){
                            error2="403-forbidden:"+url;
                        }else if (code==404){
                            error2="404-Not Found:"+url;
                        }else if(code==500){
                            error2="500-Internal Server Error:"+url;
                        }
                        webView.evaluateJavascript(errorCallback+"("+JSONObject.quote(error2)+")", null);
                    }
                });
            } catch (JSONException e) {
                Log.e(TAG,"Error",e);
            }
        }


        @JavascriptInterface
        public void nativeHttpPost(String jsonStr) {
            // The "params" value is sent as the JSON request body and must be present. Success is
            // handled as in nativeHttpGet.
            Log.i(TAG,"httpPost:"+jsonStr);
            try {
                JSONObject jso = new JSONObject(jsonStr);
                String url = jso.getString("url");
                String jsonBody = jso.getString("params");
                final String successCallback = jso.optString("successCallback");
                final String errorCallback = jso.optString("errorCallback");
                OkHttpManager.getInstance().postJson(url, jsonBody, new HttpCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Log.i(TAG,"httpPost:"+result);
                        String stringResult = JSONObject.quote(result);
                        Log.i(TAG,"httpPost:"+stringResult);
                        webView.evaluateJavascript(successCallback+"("+stringResult+")", null);
                    }
                    @Override
                    public void onError(int code, String error) {
                        Log.i(TAG,"httpPost:"+code+"  "+error);
                        // Errors reach the page as "code_message": code 500 with message "oops"
                        // gives "500_oops".
                        error = error.replace("'", "").replace("\n", "");
                        webView.evaluateJavascript(errorCallback+"("+JSONObject.quote(code+"_"+error)+")", null);
                    }
                });
            } catch (JSONException e) {
                Log.e(TAG,"Error",e);
            }
        }

        @JavascriptInterface
        public void getBiometryType(String jsonStr) {
            try {
                // Only strong (Class 3) biometrics count. BIOMETRIC_SUCCESS gives "touchID"; any
                // other status, such as no hardware or nothing enrolled, gives "none". The value
                // is a fixed label, not the kind of sensor.
                JSONObject jsonObject = getJSONObject(jsonStr);
                String callbackName = jsonObject.optString("callback");

                BiometricManager biometricManager = BiometricManager.from(context);
                // 检查生物识别是否可用 - 明确指定Class 3（强生物识别）
                int canAuthenticate = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
                boolean isBiometricAvailable = (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS);
                
                String biometryType = isBiometricAvailable ? "touchID" : "none";

                // 在主线程中调用 JavaScript 回调，并将结果作为参数传递
                if (!TextUtils.isEmpty(callbackName)) {
                    runOnUiThread(() -> {
                        webView.evaluateJavascript(callbackName + "('" + biometryType + "')", null);
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "getBiometryType error", e);
            }
        }

        @JavascriptInterface
        public void biometricAuthUser(String jsonStr) {
            try {
                JSONObject jsonObject = getJSONObject(jsonStr);
                // The prompt is built and started on the UI thread with this Activity as host. The
                // callback receives a single-quoted JSON string: '{"success":true}' after success,
                // or '{"success":false,"error":...}' after an error. Tapping the cancel button
                // also arrives through onAuthenticationError, so it gives success false.
                String callbackName = jsonObject.optString("callback");

                // 这个方法应该在Activity中执行，这里只是触发Activity的生物识别认证
                runOnUiThread(() -> {
                    try {
                        // 创建生物识别认证回调
                        Executor executor = ContextCompat.getMainExecutor(context);
                        BiometricPrompt biometricPrompt = new BiometricPrompt(BaseWebViewActivity.this, executor,
                                new BiometricPrompt.AuthenticationCallback() {
                                    @Override
                                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                                        super.onAuthenticationError(errorCode, errString);
                                        JSONObject response = new JSONObject();
                                        try {
                                            response.put("success", false);
                                            response.put("error", errString.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        
                                        // 调用回调并传递结果
                                        if (!TextUtils.isEmpty(callbackName)) {
                                            // Apostrophes are escaped so the error text cannot end
                                            // the single-quoted argument; can't becomes can\'t.
                                            webView.evaluateJavascript(callbackName + "('" + response.toString().replace("'", "\\'") + "')", null);
                                        }
                                    }

                                    @Override
                                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                                        super.onAuthenticationSucceeded(result);
                                        
                                        // 保存生物识别认证结果到 SharedPreferences
                                        SPUtils.getInstance(context).setBiometricAuthEnabled(true);

                                        JSONObject response = new JSONObject();
                                        try {
                                            response.put("success", true);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        
                                        // 调用回调并传递结果
                                        if (!TextUtils.isEmpty(callbackName)) {
                                            webView.evaluateJavascript(callbackName + "('" + response.toString() + "')", null);
                                        }
                                    }

                                    @Override
                                    public void onAuthenticationFailed() {
                                        // A single unmatched attempt is not final: the prompt
                                        // stays open and nothing is sent, so the page hears only
                                        // about success or a terminal error.
                                        super.onAuthenticationFailed();
                                    }
                                });

                        // 设置生物识别认证信息
                        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                                .setTitle(context.getString(R.string.biometric_prompt_title))
                                .setSubtitle(context.getString(R.string.biometric_prompt_subtitle))
                                .setNegativeButtonText(context.getString(R.string.cancel))
                                .build();

                        // 执行生物识别认证
                        biometricPrompt.authenticate(promptInfo);

                    } catch (Exception e) {
                        // Errors while creating or starting the prompt are also reported to the
                        // page, as success false with the exception message.
                        Log.e(TAG, "biometricAuthUser error", e);
                        
                        // 错误情况下也要调用回调
                        JSONObject errorResponse = new JSONObject();
                        try {
                            errorResponse.put("success", false);
                            errorResponse.put("error", e.getMessage());
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        
                        if (!TextUtils.isEmpty(callbackName)) {
                            webView.evaluateJavascript(callbackName + "('" + errorResponse.toString().replace("'", "\\'") + "')", null);
                        }
                    }
                });

            } catch (Exception e) {
                // Errors before the UI-thread work, such as a null object from malformed JSON, are
                // only logged, and the page gets no reply.
                Log.e(TAG, "biometricAuthUser parse error", e);
            }
        }

        /**
         * 取消生物识别登录功能（本地清除）：
         * - 仅关闭本地 SharedPreferences 中的开关
         */
        @JavascriptInterface
        public void disableBiometricAuth(String jsonStr) {
            // 直接本地方式关闭，无需 JSON 参数
            SPUtils.getInstance(context).setBiometricAuthEnabled(false);
        }

        /**
         * 获取原生WebView网络类型
         * @return 永远返回0
         */
        @JavascriptInterface
        public int getNetWorkType() {
            // Always returns 0, synchronously.
            return 0;
        }

    }

}
