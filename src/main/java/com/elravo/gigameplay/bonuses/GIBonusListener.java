/*
 * Callbacks for the two outcomes of loading bonuses: loaded or failed.
 */
package com.elravo.gigameplay.bonuses;

public interface GIBonusListener {
	public abstract void OnBonusesLoaded();
	public abstract void OnBonusesFailed();	
}
