/*
 * A full-width, untitled dialog anchored at the bottom with three items. Every tap goes through
 * one handler, which maps the tapped view's id to a listener call and then dismisses the dialog,
 * whether or not a listener is set.
 */
package com.prisaza.bitpocket.components;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.prisaza.bitpocket.R;

/**
 * The DApp browser's more menu: copy the URL, clear this DApp's data, go home. A tap reports to
 * the listener and closes the menu.
 */
public class MoreMenuDialog extends Dialog {

    public interface OnMenuClickListener {
        void onCopyClicked();

        void onClearClicked();

        void onHomeClicked();
    }

    private OnMenuClickListener onMenuClickListener;

    public MoreMenuDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws once content is
        // present.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_more_menu);
        Window window = getWindow();
        if (window != null) {
            // Setting the layout after the content is in place makes the dialog span the screen
            // width instead of the narrower default dialog width.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
        // The listener is read at tap time: DiscoverActivity sets it after show().
        findViewById(R.id.menu_copy).setOnClickListener(this::onItem);
        findViewById(R.id.menu_clear).setOnClickListener(this::onItem);
        findViewById(R.id.menu_home).setOnClickListener(this::onItem);
    }

    /**
     * Any id other than copy or clear counts as home, so a new item added to the layout would call
     * onHomeClicked unless it gets its own branch.
     */
    private void onItem(View item) {
        if (onMenuClickListener != null) {
            if (item.getId() == R.id.menu_copy) {
                onMenuClickListener.onCopyClicked();
            } else if (item.getId() == R.id.menu_clear) {
                onMenuClickListener.onClearClicked();
            } else {
                onMenuClickListener.onHomeClicked();
            }
        }
        dismiss();
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        this.onMenuClickListener = listener;
    }
}
