/*
 * Abstract base for a store billing backend. It keeps the set of registered product SKUs and gates
 * purchases and product queries on a server-controlled enable flag. It forwards store outcomes to
 * a BillingListener and sends analytics events through the GameServices object. A subclass
 * supplies the store calls (PurchaseImpl, QueryRegisteredProductsImpl, QueryProductImpl and the
 * product getters) and reports back through onRequestIdSet, onQueryProductsFinished,
 * onQueryProductsFailed, onPurchaseSucceeded and onPurchaseFailed. Receipts enter through
 * validatePurchaseIfNeeded, which records them in a PurchaseDatabase, posts them to a validation
 * server and retries on a background thread until a final status or the attempt limit. Init must
 * run before purchases, because it creates that database and attaches the listener.
 */
package com.jalnolix.gsservices.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.ServiceMarker;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.settings.SettingsStore;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.utils.BackgroundTask;
import com.jalnolix.gsservices.utils.DelayedTask;
import com.jalnolix.gsservices.utils.Hasher;
import com.jalnolix.gsservices.utils.HttpCallback;
import com.jalnolix.gsservices.utils.HttpRequest;
import com.jalnolix.gsservices.utils.Logger2;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

abstract public class PaymentManager {

    public BillingListener listener = null;

    /**
     * Pairs the store user id with its store name, both empty until set; GetUserID and
     * GetUserStore read them only through these getters, which take this instance's lock.
     */
    public class UserInfo {
        public String userId = "";
        public String userStore = "";

        public synchronized String getUserId() {return this.userId;}
        public synchronized String getUserStore() {return this.userStore;}
    }

    //registered product SKUs
    public final Set<String> registeredSkus = new HashSet<>();

    public static final String mImplNameGoogle = "Google",
            mImplNameSamsung = "Samsung",
            mImplNameAmazon = "Amazon",
            mImplNameHuawei = "Huawei",
            mImplNameFacebook = "Facebook",
            mImplNameCloud = "Cloud";

    /**
     * Store identity that goes into the implementation and version attributes of most events here;
     * IsSandbox is also written into the raw data of each successful purchase.
     */
    abstract public String GetName();
    abstract public String GetVersion();
    abstract public boolean IsSandbox();

    abstract public void SetSandbox(boolean handleconsumables, boolean handleactive);
    public void SetSandbox(boolean handleconsumables)   {
        SetSandbox(handleconsumables, false);
    }

    /**
     * The requested mode is applied only when the server config value
     * gspay_test_validation_allowed is 1, which is also its default when the value is absent; any
     * other value leaves mServerValidationTestMode unchanged. Turning the mode on is logged at
     * error level so it stands out in logs.
     */
    public void SetServerValidationTestMode(boolean testmode) {
        if(mSDK.getSettingsConfig().getInt("gspay_test_validation_allowed", 1) == 1) {
            if(testmode)    {
                Logger2.error(mLogTag + ": SetServerValidationTestMode: " + testmode + " (consider turning OFF in release!)");
            }
            else    {
                Logger2.debug(mLogTag + ": SetServerValidationTestMode: " + testmode);
            }
            mServerValidationTestMode = testmode;
        }
        else    {
            Logger2.debug(mLogTag + ": SetServerValidationTestMode: not allowed by server flag `gspay_test_validation_allowed`");
        }
    }

    abstract public boolean QueryRegisteredProductsImpl();
    /**
     * Starts a store query for every registered SKU after three checks in order: a non-empty SKU
     * set, the enable flag mReady, and IsReady, which an override may extend. Only a started query
     * sends the started event with the SKU count and clears mQueryOnReady. A refused query returns
     * false and leaves mQueryOnReady as it was, so a query scheduled for readiness stays
     * scheduled.
     */
    public boolean QueryRegisteredProducts() {
        // Works on a copy, so SKUs registered while the query runs don't change the count sent
        // with the event.
        Set<String> skus = getRegisteredSkus();
        Logger2.debug(mLogTag + ": QueryRegisteredProducts: mSKUs amount is " + skus.size() + ": " + skus.toString());
        boolean result = false;
        if(!skus.isEmpty())  {
            if(!mReady.get())   {
                Logger2.error(mLogTag + ": QueryRegisteredProducts: Payments system is disabled");
            }
            else if(IsReady())  {
                result = QueryRegisteredProductsImpl();
            }
            else    {
                        Logger2.error(mLogTag + ": QueryRegisteredProducts: Payments system " +
                                "isn't ready (" + GetUnreadyReason() + ")");
            }
        }
        else    {
            Logger2.error(mLogTag + ": QueryRegisteredProducts: No products registered, nothing to query.");
        }
        Logger2.debug(mLogTag + ": QueryRegisteredProducts: started = " + result);

        if(result)  {
            mSDK.sendAlertEvent(new AdsEvent(mQueryStartedEvent)
                    .addIntMetric(mRequestedKey, skus.size()));
            mQueryOnReady = false;
        }
        return result;
    }

    /**
     * The base versions of this and SetSKUExcessivePrefix only log an error and change nothing.
     */
    public void RegisterGameplayListener(ServiceMarker marker) {
        Logger2.error(mLogTag + ": RegisterGameplayListener: no defaul implementation");
    }

    public void SetSKUExcessivePrefix(String prefix) {
        Logger2.error(mLogTag + ": SetSKUExcessivePrefix: that doesn't impact payment system");
    }

    /**
     * Adds one SKU under the registeredSkus lock; a null or empty SKU is logged and dropped, and a
     * duplicate leaves the set unchanged.
     */
    public void RegisterProduct(String productSku)  {
        synchronized (registeredSkus) {
            Logger2.debug(mLogTag + ": RegisterProduct: '" + productSku + "' (already presented: "
                    + registeredSkus.contains(productSku) + ", now amount: "
                    + (registeredSkus.size() + (!registeredSkus.contains(productSku) ? 1 : 0)) + ")");
            if (isNonEmpty(productSku)) {
                registeredSkus.add(productSku);
            } else {
                Logger2.error(mLogTag + ": RegisterProduct: wrong SKU passed, skipping it");
            }
        }
    }

    /**
     * Filters the caller's set in place, removing null and empty entries through its iterator,
     * then merges the rest into registeredSkus while holding that lock. The passed set must
     * therefore allow removal whenever it holds an invalid entry, and the caller sees it without
     * those entries afterwards. A null argument is only logged.
     */
    public void RegisterProducts(Set<String> productList)  {
        if(productList != null)   {
            synchronized (registeredSkus)   {
                Logger2.debug(mLogTag + ": RegisterProducts before filtering (" + productList.size() + "): " + productList.toString() + " (old amount: " + registeredSkus.size() + ")");
                for (Iterator<String> iSKU = productList.iterator(); iSKU.hasNext();) {
                    String sSKU = iSKU.next();
                    if(isNonEmpty(sSKU) == false)    {
                        Logger2.error(mLogTag + ": RegisterProducts: wrong SKU found, removing it: '" + sSKU + "'");
                        iSKU.remove();
                    }
                }
                Logger2.debug(mLogTag + ": RegisterProducts after filtering (" + productList.size() + "): " + productList.toString() + " (old amount: " + registeredSkus.size() + ")");
                registeredSkus.addAll(productList);
                Logger2.debug(mLogTag + ": RegisterProducts: new amount is " + registeredSkus.size() + ": " + registeredSkus.toString());
            }
        }
        else    {
            Logger2.error(mLogTag + ": RegisterProducts: null list passed");
        }
    }

