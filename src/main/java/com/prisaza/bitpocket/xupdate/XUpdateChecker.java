/*
 * Starts an XUpdate check against the configured update URL, but returns without checking when the
 * network check fails.
 */
package com.prisaza.bitpocket.xupdate;

import android.content.Context;

import com.prisaza.bitpocket.config.Constants;
import com.xuexiang.xupdate.XUpdate;
import com.xuexiang.xupdate.utils.UpdateUtils;

public class XUpdateChecker implements UpdateChecker {
    @Override
    public void checkForUpdates(Context context) {
        //检查网络连接状态
        if (!UpdateUtils.checkNetwork())return;

        // Enables XUpdate's background update option, then starts the request with update().
        XUpdate.newBuild(context)
                .updateUrl(Constants.CHECK_UPDATE_URL)
                .supportBackgroundUpdate(true)
                .update();
    }
}
