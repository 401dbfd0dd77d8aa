// Stand-in for Google's User Messaging Platform (UMP) consent information, outside code. The
// state is kept in the app's preferences ("ump_stand_in"). An info update decides, as the consent
// server would, whether this device needs consent: it does where the run puts the device in the
// EEA (system property ump.region=EEA) or the request's debug settings do (every device here
// counts as a test device); elsewhere consent is not required. A run makes the update fail with
// ump.error=<message>. The answer comes on the main thread, as a network reply would.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    public static final class ConsentStatus {
        public static final int UNKNOWN = 0, NOT_REQUIRED = 1, REQUIRED = 2, OBTAINED = 3;
    }

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private final SharedPreferences prefs;

    ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        String error = System.getProperty("ump.error", "");
        ConsentDebugSettings debug = params.getConsentDebugSettings();
        boolean eea = "EEA".equals(System.getProperty("ump.region"))
                || (debug != null && debug.debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!error.isEmpty()) {
                onFailure.onConsentInfoUpdateFailure(new FormError(FormError.ErrorCode.INTERNET_ERROR, error));
                return;
            }
            int status = !eea ? ConsentStatus.NOT_REQUIRED
                    : getConsentStatus() == ConsentStatus.OBTAINED ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
            PrivacyOptionsRequirementStatus options = eea ? PrivacyOptionsRequirementStatus.REQUIRED
                    : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
            prefs.edit().putInt("status", status).putString("privacy_options", options.name()).apply();
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    public int getConsentStatus() {
        return prefs.getInt("status", ConsentStatus.UNKNOWN);
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return PrivacyOptionsRequirementStatus.valueOf(prefs.getString("privacy_options", "UNKNOWN"));
    }

    /** A form exists where consent is asked for at all. */
    public boolean isConsentFormAvailable() {
        return getPrivacyOptionsRequirementStatus() == PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /** The user's answer on a form: consent makes the status OBTAINED, a refusal leaves it REQUIRED. */
    void answer(boolean consent) {
        prefs.edit().putInt("status", consent ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED).apply();
    }
}
