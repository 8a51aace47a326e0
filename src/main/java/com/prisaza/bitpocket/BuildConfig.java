package com.prisaza.bitpocket;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.prisaza.bitpocket";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 1403;
  public static final String VERSION_NAME = "1.4.3";
  public static final String SUPER_DID_TARGET = "https://btc.superdid.io";
  public static final String WALLET_API_TARGET = "https://app-mainnet.wallet.example";
  public static final String BITBOOM_TARGET = "https://app-mainnet.wallet.example";

  public static final int NET_TYPE = 0;
  public static final String MEMPOOL_SPACE_URL = "https://mempool.space";
}
