/*
 * Supplies defaults for provider subclasses: the production host URI, GCM switched on, and no
 * custom GCM sender ID.
 */
package com.elravo.fzmobile.service;

import com.elravo.fzmobile.Constants;

import java.net.URI;

public abstract class GameValuesProviderBase  implements GameValuesProvider {

	@Override
	public URI getHost() {
		return Constants.HOST_URI_PRODUCTION;
	}

	@Override
	public boolean isGcmEnabled() {
		
		return true;
	}

	@Override
	public String getCustomGcmSenderID() {
		return null;
	}
	
}
