/*
 * Checks a drawn gesture against the one kept by GesturePasswordStore, in a centred dialog 90% of
 * the screen wide. A match hides the error line and passes the drawing to the optional
 * OnPasswordConfirmListener, leaving dismissal to that listener. A mismatch or a lock-view error
 * shows text in the error line and keeps the dialog open. The close icon dismisses the dialog
 * without any callback.
 */
package com.prisaza.bitpocket.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.prisaza.bitpocket.R;
import com.prisaza.bitpocket.utils.GesturePasswordStore;
import com.github.leondevlifelog.gesturelockview.GestureLockView;

public class GestureConfirmDialog extends Dialog {
    private OnPasswordConfirmListener onPasswordConfirmListener;
    private GestureLockView gestureLockView;
    private TextView errorMessage;
    private TextView gestureMsg;
    
    public GestureConfirmDialog(Context context) {
        super(context);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutInflater.from(getContext())
            .inflate(R.layout.dialog_gesture_confirm, null));
        
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            
            // The width is 90% of the screen width, truncated to an int: a screen 1080 px wide
            // gives 972 px.
            window.setLayout(
                (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.9),
                ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        
        initViews();
        setupClickListeners();
    }
    
    private void initViews() {
        gestureLockView = findViewById(R.id.ges_view);
        errorMessage = findViewById(R.id.tv_error_message);
        gestureMsg = findViewById(R.id.tv_gesture_msg);
    }
    
    private void setupClickListeners() {
        // Closing through the icon sends nothing to the listener.
        findViewById(R.id.iv_close).setOnClickListener(v -> handleGestureCancel());
        
        gestureLockView.setOnCheckPasswordListener(new GestureLockView.OnCheckPasswordListener() {
            @Override
            public void onSuccess(String password) {
                handleGestureSuccess(password);
            }

            @Override
            public void onError(String error) {
                showErrorMessage(error);
            }
        });
        
        // Back and outside taps are ignored, so only the close icon or a dismiss from the listener
        // ends the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
    
    private void handleGestureSuccess(String password) {
        // Each drawing is checked against the stored gesture, with no limit on attempts.
        boolean isValid = GesturePasswordStore.verifyGesturePassword(getContext(), password);
        
        if (isValid) {
            hideErrorMessage();
            if (onPasswordConfirmListener != null) {
                // The dialog does not dismiss itself on success; the listener must call dismiss to
                // close it.
                onPasswordConfirmListener.onPasswordConfirm(password);
            }
        } else {
            showErrorMessage(getContext().getString(R.string.gesture_error));
        }
    }
    
    private void handleGestureCancel() {
        dismiss();
    }
    
    /**
     * 显示错误信息
     */
    public void showErrorMessage(String message) {
        // errorMessage is bound in onCreate, so this works only after the dialog has been shown.
        errorMessage.setText(message);
        errorMessage.setVisibility(android.view.View.VISIBLE);
    }
    
    /**
     * 隐藏错误信息
     */
    private void hideErrorMessage() {
        errorMessage.setVisibility(android.view.View.GONE);
    }
    
    /**
     * The listener is read at callback time; with none set, a correct gesture just clears the
     * error.
     */
    public void setOnPasswordConfirmListener(OnPasswordConfirmListener listener) {
        this.onPasswordConfirmListener = listener;
    }
}
