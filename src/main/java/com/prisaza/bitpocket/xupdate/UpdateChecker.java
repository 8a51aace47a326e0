/*
 * Single entry point for update checks, hiding which implementation runs.
 */
package com.prisaza.bitpocket.xupdate;

import android.content.Context;

public interface UpdateChecker {
    void checkForUpdates(Context context);
}
