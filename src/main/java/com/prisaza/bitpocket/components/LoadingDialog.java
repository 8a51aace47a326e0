/*
 * Shows a loading dialog styled by R.style.LoadingDialog, with a frame animation and an optional
 * message line. The message comes from the constructor and is applied once in onCreate.
 */
package com.prisaza.bitpocket.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisaza.bitpocket.R;

public class LoadingDialog extends Dialog implements DialogInterface.OnDismissListener {
    private ImageView mImageLoading;
    private TextView txtMessage;
    private String loadingText;

    private AnimationDrawable animationDrawable;

    public LoadingDialog(Context context) {
        super(context, R.style.LoadingDialog);
    }

    /**
     * The message is read in onCreate, so it has to be given here, before the first show.
     */
    public LoadingDialog(Context context, String message) {
        super(context, R.style.LoadingDialog);
        this.loadingText = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_loading);
        mImageLoading = findViewById(R.id.img_loading);
        // The cast requires the drawable of img_loading to be an AnimationDrawable (an
        // animation-list); any other drawable throws ClassCastException.
        animationDrawable = (AnimationDrawable) mImageLoading.getDrawable();
        animationDrawable.start();
        // onDismiss stops the animation; each later show starts it again
        setOnShowListener(d -> animationDrawable.start());
        txtMessage = findViewById(R.id.tv_message);
        // Null or empty text hides the message line.
        if(!TextUtils.isEmpty(loadingText)){
            txtMessage.setVisibility(View.VISIBLE);
            txtMessage.setText(loadingText);
        }else{
            txtMessage.setVisibility(View.GONE);
        }
    }

    public void setLoadingText(String loadingText) {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // animationDrawable is set only in onCreate, so the null check covers a dialog that was
        // never shown.
        if (animationDrawable != null) {
            animationDrawable.stop();
        }
    }
}
