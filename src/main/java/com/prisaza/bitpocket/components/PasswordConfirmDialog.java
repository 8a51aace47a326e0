/*
 * Asks the user to confirm their identity in a centred dialog offering three routes: a typed
 * password, a stored gesture or a strong biometric. A typed, trimmed, non-empty password goes to
 * OnPasswordConfirmListener while the dialog stays open, so the listener decides whether to close
 * it or call showErrorMessage. The gesture route opens GestureConfirmDialog; on a match it posts
 * EVENT_BUS_GESTURE_SUCCESS on EventBus and dismisses both dialogs. The biometric route starts by
 * itself during onCreate when it is switched on in SPUtils and the device supports it. On success
 * it calls OnBiometricSuccessListener and dismisses the dialog.
 */
package com.prisaza.bitpocket.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.prisaza.bitpocket.R;
import com.prisaza.bitpocket.config.Constants;
import com.prisaza.bitpocket.utils.GesturePasswordStore;
import com.prisaza.bitpocket.utils.SPUtils;

import java.util.concurrent.Executor;

import org.greenrobot.eventbus.EventBus;

public class PasswordConfirmDialog extends Dialog {
    private String correctPassword = "";
    private OnPasswordConfirmListener onPasswordConfirmListener;
    private OnBiometricSuccessListener onBiometricSuccessListener;
    private EditText passwordInput;
    private TextView errorMessage;
    private TextView confirmButton;
    private TextView fingerprintButton;
    /**
     * Needed by BiometricPrompt; it stays null when the dialog is built from a context that is not
     * a FragmentActivity, which turns biometrics off.
     */
    private FragmentActivity fragmentActivity;
    
    
    public interface OnBiometricSuccessListener {
        void onBiometricSuccess();
    }
    
    public PasswordConfirmDialog(Context context) {
        super(context);
        if (context instanceof FragmentActivity) {
            this.fragmentActivity = (FragmentActivity) context;
        }
    }
    
    public PasswordConfirmDialog(FragmentActivity activity) {
        super(activity);
        this.fragmentActivity = activity;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutInflater.from(getContext())
            .inflate(R.layout.dialog_password_confirm, null));
        
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            
            window.setLayout(
                (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.9),
                ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        
        // initViews runs the biometric check, so the prompt is requested before the click
        // listeners and the keyboard are set up; its callbacks arrive later.
        initViews();
        setupClickListeners();
        
        showSoftKeyboard();
    }
    
    private void initViews() {
        passwordInput = findViewById(R.id.et_password);
        errorMessage = findViewById(R.id.tv_error_message);
        confirmButton = findViewById(R.id.btn_confirm_password);
        fingerprintButton = findViewById(R.id.tv_fingerprint);
        
        // 检查生物认证状态
        checkAndShowBiometricButton();
    }
    
