/*
 * Limits how often ad placements may show per day. Each registered placement holds a list of steps
 * whose intervals are the minimum seconds since the previous show, plus today's count, the start
 * of its day window and the time of its last show. A placement may name a parent: waits,
 * qualification and totals take the stricter of child and parent, and a recorded show advances the
 * whole chain. Counters persist as JSON in the cache directory, saved when a root placement
 * records a show and loaded by PlacementsRegistered, which only restores placements registered
 * before it runs.
 */
package com.elravo.giads.timers;

import android.content.Context;

import com.elravo.giads.GIAds;
import com.elravo.giservices.settings.GISettings;
import com.elravo.giservices.utils.GILogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsTimer {
	private GIAds ads;
	private Map<String,AdPlacement> placements;
	private long dayLength;
	private JSONObject remoteSettings;
	
	/**
	 * Step intervals in seconds for GAMEPLAY_SMALL: fifteen entries, so at most fifteen shows a
	 * day, where the show taken while todayCount is i needs entry i seconds since the previous
	 * show.
	 */
	private final int[] gameplayIntervals = new int[]{
			0, 0, 60, 0, 420, 0, 1680, 0, 5100, 0, 13560, 0, 33540, 0, 32040
		};
		
	/**
	 * Step intervals in seconds for GI_INHOUSE: four shows a day, the first available at once and
	 * each later one gated by its entry.
	 */
	private final int[] inhouseIntervals = new int[]{
			0, 3600, 7200, 10800
		};
	

	public AdsTimer(GIAds ads) {
		this.ads = ads;
		this.placements = new HashMap<String,AdPlacement>();
		
		// Length of a counting day in seconds (86400); counts reset once this much time has passed
		// since firstWindow, not at midnight.
		this.dayLength = 1 * 24 * 60 * 60;
		this.remoteSettings = null;
	}

	/**
	 * Reads back the counters written by savePlacements. Entries whose id is not registered are
	 * skipped, so only placements registered before this call are restored. A missing or malformed
	 * file, as on first run, is only logged and leaves the in-memory defaults.
	 */
	private void loadPlacements(Context c){
		try{
			File encryptedFile = new File(c.getCacheDir().getAbsolutePath(),"giads_timers.txt");
		    BufferedReader br = new BufferedReader(new FileReader(encryptedFile));
		    String line;
		    String info = "";
		    while ((line = br.readLine()) != null) {
		       info += line;
		    }
		    GILogger.d("Readed placements data: " + info);
		    br.close();


			JSONObject input = new JSONObject(info);
			JSONArray placements = input.getJSONArray("placements");
			for(int i=0;i<placements.length();i++){
				JSONObject p = placements.getJSONObject(i);
				AdPlacement placement = this.GetPlacement(p.getString("id"));
				if(placement!=null){
					placement.todayCount = p.getInt("vc");
					placement.firstWindow = p.getLong("fw");
					placement.lastWindow = p.getLong("lw");
				}
			}
		}catch(Exception ex){
			GILogger.d("Failed to read cache list: " + ex.getMessage());
		}
	}
	
	/**
	 * Overwrites the cache file with the counters of every registered placement, in the
	 * id/vc/fw/lw layout that loadPlacements reads; failures are only logged.
	 */
	private void savePlacements(Context context){
		try{
			JSONObject data = new JSONObject();
			
			JSONArray plArray = new JSONArray();
			for(Map.Entry<String,AdPlacement> val : this.placements.entrySet()){
				JSONObject placeObj = new JSONObject();
				placeObj.put("id", val.getValue().id);
				placeObj.put("vc", val.getValue().todayCount);
				placeObj.put("fw", val.getValue().firstWindow);
				placeObj.put("lw", val.getValue().lastWindow);
				plArray.put(placeObj);				
			}
			data.put("placements", plArray);
			
			GILogger.d("Saving placements: "+data.toString());
			File encryptedFile = new File(context.getCacheDir().getAbsolutePath(),"giads_timers.txt");
			PrintWriter out = new PrintWriter(new FileOutputStream(encryptedFile, false));			   
			out.println(data.toString());
			out.close();
		}catch(Exception ex){
			GILogger.d("Failed to save adstimers: " + ex.getMessage());
		}
	}

	
	
	/**
	 * Only true when the placement and all its ancestors qualify for the current user and the
	 * combined wait has run out.
	 */
	public boolean CanShow(String id){
		
		if(!this.Qualify(id))
			return false;			// Для игры запрос не вообще подходит
			
		return this.GetTimeToNext(id) <= 0;
	}


	public void EnsurePlacement(String placementID){
		if(this.GetPlacement(placementID)!=null){
			GILogger.d("Placement already registered: "+placementID);
			return;
		}
		// Unknown placements get the built-in GAMEPLAY_SMALL schedule, so no intervals array is
		// needed here.
		this.RegisterPlacement(placementID, AdPlacementStrategy.GAMEPLAY_SMALL, null);
	}	

	public AdPlacement GetPlacement(String id){
		if(this.placements.containsKey(id))
			return this.placements.get(id);
		else
			return null;
	}
	
	/// Получить текущее время в UTC с 1970
	public long GetTime(){
		Calendar calendar = Calendar.getInstance();
		return calendar.getTimeInMillis() / 1000L;
	}
	
	/**
	 * Returns the seconds until the placement may show again, the larger of its own wait and its
	 * parent's, found recursively, so the parent chain must end; unknown ids return 0. It also
	 * resets expired day counters, so calling it changes state. Example: interval 60 s, last show
	 * 20 s ago, parent wait 100 gives max(40, 100) = 100.
	 */
	public long GetTimeToNext(String id){
		AdPlacement placement = this.GetPlacement(id);
		
		if(placement==null)
			return 0;
		
		long parentWait = 0;
		
		if(placement.parentId!=null && !placement.parentId.isEmpty()){
			parentWait = this.GetTimeToNext(placement.parentId);
		}
		
		// A placement never shown has firstWindow 0, so this gap is huge and the reset below runs.
		long timeFromStart = GetTime() - placement.firstWindow;
		if(timeFromStart>=this.dayLength){
			placement.todayCount = 0;
			placement.firstWindow = 0;
			placement.lastWindow = 0;
		}

		/// Если больше нельзя, то до следующего дня
		if(placement.todayCount>=placement.steps.size()) {
			// All steps are used: wait until the day window that started at firstWindow ends, e.g.
			// 86400 − 80000 = 6400 s, unless the parent needs longer.
			return Math.max(this.dayLength-timeFromStart, parentWait);
		}

		long timeFromLast = GetTime() - placement.lastWindow;
		long interval = placement.steps.get(placement.todayCount).interval;
		/// Если можно, то ждём только родителя
		if(timeFromLast>=interval){
			return parentWait;
		}
				
		return Math.max(interval-timeFromLast, parentWait);
	}
	
	/// Полный интервал ожидания текущего шага, без учёта прошедшего времени
	public long GetTimeToNextFull(String id){
		AdPlacement placement = this.GetPlacement(id);
		
		if(placement==null)
			return 0;
		
		long parentWait = 0;
		
		if(placement.parentId!=null && !placement.parentId.isEmpty()){
			parentWait = this.GetTimeToNextFull(placement.parentId);
		}
		
		long timeFromStart = GetTime() - placement.firstWindow;
		if(timeFromStart>=this.dayLength){
			placement.todayCount = 0;
			placement.firstWindow = 0;
			placement.lastWindow = 0;
		}

		/// Если больше нельзя, то до следующего дня
		if(placement.todayCount>=placement.steps.size()) {
			return this.dayLength;
		}

		long timeFromLast = GetTime() - placement.lastWindow;
		long interval = placement.steps.get(placement.todayCount).interval;
		/// Если можно, то ждём только родителя
		if(timeFromLast>=interval){
			return parentWait;
		}
				
		return Math.max(interval, parentWait);
	}
	
	
	/**
	 * Remote settings from SetTimerSettings win unless the local setting block_timer_settings is
	 * non-zero; otherwise the local timers JSON is used.
	 */
	public JSONObject GetTimerSettings(GISettings settings){
		if(this.remoteSettings!=null && settings.GetSettingInt("block_timer_settings", 0)==0)
			return this.remoteSettings;
		else
			return settings.GetSettingJSON("timers");
	}
	
	public int GetTodayAmount(String id){
		AdPlacement placement = this.GetPlacement(id);
		if(placement!=null){
			return placement.todayCount;
		}else
			return 0;
	}

	
	/**
	 * Daily limit: the smallest step count along the parent chain, with 9999 acting as no limit
	 * above the root. Example: 15 steps under a parent with 4 gives 4.
	 */
	public int GetTotalAmount(String id){
		AdPlacement placement = this.GetPlacement(id);
		
		if(placement==null)
			return 0;
		
		int parentCount = 9999;
		
		if(placement.parentId!=null && !placement.parentId.isEmpty()){
			parentCount = this.GetTotalAmount(placement.parentId);
		}
		
		return Math.min(parentCount, placement.steps.size());
	}

	
	/**
	 * Cuts every wait longer than 10 s down to 10 s by moving a timestamp back; parents are
	 * entries in the same map, so they are shortened too.
	 */
	public void OnCheat(){
		for(Map.Entry<String,AdPlacement> val : this.placements.entrySet()){
			/// Для всех placement с таймером сверх 10 секунд выставляем таймер на 10 секунд
			if(this.GetTimeToNext(val.getValue().id)<=10)
				continue;
			
			if(val.getValue().todayCount>=val.getValue().steps.size()){
				// Exhausted placement: backdate the day start so that dayLength − timeFromStart
				// comes to 10.
				val.getValue().firstWindow = GetTime() - this.dayLength + 10;
			}else{
				// Otherwise backdate the last show so that interval − timeFromLast is 10; e.g.
				// interval 420 gives lastWindow = now − 410.
				val.getValue().lastWindow = GetTime() - val.getValue().steps.get(val.getValue().todayCount).interval + 10;
			}
		}
	}
	
	public void OnSettingsUpdated(){
		// Iterates over a copy of the values rather than the live map.
		List<AdPlacement> placements = new ArrayList<AdPlacement>(this.placements.values());
		
		for(int i=0;i<placements.size();i++){
			placements.get(i).applySettings(this, this.ads.GetServices().GetSettings());
		}		
	}
	
	/// Инициализация списков завершена, можно грузить данные таймера
	public void PlacementsRegistered(){
		this.loadPlacements(this.ads.GetContext());
	}
	
	public boolean Qualify(String id){
		AdPlacement placement = this.GetPlacement(id);
		
		if(placement!=null){
			if(placement.parentId!=null && !placement.parentId.isEmpty()){
				if(!this.Qualify(placement.parentId))
					return false;
			}					
			
			return placement.qualifies(this.ads.GetUser());
		}else
			return false;
	}
	
	/**
	 * Adds a placement once; later calls with the same id are ignored, even with another strategy.
	 * GAMEPLAY_SMALL and GI_INHOUSE replace the given intervals with the built-in tables, so any
	 * other strategy needs a non-null array.
	 */
	public void RegisterPlacement(String id, AdPlacementStrategy strategy, int[] intervals){
		if(GetPlacement(id)!=null){
			GILogger.d("Placement already registered: "+id);
			return;			/// Уже зарегистрирован в таймере
		}
		
		if(strategy==AdPlacementStrategy.GAMEPLAY_SMALL){
			intervals = gameplayIntervals;
		}
		
		if(strategy == AdPlacementStrategy.GI_INHOUSE){
			intervals = inhouseIntervals;
		}
		
		GILogger.d("Registering placement: "+id+" with strategy: "+strategy);
		AdPlacement placement = new AdPlacement();
		placement.id = id;
		placement.todayCount = 0;
		placement.firstWindow = 0;
		placement.lastWindow = 0;
		placement.steps = new LinkedList<PlacementStep>();
		
		for(int i=0;i<intervals.length;i++){
			PlacementStep step = new PlacementStep();
			step.interval = intervals[i];
			placement.steps.add(step);
		}
		
		// The placement is in the map before applySettings is called with this timer.
		placements.put(id, placement);
		
		placement.applySettings(this, this.ads.GetServices().GetSettings());
	}
	
	/**
	 * Stores the remote timer settings and reapplies settings to every registered placement.
	 */
	public void SetTimerSettings(JSONObject obj){
		this.remoteSettings = obj;
		this.OnSettingsUpdated();
	}	

	/**
	 * Records a show: starts a new day window if the old one expired, stamps the last show and
	 * raises the count, then repeats this for the parent so that each ancestor's counters also
	 * advance.
	 */
	public void Shown(String id){
		AdPlacement placement = this.GetPlacement(id);
		
		if(placement!=null){
			// Unlike GetTimeToNext, this starts the new window at the current time, so the day is
			// counted from the first show.
			if(GetTime()-placement.firstWindow>=this.dayLength){
				placement.firstWindow = GetTime();
				placement.todayCount = 0;
			}
			
			placement.lastWindow = GetTime();
			placement.todayCount++;
			
			if(placement.parentId!=null && !placement.parentId.isEmpty()){
				this.Shown(placement.parentId);
			}else{
				/// Корневой placement, поэтому сохраняем список таймеров
				GILogger.d("Saving placements");
				this.savePlacements(this.ads.GetContext());
			}
			
		}else{
			GILogger.d("Unknown placement: "+id);
		}		
	}	
}
