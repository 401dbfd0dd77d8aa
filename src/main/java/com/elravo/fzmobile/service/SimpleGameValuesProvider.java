/*
 * Returns the six strings given to the constructor from the provider getters. It overrides the
 * base host with a URI parsed from the stored host string on every call, and it keeps the base
 * class's GCM defaults.
 */
package com.elravo.fzmobile.service;

import java.net.URI;
import java.net.URISyntaxException;

public class SimpleGameValuesProvider extends GameValuesProviderBase  {

	private String playerLevel;
	private String gameVersion;
	private String consumerKey;
	private String consumerSecret;
	private String host;
	private String supportId;

	public SimpleGameValuesProvider(String consumerKey, String consumerSecret,
			String host, String gameVersion, String playerLevel, String supportId) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.host = host;
		this.gameVersion = gameVersion;
		this.playerLevel = playerLevel;
		this.supportId = supportId;
	}

	@Override
	public String getConsumerKey() {
		return consumerKey;
	}

	@Override
	public String getConsumerSecret() {
		return consumerSecret;
	}

	@Override
	public String getGameVersion() {
		return gameVersion;
	}

	@Override
	public URI getHost() {
		// A host string that fails URI parsing is logged and yields null. A null host string
		// throws NullPointerException from the URI constructor instead, and this method does not
		// catch it.
		URI uri = null;
		try {
			uri = new URI(host);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		return uri;
	}


	@Override
	public String getSupportId() {
		return supportId;
	}

	@Override
	public String getPlayerLevel() {
		return playerLevel;
	}
}
