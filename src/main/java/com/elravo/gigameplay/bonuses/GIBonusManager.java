/*
 * Tracks which bonus IDs are confirmed and persists them as an encoded JSON object with a
 * "bonuses" array. Confirming a bonus records its ID and sends a stats event the first time. It
 * also queues the ID for the server and asks the save listener to save. After a save,
 * BonusDataSaved reloads bonuses if IDs are queued, and that request carries them in the confirm
 * parameter of the bonus URL. BonusDataLoaded restores the confirmed list from the encoded form
 * that GetBonusDataForSave produces.
 */
package com.elravo.gigameplay.bonuses;

import com.elravo.gigameplay.GIGameplay;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.stats.AdsEvent;
import com.elravo.giservices.utils.GIHTTPHelper;
import com.elravo.giservices.utils.GILogger;
import com.elravo.giservices.utils.GIUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GIBonusManager {	
	protected GIGameplay gameplay;
	
	protected List<GIBonus> unconfirmedBonuses;
	protected List<Long> confirmedIds;
	protected List<Long> pendingConfirmIds;
	protected BonusSaveListener saveListener;
	
	public GIBonusManager(GIGameplay gi) {
		gameplay = gi;
		
		unconfirmedBonuses = new LinkedList<GIBonus>();		
		confirmedIds = new LinkedList<Long>();
		pendingConfirmIds = new LinkedList<Long>();
	}
			
	public void BonusDataLoaded(String data) {	
		try {
			// Decodes before parsing. A failure before the bonuses array is read leaves the
			// previous list in place. A failure while reading entries keeps the IDs read so far.
			data = GIUtils.Decode(data);
			JSONObject root = new JSONObject(data);
			JSONArray array = root.getJSONArray("bonuses");
			confirmedIds = new LinkedList<Long>();
			for (int i = 0; i < array.length(); i++) {
				confirmedIds.add(array.getLong(i));
			}
		} catch (Exception e) {
			GILogger.d ("Failed to load bonus data: " + e.getMessage());
		}		
	}

	public void BonusDataSaved(String data) {
		if (pendingConfirmIds.size() > 0)
			ReloadBonuses();				
	}
	
	public void ConfirmBonus(GIBonus b) {
		unconfirmedBonuses.remove(b);
		// The stats event goes out only for an ID not confirmed before, but the ID is queued for
		// confirmation and a save is requested on every call.
		if (!confirmedIds.contains(b.GetID())) {
			confirmedIds.add(b.GetID());
			
			gameplay.GetServices().GetStats().SendEvent(new AdsEvent("a_Bonus_received").
				With("type",  b.GetType()).
				With("amount_string", b.GetAmount()).
				With("identifier",  Long.toString(b.GetID())).
				With("ts",  Long.toString(b.GetTS())));
		}			
		
		pendingConfirmIds.add(b.GetID());
		
		// Copied to a local so a concurrent SetOnSaveListener(null) cannot clear it between the
		// null check and the call.
		BonusSaveListener listener = saveListener;
		if (listener != null)
			listener.OnSaveNeeded();
	}	
	
	public String GetBonusDataForSave() {
		String out = "";
		try {			
			JSONArray array = new JSONArray(confirmedIds);
			JSONObject obj = new JSONObject();
			obj.put("bonuses", array);
			out = obj.toString();
			GILogger.d("Saving bonuses: " + out);
			out = GIUtils.Encode(out);
		} catch (Exception e) {
			GILogger.d("Failed to prepare bonus data");
			out = "";
		}
		
		return out;
	}		
			
	public List<GIBonus> GetUnconfirmedBonuses() {
		return unconfirmedBonuses;
	}
	
	public void LoadBonuses(GIBonusListener listener) {
		String url = AdsSettings.BONUS_URL; 
		url += "app=" + gameplay.GetServices().GetProjectID() +
			"&user=" + gameplay.GetServices().GetUser().GetUserID();

		if (pendingConfirmIds.size() > 0) {
			String confirm = "";
			// Each ID is followed by a comma, so queued IDs 5 and 7 give confirm=5,7, with a
			// trailing comma.
			for (Long v : pendingConfirmIds){
				confirm += v + ",";
			}
			url += "&confirm=" + confirm;
		}
		
		GILogger.d("Loading bonuses from: " + url);
		
		new GIHTTPHelper(url).MakeRequest(true, new BonusLoadResponseHandler(this, listener));
	}			
	
	protected void ReloadBonuses() {
		LoadBonuses(null);
	}

	public void SetOnSaveListener(BonusSaveListener listener) {
		saveListener = listener;
	}
}