    /**
     * Server-controlled enable flag: restored from local settings in the constructor and updated
     * in OnSettingsUpdated. It is atomic so that readers on other threads see updates.
     */
    public AtomicBoolean mReady = new AtomicBoolean(true);
    /**
     * Base readiness is the enable flag alone. An override can add store conditions, and
     * GetUnreadyReason then reports those cases as Unknown.
     */
    public boolean IsReady() {return mReady.get();}

    public boolean mServerValidationTestMode = false;

    /**
     * QAPU flag, restored from local settings and refreshed from the gspay_qapu server value. Its
     * default follows IsQAPUSupported, which is false in this class.
     */
    public AtomicBoolean mQAPU = new AtomicBoolean(false);
    public boolean IsQAPUSupported() {return false;}

    @NonNull
    abstract public String GetTitle(String productSku);
    @NonNull
    abstract public String GetDescription(String productSku);
    @NonNull
    abstract public String GetPriceAsString(String productSku);
    abstract public double GetPriceAsDouble(String productSku);
    @NonNull
    abstract public String GetCurrencyCode(String productSku);
    @NonNull
    abstract public String GetCurrencyUnit(String productSku);
    @NonNull
    abstract public String GetPriceWithCurrency(String productSku);
    abstract public boolean IsAvailable(String productSku);

    /**
     * Starts the store purchase. It is expected to call onRequestIdSet before returning so that
     * Purchase can report the request id.
     */
    abstract public void PurchaseImpl(String productSKU);
    public String Purchase(String productSKU)   {
        return Purchase(productSKU, "");
    }

    /**
     * One attempt counter for the whole manager, not per receipt; it is reset to 0 after a final
     * server answer or after the attempt limit skips the purchase.
     */
    public int mValidationAttempts = 0;
    /**
     * These three hold the SKU, payload and request id only for the span of one Purchase call, so
     * onRequestIdSet can store the payload; Purchase empties them again afterwards.
     */
    public String mQueriedRequestID = "";
    public String mQueriedSKU = "";
    public String mQueriedPayload = "";
    /**
     * State of the single pending QAPU purchase. A non-empty mQAPUSKU blocks another QAPU purchase
     * until onQueryProductsFinished finds the product available and clears all three.
     */
    public String mQAPURequestID = "";
    public String mQAPUSKU = "";
    public String mQAPUPayload = "";

    /**
     * mLoadCachedProducts mirrors the per-store load-cached setting. mQueryOnReady asks
     * onReadinessChanged to run QueryRegisteredProducts once the manager becomes ready.
     */
    public boolean mLoadCachedProducts = true;
    public boolean mQueryOnReady = false;

    /**
     * Analytics event names passed to sendAlertEvent; the key constants below name the attributes
     * and metrics those events carry.
     */
    public final String mInitEvent = "gspay_init";

    public final String mQueryStartedEvent = "gspay_query_products_started";
    public final String mQueryFinishedEvent = "gspay_query_products_finished";
    public final String mQueryFailedEvent = "gspay_query_products_failed";

    public final String mPurchaseStartedEvent = "gspay_purchase_started";
    public final String mPurchaseDisabledEvent = "gspay_purchase_disabled";
    public final String mPurchaseUnavailableSKUEvent = "gspay_purchase_unavailable_sku";
    public final String mPurchaseUnreadyEvent = "gspay_purchase_not_ready";
    public final String mPurchaseSucceededEvent = "gspay_purchase_succeeded";
    public final String mPurchaseFailedEvent = "gspay_purchase_failed";
    public final String mUserUpdateEvent = "gspay_user_updated";

    public final String mValidationStartedEvent = "gspay_validation_started";
    public final String mValidationSucceededEvent = "gspay_validation_succeeded";
    public final String mValidationFailedEvent = "gspay_validation_failed";
    public final String mValidationErroredEvent = "gspay_validation_errored";
    public final String mValidationSkippedEvent = "gspay_validation_skipped";

    public final String mImplKey = "implementation",
            mVersionKey = "version",
            mRequestedKey = "requested",
            mReturnedKey = "returned",
            mSKUKey = "sku",
            mQuantityKey = "quantity",
            mRequestIDKey = "request_id",
            mReceiptIDKey = "receipt_id",
            mFailReasonKey = "fail_reason",
            mFullErrorKey = "full_error_info",
            mUserIDKey = "user",
            mStoreNameKey = "market",
            mFullInfoKey = "full_info",
            mValidationAnswerKey = "validation_answer",
            mValidationAttemptsKey = "validation_attempts",
            mValidationStatusKey = "status",
            mValidationBackgroundModeKey = "background_mode",
            mValidationSkipReasonKey = "validation_skip_reason",
            mUnreadyReasonKey = "unready_reason";

    /**
     * mStatsTag and mLogTag scope every local setting read or written here. The two setting keys
     * match the literals used in the constructor and in OnSettingsUpdated.
     */
    public final String mStatsTag = "gi.pay";
    public final String mLogTag = "GSPay [main]";
    public final String mEnabledSettingKey = "gspay_enabled";
    public final String mQAPUSettingKey = "gspay_qapu";

    public final boolean isTest = false;

    /**
     * Returns either a request id or an error text, so a caller cannot tell the two apart by type.
     * The disabled, unready and unavailable cases each send their own event and post the failure
     * callback to the main looper after 1000 ms, so the caller receives the returned text before
     * the listener hears of the failure. An unavailable SKU can instead start the QAPU flow, which
     * returns a fresh UUID.
     */
    public String Purchase(String productSKU, String payload)   {
        Logger2.debug(mLogTag + ": Purchase: " + productSKU + " (payload: '" + payload + "')");
        if(!mReady.get())   {
            String errorDescription = "GSPay disabled";
            Logger2.error(mLogTag + ": Purchase: Payments system is disabled");
            mSDK.sendAlertEvent(new AdsEvent(mPurchaseDisabledEvent)
                    .addAttribute(mImplKey, GetName())
                    .addAttribute(mVersionKey, GetVersion())
                    .addAttribute(mSKUKey, productSKU)
                    .addAttribute(mRequestIDKey, errorDescription));
            final String payloadRef = payload;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                fireDisabledCallback(productSKU, errorDescription, payloadRef);
            }, 1000);

