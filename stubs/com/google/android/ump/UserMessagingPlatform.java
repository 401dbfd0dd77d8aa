// Stand-in for UMP's entry points, outside code: the app's consent information, and its forms
// shown as a plain dialog over the activity (Consent / Do not consent; see
// ConsentInformation.answer). The consent form shows while consent is required, the privacy
// options form while the privacy options are; otherwise the consent form is dismissed at once and
// the privacy options form fails with INVALID_OPERATION.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public class UserMessagingPlatform {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        ConsentInformation info = getConsentInformation(activity);
        if (info.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED)
            showForm(activity, info, listener);
        else
            listener.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        ConsentInformation info = getConsentInformation(activity);
        if (info.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED)
            showForm(activity, info, listener);
        else
            listener.onConsentFormDismissed(new FormError(FormError.ErrorCode.INVALID_OPERATION, "Privacy options form is not required"));
    }

    private static void showForm(Activity activity, ConsentInformation info, OnConsentFormDismissedListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Personalised ads")
                .setMessage("May this app and its ad partners use your data to personalise the ads you see?")
                .setCancelable(false)
                .setPositiveButton("Consent", (dialog, which) -> {
                    info.answer(true);
                    listener.onConsentFormDismissed(null);
                })
                .setNegativeButton("Do not consent", (dialog, which) -> {
                    info.answer(false);
                    listener.onConsentFormDismissed(null);
                })
                .show();
    }
}
