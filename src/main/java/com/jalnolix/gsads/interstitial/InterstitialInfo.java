/*
 * Plain holder for an ad's unit id, type, description, title and image URL.
 */
package com.jalnolix.gsads.interstitial;

public class InterstitialInfo {
    public String adUnitId;
    public String adType;
    public String description;
    public String title;
    public String imageUrl;
}
