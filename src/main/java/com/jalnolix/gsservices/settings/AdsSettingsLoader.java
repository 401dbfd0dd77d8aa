/*
 * Fetches the app's remote settings over HTTP and passes the JSON reply on to GameServices. A load
 * starts from the constructor, from setLoadingEnabled or from a direct reload call. reload builds
 * a query URL from user, SDK, app and A/B test data and sends it. On success the reply is stored
 * in the settings config; a full reload then also announces services, stats commands,
 * integrations, preroll and incentive data, while an incremental one only refreshes settings,
 * overrides and server data. On a transport error it retries on the fallback server unless it is
 * already using it, and each outcome is reported as a settings_loaded alert event.
 */
package com.jalnolix.gsservices.settings;

import android.net.Uri;

import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.utils.HttpCallback;
import com.jalnolix.gsservices.utils.HttpRequest;
import com.jalnolix.gsservices.utils.Hasher;
import com.jalnolix.gsservices.utils.Logger2;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsSettingsLoader {
    public final GameServices gameServices;
    public final String appId;

    /**
     * With loading disabled nothing is requested; pendingLoad records the skipped load so that
     * setLoadingEnabled(true) performs it later as a full reload.
     */
    public AdsSettingsLoader(GameServices gameServices, String app_id, boolean loadingEnabled) {
        this.gameServices = gameServices;
        appId = app_id;
        this.loadingEnabled = loadingEnabled;
        pendingLoad = false;

        if (this.loadingEnabled) {
            reload(false, null);
        } else {
            pendingLoad = true;
        }
    }

    /**
     * With incremental true, only the stored settings, overrides and server data are replaced and
     * the listener is told. With false, every service, stats, integration, preroll and incentive
     * entry is also dispatched, and onReconfigured and onSettingsLoaded are called. listener may
     * be null.
     */
    public void reload(final boolean incremental, final SettingsListener listener) {
        Logger2.info("AdsSettingsLoader: Reload: incremental = "+incremental);
        // A call made while disabled is kept only as a flag, so the later reload from
        // setLoadingEnabled is full and has no listener; this call's incremental flag and listener
        // are dropped.
        if (!loadingEnabled) {
            pendingLoad = true;
            Logger2.info("AdsSettingsLoader: Reload: Cant' reload settings - can't load");
            return;
        }

        // When offline it fails at once through onSettingsFailed, even for incremental reloads,
        // and the listener gets no callback.
        if (!gameServices.isConnected()) {
            Logger2.info("AdsSettingsLoader: Reload: Cant\' reload settings - internet connection isn\'t available");
            gameServices.onSettingsFailed("Internet connection isn\'t available");
            return;
        }

        // Only the user id is URI-encoded, and afid and both version strings are appended as they
        // are, giving configUrl + "app=A&user=U&afid=F&v=S&vc=N". A null or empty afid is left
        // out.
        String url = AdsSettings.configUrl+"app="+appId+"&user="+Uri.encode(gameServices.getDataStore().getUserId());
        String afid = gameServices.getDataStore().getAfid();
        if (afid != null && !afid.equals("")) url+="&afid="+afid;
        url+="&v="+gameServices.getSdkVersion();
        url+="&vc="+gameServices.getAppVersionName();

        // Captured at request time, and the success event reports this value rather than the state
        // when the reply arrives.
        final boolean abEnabled = gameServices.getAbTestManager().isEnabled();
        String abParams = "";
        if (abEnabled) {
            // The params JSON gets a "tags" entry added. If building it throws, abParams stays
            // empty and the request goes out without user_properties.
            try {
                JSONObject abJson = new JSONObject(gameServices.getAbTestManager().getParams());
                abJson.put("tags", gameServices.getAbTestManager().getTags());
                abParams = abJson.toString();
            } catch (Exception e) {
                Logger2.error("AdsSettingsLoader: Reload: Cannot concatenate AB test params to a settings request: "+e.getMessage());
            }
            if (!abParams.isEmpty()) {
                Logger2.info("AdsSettingsLoader: Reload: Adding to settings url ab test params: "+abParams);
                url += "&user_properties=" + Hasher.encode(abParams);
            }
        }

        Logger2.info("AdsSettingsLoader: Reload: Loading settings from: "+url +" (incremental: "+incremental+")");

        new HttpRequest(url).execute(true, new HttpCallback() {
            @Override
            public void onSuccess(String body) {
                // GameServices adds a service and replays what it missed under the same lock
                // (GameServices.postConfigureAndAdd), so a service added meanwhile misses no step.
                synchronized (gameServices) {
                    try {
                        // A body that is not a JSON object, or any later lookup that throws, lands
                        // in the catch below. Steps that ran before the throw, including storing
                        // the settings, are not undone.
                        JSONObject object = new JSONObject(body);
                        int v = -1;
                        // The version defaults to -1 when absent and is only logged.
                        if (object.has("v")) v = object.getInt("v");
                        Logger2.info("AdsSettingsLoader: Reload: Settings loaded, version: "+v+"(incremental: "+incremental+")");

                        // Обновить данные конфигурации
                        gameServices.getSettingsConfig().setSettings(object);

                        // onReconfigured runs before any service or integration entry is
                        // dispatched, and only on full reloads.
                        if (!incremental) {
                            gameServices.onReconfigured();
                        }

                        // Разобрать данные JSON в набор команд для сервисов
                        if (!incremental) {
                            if (object.has("s")) {
                                JSONArray jsonServicesArray = object.getJSONArray("s");
                                for (int i = 0; i < jsonServicesArray.length(); ++i) {
                                    JSONObject serviceJson = jsonServicesArray.getJSONObject(i);
                                    // Each entry needs a string id; an entry without one throws
                                    // and stops the remaining entries and every later section.
                                    String id = serviceJson.getString("id");
                                    gameServices.onServiceActive(id, serviceJson);
                                }
                            }
                        }

                        // Разобрать команды статистики
                        if (!incremental) {
                            if (object.has("a")) {
                                JSONArray jsonAnalyticsArray = object.getJSONArray("a");
                                for (int i = 0; i < jsonAnalyticsArray.length(); ++i) {
                                    JSONObject analyticsJson = jsonAnalyticsArray.getJSONObject(i);
                                    String analyticsId = analyticsJson.getString("id");
                                    gameServices.onStatsCommand(analyticsId, analyticsJson);
                                }
                            }
                        }

                        // Активировать интеграции
                        if (!incremental) {
                            if (object.has("i")) {
                                JSONArray jsonIntegrationsArray = object.getJSONArray("i");
                                for (int i = 0; i < jsonIntegrationsArray.length(); ++i) {
                                    JSONObject integrationJson = jsonIntegrationsArray.getJSONObject(i);
                                    String integrationsId = integrationJson.getString("id");
                                    gameServices.onIntegrationActive(integrationsId, integrationJson);
                                }
                            }
                        }

                        // Overrides are applied on every successful reply, incremental or not.
                        AdsSettings.loadOverrides(object);

                        if (!incremental) {
                            if (object.has("preroll")) {
                                gameServices.onPrerollEnabled(object.getString("preroll"));
                            }

                            if (object.has("insentive")) {
                                JSONObject insentive = object.getJSONObject("insentive");
                                gameServices.onIncentive(insentive);
                            }
                        }

                        //получить данные страны и конверсии
                        String countryCode = "";
                        String conversion = "";
                        // A missing countrycode or conversion is passed as an empty string, and
                        // onServerData runs on incremental reloads too.
                        if (object.has("countrycode")) {
                            countryCode = object.getString("countrycode");
                        }
                        if (object.has("conversion")) {
                            conversion = object.getString("conversion");
                        }
                        gameServices.onServerData(countryCode, conversion);

                        // onSettingsLoaded comes after all dispatch steps, so its handlers see the
                        // full new configuration; the listener is told after it.
                        if (!incremental) {
                            gameServices.onSettingsLoaded();
                        }

                        if (listener != null) listener.OnSettingsUpdated();

                        // abgroup is reported as "none" when absent. The success event skips
                        // sendEventOnce, so every successful load is reported.
                        String settingsAbGroup = "none";
                        if (object.has("abgroup")) settingsAbGroup = object.getString("abgroup");
                        //send event about successful settings loading
                        gameServices.sendAlertEvent(new AdsEvent(settingsLoadedEvent)
                                .addIntMetric(resultKey, 0)
                                .addBooleanAttribute(abTestEnabledKey, abEnabled)
                                .addAttribute(abTestTagsKey, gameServices.getAbTestManager().getTags())
                                .addAttribute(abGroupKey, settingsAbGroup)
                                .addAttribute(serverKey, AdsSettings.apiBaseUrl));
                    } catch (Exception e) {
                        // Result 1 marks a parse or dispatch failure. onSettingsFailed is skipped
                        // for incremental reloads, but a non-null listener is always told.
                        Logger2.error("AdsSettingsLoader: Reload: Failed to load settings, unparsable result: "+body
                                +" (message: "+e.getMessage()+")");
                        e.printStackTrace();

                        if (!incremental) gameServices.onSettingsFailed(e.getMessage());
                        if (listener != null) listener.OnSettingsFailed( e.getMessage());

                        //send event about failed loading
                        sendEventOnce(new AdsEvent(settingsLoadedEvent)
                                .addIntMetric(resultKey, 1)
                                .addAttribute(failReasonKey, e.getMessage())
                                .addAttribute(serverKey, AdsSettings.apiBaseUrl));
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                // Result 2 marks a transport failure.
                Logger2.warn("AdsSettingsLoader: Reload: Failed to load settings: "+errorMessage);
                AdsEvent failedLoading = new AdsEvent(settingsLoadedEvent)
                        .addIntMetric(resultKey, 2)
                        .addAttribute(failReasonKey, errorMessage)
                        .addAttribute(serverKey, AdsSettings.apiBaseUrl);

                //если основной сервер не удалось подключить, попробовать через резервный
                if (AdsSettings.apiBaseUrl.equals(AdsSettings.apiBaseUrlAws)) {
                    // Already on the fallback server, so it gives up: GameServices is told even
                    // for incremental reloads, and the caller's listener is not called.
                    gameServices.onSettingsFailed(errorMessage);
                    sendEventOnce(failedLoading);
                } else {
                    // Otherwise it switches to the fallback server through the static setServerUrl
                    // and retries as a full reload without the listener. This failure event goes
                    // out directly, so it does not use up the one-time slot.
                    Logger2.warn("AdsSettingsLoader: Reload: Try switching to fallback server: "+AdsSettings.apiBaseUrlAws);
                    GameServices.setServerUrl(AdsSettings.apiBaseUrlAws);
                    reload(false, null);

                    gameServices.sendAlertEvent(failedLoading);
                }
            }
        });
    }

    /**
     * Turning loading on runs any deferred load once, as a full reload with no listener. Turning
     * it off only blocks future reloads and does not stop a request already sent.
     */
    public void setLoadingEnabled(boolean value) {
        Logger2.info("AdsSettingsLoader: SetLoadingEnabled: "+loadingEnabled+" -> "+value);
        loadingEnabled = value;

        if (loadingEnabled && pendingLoad) {
            pendingLoad = false;
            reload(false, null);
        }
    }

    public boolean loadingEnabled;
    /**
     * True when a load was skipped because loading was disabled; only setLoadingEnabled(true)
     * clears it.
     */
    public boolean pendingLoad;
    /**
     * Set by the first sendEventOnce call and never reset, so one loader reports at most one event
     * through that path in its lifetime.
     */
    public boolean eventSent;

    public final void sendEventOnce(final AdsEvent event) {
        if (!eventSent) {
            eventSent = true;
            gameServices.sendAlertEvent(event);
        }
    }

    /**
     * Event name and keys for the settings_loaded alert; the result metric is 0 for success, 1 for
     * an unusable reply and 2 for a transport error.
     */
    public final String settingsLoadedEvent = "settings_loaded",
            resultKey = "result", failReasonKey = "fail_reason",
            serverKey = "server",
            abTestEnabledKey = "ab_test_enabled", abTestTagsKey = "ab_test_tags",
            abGroupKey = "abgroup";
}
