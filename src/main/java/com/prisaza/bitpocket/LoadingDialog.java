/*
 * A dialog that shows the frame animation set as its layout's image, with an optional message
 * under it. The message comes only from the constructor and is read once in onCreate: a non-empty
 * string is shown, and null or empty hides the text view. The animation starts when the dialog is
 * created and again on each later show. The dialog registers itself as its own dismiss listener so
 * that dismissing it stops the animation.
 */
package com.prisaza.bitpocket;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class LoadingDialog extends Dialog implements DialogInterface.OnDismissListener {

    private AnimationDrawable animationDrawable;
    private ImageView mImageLoading;

    private String loadingText;

    private TextView txtMessage;

    public LoadingDialog(Context context) {
        super(context, R.style.LoadingDialog);
    }

    public LoadingDialog(Context context, String loadingText){
        super(context, R.style.LoadingDialog);
        this.loadingText = loadingText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_loading);

        mImageLoading = findViewById(R.id.img_loading);
        // The cast requires the layout's image to hold an AnimationDrawable; any other drawable
        // throws ClassCastException here.
        animationDrawable = (AnimationDrawable) mImageLoading.getDrawable();
        animationDrawable.start();
        setOnDismissListener(this);
        // onDismiss stops the animation; each later show starts it again
        setOnShowListener(d -> animationDrawable.start());

        txtMessage = findViewById(R.id.tv_message);

        if (!TextUtils.isEmpty(loadingText)){
            txtMessage.setVisibility(View.VISIBLE);
            txtMessage.setText(loadingText);
        }else {
            txtMessage.setVisibility(View.GONE);
        }
    }


    public void setLoadingText(String message){

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The drawable is only fetched in onCreate, so it is still null if the dialog is dismissed
        // before it was ever created.
        if (animationDrawable != null) {
            animationDrawable.stop();
        }
    }
}
