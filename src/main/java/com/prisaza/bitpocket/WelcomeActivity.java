/*
 * Runs the launch screen, showing terms text with a tappable terms link. After a two-second timer
 * or a tap on the enter button, it routes the user onward. On Android 10 and older it stops at a
 * dialog whose only button closes this screen. Otherwise it opens the gesture check when a gesture
 * lock is enabled, or MainActivity directly, and then finishes itself. The timer is cancelled on a
 * manual tap and in onDestroy, so a cancelled or destroyed screen gets no late onFinish call.
 */
package com.prisaza.bitpocket;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.prisaza.bitpocket.utils.GesturePasswordStore;
import com.prisaza.bitpocket.utils.Utils;

public class WelcomeActivity extends BaseActivity {
    /**
     * Kept in a field so enterApp and onDestroy can cancel it.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 隐藏ActionBar（如果存在）
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        
        setContentView(R.layout.activity_welcome);

        setupTermsText();
        
        // 设置按钮点击事件
        ImageView enterButton = findViewById(R.id.enter_button);
        enterButton.setOnClickListener(v -> enterApp());
        
        // 开始倒计时
        startCountdown();
    }
    
    /**
     * 设置条款和隐私链接
     */
    private void setupTermsText() {
        // 获取字符串资源
        String fullText = getString(R.string.terms_text);
        String clickablePart = getString(R.string.terms_of_use);
        
        // 获取TextView
        TextView tvTerms = findViewById(R.id.terms_container);
        
        // 创建SpannableString来设置可点击部分
        SpannableString spannableString = new SpannableString(fullText);
        
        // 设置点击效果
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Utils.openTermsOfService(WelcomeActivity.this);
            }
        };
        
        // 找到需要设置点击效果的文本位置
        int startIndex = fullText.indexOf(clickablePart);
        int endIndex = startIndex + clickablePart.length();
        // 设置点击效果
        spannableString.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        // 设置文本颜色（可选，让链接看起来像链接）
        int linkColor = getColor(R.color.link_color);
        // The same range gets the link colour, and the TextView also needs the LinkMovementMethod
        // set below, or taps never reach the ClickableSpan.
        spannableString.setSpan(new ForegroundColorSpan(linkColor), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 设置到TextView
        tvTerms.setText(spannableString);
        
        // 启用链接点击
        tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    /**
     * Runs autoEnter once after 2000 ms; the 1000 ms tick interval only calls the empty onTick.
     */
    private void startCountdown() {
        // 创建2秒倒计时
        countDownTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            
            @Override
            public void onFinish() {
                // 倒计时结束，自动进入应用
                autoEnter();
            }
        };
        countDownTimer.start();
    }
    
    /**
     * 自动进入应用（倒计时结束）
     * 根据是否开启了手势密码，决定跳转到 SetUnlockActivity 还是 MainActivity
     */
    private void autoEnter() {
        //版本检查
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            // VERSION_CODES.Q is API 29, so devices on API 29 or lower get this non-cancelable
            // dialog and no navigation.
            new AlertDialog.Builder(this)
                .setTitle(getString(R.string.system_version_not_supported))
                .setMessage(getString(R.string.system_version_not_supported_msg))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
            return;
        }
        //应用锁判断
        if (GesturePasswordStore.isGestureEnabled(this)) {
            // Mode 1 opens SetUnlockActivity as a verification screen rather than a setup screen.
            SetUnlockActivity.start(this, 1);
        } else {
            Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
            startActivity(intent);
        }
        // Finishing removes the launch screen so Back does not return to it.
        finish();
    }
    
    /**
     * 手动点击进入应用
     */
    private void enterApp() {
        // 停止倒计时
        if (countDownTimer != null) {
            // Cancelling first keeps the timer's onFinish from calling autoEnter a second time.
            countDownTimer.cancel();
        }
        autoEnter();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 清理倒计时
        if (countDownTimer != null) {
            // Stops a pending timer so onFinish cannot run on a destroyed activity.
            countDownTimer.cancel();
        }
    }
}
