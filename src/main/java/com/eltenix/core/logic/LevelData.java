/*
 * Holds one level's game-economy state: the level number, whether the level was newly reached with
 * the time and session of that event, and per-currency totals for balance, spent, earned and
 * bought. The add methods accumulate into the matching map. setNew records only the first time a
 * level becomes new. copy produces a carry-forward template that is not marked new, and reset
 * empties the totals.
 */
package com.eltenix.core.logic;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

public class LevelData implements Serializable {

	private static final long serialVersionUID = 5L;
	
	private boolean newFlag = false;
	private long timestamp = 0;
	private int level = 1;

	/**
	 * Keys are currency names and values are amounts.
	 */
	private HashMap<String, Integer> balance;   		
	private HashMap<String, Integer> spent;
	private HashMap<String, Integer> earned;
	private HashMap<String, Integer> bought;
	private long sessionId;
	private long startTime;
	private long endTime;

	public LevelData(){
		balance = new HashMap<String, Integer>();
		spent = new HashMap<String, Integer>();
		earned = new HashMap<String, Integer>();
		bought = new HashMap<String, Integer>();
	}
	
	public LevelData(int level, boolean isNew){
		this();
		this.level = level;
		setNew(isNew);
	}

	/**
	 * addBought("gold", 5) then addBought("gold", 3) leaves gold at 8; the int sum wraps silently
	 * on overflow. addEarned and addSpent work the same way.
	 */
	public void addBought(String currencyName, int value){
		if (bought.containsKey(currencyName)){
			Integer inBoughtCurr = bought.get(currencyName);
			inBoughtCurr += value;
			bought.put(currencyName, inBoughtCurr);
		} else {
			bought.put(currencyName, value);
		}
	}

	public void addEarned(String currencyName, int value){
		if (earned.containsKey(currencyName)){
			Integer inEarnedCurr = earned.get(currencyName);
			inEarnedCurr += value;
			earned.put(currencyName, inEarnedCurr);
		} else {
			earned.put(currencyName, value);
		}
	}

	public void addSpent(String currencyName, int value){
		if (spent.containsKey(currencyName)){
			Integer inSpentCurr = spent.get(currencyName);
			inSpentCurr += value;
			spent.put(currencyName, inSpentCurr);
		} else {
			spent.put(currencyName, value);
		}
	}

	public void setBalance(HashMap<String, Integer> balance){
		if (balance != null){
			// Null keeps the current balance; a non-null map is stored by reference, so later
			// changes by the caller show up here.
			this.balance = balance;
		}
	}
	
	/**
	 * The copy has newFlag false, timestamp 0 and sessionId left at 0, so MetricsStorage writes no
	 * level data for it until setNew(true) sets a timestamp. The maps are shallow clones holding
	 * immutable Integers, so the totals change independently.
	 */
	public LevelData copy(){
		LevelData copy = new LevelData();
		copy.level = level;
		copy.newFlag = false;
		copy.timestamp = 0;
		copy.balance = (HashMap<String, Integer>) balance.clone();
		copy.earned = (HashMap<String, Integer>) earned.clone();
		copy.spent = (HashMap<String, Integer>) spent.clone();
		copy.bought = (HashMap<String, Integer>) bought.clone();
		copy.startTime = startTime;
		copy.endTime = endTime;
		return copy;
	}

	public HashMap<String, Integer> getBalance() {
		return balance;
	}

	/**
	 * Only the four maps are emptied; level, flag, timestamp and session id stay.
	 */
	public void reset(){
		balance.clear();
		earned.clear();
		spent.clear();
		bought.clear();
	}

	public HashMap<String, Integer> getBought() {
		return bought;
	}

	public HashMap<String, Integer> getEarned() {
		return earned;
	}

	public long getSessionId() {
		return sessionId;
	}

	public HashMap<String, Integer> getSpent() {
		return spent;
	}

	public int getLevel() {
		return level;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isNew(){
		return newFlag;
	}

	public void setNew(boolean isNew){
		// Once the flag is true, later calls do nothing, so timestamp and session id keep the
		// first time the level became new; setNew(false) on a level that is not new changes
		// nothing.
		if (!newFlag) {
			newFlag = isNew;
			if (isNew){
				timestamp = DeviceUtils.getCurrentUnixTimeInMillis();
				sessionId = SDKClient.getInstance().getUsersStorages().getDataStorage().getSessionId();
			}
		}
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return "\nLevel: " + level +
				"\nTimestamp: " + timestamp +
				"\nIsNew: " + newFlag +
				"\nBalance: " + balance.toString() +
				"\nSpent: " + spent.toString() +
				"\nEarned: " + earned.toString() +
				"\nBought: " + bought.toString();
	}
}
