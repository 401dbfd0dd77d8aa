package com.elravo.fzmobile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for common constants.
 */
public class Constants {
	// Version and architecture constants
	public static final int VERSION = 30308;
	public static final int ARCH_32_BIT = 32;
	public static final int ARCH_64_BIT = 64;

	// Minimum supported Android API level
	public static final int ANDROID_MIN_SUPPORTED_VERSION = 14;

	// Facebook application identifier
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	// Project sender id for GCM
	public static final String FUNZAY_SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static final String GCM_SENDER_ID = "gcm_sender_id";
	public static final String NEWS_NUMBER = "news_number";

	// Api initialization index url
	public static final String INIT_INDEX_URL = "/gic4/";

	// Page locations
	public static class Location {
		public static final Location PAGE_SUPPORT_FAQ = new Location("SUPPORT.FAQ");
		public static final Location PAGE_SUPPORT_NEW = new Location("SUPPORT.NEW");
		public static final Location PAGE_SUPPORT_HISTORY = new Location("SUPPORT.HISTORY");
		public static final Location PAGE_GAMES = new Location("GAMES");
		public static final Location PAGE_NEWS_FEED = new Location("NEWS_FEED.INDEX");
		public static final Location PAGE_PROFILE = new Location("PROFILE");
		public static final Location PAGE_CLANS = new Location("CLANS");
		public static final Location PAGE_NEWS = new Location("NEWS.INDEX");
		public static final Location PAGE_EMPTY = new Location("INDEX");

		private final String label;

		public Location(final String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}

		@Override
		public boolean equals(final Object o) {
			return o instanceof Location && label.equals(((Location) o).label);
		}
	}

	// Error constants
	public static final int ERROR_CODE_CONNECT_TIMEOUT = 1;
	public static final int ERROR_CODE_AUTHORIZE = 2;
	public static final int ERROR_CODE_HOST_NOT_FOUND = 3;
	public static final int ERROR_CODE_IO = 4;
	public static final int ERROR_CODE_NETWORK_UNAVAILABLE = 5;
	public static final int ERROR_CODE_SIGNATURE_DECRYPT = 6;
	public static final int ERROR_CODE_JSON_WRONG = 7;
	public static final int ERROR_CODE_DATA_WRONG = 8;

	public static final String SHARED_PREFERENCES_DEFAULT_NAME = "default";

	// Host URIs
	public static final URI HOST_URI_PRODUCTION = parseUri("https://mobile.example");
	public static final URI HOST_URI_RC = parseUri("http://rcmobile.example");

	// GCM callback URI (a run may point it at a stand-in push server)
	public static URI GCM_CLICK_CALLBACK_URI = parseUri("https://apipush.my.ru/event/open/");

	/**
	 * Helper function for parsing uri from string.
	 *
	 * @param uri URI string.
	 * @return Parsed URI.
	 */
	private static URI parseUri(final String uri) {
		try {
			return new URI(uri);
		} catch (final URISyntaxException e) {
			Logger.getLogger("URI parser").log(Level.SEVERE, "Some error on parsing String to URI");
			return null;
		}
	}
}
