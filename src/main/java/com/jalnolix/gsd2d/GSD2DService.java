package com.jalnolix.gsd2d;

import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.GameServicesListener;
import com.jalnolix.gsservices.utils.Logger2;

/**
 * The dev-to-dev analytics module that GameServices creates by reflection, inited with the
 * app's key and secret.
 */
public class GSD2DService implements GameServicesListener {
    protected final GameServices services;
    protected String appKey, appSecret;

    public GSD2DService(GameServices services) {
        this.services = services;
    }

    public void Init(String appKey, String appSecret) {
        Logger2.info("GSD2DService: Init: " + appKey);
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    @Override public boolean IsInitialized() { return appKey != null; }
}
