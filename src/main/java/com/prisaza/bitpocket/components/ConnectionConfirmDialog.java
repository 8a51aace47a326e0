/*
 * Asks the user to approve a connection request in a full-width dialog pinned to the bottom of the
 * screen. The dappName given to the constructor is formatted into the message when the dialog is
 * created. The confirm button or the close icon reports the choice to an optional listener and
 * then dismisses the dialog.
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

public class ConnectionConfirmDialog extends Dialog {
    
    /**
     * One method runs per button tap: confirmed for the confirm button, cancelled for the close
     * icon.
     */
    public interface OnConnectionConfirmListener {
        void onConnectionConfirmed();
        void onConnectionCancelled();
    }
    
    private OnConnectionConfirmListener onConnectionConfirmListener;
    private String dappName;
    private TextView connectMessageView;
    private TextView confirmButton;
    
    public ConnectionConfirmDialog(Context context, String dappName) {
        super(context);
        this.dappName = dappName;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The no-title feature has to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutInflater.from(getContext())
            .inflate(R.layout.dialog_ln_connect_confirm, null));
        
        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the layout's own background show instead of the
            // default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
        
        initViews();
        setupClickListeners();
    }
    
    private void initViews() {
        connectMessageView = findViewById(R.id.tv_connect_message);
        confirmButton = findViewById(R.id.btn_confirm);
        
        // 使用字符串资源格式化连接提示
        String message = String.format(getContext().getString(R.string.ln_connect_request_message), dappName);
        // dappName is passed as the argument for the format pattern in ln_connect_request_message.
        connectMessageView.setText(message);
    }
    
    private void setupClickListeners() {
        
        confirmButton.setOnClickListener(v -> handleConfirm());
        
        // The close icon reports a cancel. With cancelling and outside touch turned off below,
        // Back and taps outside do nothing, so the user leaves only through confirm or close and
        // the listener hears one outcome.
        findViewById(R.id.iv_close).setOnClickListener(v -> handleCancel());
        
        // 设置对话框为不可取消
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
    
    private void handleConfirm() {
        if (onConnectionConfirmListener != null) {
            onConnectionConfirmListener.onConnectionConfirmed();
        }
        dismiss();
    }
    
    private void handleCancel() {
        if (onConnectionConfirmListener != null) {
            onConnectionConfirmListener.onConnectionCancelled();
        }
        dismiss();
    }
    
    public void setOnConnectionConfirmListener(OnConnectionConfirmListener listener) {
        this.onConnectionConfirmListener = listener;
    }
}
