/*
 * Base for stats senders, each identified by an id, that receive SDK lifecycle, ad, purchase and
 * session callbacks through the abstract hooks and deliver events through SendEvent. CreateFilter
 * stores the services object and, when its config parses, installs an EventFilter built from
 * either the server-side setting for the tag or the bundled gigs/<tag>.json. SendEventFiltered
 * routes each event through that filter, or straight to SendEvent while no filter is set.
 * OnSettingsUpdated relies on the services object stored by CreateFilter to reload the filter in
 * place.
 */
package com.elravo.giservices.stats;

import com.elravo.giservices.GIServices;
import com.elravo.giservices.utils.GILogger;

import org.json.JSONObject;

public abstract class StatsSender {
	protected EventFilter filter;
	protected String statsId;
	protected GIServices services;
	
	public StatsSender(String id) {
		statsId = id;
	}
	
	/**
	 * services is stored before the try, so it is kept even when no filter is built. The bundled
	 * file is parsed before the server-side setting is checked. If that text does not parse, the
	 * exception also skips the server config, and the filter stays as it was.
	 */
	public void CreateFilter(GIServices giservices, String tag)  {
		services = giservices;
		String reply = services.LoadFile("gigs/"+tag+".json");
		try {
			JSONObject jsonObject = new JSONObject(reply);			
			JSONObject statsSettings = services.GetSettings().GetSettingJSON(tag);
			// A server-side setting for the tag wins over the bundled file, and the file parsed
			// above is then discarded.
			if(statsSettings!=null) {
				GILogger.d("Using for filter "+tag+" server-side config");
				jsonObject = statsSettings;
			} else {
				GILogger.d("Using for filter "+tag+" client-side config");
			}			
			SetFilter(new EventFilter(this,tag,jsonObject));
		} catch(Exception ex) {
			GILogger.d("Failed to create filter: "+ex.getMessage());
		}		
	}
	
	public EventFilter GetFilter() {
		return filter;
	}
	public String GetID() {
		return statsId;
	}
	
	/**
	 * This only reloads a filter that already exists, using its name as the settings key. With no
	 * server setting for that name the current rules are kept, and any exception is dropped
	 * without being logged.
	 */
	public void OnSettingsUpdated() {
		try {
			if(filter!=null) {
				JSONObject jsonObject = services.GetSettings().GetSettingJSON(filter.name);
				if(jsonObject!=null) {
					filter.clear();
					filter.load(jsonObject);
					GILogger.d("Updated filter from server-side settings");
				}
			}
		} catch(Exception ex) {
			
		}
	}
	
	/**
	 * action goes to the filter, or becomes the category argument of SendEvent when no filter is
	 * set.
	 */
	public void SendEventFiltered(String action,AdsEvent event) {
		if(filter!=null) {
			filter.filterEvent(action, event);
		} else {
			SendEvent(action, event);
		}
	}
	
	public void SetFilter(EventFilter filter) {
		this.filter = filter;
	}
	
	public abstract void OnInit(String gi_version,String sdk_version,int session,String timestamp,String config);		
	public abstract void OnAuctionStarted(String placement,int confId, String auction, String slotName,String details);
	public abstract void OnAuctionCompleted(String placement,int confId, String auction, String slotName,String sub,String networkName,float time); 
	public abstract void OnAuctionTimedout(String placement,int confId, String auction, String slotName,String details);
	public abstract void OnAuctionFailed(String placement,int confId, String auction, String slotName,String details);
	public abstract void OnBidderFailed(String placement,int confId, String auction_id, String slotName,String details);
	public abstract void OnLogGIResult(int errorsTotal,int errors3,int errors4,int errors5,int errors6,int errors7,int errors8);
	public abstract void OnSlotOnScreen(String placement, int confId, String auction_id, String slotUID,String networkName,boolean showing,boolean isRewarded,boolean isShowing);
	public abstract void OnImpressionConfirm(String placement, int confId, String auction_id, String requestId,String slotName,String sub,int revenue);
	public abstract void OnPrerollPlayed(String placement, int confId, String slotName);
	public abstract void OnInsentiveShown(String placement, int confId, String auction_id, String slotUID);
	public abstract void OnVideoStarted(String placement, int confId, String auction_id, String slotUID,String networkName,String errorMessage,String firstError,String lastError);
	public abstract void OnVideoFinished(String placement, int confId, String auction_id, String slotUID,String networkName,boolean is_complete,boolean is_skipped,String errorMessage,String error14,String error15,String error16);
	
	public abstract void OnRequestVideo(String placement,int confId, String auction_id, String slotName);
	public abstract void OnRequestVideoCompleted(String placement,int confId, String auction_id, String slotName,String sub,String networkName);
	public abstract void OnRequestVideoFailed(String placement,int confId, String auction_id, String slotName,String errorMessage,String details,String error10);
	
	public abstract void OnItemUsed(String item,int count,String details);
	public abstract void OnPurchase(String pid,String transactionID,String transactionToken,String Signature,String product,String transactionExtra,int transactionAmount, boolean skipValidation);
	public abstract void OnPause(int pauseDuration);
	public abstract void OnResume(int pauseDuration);
	public abstract void OnAFIDSet(String newAFID,String safeAFID);
	public abstract void OnUserIDSet(String newAFID,String currency);
	public abstract void Flush();
	/**
	 * This is the final delivery step that concrete senders implement. SendEventFiltered calls it
	 * directly whenever no filter is installed.
	 */
	public abstract void SendEvent(String category, AdsEvent event);
}
