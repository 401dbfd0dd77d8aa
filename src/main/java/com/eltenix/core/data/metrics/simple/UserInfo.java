/*
 * Builds a user-info metric from locale and device details read when it is constructed. The
 * constructor adds locale, carrier, network operator and user agent, then crossUid and the
 * registration time only when they have values. Each device lookup is wrapped so that a failure is
 * logged and that parameter skipped, leaving construction to finish.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.DeviceInfo2;
import com.eltenix.core.utils.log.CoreLog;

import java.util.Locale;

public final class UserInfo extends Metric {

	private static final long serialVersionUID = 3534202138558134410L;

	public UserInfo(Context context, String crossUid, long registered) {
        super("User Info", "ui");
        Locale locale = context.getResources().getConfiguration().locale;
        // A missing locale is recorded as an empty string rather than left out.
        addParameter("locale", locale == null ? "" : locale.toString());
        addCarrier(context);
        addNetworkOperator(context);
        addUserAgent();
		if (crossUid != null && !"".equals(crossUid)) {
	        addParameter("crossUid", crossUid);
		}
        // Zero or negative values are left out; the short constructor passes 0, so its metrics
        // never carry "registered".
        if (registered > 0) {
        	addParameter("registered", registered);
        }
    }

    public UserInfo(Context context) {
        // The SDK's user udid serves as crossUid.
        this(context, SDKClient.getInstance().getUserUdid(), 0);
    }

	private void addCarrier(Context context){
		try {
			String carrier = DeviceInfo2.getCarrierName(context);
			// An empty carrier name is treated as unknown and not recorded.
			if (!carrier.equals("")){
				addParameter("carrier", carrier);
			}
		} catch (Exception e) {
			String errorMessage = String.format("Get carrier name failed, message %s", e.getMessage());
			CoreLog.e("ElteNix", errorMessage, e);
		}
	}

	private void addUserAgent(){
		try {
			// http.agent is the standard system property holding the default HTTP user-agent
			// string.
			addParameter("userAgent", System.getProperty("http.agent"));
		} catch (Exception e) {
			String errorMessage = String.format("Get user agent failed, message %s", e.getMessage());
			CoreLog.e("ElteNix", errorMessage, e);
		}
	}

	private void addNetworkOperator(Context context){
		try {
			int networkOperator = DeviceInfo2.getNetworkOperator(context);
			// 0 is treated as no operator and left out.
			if (networkOperator != 0){
				addParameter("networkOperator", networkOperator);
			}
		} catch (Exception e) {
			String errorMessage = String.format("Get network operator failed, message %s", e.getMessage());
			CoreLog.e("ElteNix", errorMessage, e);
		}				
	}
}
