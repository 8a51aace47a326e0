// Stand-in for XUpdate (not served here): keeps the application context and the parser, and starts update checks.
package com.xuexiang.xupdate;

import android.app.Application;
import android.content.Context;

import com.xuexiang.xupdate.proxy.IUpdateParser;

public final class XUpdate {
    private static final XUpdate INSTANCE = new XUpdate();

    private volatile Context appContext;
    private volatile IUpdateParser updateParser;

    private XUpdate() {
    }

    public static XUpdate get() {
        return INSTANCE;
    }

    public void init(Application application) {
        appContext = application == null ? null : application.getApplicationContext();
    }

    public XUpdate setIUpdateParser(IUpdateParser parser) {
        this.updateParser = parser;
        return this;
    }

    public static UpdateManager.Builder newBuild(Context context) {
        return new UpdateManager.Builder(context);
    }

    /** The application context given to init, or null before init. Used by UpdateUtils. */
    public static Context getContext() {
        return INSTANCE.appContext;
    }

    static IUpdateParser getUpdateParser() {
        return INSTANCE.updateParser;
    }
}
