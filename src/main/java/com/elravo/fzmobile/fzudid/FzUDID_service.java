/*
 * Exposes per-host string storage to other processes through a bound service. Binding with
 * ACTION_GET_UDID returns a binder that reads and writes values in the private "funzay_prefs"
 * file, under keys scoped by the host passed in the intent extra, or returns the UDID stored for
 * that host. Any other action gets a plain Binder, and the static getters delegate to UdidProvider
 * and UdidStorage.
 */
package com.elravo.fzmobile.fzudid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import androidx.annotation.NonNull;
import android.text.TextUtils;

import com.elravo.fzmobile.fzudid.UdidProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class FzUDID_service extends Service {
	public static final String ACTION_GET_UDID = "com.elravo.fzmobile.GETFZUDID";
	public static final String EXTRA_FZUDID_HOST = "fzudid_host";
	public static final String EXTRA_ACTION_NAME = "action_name";

	public static final int CODE_GET_VALUE = 1001;
	public static final int CODE_SET_VALUE = 1002;

	@Override
	public IBinder onBind(final Intent intent) {
		if (ACTION_GET_UDID.equals(intent.getAction())) {
			return new GlobalStorageBinder(this, intent);
		}
		return new Binder();
	}

	public static final String getUDIDOnReady() {
		return UdidProvider.udidOnReady();
	}

	public static final String getUDID() throws Exception {
		return UdidStorage.load();
	}

	private static class GlobalStorageBinder extends Binder {
		private final String packageName;
		private final SharedPreferences preferences;
		private final String fzudidHost;

		public GlobalStorageBinder(final Context context, final Intent intent) {
			this.packageName = context.getPackageName();
			this.preferences = context.getSharedPreferences("funzay_prefs", 0);
			this.fzudidHost = intent.getStringExtra(EXTRA_FZUDID_HOST);

		}

		@Override
		public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) {
			// The transaction code argument is ignored. The first int of data is echoed back to
			// the caller, and the second int selects the command.
			reply.writeInt(data.readInt());
			Logger logger;
			switch (data.readInt()) {
				case CODE_GET_VALUE:
					String key1 = data.readString();
					// For an empty key nothing is written after the echoed int, so the caller gets
					// no value to read.
					if (!TextUtils.isEmpty(key1)) {
						String defaultValue = data.readString();
						String currentValue = preferences.getString(prefixKey(key1), defaultValue);
						logger = Logger.getLogger("GlabalStorageManager");
						logger.log(Level.FINE, "Get global application " + packageName + " value " + key1 + " = " + currentValue);
						reply.writeString(currentValue);
					}
					break;
				case CODE_SET_VALUE:
					String key2 = data.readString();
					if (!TextUtils.isEmpty(key2)) {
						String newValue = data.readString();
						// A null new value deletes the key instead of storing null, and apply()
						// writes asynchronously.
						if (newValue == null) {
							preferences.edit().remove(prefixKey(key2)).apply();
						} else {
							preferences.edit().putString(prefixKey(key2), newValue).apply();
						}
						logger = Logger.getLogger("GlabalStorageManager");
						logger.log(Level.FINE, "Set global application " + packageName + " value " + key2 + " = " + newValue);
					}
					break;
				default:
					// Any command other than get or set reads the stored UDID for this host, and
					// writes null into the reply when none exists.
					String prevFzudid = preferences.getString(UdidStorage.storageKey(fzudidHost), null);

					logger = Logger.getLogger("FzUDID_manager");
					logger.log(Level.FINE, "Loading fzudid from " + packageName + " store " + prevFzudid);
					reply.writeString(prevFzudid);
					break;
			}
			return true;
		}

		private String prefixKey(@NonNull final String key) {
			// Keys are scoped by the host's hash in hex: a host hash of 255 and key "a" give
			// "global:ff:a". A missing host extra makes hashCode throw NullPointerException.
			return "global:" + Integer.toHexString(fzudidHost.hashCode()) + ":" + key;
		}
	}

}
