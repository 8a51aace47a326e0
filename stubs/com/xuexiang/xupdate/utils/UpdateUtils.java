// Stand-in for XUpdate's UpdateUtils (not served here): only the network check.
package com.xuexiang.xupdate.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.xuexiang.xupdate.XUpdate;

public final class UpdateUtils {
    private UpdateUtils() {
    }

    /**
     * True when the context registered with XUpdate.init reports an active, connected network.
     * False when XUpdate was not initialised.
     */
    @SuppressWarnings("deprecation")
    public static boolean checkNetwork() {
        Context context = XUpdate.getContext();
        if (context == null) return false;
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
