/*
 * Callbacks a reload caller gets when its settings request succeeds or fails.
 */
package com.jalnolix.gsservices.settings;

public interface SettingsListener {
    void OnSettingsUpdated();

    void OnSettingsFailed(String error);
}
