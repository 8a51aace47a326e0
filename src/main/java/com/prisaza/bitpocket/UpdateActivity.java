/*
 * Starts an update check as soon as the activity is created, handing itself to the checker built
 * by UpdateCheckerFactory.
 */
package com.prisaza.bitpocket;

import android.os.Bundle;

import com.prisaza.bitpocket.xupdate.UpdateCheckerFactory;

/**
 * 更新Activity
 * <p>
 * 专门用于检查和执行App更新
 */
public class UpdateActivity extends BaseActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 检查更新
        UpdateCheckerFactory.create().checkForUpdates(this);
    }
}
