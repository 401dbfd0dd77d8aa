package com.jalnolix.gsads;

import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.utils.Logger2;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Matches the events the game sends against the incentives from settings (event name to its
 * incentive): a match asks the registered networks to prepare an ad and tells the listener.
 */
public class RewardDispatcher {
    public GSAds ads;
    public InsentiveListener listener;
    public JSONObject insentives;
    public List<AdMediator> networks;

    public RewardDispatcher(GSAds ads) {
        this.ads = ads;
        this.insentives = new JSONObject();
        this.networks = new LinkedList<>();
    }

    public void register(AdMediator network) {
        networks.add(network);
    }

    public void setListener(InsentiveListener listener) {
        this.listener = listener;
    }

    // Takes the "insentive" object itself or the whole settings that hold it.
    public void dispatchInsentive(JSONObject config) {
        if (config != null && config.has("insentive"))
            config = config.optJSONObject("insentive");
        if (config != null)
            insentives = config;
    }

    public void dispatchEvent(AdsEvent event) {
        JSONObject insentive = insentives.optJSONObject(event.eventName);
        if (insentive == null)
            return;
        Logger2.info("GSAds: incentive for " + event.eventName);
        for (AdMediator network : networks)
            network.onRewardedRequest();
        if (listener != null)
            listener.onInsentive(event.eventName, insentive);
    }
}
