/*
 * Picks an update checker at runtime, preferring XUpdateChecker when its class loads.
 */
package com.prisaza.bitpocket.xupdate;

import android.util.Log;

public class UpdateCheckerFactory {
    public static UpdateChecker create() {
        // Any exception, such as a missing class, is logged and answered with the no-op checker.
        try {
            // 检查XUpdate类是否存在
            Class<?> xupdateClass = Class.forName("com.prisaza.bitpocket.xupdate.XUpdateChecker");
            return (UpdateChecker) xupdateClass.newInstance();
        } catch (Exception e) {
            Log.i("[XUpdate]",e.toString());
            return new NoOpUpdateChecker();
        }
    }
}
