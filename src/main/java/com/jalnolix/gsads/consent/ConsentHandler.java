/*
 * Declares no members of its own and implements InitListener.
 */
package com.jalnolix.gsads.consent;

import com.jalnolix.gsservices.utils.InitListener;

public class ConsentHandler implements InitListener {
}
