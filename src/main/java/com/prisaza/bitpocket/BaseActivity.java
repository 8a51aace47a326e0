/*
 * Base for the app's activities. Before any resources load, it rebuilds the base context with the
 * locale saved under app_language. It also gives subclasses one lazily created loading dialog that
 * they can show and hide any number of times.
 */
package com.prisaza.bitpocket;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.prisaza.bitpocket.components.LoadingDialog;
import com.prisaza.bitpocket.utils.SPUtils;

import java.util.Locale;

/**
 * Every screen's base: shows the language the web wallet chose (app_language) and a loading
 * dialog.
 */
public class BaseActivity extends AppCompatActivity {
    private LoadingDialog loadingDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        String lang = SPUtils.getInstance(newBase).getString("app_language", "");
        if (!TextUtils.isEmpty(lang)) {
            Configuration config = new Configuration(newBase.getResources().getConfiguration());
            // Stored tags may use underscores, as in zh_CN, but forLanguageTag expects hyphens, so
            // zh_CN is turned into zh-CN first.
            config.setLocale(Locale.forLanguageTag(lang.replace('_', '-')));
            newBase = newBase.createConfigurationContext(config);
        }
        super.attachBaseContext(newBase);
    }

    /**
     * The first call creates the dialog and later calls reuse it; the isShowing check makes
     * repeated calls harmless.
     */
    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setOnDismissListener(loadingDialog);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
