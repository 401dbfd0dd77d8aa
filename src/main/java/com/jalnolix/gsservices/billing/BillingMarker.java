/*
 * Empty marker interface; it has no members, so only its type carries meaning.
 */
package com.jalnolix.gsservices.billing;

public interface BillingMarker{

}
