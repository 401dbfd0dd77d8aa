package com.jalnolix.gsadmob;

/**
 * AdMob's mediation helper; the consent part writes it whole (AdmobMediator creates it by its
 * no-argument constructor).
 */
public class GSAdmob {
}
