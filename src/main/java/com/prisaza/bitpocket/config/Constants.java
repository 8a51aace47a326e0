/*
 * Holds the integer codes that components put in Message.what when they talk over EventBus, along
 * with a ready-made HTML 404 page and an update-check address. The codes run consecutively from
 * 1000 to 1036 with no repeats, so a subscriber's switch on message.what can tell every event
 * apart. A new code needs a value not already taken, or two kinds of message would reach the same
 * switch case.
 */
package com.prisaza.bitpocket.config;

public class Constants {

    public static final int EVENT_BUS_SET_UNLOCK_PASSWORD = 1000;
    public static final int EVENT_BUS_BITPOCKET_CONNECT = 1001;
    public static final int EVENT_BUS_BITPOCKET_GETACCOUNT = 1002;
    public static final int EVENT_BUS_BITPOCKET_GETBIHELIXACCOUNT = 1003;
    public static final int EVENT_BUS_BITPOCKET_GETPUBLICKEY = 1004;
    public static final int EVENT_BUS_BITPOCKET_GETBIHELIXPUBLICKEY = 1005;
    public static final int EVENT_BUS_BITPOCKET_SIGNMESSAGE = 1006;
    public static final int EVENT_BUS_BITPOCKET_BIHELIXSIGNMESSAGE = 1007;

    /**
     * SignDetailsDialog posts this with the entered password in obj.
     */
    public static final int EVENT_BUS_BITPOCKET_CHECKPWD = 1008;
    /**
     * The reply code. SignDetailsDialog acts only on this one and treats an obj of exactly "true"
     * as a passed check.
     */
    public static final int EVENT_BUS_BITPOCKET_CHECKPWD_CALLBACK = 1009;

    public static final int EVENT_BUS_BITPOCKET_GET_BIHELIX_DESCRIPTOR = 1010;

    /**
     * Unlike most codes here, this one has no BITPOCKET or LN group in its name.
     */
    public static final int EVENT_BUS_GESTURE_SUCCESS = 1011;

    public static final int EVENT_BUS_BITPOCKET_SIGN_PSBT = 1012;

    public static final int EVENT_BUS_BITPOCKET_SIGN_TA_PSBT = 1013;

    public static final int EVENT_BUS_BITPOCKET_BIHELIX_SIGN_PSBT = 1014;

    public static final int EVENT_BUS_BITPOCKET_GET_WALLET_ID = 1015;
    public static final int EVENT_BUS_BITPOCKET_COMMON_GETACCOUNT = 1016;
    public static final int EVENT_BUS_BITPOCKET_GET_BIHELIX_BALANCE = 1017;

    public static final int EVENT_BUS_BITPOCKET_SIGN_TA_MESSAGE = 1018;

    public static final int EVENT_BUS_BITPOCKET_OPEN_BTCPAY_FOR_SIGNED_PSBT = 1019;

    public static final int EVENT_BUS_BITPOCKET_PUSH_PSBT = 1020;
    public static final int EVENT_BUS_BITPOCKET_GETBALANCE = 1021;

    public static final int EVENT_BUS_LN_REQUEST_ACCOUNTS = 1022;
    public static final int EVENT_BUS_LN_GET_ACCOUNTS = 1023;
    public static final int EVENT_BUS_LN_GET_BALANCE = 1024;
    public static final int EVENT_BUS_LN_GET_TOKEN_LIST = 1025;
    public static final int EVENT_BUS_LN_GET_NFT_LIST = 1026;
    public static final int EVENT_BUS_LN_GET_ASSET_META_INFO = 1027;
    
    // 发送相关的常量
    public static final int EVENT_BUS_LN_SEND_SATS = 1028;
    public static final int EVENT_BUS_LN_SEND_TOKEN = 1029;
    public static final int EVENT_BUS_LN_SEND_NFT = 1030;
    
    // EventBus常量：钱包切换消息
    public static final int EVENT_BUS_LN_WALLET_SWITCHED = 1031;
    
    // EventBus常量：关闭H5Activity消息
    public static final int EVENT_BUS_FINISH_H5_ACTIVITY = 1032;
    
    // EventBus常量：BTC钱包切换消息
    public static final int EVENT_BUS_BTC_WALLET_SWITCHED = 1033;
    
    // EventBus常量：获取NFT元数据信息消息
    public static final int EVENT_BUS_LN_GET_NFT_META_INFO = 1034;

    public static final int EVENT_BUS_BITPOCKET_PARSE_PSBT = 1035;

    public static final int EVENT_BUS_BITPOCKET_GET_ETHEREUM_ACCOUNTS = 1036;

    /**
     * A self-contained page with inline styles and single-quoted attributes, so it fits in a Java
     * string without escapes and needs no external resources.
     */
    public static final String HTML_404 = "<!DOCTYPE html><html lang='zh-CN'><head><meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><title>404 - Page Not Found</title><style>body { font-family: Arial, sans-serif; background-color: #f5f5f5; display: flex; justify-content: center; align-items: center; height: 100vh; margin: 0; }.container { text-align: center; padding: 40px;  border-radius: 10px; ; }h1 { font-size: 72px; color: #333; margin: 0; }h2 { color: #666; margin: 20px 0; }p { color: #999; margin: 10px 0; }</style></head><body><div class='container'><h1>404</h1><h2>Page Not Found</h2></div></body></html>";


    public static final String CHECK_UPDATE_URL = "https://www.updates.example/android_version.txt";
}
