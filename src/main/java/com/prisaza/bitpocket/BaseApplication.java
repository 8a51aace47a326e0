package com.prisaza.bitpocket;

import android.app.Application;
import android.util.Log;

import com.prisaza.bitpocket.xupdate.CustomUpdateParser;
import com.xuexiang.xupdate.XUpdate;

import java.io.IOException;

/**
 * Keeps the application instance, starts the local server for the web wallet and registers the
 * update parser.
 */
public class BaseApplication extends Application {
    private static BaseApplication instance;
    private static ProxyServer server;
    public static int port;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startServer();
        XUpdate.get().setIUpdateParser(new CustomUpdateParser()).init(this);
    }

    // One server per process: a new Application object in the same process keeps the running one.
    private synchronized void startServer() {
        if (server != null && server.isAlive()) {
            return;
        }
        try {
            server = ProxyServer.createServer(this);
            port = server.getPort();
        } catch (IOException e) {
            Log.e("BaseApplication", "local server not started", e);
        }
    }
}
