/*
 * Ignores every check; the factory returns it when XUpdateChecker can't load.
 */
package com.prisaza.bitpocket.xupdate;

import android.content.Context;

public class NoOpUpdateChecker implements UpdateChecker {
    @Override
    public void checkForUpdates(Context context) {
        //no-op
    }
}
