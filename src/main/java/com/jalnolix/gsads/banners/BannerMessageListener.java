package com.jalnolix.gsads.banners;

public interface BannerMessageListener {
    void onMessage(String event);
}
