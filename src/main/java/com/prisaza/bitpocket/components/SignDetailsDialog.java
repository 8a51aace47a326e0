/*
 * Shows a full-width, bottom-anchored sheet with a wallet address and content to sign, and runs
 * the confirm listener only after a password or biometric check passes. A confirm click opens a
 * new PasswordConfirmDialog. An entered password is posted on EventBus as a Message whose target
 * handler, if the message is sent back, passes msg.obj to verifyPassword. A CHECKPWD_CALLBACK
 * event reaching onMessageEvent or a biometric success also ends in verifyPassword, where the
 * string "true" is the only success. EventBus registration follows onStart and the dismiss
 * listener, and the setters have no effect until onCreate has found the views.
 */
package com.prisaza.bitpocket.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.prisaza.bitpocket.R;
import com.prisaza.bitpocket.config.Constants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 签名详情弹窗
 * 功能：
 * 1. 显示待签名的消息内容
 * 2. 提供确认按钮响应用户确认操作
 * 3. 提供关闭按钮和取消操作
 */
public class SignDetailsDialog extends Dialog {


     /**
      * Found in initViews during onCreate and null before it, which is why the public setters
      * check for null.
      */
     private TextView walletAddressText;
     private TextView signContentText;
     private TextView confirmButton;
     private ImageView closeButton;

     /**
      * Shown in place of signContentText when the sign content looks like HTML.
      */
     private WebView webView;


    // 回调接口
    public interface OnConfirmClickListener {
        void onConfirm();
    }

    public interface OnCloseClickListener {
        void onClose();
    }

    /**
     * Either listener may be unset, so each call site checks for null first.
     */
    private OnConfirmClickListener onConfirmClickListener;
    private OnCloseClickListener onCloseClickListener;


    /**
     * A FragmentActivity context is kept so the password dialog can be built from it; any other
     * context leaves fragmentActivity null.
     */
    public SignDetailsDialog(Context context) {
        super(context);

        // 检查context是否包含FragmentActivity
        if (context instanceof FragmentActivity) {
            this.fragmentActivity = (FragmentActivity) context;
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 移除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 设置布局
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent, so the layout's root size is not applied; the
        // window.setLayout call below sets the width and height instead.
        View view = inflater.inflate(R.layout.dialog_sign_details, null);
        setContentView(view);

        // 设置窗口属性
        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the layout draw its own shape instead of the
            // default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // 设置窗口大小和位置
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }

        // Must run before setupClickListeners, which attaches listeners to the views this finds.
        initViews();
        setupClickListeners();

        // 添加关闭监听
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                EventBus.getDefault().unregister(SignDetailsDialog.this);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on every show, paired with the unregister in the dismiss listener: the same
        // dialog is shown again for each signing. While the dialog is registered,
        // CHECKPWD_CALLBACK events reach onMessageEvent.
        EventBus.getDefault().register(this);
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        walletAddressText = findViewById(R.id.tv_wallet_address);
        signContentText = findViewById(R.id.tv_sign_content);
        // Lets long plain-text content scroll inside the TextView instead of being cut off.
        signContentText.setMovementMethod(new ScrollingMovementMethod()); // 启用滚动
        confirmButton = findViewById(R.id.btn_confirm);
        closeButton = findViewById(R.id.iv_close);
        webView = findViewById(R.id.webView);

        // 配置WebView基本设置
        webView.getSettings().setJavaScriptEnabled(false); // 禁用JavaScript
        webView.setVerticalScrollBarEnabled(false); // 禁用垂直滚动条
        webView.setHorizontalScrollBarEnabled(false); // 禁用水平滚动条
    }

