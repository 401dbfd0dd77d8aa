package com.jalnolix.gsservices.utils;

/**
 * The screen orientations an ad may take (ALLOWED_ORIENTATION: 0 All, 1 Portrait, 2 Landscape,
 * 3 Rotate).
 */
public enum Orientation {
    All,
    Landscape,
    Portrait,
    Rotate
}