    private void setupClickListeners() {
        confirmButton.setOnClickListener(v -> handlePasswordConfirm());
            findViewById(R.id.iv_close).setOnClickListener(v -> handlePasswordCancel());
        
        findViewById(R.id.tv_gesture).setOnClickListener(v -> handleGestureVerify());
        
        // 指纹按钮点击事件 - 触发生物识别
        if (fingerprintButton != null) {
            // Tapping the fingerprint button starts a new prompt, for example after the automatic
            // one was cancelled.
            fingerprintButton.setOnClickListener(v -> triggerBiometricAuth());}
        
        // The keyboard's Done key takes the same path as the confirm button; returning true
        // consumes the action.
        passwordInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                handlePasswordConfirm();
                return true;
            }
            return false;
        });
        
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears a shown error, including one the caller set through
                // showErrorMessage.
                hideErrorMessage();
            }
            
            @Override
            public void afterTextChanged(Editable s) {}
        });
        
        // Back and outside taps are ignored, so the dialog closes through the close icon, a
        // gesture match, a biometric success or a dismiss from the listener.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
    
    private void handlePasswordConfirm() {
        // Spaces around the input are trimmed: "  abc " becomes "abc", and input made only of
        // spaces counts as empty.
        String inputPassword = passwordInput.getText().toString().trim();
        
        if (TextUtils.isEmpty(inputPassword)) {
            // Empty input never reaches the listener.
            showErrorMessage("Please enter password");
            return;
        }
        
        hideSoftKeyboard();
        
        if (onPasswordConfirmListener != null) {
            // Nothing is checked or dismissed here; the listener owns validation and closing.
            onPasswordConfirmListener.onPasswordConfirm(inputPassword);
        }
    }
    
    private void handlePasswordCancel() {
        hideSoftKeyboard();
        dismiss();
    }
    
    private void handleGestureVerify() {
        hideSoftKeyboard();
        
        // Both a saved gesture and the enabled flag are required; otherwise a toast is shown and
        // no gesture dialog opens.
        if (!GesturePasswordStore.hasGesturePassword(getContext()) || !GesturePasswordStore.isGestureEnabled(getContext())) {
            Toast.makeText(getContext(), getContext().getString(R.string.gesture_not_set), Toast.LENGTH_SHORT).show();
            return;
        }
        
        GestureConfirmDialog gestureDialog = new GestureConfirmDialog(getContext());
        gestureDialog.setOnPasswordConfirmListener(new OnPasswordConfirmListener() {
            @Override
            public void onPasswordConfirm(String password) {
                // On a gesture match the result goes out over EventBus instead of
                // OnPasswordConfirmListener, and then both dialogs close.
                gestureDialog.dismiss();
                Message message =  Message.obtain();
                message.what = Constants.EVENT_BUS_GESTURE_SUCCESS;
                EventBus.getDefault().post(message);
                dismiss();
            }
        });
        gestureDialog.show();
    }
    
    public void showErrorMessage(String message) {
        // Public so the password listener can report a wrong password; it works only after
        // onCreate has bound errorMessage.
        errorMessage.setText(message);
        errorMessage.setVisibility(View.VISIBLE);
    }
    
    private void hideErrorMessage() {
        errorMessage.setVisibility(View.GONE);
    }
    
    private void showSoftKeyboard() {
        // Posting defers focus and showSoftInput until the input is attached to the shown window,
        // since a keyboard request made directly in onCreate may be ignored.
        passwordInput.post(() -> {
            passwordInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) 
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // SHOW_IMPLICIT marks the request as not started by the user, so the system may
                // decline it.
                imm.showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }
    
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) 
            getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The null check covers calls made before onCreate has bound the input.
        if (imm != null && passwordInput != null) {
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
        }
    }
    
    public void setCorrectPassword(String password) {
        this.correctPassword = password;
    }
    
    public void setOnPasswordConfirmListener(OnPasswordConfirmListener listener) {
        this.onPasswordConfirmListener = listener;
    }
    
    /**
     * The listener is read when authentication succeeds, so it may be set after show().
     */
    public void setOnBiometricSuccessListener(OnBiometricSuccessListener listener) {
        this.onBiometricSuccessListener = listener;
    }
    
    private void checkAndShowBiometricButton() {
        android.util.Log.d("PasswordConfirmDialog", "checkAndShowBiometricButton called");

        // 读取生物认证开关
        boolean isEnabled = SPUtils.getInstance(getContext()).isBiometricAuthEnabled();

        // 检查设备是否支持生物识别
        BiometricManager biometricManager = BiometricManager.from(getContext());
        // BIOMETRIC_STRONG restricts the check to sensors in the strong class.
        int canAuthenticate = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        android.util.Log.d("PasswordConfirmDialog", "isEnabled: " + isEnabled + ", canAuthenticate: " + canAuthenticate);
        // Only BIOMETRIC_SUCCESS counts; other status codes, such as no enrolled biometrics or no
        // hardware, hide the button and skip the prompt. On success the prompt opens automatically
        // each time the dialog is created, without a tap on the button.
        if (isEnabled && canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS) {
            fingerprintButton.setVisibility(View.VISIBLE);
            android.util.Log.d("PasswordConfirmDialog", "Showing fingerprint button and triggering auth");
            // 自动触发生物识别弹窗
            triggerBiometricAuth();
        } else {
            fingerprintButton.setVisibility(View.GONE);
        }
    }

    /**
     * 触发生物识别
     */
    private void triggerBiometricAuth() {
        // Without a FragmentActivity no prompt can be built, so the call only logs a warning and
        // returns.
        if (fragmentActivity == null) {
            android.util.Log.w("PasswordConfirmDialog", "FragmentActivity is null, cannot trigger biometric");
            return;
        }

        // The main executor delivers callbacks on the UI thread, where dismiss and listener code
        // may touch views.
        Executor executor = ContextCompat.getMainExecutor(fragmentActivity);
        // The prompt info built below supplies a negative button text, which BiometricPrompt
        // requires when device credentials are not allowed; build() throws without it.
        BiometricPrompt biometricPrompt = new BiometricPrompt(fragmentActivity, executor,
                new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                // Errors include the user cancelling the prompt; the dialog stays open for
                // password or gesture entry.
                super.onAuthenticationError(errorCode, errString);
                // 不做处理，让用户可以选择输入密码
            }
            
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // 生物识别验证成功，触发成功回调
                if (onBiometricSuccessListener != null) {
                    // The biometric route never calls OnPasswordConfirmListener, so callers learn
                    // of success only through this listener.
                    onBiometricSuccessListener.onBiometricSuccess();
                }
                // 关闭对话框
                dismiss();
            }
            
            @Override
            public void onAuthenticationFailed() {
                // A non-matching sample keeps the system prompt open for another try, so nothing
                // is done here.
                super.onAuthenticationFailed();
                // 验证失败，可以继续尝试
            }
        });

        // 设置生物认证对话框
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(fragmentActivity.getString(R.string.biometric_prompt_title))
                .setSubtitle(fragmentActivity.getString(R.string.biometric_prompt_subtitle))
                .setNegativeButtonText(fragmentActivity.getString(R.string.cancel))
                .build();

        // 在FragmentActivity上显示生物识别
        biometricPrompt.authenticate(promptInfo);
        }
    }