    /**
     * 设置点击事件监听器
     */
    private void setupClickListeners() {
        // 确认按钮点击事件
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The confirm listener does not fire here. It runs only after verifyPassword receives
                // "true" from the password or biometric path.
                showPasswordConfirmDialog();
            }
        });

        // 关闭按钮点击事件
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onClose fires only for the close icon, and it fires before dismiss.
                if (onCloseClickListener != null) {
                    onCloseClickListener.onClose();
                }
                dismiss();
            }
        });

        // 设置可取消（点击外部或返回键关闭）
        setCancelable(true);
        // Back key or outside touch dismisses without calling onClose, but the dismiss listener
        // still unregisters from EventBus.
        setCanceledOnTouchOutside(true);
    }

    /**
     * 设置钱包地址
     */
    public void setWalletAddress(String address) {
        if (walletAddressText != null) {
            walletAddressText.setText(address);
        }
    }

    /**
     * 设置签名内容
     */
    public void setSignContent(String content) {

        // Content counts as HTML only if it contains the literal "</div>", so "<div>hi</div>" goes
        // to the WebView while "<p>hi</p>" is shown as raw text. content must not be null because
        // contains is called on it.
        if (signContentText != null) {
            // 检查是否包含HTML内容
            if (content.contains("</div>")) {
                // 显示WebView，隐藏普通文本
                webView.setVisibility(View.VISIBLE);
                // Loaded with no base URL as UTF-8 HTML.
                signContentText.setVisibility(View.GONE);

                // 加载HTML内容
                    webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
            } else {
                // 显示普通文本，隐藏WebView
                signContentText.setText(content);
                // Each branch hides the other view, so only one form of the content is visible at
                // a time.
                webView.setVisibility(View.GONE);
                signContentText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 设置确认按钮点击监听器
     */
    public void setOnConfirmClickListener(OnConfirmClickListener listener) {
        this.onConfirmClickListener = listener;
    }

    /**
     * 设置关闭按钮点击监听器
     */
    public void setOnCloseClickListener(OnCloseClickListener listener) {
        this.onCloseClickListener = listener;
    }



    /**
     * Stays null when the constructor got a context that is not a FragmentActivity.
     */
    private FragmentActivity fragmentActivity; // 用于存储Activity实例

    /**
     * Null until the first confirm click. Later clicks replace it, and verifyPassword only touches
     * the latest one.
     */
    PasswordConfirmDialog passwordDialog;

    /**
     * Every confirm click creates a fresh PasswordConfirmDialog and overwrites the previous
     * reference. verifyPassword acts only on the latest one.
     */
    private void showPasswordConfirmDialog() {
        // 创建密码确认对话框，使用Activity上下文
        if (fragmentActivity != null) {
            passwordDialog = new PasswordConfirmDialog(fragmentActivity);
        } else {
            // 如果没有FragmentActivity，使用Context创建
            passwordDialog = new PasswordConfirmDialog(getContext());
        }

        // 设置密码确认监听器
        passwordDialog.setOnPasswordConfirmListener(new OnPasswordConfirmListener() {//【输入密码后的回调】
            @Override
            public void onPasswordConfirm(String password) {
                // 发送事件通知Activity进行密码验证
                Message message = Message.obtain(new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // Whatever string the receiver leaves in msg.obj before sending the
                        // message to its target is judged here, and only "true" passes.
                        String password = (String) msg.obj;
                        verifyPassword(password);
                    }
                });

                message.what = Constants.EVENT_BUS_BITPOCKET_CHECKPWD;
                message.obj = password;

                // This dialog is itself registered, but onMessageEvent ignores this code (1008)
                // and reacts only to the callback code (1009).
                EventBus.getDefault().post(message);
            }
        });

        // 设置生物识别成功监听器
        passwordDialog.setOnBiometricSuccessListener(() -> verifyPassword("true"));

        // 显示密码确认对话框
        passwordDialog.show();
    }

    /**
     * EventBus消息接收方法
     * 当收到验证结果时，根据结果执行相应操作
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Message message) {


        // Only CHECKPWD_CALLBACK is handled. Its obj is cast to String, and a null obj ends in the
        // failure branch.
        switch (message.what) {
            case Constants.EVENT_BUS_BITPOCKET_CHECKPWD_CALLBACK:

                verifyPassword((String) message.obj);

                break;
            default:break;
        }
    }

    /**
     * Reached from the message handler, from onMessageEvent and from the biometric listener, which
     * passes "true" directly. The match is exact and case-sensitive, so "True" or null fails.
     */
    void verifyPassword(String result){

        if ("true".equals(result)) {

            // 验证成功，执行原定的确认操作

            if (onConfirmClickListener != null) {
                // The caller's confirm action runs before dismiss, which also unregisters this
                // dialog from EventBus.
                onConfirmClickListener.onConfirm();
            }
            dismiss(); // 关闭签名详情弹窗

            // 关闭密码验证弹窗
            if (passwordDialog != null) {
                // The password dialog is closed last, after the sign dialog is gone.
                passwordDialog.dismiss();
            }

        } else {

            // 验证失败，显示错误信息
            if (passwordDialog == null) {
                // With no password dialog yet, for example when a callback arrives before any
                // confirm click, a Toast reports the failure.
                Toast.makeText(getContext(), getContext().getString(R.string.password_incorrect), Toast.LENGTH_SHORT).show();
            } else {
                // The password dialog is not dismissed here, so it stays up for another try.
                passwordDialog.showErrorMessage(getContext().getString(R.string.password_incorrect));
            }

        }

    }

}
