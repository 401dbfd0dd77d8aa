package com.jalnolix.gsservices.utils;

/**
 * Auction timing defaults; GS_AUCTION_TIMEOUT in the settings overrides auctionTimeout.
 */
public class Defaults {
    public static int auctionDelay = 0;
    public static int auctionTimeout = 10;
    public static int auctionTimeoutMillis = 10000;
}
