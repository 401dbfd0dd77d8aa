package com.jalnolix.gsads.timers;

/**
 * Chooses which built-in delay table registerTimer uses; CUSTOM uses the caller's array.
 */
public enum PlacementStrategy {
    GAMEPLAY_SMALL, GS_INHOUSE, CUSTOM
}
