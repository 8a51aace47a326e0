/*
 * Application entry point that only delegates startup to BaseApplication.
 */
package com.prisaza.bitpocket;

public class App extends BaseApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
