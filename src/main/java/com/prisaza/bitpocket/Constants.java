/*
 * Shared constants: an integer event-bus code for setting the unlock password, plus the
 * terms-of-service and privacy-policy page URLs.
 */
package com.prisaza.bitpocket;

public class Constants {
    public static final int EVENT_BUS_SET_UNLOCK_PASSWORD = 1000;

    public static final String TERMS_OF_SERVICE_URL = "https://docs.example/wallet/terms-of-service";

    public static final String PRIVACY_POLICY_URL = "https://docs.example/wallet/privacy-policy";

}