            return errorDescription;
        }

        // With the base IsReady this branch can't run, since mReady was checked just above; it
        // only handles overrides that add their own conditions.
        if(!IsReady())  {
            String unreadyReason = GetUnreadyReason();
            String errorDescription = "GSPay isn't ready (" + unreadyReason + ")";
            Logger2.error(mLogTag + ": Purchase: Payments system isn't ready (" + unreadyReason + ")");
            mSDK.sendAlertEvent(new AdsEvent(mPurchaseUnreadyEvent)
                    .addAttribute(mImplKey, GetName())
                    .addAttribute(mVersionKey, GetVersion())
                    .addAttribute(mSKUKey, productSKU)
                    .addAttribute(mRequestIDKey, errorDescription)
                    .addAttribute(mUnreadyReasonKey, unreadyReason));
            //fake purchase process
            final String payloadRef = payload;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                fireUnreadyCallback(productSKU, errorDescription, payloadRef, unreadyReason);
            }, 1000);

            return errorDescription;
        }

        String requestID = "unknown";
        if(!IsAvailable(productSKU)) {
            boolean queryStarted = false;
            // QAPU applies only when it is enabled and no other QAPU purchase is pending. The SKU
            // is registered and queried on its own. If that query starts, a random UUID becomes
            // the request id returned now, and it is kept with the SKU and payload until
            // onQueryProductsFinished retries the purchase.
            if(mQAPU.get() && mQAPUSKU.isEmpty()) {
                RegisterProduct(productSKU);
                queryStarted = QueryProductImpl(productSKU);
                Logger2.debug("GSPayGoogle [main]: Purchase: query product and QAPU flow started: " + queryStarted);
                if(queryStarted) {
                    requestID = UUID.randomUUID().toString();
                    Logger2.debug("GSPayGoogle [main]: Purchase: QAPU flow detected, request ID created: " + requestID);
                    this.mQAPUSKU = productSKU;
                    this.mQAPUPayload = payload;
                    this.mQAPURequestID = requestID;
                }
            }

            // Reached when QAPU is off, already busy, or its query did not start; the caller gets
            // "unavailable SKU" now and a delayed failure callback later.
            if(!queryStarted)   {
                String errorDescription = "unavailable SKU";
                Logger2.error(mLogTag + ": Purchase: Product isn't available");
                mSDK.sendAlertEvent(new AdsEvent(mPurchaseUnavailableSKUEvent)
                        .addAttribute(mImplKey, GetName())
                        .addAttribute(mVersionKey, GetVersion())
                        .addAttribute(mSKUKey, productSKU)
                        .addAttribute(mRequestIDKey, errorDescription));
                //fake purchase process
                final String payloadRef = payload;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    fireUnavailableCallback(productSKU, errorDescription, payloadRef);
                }, 1000);

                return errorDescription;
            }

            return requestID;
        }

        // Stashed so that onRequestIdSet, called from within PurchaseImpl, can pair the request id
        // with this SKU and payload in the database.
        mQueriedSKU = productSKU;
        mQueriedPayload = payload;
        PurchaseImpl(productSKU);

        // If PurchaseImpl never reported a request id, "unknown" is used so the started event and
        // the caller still get a value.
        if(mQueriedRequestID.isEmpty()) {
            Logger2.warn(mLogTag + ": Purchase: OnPurchaseImplRequestIDSet wasn't called within PurchaseImpl");
            mQueriedRequestID = "unknown";
        }

        // All three are cleared right after use, so the next Purchase starts from an empty id and
        // a later onRequestIdSet sees no leftover SKU or payload.
        requestID = mQueriedRequestID;
        mQueriedRequestID = "";
        mQueriedSKU = "";
        mQueriedPayload = "";
        mSDK.sendAlertEvent(new AdsEvent(mPurchaseStartedEvent)
                .addAttribute(mImplKey, GetName())
                .addAttribute(mVersionKey, GetVersion())
                .addAttribute(mSKUKey, productSKU)
                .addAttribute(mRequestIDKey, requestID));

        return requestID;
    }

    /**
     * The three fire helpers call the listener with a fixed receipt text and a readable reason.
     * Any exception from the listener is logged, so it cannot escape the main-looper task that
     * runs them.
     */
    public final void fireDisabledCallback(final String productSKU, final String errorDescription, final String payload) {
        try {
            listener.onPurchaseFailed(PurchaseError.DISABLED, productSKU, "no receipt (disabled)",
                    errorDescription, payload, "System is disabled from server");
        }
        catch (Exception ex)    {
            Logger2.error(mLogTag + ": Purchase: exception on firing disabled purchase callback: " + ex.getMessage());
        }
    }

    /**
     * Receives the unready reason captured when Purchase ran, not a fresh one, although readiness
     * may have changed during the 1000 ms delay.
     */
    public final void fireUnreadyCallback(final String productSKU, final String errorDescription, final String payload, final String unreadyReason) {
        try {
            listener.onPurchaseFailed(PurchaseError.UNREADY, productSKU, "no receipt (unavailable SKU)",
                    errorDescription, payload, "Payments system isn't ready (" + unreadyReason + ")");
        }
        catch (Exception ex)    {
            Logger2.error(mLogTag + ": Purchase: exception on firing unready callback: " + ex.getMessage());
        }
    }

    public final void fireUnavailableCallback(final String productSKU, final String errorDescription, final String payload) {
        try {
            listener.onPurchaseFailed(PurchaseError.UNAVAILABLE_SKU, productSKU, "no receipt (unavailable SKU)",
                    errorDescription, payload, "Product isn't available");
        }
        catch (Exception exPurchaseProduct)  {

            Logger2.error(mLogTag + ": OnQueryRegisteredProductsImplFinished: exception on firing unavailable callback: " + exPurchaseProduct.getMessage());
        }
    }

    /**
     * Allows one pending delayed retry at a time. mRetryPayQueued blocks further delayed retries
     * until the sleeping thread wakes, and mRetryThread refers to that thread until then.
     */
    public Thread mRetryThread = null;
    public boolean mRetryPayQueued = false;

    /**
     * The delay is in seconds. Nothing happens unless the database reports a purchase awaiting
     * retry and the SDK data store has a non-empty user id. A positive delay starts a thread that
     * sleeps delay*1000 ms (30 gives 30000), clears the queued flag and calls this method again
     * with 0. A delay of zero or less validates at once as a counted, foreground attempt. A second
     * delayed call made while one is queued is dropped, along with its arguments.
     */
    public final void retryValidation(final int delay,
                               final String productSKU,
                               final String receiptID,
                               final String userID,
                               final String rawData,
                               final String storeName,
                               final BillingController billingController,
                               final String requestID) {

        if(!mPurchaseDatabase.hasPurchasesToRetryValidation())   {
            Logger2.debug(mLogTag + ": RetryValidation: no purchases to retry validation");
            return;
        }

        if(mSDK.getDataStore().getUserId() == null || mSDK.getDataStore().getUserId().isEmpty())    {
            Logger2.debug(mLogTag + ": RetryValidation: Can't send payments prior to getting user id");
            return;
        }

        if(delay > 0)   {
            if(mRetryPayQueued) {
                Logger2.debug(mLogTag + ": RetryValidation: Pay already queued");
                return;
            }
            mRetryPayQueued = true;
            mRetryThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger2.debug(mLogTag + ": RetryValidation: Retrying in " + delay + " seconds");
                    try {Thread.sleep(delay*1000);}
                    catch (Exception exDelay)  {
                        Logger2.debug(mLogTag + ": RetryValidation: exception on sleeping: " + exDelay.getMessage());
                    }

                    Logger2.debug(mLogTag + ": RetryValidation: Pushing pay after delay");
                    // The flag is cleared before the nested call, so a failure in that call can
                    // queue the next retry.
                    mRetryPayQueued = false;
                    if(mRetryThread != null)
                        synchronized (mRetryThread)   {mRetryThread = null;}

                    retryValidation(0, productSKU, receiptID, userID, rawData, storeName, billingController, requestID);
                }
            });
            mRetryThread.start();
        }
        else    {
            validatePurchase(productSKU, receiptID, userID, rawData, storeName, billingController, requestID, false);
        }
    }

    /**
     * Counts both CONSUMED and UNAVAILABLE as consumed; every other status, and a missing record,
     * gives false. The second value explains the result, either "No database record" or "Record of
     * type: " followed by the status.
     */
    @NonNull
    public Pair<Boolean, String> IsReceiptConsumed(final String receiptID, final String userID, final String sku) {
        Logger2.debug(mLogTag + ": IsReceiptConsumed: SKU: '" + sku + "', receiptID: '" + receiptID + "', userID: '" + userID + "'");
        boolean isConsumed = false;
        String desc = "No database record";
        PurchaseRecord record = mPurchaseDatabase.getPurchaseRecord(receiptID, userID);
        if(record == null)  {
            Logger2.debug(mLogTag + ": IsReceiptConsumed: not consumed as there is no record in database");
        }
        else    {
            PurchaseStatus pstatus = record.getStatus();
            isConsumed = pstatus == PurchaseStatus.CONSUMED || pstatus == PurchaseStatus.UNAVAILABLE;
            Logger2.debug(mLogTag + ": IsReceiptConsumed: consumed: " + isConsumed
                + " (as status: " + pstatus + ")");
            desc = "Record of type: " + pstatus.toString();
        }

        Pair<Boolean, String> result = new Pair<>(isConsumed, desc);
        Logger2.debug(mLogTag + ": IsReceiptConsumed: consumed: " + result.first + " (desc: " + result.second + ")");

        return result;
    }

    /**
     * Subclass hooks. initImpl runs from the constructor after both flags are restored.
     * prepareCachedProducts runs before an expired cache is queried again. QueryProductImpl
     * queries a single SKU for QAPU. getCachedSkus lists the cached SKUs so that they are queried
     * again.
     */
    abstract public void initImpl();
    abstract public void prepareCachedProducts();
    abstract public boolean QueryProductImpl(String sku);
    abstract public Set<String> getCachedSkus();

    /**
     * Caching is off in the base class, so the constructor, OnSettingsUpdated and
     * onQueryProductsFinished skip all cache work unless an override returns true.
     */
    public boolean isCacheEnabled() {return false;}
    /**
     * Reads a per-store server value; for GetName "Google" the key is
     * gspay_google_cache_lifetime_seconds. Callers here pass 0, and checkCachedProducts and
     * onQueryProductsFinished treat 0 or less as a cache that never expires.
     */
    public int getCacheLifetimeSeconds(int defaultValue){
        String settingName = ("gspay_" + GetName() + "_cache_lifetime_seconds").toLowerCase();
        int setting = mSDK.getSettingsConfig().getInt(settingName, defaultValue);
        Logger2.debug(mLogTag + ": CachedProductsGetLifetimeSeconds: result: " + setting);
        return setting;
    }

    /**
     * Both base versions return false, so the constructor never calls checkCachedProducts and
     * onQueryProductsFinished stores no timestamp.
     */
    public boolean loadCachedProducts(){
        Logger2.warn(mLogTag + ": CachedProductsLoadImpl: default implementation, nothing will be done");
        return false;
    }
    public boolean saveCachedProducts(){
        Logger2.warn(mLogTag + ": CachedProductsSaveImpl: default implementation, nothing will be done");
        return false;
    }

    /**
     * Returns the QAPU request id only while QAPU is enabled and sku equals the pending QAPU SKU,
     * and null otherwise. With nothing pending, an empty sku matches and yields the empty id.
     */
    @Nullable
    public String getQapuRequestId(String sku) {
        if(isQapuSku(sku)) return mQAPURequestID;
        return null;
    }

    /**
     * Copies the set under the lock, so callers can iterate the copy without holding the lock
     * while RegisterProduct or RegisterProducts write.
     */
    public Set<String> getRegisteredSkus() {
        Set<String> skus = new HashSet<>();
        synchronized (registeredSkus) {
            skus.addAll(registeredSkus);
            return skus;
        }
    }

    public boolean isQapuSku(String sku) {
        return mQAPU.get() && mQAPUSKU.equals(sku);
    }

    /**
     * Created in Init and null before it; database work before Init fails or is skipped, depending
     * on the caller.
     */
    public PurchaseDatabase mPurchaseDatabase =  null;

    /**
     * Sends the init event, attaches the listener, creates the database from the application
     * context and opens it through OnResume. It then reports current readiness, so the listener
     * gets onBillingReady at once, and any query deferred until readiness starts here too.
     */
    public void Init(Activity actv, BillingListener mlistener) {
        Logger2.debug(mLogTag + ": Init");
        mSDK.sendAlertEvent(new AdsEvent(mInitEvent)
                .addAttribute(mImplKey, GetName())
                .addAttribute(mVersionKey, GetVersion()));

        listener = mlistener;

        mPurchaseDatabase = new PurchaseDatabase(actv.getApplicationContext());

        OnResume();

        onReadinessChanged();
    }

    public GameServices mSDK = null;
    /**
     * The order matters: mSDK is needed for the setting reads, both flags are restored before
     * initImpl so the subclass sees them, and cached products load last. The enable flag defaults
     * to "1". The QAPU flag defaults to "1" only when IsQAPUSupported is true.
     */
    public PaymentManager(GameServices sdk)  {
        Logger2.debug(mLogTag + ": constructor: created (sandbox: " + IsSandbox() + ", version: " + GetVersion() + ")");
        mSDK = sdk;
        mUserInfo = new UserInfo();

        final String settingName = "gspay_enabled";
        boolean defaultValue = true;
        String localSettings = mSDK.getLocalSettingString(mStatsTag, mLogTag, settingName, defaultValue ? "1" : "0");
        // Only the exact stored string "1" enables; any other text disables.
        mReady.set(localSettings.contentEquals("1"));

        final String settingName2 = "gspay_qapu";
        boolean defaultValue2 = IsQAPUSupported() ? true : false;
        String localSettings2 = mSDK.getLocalSettingString(mStatsTag, mLogTag, settingName2, defaultValue2 ? "1" : "0");
        mQAPU.set(localSettings2.contentEquals("1"));

        initImpl();

        //load or generate new cache for products details
        if (isCacheEnabled())	{
            // Cached products that load are checked for expiry right away, which either queries
            // them again or schedules a wait.
            updateLoadCachedFlag();

            if(mLoadCachedProducts == false)    {
                //nothing to do
            }
            else {
                if (loadCachedProducts())   {
                    Logger2.debug(mLogTag + ": constructor: cached products loaded");
                    checkCachedProducts();
                }
            }
        }
    }

    /**
     * Local-setting key holding the wall-clock milliseconds of the last cache save. It is removed
     * once an expired cache is queried again, so the next save writes a fresh value.
     */
    public final String mCacheSaveTimestampKey = "gspay_cache_save_ts";

    /**
     * Expiry is save time + lifetime*1000 + 1000 ms, one second past the lifetime. For example, a
     * save at 1,000,000 ms with a 60 s lifetime expires at 1,061,000. At now 1,050,000 a
     * background task waits 11,000 ms and checks again; at 1,061,000 or later the cached SKUs are
     * registered and queried. With no timestamp, loaded is 0 and the cache counts as expired at
     * once.
     */
    public final void checkCachedProducts() {
        Logger2.debug(mLogTag + ": CachedProductsCheck: start");
        int cacheLifetimeSeconds = getCacheLifetimeSeconds(0);
        if(cacheLifetimeSeconds > 0)    {
            long now = System.currentTimeMillis();
            long loaded = mSDK.getLocalSettingLong(mStatsTag, mLogTag, mCacheSaveTimestampKey, 0);
            long invalidate = loaded + cacheLifetimeSeconds * 1000 + 1000;//cache can expire a bit later
            boolean isInvalidate = now >= invalidate;
            Logger2.debug(mLogTag + ": CachedProductsCheck: \nnow: " + now + "\ncache saved: " + loaded + "\ncache lifetime (seconds): " + cacheLifetimeSeconds + "\ninvalidate: " + invalidate + "\ninvalidate now: " + isInvalidate);
            if(isInvalidate)    {
                Set<String> skus_all = getRegisteredSkus();
                Logger2.debug(mLogTag + ": CachedProductsCheck: SKUs to query before attaching cached SKUs: " + skus_all.size());
                Set<String> skusCached = getCachedSkus();
                //query the cached products too
                RegisterProducts(skusCached);
                Logger2.debug(mLogTag + ": CachedProductsCheck: SKUs to query after attaching cached SKUs: " + skus_all.size());

                prepareCachedProducts();

                //cache expired, so query products again
                boolean isQueryStarted = QueryRegisteredProducts();
                if(!isQueryStarted) {
                    mQueryOnReady = true;
                }
                // Removing the timestamp lets the next save in onQueryProductsFinished store a new
                // one and restart the expiry check.
                mSDK.removeLocalSetting(mStatsTag, mLogTag, mCacheSaveTimestampKey);
            }
            else    {
                // This is positive here, since now is below invalidate.
                long waitForMillis = invalidate - now;
                Runnable waiter = () -> { waitForCacheExpiry(waitForMillis); };
                new BackgroundTask(waiter);
            }
        }
        else    {
            Logger2.error(mLogTag + ": CachedProductsCheck: lifetime is eternity, shouldn't be here");
        }
    }

    /**
     * Blocks the background thread until the expiry moment, then queues checkCachedProducts
     * through a DelayedTask. If the sleep is cut short, that check finds the cache still valid and
     * waits again for the remainder.
     */
    public final void waitForCacheExpiry(final long waitForMillis)   {
        try {
            Logger2.debug(mLogTag + ": CachedProductsCheck: wait until invalidate time (s): "+ waitForMillis * 0.001f);
            Thread.sleep(waitForMillis);
        }
        catch (Exception exWait) {
            Logger2.error(mLogTag + ": CachedProductsCheck: exception during wait period: " + exWait.getMessage());
        }

        DelayedTask ui = new DelayedTask(() -> {
            checkCachedProducts();
        });
    }

    // Rejects null or empty SKUs.
    public final boolean isNonEmpty(String productSku)   {
        return productSku != null && productSku.isEmpty() == false;
    }

    /**
     * Returns UNKNOWN when there is no record or the lookup throws, including before Init has
     * created the database.
     */
    public PurchaseStatus GetPurchaseStatusWithReceipt(String receiptID, String userID) {
        Logger2.debug(mLogTag + ": GetPurchaseStatusWithReceipt:\nreceipt: " + receiptID + "\nuser: " + userID);
        PurchaseStatus status = PurchaseStatus.UNKNOWN;
        try {
            PurchaseRecord record = mPurchaseDatabase.getPurchaseRecord(receiptID, userID);
            if(record == null)  {
                Logger2.debug(mLogTag + ": GetPurchaseStatusWithReceipt: no record in database");
            }
            else    {
                status = record.getStatus();
            }
        }
        catch (Exception ex)    {
            Logger2.debug(mLogTag + ": GetPurchaseStatusWithReceipt: exception: " + ex.getMessage());
        }
        Logger2.debug(mLogTag + ": GetPurchaseStatusWithReceipt: result: " + status);
        return status;
    }

    /**
     * Same lookup keyed by the request id, which validatePurchaseIfNeeded stores with each new
     * receipt; no record or an exception also gives UNKNOWN.
     */
    public PurchaseStatus GetPurchaseStatusWithRequest(String requestID) {
        Logger2.debug(mLogTag + ": GetPurchaseStatusWithRequest: requestID: " + requestID);
        PurchaseStatus status = PurchaseStatus.UNKNOWN;
        try {
            PurchaseRecord record = mPurchaseDatabase.getPurchaseRecordByRequest(requestID);
            if(record == null)  {
                Logger2.debug(mLogTag + ": GetPurchaseStatusWithRequest: no record in database");
            }
            else    {
                status = record.getStatus();
            }
        }
        catch (Exception ex)    {
            Logger2.debug(mLogTag + ": GetPurchaseStatusWithRequest: exception: " + ex.getMessage());
        }
        Logger2.debug(mLogTag + ": GetPurchaseStatusWithRequest: result: " + status);
        return status;
    }

    /**
     * The base lifecycle hooks only log, except that OnPause closes and OnResume reopens the
     * purchase database; both skip it while it doesn't exist yet.
     */
    public void OnActivityResult(int requestCode, int resultCode, Intent result) {
        Logger2.debug(mLogTag + ": OnActivityResult:\nrequest code: " + requestCode
                + "\nresult code: " + resultCode
                + "\nintent: " + result);
    }

    public void OnDestroy() {
        Logger2.debug(mLogTag + ": OnDestroy");
    }

    public void OnPause() {
        Logger2.debug(mLogTag + ": OnPause");
        if(mPurchaseDatabase != null)
            mPurchaseDatabase.closeDatabase();
    }

    public void OnResume() {
        Logger2.debug(mLogTag + ": OnResume");
        if(mPurchaseDatabase != null)
            mPurchaseDatabase.openDatabaseIfNeeded();
    }

    /**
     * Applies server settings. Any non-zero gspay_enabled value enables. A change is saved
     * locally, so the next constructor starts with it, and it is announced through
     * onReadinessChanged. The QAPU flag follows the same save-on-change rule without a readiness
     * call. An exception is logged and skips whatever follows it in the try block.
     */
    public void OnSettingsUpdated() {
        Logger2.debug(mLogTag + ": OnSettingsUpdated");

        try {
            //disable entire system if was told to do so
            SettingsStore settings = mSDK.getSettingsConfig();
            int enabled = settings.getInt("gspay_enabled", 1);
            boolean enabledFlag = enabled != 0;
            if(enabledFlag != mReady.get()) {
                Logger2.debug(mLogTag + ": OnSettingsUpdated: enabled changed: " + mReady.get() + " -> " + enabledFlag);
                mReady.set(enabledFlag);
                mSDK.saveLocalSettingString(mStatsTag, mLogTag, "gspay_enabled", enabledFlag ? "1" : "0");
                onReadinessChanged();
            }


            int qapu = mSDK.getSettingsConfig().getInt("gspay_qapu", IsQAPUSupported() ? 1 : 0);
            boolean qapuFlag = qapu != 0;
            if(qapuFlag != mQAPU.get()) {
                Logger2.debug(mLogTag + ": OnSettingsUpdated: QAPU enabled changed: " + mQAPU.get() + " -> " + qapuFlag);
                mQAPU.set(qapuFlag);
                mSDK.saveLocalSettingString(mStatsTag, mLogTag, "gspay_qapu", qapuFlag ? "1" : "0");
            }
        }
        catch (Exception exEnabled)   {
            Logger2.debug(mLogTag + ": OnSettingsUpdated: exception: " + exEnabled.getMessage());
        }

        // Cached products are loaded only when the load flag has just changed and is now true; if
        // it is unchanged or was turned off, nothing is loaded.
        if(isCacheEnabled()) {
            boolean newLoadSetting = updateLoadCachedFlag();
            if (newLoadSetting) {
                if(mLoadCachedProducts) {
                    loadCachedProducts();
                }
            }
        }
    }

    /**
     * The key is built from GetName and lowercased, e.g. gspay_google_load_cached_products. The
     * locally saved boolean (default true) applies until server settings are loaded, after which a
     * non-zero server value means true. Returns true only when the flag changed, after saving the
     * new value locally; a null mSDK or an exception returns false.
     */
    public final boolean updateLoadCachedFlag()  {
        if(mSDK != null) {
            try {
                String lowercase = "gspay_" + GetName() + "_load_cached_products";
                lowercase = lowercase.toLowerCase();
                boolean loadOldProducts = mSDK.getSettingBoolean(lowercase, true);
                if (mSDK.isSettingsLoaded()) {
                    int optValue = mSDK.getSettingsConfig().getInt(lowercase, 1);
                    loadOldProducts = optValue != 0;
                }

                if (loadOldProducts != mLoadCachedProducts) {
                    Logger2.debug("GSPayGoogle [main]: UpdateLoadCachedProductsFlag: " + mLoadCachedProducts + " -> " + loadOldProducts);
                    mLoadCachedProducts = loadOldProducts;
                    mSDK.setSettingBoolean(lowercase, loadOldProducts);

                    return true;
                }
            }
            catch (Exception ex)   {
                Logger2.debug(mLogTag + ": UpdateLoadCachedProductsFlag: exception: " + ex.getMessage());
            }
        }

        return false;
    }

    public String GetUserID()   {
        return mUserInfo.getUserId();
    }

    public String GetUserStore()    {
        return mUserInfo.getUserStore();
    }

    /**
     * The first branch is taken whenever IsReady is true, so with the base IsReady the last return
     * is unreachable. It covers an override that reports not ready while mReady is true.
     */
    public String GetUnreadyReason()    {
        if(IsReady())
            return "Empty (it is ready)";

        if(!mReady.get())
            return "Disabled from server";

        return "Unknown";
    }

    public UserInfo mUserInfo = null;
    /**
     * Looks up the payload stored under the request id and adds a sandbox field to the raw JSON,
     * which stays as it was if it doesn't parse as a JSON object. It then sends the success event
     * and calls the listener, logging any exception the listener throws.
     */
    public void onPurchaseSucceeded(String productSKU, int quantity, String receiptID, String requestID, String rawData) {
        String payload = mPurchaseDatabase.getPayload(requestID);
        try {
            JSONObject json = new JSONObject(rawData);
            json.put("sandbox", IsSandbox());
            rawData = json.toString();
        }
        catch (Exception ex)    {
            Logger2.warn(mLogTag + ": OnPurchaseSucceeded: Failed to add sandbox flag to full response JSON string: " + ex.getMessage());
        }

        Logger2.debug(mLogTag + ": OnPurchaseSucceeded:\nSKU: " + productSKU +
                "\nquantity: " + quantity +
                "\npayload: '" + payload + "'" +
                "\nrequestID: " + requestID +
                "\nsandbox: " + IsSandbox() +
                "\nfull response: " + rawData);

        mSDK.sendAlertEvent(new AdsEvent(mPurchaseSucceededEvent)
                .addAttribute(mImplKey, GetName())
                .addAttribute(mVersionKey, GetVersion())
                .addAttribute(mSKUKey, productSKU)
                .addIntMetric(mQuantityKey, quantity)
                .addAttribute(mRequestIDKey, requestID)
                .addAttribute(mReceiptIDKey, receiptID)
                .addChunkedAttribute(mFullInfoKey, rawData, true));

        try {
            listener.onPurchaseSucceeded(productSKU, quantity, receiptID, payload, requestID, rawData);
        }
        catch (Exception exPurchaseSuccess)  {

            Logger2.error(mLogTag + ": OnPurchaseSucceeded: exception on firing success callback: " + exPurchaseSuccess.getMessage());
        }
    }

    /**
     * Follows the same path as onPurchaseSucceeded without the sandbox field: the payload is read
     * back by request id, the failure event is sent, and any listener exception is logged.
     */
    public void onPurchaseFailed(PurchaseError purchaseError,
                                    String productSKU,
                                    String receiptID,
                                    String requestID,
                                    String rawDataText) {
        String payload = mPurchaseDatabase.getPayload(requestID);
        Logger2.debug(mLogTag + ": OnPurchaseFailed:\nSKU: " + productSKU
                + "\nreason: " + purchaseError
                + "\npayload: '" + payload + "'"
                + "\nfull error info: '" + rawDataText + "'");

        mSDK.sendAlertEvent(new AdsEvent(mPurchaseFailedEvent)
                .addAttribute(mImplKey, GetName())
                .addAttribute(mVersionKey, GetVersion())
                .addAttribute(mSKUKey, productSKU)
                .addAttribute(mRequestIDKey, requestID)
                .addAttribute(mReceiptIDKey, receiptID)
                .addAttribute(mFailReasonKey, purchaseError.toString())
                .addAttribute(mFullErrorKey, rawDataText));

        try {
            listener.onPurchaseFailed(purchaseError,
                    productSKU,
                    receiptID,
                    requestID,
                    payload,
                    rawDataText);
        }
        catch (Exception exPurchaseFailed)  {
            Logger2.error(mLogTag + ": OnQueryRegisteredProductsImplFinished: exception on firing fail callback: " +exPurchaseFailed.getMessage());
        }
    }

    /**
     * Reports a failed query with the registered SKU count rather than the size of products, then
     * passes products and the error to the listener's onConsumeFailed.
     */
    public void onQueryProductsFailed(PurchaseError purchaseError, String rawDataText, Set<String> products) {
        Set<String> requestedProducts = getRegisteredSkus();
        Logger2.debug(mLogTag + ": OnQueryRegisteredProductsImplFailed:\nSKUs amount requested: "
                + requestedProducts.size()
                + "\nfail reason: " + purchaseError
                + "\nfull error info: " + rawDataText);

        mSDK.sendAlertEvent(new AdsEvent(mQueryFailedEvent)
                .addIntMetric(mRequestedKey, requestedProducts.size())
                .addAttribute(mFailReasonKey, purchaseError.toString())
                .addAttribute(mFullErrorKey, rawDataText));

        try {
            listener.onConsumeFailed(purchaseError, rawDataText, products);
        }
        catch (Exception exQueryFailed)  {
            Logger2.error(mLogTag + ": OnQueryRegisteredProductsImplFailed: exception on firing products callback: " + exQueryFailed.getMessage());
        }
    }

    /**
     * When updateCache is set and an override saved the cache, a save timestamp is stored only if
     * none exists and the lifetime is positive, and storing it starts the expiry check. An
     * existing timestamp is kept, so expiry stays measured from the first save. The listener then
     * gets the available SKUs. Last, a pending QAPU SKU that is now available is bought with its
     * stored payload.
     */
    public void onQueryProductsFinished(Set<String> availableProducts, boolean updateCache) {
        Set<String> requestedProducts = getRegisteredSkus();
        Logger2.debug(mLogTag + ": OnQueryRegisteredProductsImplFinished: SKUs amount requested "
                +requestedProducts.size()
                +" and amount of available products came is "
                +availableProducts.size());
        if(updateCache && isCacheEnabled() && saveCachedProducts())  {
            if(mSDK.isLocalSettingPresent(mStatsTag, mLogTag, mCacheSaveTimestampKey))  {
                Logger2.debug(mLogTag + ": OnQueryRegisteredProductsImplFinished: cache was saved but timestamp won't be stored as currently there is older one");
            }
            else if(getCacheLifetimeSeconds(0) > 0)  {
                mSDK.saveLocalSettingLong(mStatsTag, mLogTag, mCacheSaveTimestampKey, System.currentTimeMillis());
                checkCachedProducts();
            }
            else    {
                Logger2.debug(mLogTag + ": OnQueryRegisteredProductsImplFinished: cache was saved and no timestamp is present but nothing will be done as cache do not expire here");
            }
        }

        mSDK.sendAlertEvent(new AdsEvent(mQueryFinishedEvent)
                .addIntMetric(mRequestedKey, requestedProducts.size())
                .addIntMetric(mReturnedKey, availableProducts.size()));

        try {
            listener.onSkusQueried(availableProducts);
        }
        catch (Exception exPurchaseProduct)  {

            Logger2.error(mLogTag + ": OnQueryRegisteredProductsImplFinished: exception on firing products callback: " +exPurchaseProduct.getMessage());
        }

        // The QAPU state is cleared only after this Purchase returns. That call takes the normal
        // store path and gets its own request id, separate from the UUID returned earlier.
        if(mQAPU.get() && !mQAPUSKU.isEmpty() && IsAvailable(mQAPUSKU)) {
            Logger2.debug(mLogTag + ": OnQueryRegisteredProductsImplFinished: got SKU that is settled for 'query and purchase unavailable' flow: " + mQAPUSKU);
            Purchase(mQAPUSKU, mQAPUPayload);
            mQAPURequestID = "";
            mQAPUSKU = "";
            mQAPUPayload = "";
        }
    }

    /**
     * Tells an attached listener the current readiness, then runs a query deferred by
     * checkCachedProducts. The flag is cleared before the query, so the deferred query is tried
     * once even if it fails to start.
     */
    public void onReadinessChanged() {
        Logger2.debug(mLogTag + ": OnReadinessChanged: ready = '" + IsReady() + "', listener = '" + listener + "'");
        if(listener != null)    {
            listener.onBillingReady(IsReady());
        }

        if(IsReady() && mQueryOnReady)  {
            Logger2.debug(mLogTag + ": OnReadinessChanged: start querying as it was scheduled on readiness change to true");
            mQueryOnReady = false;
            QueryRegisteredProducts();
        }
    }

    /**
     * Called from within PurchaseImpl. It stores the request id for Purchase and saves the SKU and
     * payload under that id, which onPurchaseSucceeded and onPurchaseFailed read back. It relies
     * on the database created in Init.
     */
    public void onRequestIdSet(String requestID)    {
        mQueriedRequestID = requestID;

        Logger2.debug(mLogTag + ": OnPurchaseImplRequestIDSet:\nSKU: " + mQueriedSKU
                + "\npayload: " + mQueriedPayload
                + "\nrequestID: " + mQueriedRequestID
        );

        mPurchaseDatabase.insertPayload(mQueriedRequestID, mQueriedSKU, mQueriedPayload);
    }

    /**
     * Ends validation without asking the server. It sends the skipped event with the attempt count
     * and reason, then calls connect, the same controller call a server OK leads to. It leaves
     * mValidationAttempts and the database record as they are.
     */
    public final void skipValidation(final String productSKU,
                                final String receiptID,
                                final String userID,
                                final String rawData,
                                final String storeName,
                                final BillingController billingController,
                                final String requestID,
                                final String skipReason,
                                final boolean fromBackground) {

        Logger2.debug(mLogTag + ": SkipValidation:\nreceiptID: " + receiptID
                + "\nuserID: " + userID);

        mSDK.sendAlertEvent(new AdsEvent(mValidationSkippedEvent)
                .addAttribute(mImplKey, GetName())
                .addAttribute(mVersionKey, GetVersion())
                .addAttribute(mSKUKey, productSKU)
                .addAttribute(mReceiptIDKey, receiptID)
                .addAttribute(mRequestIDKey, requestID)
                .addAttribute(mUserIDKey, userID)
                .addChunkedAttribute(mFullInfoKey, rawData, true)
                .addIntMetric(mValidationAttemptsKey, mValidationAttempts)
                .addAttribute(mValidationSkipReasonKey, skipReason)
                .addBooleanAttribute(mValidationBackgroundModeKey, fromBackground));

        //next steps are simulation of success validation
        billingController.connect();
    }

    /**
     * Outside background mode, each call counts an attempt against gspay_validation_attempts_max
     * (default 10, 0 for no limit). Past the limit the purchase is skipped with reason
     * limit_reached_N and the count resets to 0; with a maximum of 10, the 11th call skips.
     * Background calls are not counted, send their events every time, never retry, and never reach
     * the controller.
     */
    public final void validatePurchase(final String productSKU,
                                  final String receiptID,
                                  final String userID,
                                  final String rawData,
                                  final String storeName,
                                  final BillingController billingController,
                                  final String requestID,
                                  final boolean fromBackground) {

        Logger2.debug(mLogTag + ": ValidatePurchase:\nreceiptID: " + receiptID
                + "\nrequestID: " + requestID
                + "\nuserID: " + userID
                + "\nbackground mode: " + fromBackground);

        if (!fromBackground){
            mValidationAttempts++;

            int maxAttempts = mSDK.getSettingsConfig().getInt("gspay_validation_attempts_max", 10);
            Logger2.debug(mLogTag + ": ValidatePurchase: validation attempt: "
                    + mValidationAttempts + " (max: " + ((maxAttempts != 0) ? maxAttempts : "unlimitied") + ")");

            if(maxAttempts != 0)   {
                if(mValidationAttempts > maxAttempts)   {
                    Logger2.debug(mLogTag + ": ValidatePurchase: limit of attempts reached, giving up the purchase");

                    skipValidation(productSKU, receiptID, userID, rawData, storeName, billingController, requestID,
                            "limit_reached_" + maxAttempts, fromBackground);

                    mValidationAttempts = 0;
                    return;
                }
            }
        }

        //in background mode it always passes further as it was a first try

        if(mValidationAttempts == 1 || fromBackground) {
            // The started event goes out once per receipt, on the first counted attempt, or on
            // every background call.
            mSDK.sendAlertEvent(new AdsEvent(mValidationStartedEvent)
                    .addAttribute(mImplKey, GetName())
                    .addAttribute(mVersionKey, GetVersion())
                    .addAttribute(mSKUKey, productSKU)
                    .addAttribute(mReceiptIDKey, receiptID)
                    .addAttribute(mRequestIDKey, requestID)
                    .addAttribute(mUserIDKey, userID)
                    .addChunkedAttribute(mFullInfoKey, rawData, true)
                    .addBooleanAttribute(mValidationBackgroundModeKey, fromBackground));
        }

        // The request data is a string of key=value pairs joined by &: c carries the Hasher output
        // of the raw store data, followed by key, the project id, the SDK data-store user id (not
        // the userID argument) and the store name.
        String data = "";

        String key = Hasher.encode(rawData);

        data = "c=" + key;

        String sandbox = "&key=YOUR_VALIDATION_KEY&";
        data += sandbox;

        data += "app=" + mSDK.getProjectId() + "&";
        data += "user=" + mSDK.getDataStore().getUserId() + "&";

        data += "store=" + storeName;
        String URL = AdsSettings.purchaseUrl;

        Logger2.debug(mLogTag + ": ValidatePurchase: url: " + URL
                + "\n\rdata: " + data
                + "\n\rraw data before encoding: " + rawData);
        HttpRequest request = new HttpRequest(URL);
        request.setData(data).send(true, new HttpCallback(){
            @Override
            public void onSuccess(String output) {
                Logger2.debug(mLogTag + ": ValidatePurchase: answer got: "
                    + output + " (" + (fromBackground ? "background mode" : "attempts: " + mValidationAttempts) + ")");
                // A response that isn't JSON with a status string keeps INVALID and is therefore
                // retried.
                String status = "INVALID";
                try {
                    JSONObject data = new JSONObject(output);
                    status = data.getString(mValidationStatusKey);
                }
                catch (Exception exJSON) {
                    Logger2.debug(mLogTag + ": ValidatePurchase: Failed to parse validation response: " + exJSON.getMessage());
                }

                boolean paySuccess = status.equals("OK");
                boolean payDuplicate = status.equals("DUPLICATE");
                boolean payFail = status.equals("FAIL");


                // Only OK, DUPLICATE and FAIL end validation; any other status, including INVALID,
                // is retried.
                boolean retryValidation = true;
                if(paySuccess || payDuplicate || payFail)   {
                    //Any of these cases means server validation has returned a usable result
                    retryValidation = false;
                }

                Logger2.debug(mLogTag + ": ValidatePurchase: status: '" + status
                    + "', retry validation: " + retryValidation);

                if(retryValidation) {
                    // The failure event and the RECEIVED-to-VALIDATION_RETRY status update happen
                    // only on the first counted attempt, so later retries don't repeat them; in
                    // background mode the event is sent each time but the record is left alone.
                    if(mValidationAttempts == 1 || fromBackground)   {
                        mSDK.sendAlertEvent(new AdsEvent(mValidationFailedEvent)
                                .addAttribute(mImplKey, GetName())
                                .addAttribute(mVersionKey, GetVersion())
                                .addAttribute(mSKUKey, productSKU)
                                .addAttribute(mReceiptIDKey, receiptID)
                                .addAttribute(mRequestIDKey, requestID)
                                .addAttribute(mUserIDKey, userID)
                                .addChunkedAttribute(mFullInfoKey, rawData, true)
                                .addAttribute(mValidationAnswerKey, output)
                                .addAttribute(mValidationStatusKey, status)
                                .addBooleanAttribute(mValidationBackgroundModeKey, fromBackground));

                        if (!fromBackground)
                            mPurchaseDatabase.updatePurchaseStatus(receiptID, PurchaseStatus.RECEIVED, PurchaseStatus.VALIDATION_RETRY);
                    }

                    // Background validation stops after reporting and never schedules a retry.
                    if (fromBackground) return;

                    // Queues a delayed foreground retry after AdsSettings.gspayPayRetry seconds.
                    // The retry is dropped if one is already queued, or if no purchase in the
                    // database awaits retry when it is requested.
                    retryValidation(AdsSettings.gspayPayRetry, productSKU, receiptID, userID, rawData, storeName, billingController, requestID);
                }
                else    {
                    mSDK.sendAlertEvent(new AdsEvent(mValidationSucceededEvent)
                            .addAttribute(mImplKey, GetName())
                            .addAttribute(mVersionKey, GetVersion())
                            .addAttribute(mSKUKey, productSKU)
                            .addAttribute(mReceiptIDKey, receiptID)
                            .addAttribute(mRequestIDKey, requestID)
                            .addAttribute(mUserIDKey, userID)
                            .addChunkedAttribute(mFullInfoKey, rawData, true)
                            .addAttribute(mValidationAnswerKey, output)
                            .addAttribute(mValidationStatusKey, status)
                            .addIntMetric(mValidationAttemptsKey, mValidationAttempts)
                            .addBooleanAttribute(mValidationBackgroundModeKey, fromBackground));

                    if(fromBackground) return;

                    // A final answer resets the attempt count and picks the controller call: OK
                    // connects, DUPLICATE disconnects, and FAIL starts a purchase with
                    // WRONG_RECEIPT.
                    mValidationAttempts = 0;
                    if(paySuccess) {
                        billingController.connect();
                    }
                    else if(payDuplicate) {
                        billingController.disconnect();
                    }
                    else {
                        billingController.startPurchase(BillingError.WRONG_RECEIPT);
                    }
                }
            }
            @Override
            public void onError(String error)    {
                Logger2.debug(mLogTag + ": ValidatePurchase: Request failed: "
                    + error + " (" + (fromBackground ? "background mode" : "attempts: " + mValidationAttempts) + ")");

                // A transport error follows the retry path: the event and status update on the
                // first counted attempt, then a delayed retry unless in background mode.
                if(mValidationAttempts == 1 || fromBackground) {
                    mSDK.sendAlertEvent(new AdsEvent(mValidationErroredEvent)
                            .addAttribute(mImplKey, GetName())
                            .addAttribute(mVersionKey, GetVersion())
                            .addAttribute(mSKUKey, productSKU)
                            .addAttribute(mReceiptIDKey, receiptID)
                            .addAttribute(mRequestIDKey, requestID)
                            .addAttribute(mUserIDKey, userID)
                            .addChunkedAttribute(mFullInfoKey, rawData, true)
                            .addAttribute(mValidationAnswerKey, error)
                            .addBooleanAttribute(mValidationBackgroundModeKey, fromBackground));

                    if (!fromBackground)
                        mPurchaseDatabase.updatePurchaseStatus(receiptID, PurchaseStatus.RECEIVED, PurchaseStatus.VALIDATION_RETRY);
                }

                if (fromBackground) return;

                retryValidation(AdsSettings.gspayPayRetry, productSKU, receiptID, userID, rawData, storeName, billingController, requestID);
            }
        });
    }

    /**
     * Entry point for a received receipt. A stored record in any status other than RECEIVED or
     * VALIDATION_RETRY is skipped with that status as the reason. A new receipt is inserted as
     * RECEIVED with its request id. When the server flag gspay_skip_validation is 1, it doubles as
     * background mode: the receipt is skipped at once, which calls connect, and then validated in
     * background mode, which sends events but never retries or calls the controller.
     */
    public void validatePurchaseIfNeeded(final String productSKU,
                                         final String receiptID,
                                         final String userID,
                                         final String rawData,
                                         final String storeName,
                                         final BillingController billingController,
                                         final String requestID) {
        boolean skipValidation =  mSDK.getSettingsConfig().getInt("gspay_skip_validation", 0) == 1;
        Logger2.debug(mLogTag + ": ValidatePurchaseIfNeeded:\nreceiptID: " + receiptID
            + "\nuserID: " + userID
            + "\nskip validation (background mode): " + skipValidation
            + "\nrequestID: " + requestID);

        PurchaseRecord record = mPurchaseDatabase.getPurchaseRecord(receiptID, userID);
        if(record != null) {
            PurchaseStatus status = record.getStatus();
            if(status != PurchaseStatus.RECEIVED && status != PurchaseStatus.VALIDATION_RETRY) {
                Logger2.debug(mLogTag + ": ValidatePurchaseIfNeeded: skip validation because product status is already : " + status);

                skipValidation(productSKU, receiptID, userID, rawData, storeName, billingController, requestID,
                    "status is already " + status, skipValidation);

                return;
            }
        }
        else {
            //first time validation
            mPurchaseDatabase.insertPurchase(receiptID, userID, PurchaseStatus.RECEIVED, requestID);
        }

        if(skipValidation) {
            skipValidation(productSKU, receiptID, userID, rawData, storeName, billingController, requestID,
                "skip_flag", skipValidation);
        }

        validatePurchase(productSKU, receiptID, userID, rawData, storeName, billingController, requestID, skipValidation);
    }
}
