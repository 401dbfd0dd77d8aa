/*
 * Banner positions; BannerManager maps only TOP and BOTTOM, and the others fall back to bottom.
 */
package com.jalnolix.gsads.banners;

public enum BannerPosition {
    LEFT,
    RIGHT,
    TOP,
    BOTTOM,
    CENTER
}
