/*
 * Connects the native game engine to an in-app billing service: public entry points post work to
 * the UI thread, where tryToInitPayments lazily builds the shared PaymentManager and a single
 * in-progress flag lets only one product query or purchase run at a time. Calls that arrive while
 * the flag is set are wrapped as PendingTask objects in a queue. Each billing callback in
 * PurchaseListener reports back through the native methods, clears the flag and runs the next
 * queued task. While the payment system is not yet ready, a background thread polls its status and
 * releases the queue once it is.
 */
package com.garsanex.android.xgen.gplay;

import android.app.Activity;
import android.util.Log;

import com.jalnolix.gsservices.billing.PaymentManager;
import com.jalnolix.gsservices.billing.PurchaseError;
import com.jalnolix.gsservices.billing.BillingListener;
import com.jalnolix.gsservices.GameServices;
import com.garsanex.android.xgen.AndroidVideoAdvertisementManager;
import com.garsanex.android.xgen.XGenEngineStarter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePurchaseManager {
    private static final String TAG = "GooglePurchaseManager";
    /**
     * Created once by tryToInitPayments and reset to null only when initialisation fails; every
     * operation except isAvailable first calls tryToInitPayments to make sure it is set.
     */
    private static PaymentManager mPay;
    private static PurchaseListener mListener;
    /**
     * Callback ID of the current product query; 0 means the result is not forwarded to native
     * code.
     */
    private static AtomicInteger mActiveCallbackID = new AtomicInteger(0);
    /**
     * Single-flight gate: true while a query, a purchase or the readiness poll is pending; callers
     * that find it set queue their work instead.
     */
    private static AtomicBoolean mAsyncOperationInProgress = new AtomicBoolean(false);
    /**
     * Deferred operations; performNextTask removes and runs only one of them each time an
     * operation finishes.
     */
    private static ConcurrentLinkedQueue<PendingTask> mTasks = new ConcurrentLinkedQueue<>();

    /**
     * Every SKU ever sent to a query; it is never cleared, so buyItem queries a SKU only the first
     * time it is bought.
     */
    private static Set<String> mAlreadyRequestedSkus = new HashSet<>();

    /**
     * Results go to the engine through these native methods: the SKU JSON strings for a query, and
     * a result code plus purchase JSON for a purchase.
     */
    private static native void onSkuInformationRecieved(String[] sku, int callbackID);
    private static native void onPurchaseFinished(int result, String json, boolean tryAgain);

    /**
     * Starts initialisation early, on the UI thread, so that later calls are less likely to wait
     * for readiness.
     */
    public static void onApplicationStart() {
        final Activity activity = XGenEngineStarter.getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tryToInitPayments(false);
            }
        });
    }

    /**
     * Posts the query to the UI thread; queued retries also come back through this method.
     */
    public static void requestProductData(final String[] skuList, final int callbackID) {
        final Activity activity = XGenEngineStarter.getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestProductDataDirect(skuList, callbackID);
            }
        });
    }

    /**
     * Runs on the UI thread. When initialisation has just started an unready system,
     * tryToInitPayments returns true with the flag already set, so this call is queued until the
     * readiness poll finishes.
     */
    public static void requestProductDataDirect(final String[] skuList, final int callbackID) {
        if (!tryToInitPayments(false))
            return;
        Log.d(TAG, "requestProductData-> try to request SKUs");
        if (mAsyncOperationInProgress.get()) {
            mTasks.add(new PendingTask() {
                @Override
                public void execute() {
                    requestProductData(skuList, callbackID);
                }
            });
        } else {
            // The flag is set before the query starts and is cleared only by onSkusQueried (or
            // onConsumeFailed) or by an immediate query failure.
            mAsyncOperationInProgress.set(true);
            List<String> skus = new ArrayList<>();
            // Null and empty entries are dropped and the HashSet removes duplicates, e.g. {"a",
            // "", null, "a"} becomes {"a"}.
            for(int i = 0; i < skuList.length; i++) {
                String str = skuList[i];
                if(str != null && !str.isEmpty()) {
                    skus.add(str);
                }
            }
            mActiveCallbackID.set(callbackID);
            Set<String> skuSet = new HashSet<>(skus);
            // SKUs are recorded as requested before the query result arrives.
            mAlreadyRequestedSkus.addAll(skuSet);
            mPay.RegisterProducts(skuSet);
            // A query that fails to start never produces a callback, so the flag is cleared here
            // to keep the queue from blocking.
            if (!mPay.QueryRegisteredProducts()) {
                Log.e(TAG, "requestProductData-> query failed");
                mAsyncOperationInProgress.set(false);
            }
        }
    }

    public static boolean isAvailable() {
        // mPay is read once into a local so that the null check and IsReady() use the same
        // instance.
        PaymentManager pay = mPay;
        return pay != null && pay.IsReady();
    }

    /**
     * Purchases the SKU on the UI thread, querying its product data first if needed; the result
     * arrives through onPurchaseSucceeded or onPurchaseFailed.
     */
    public static void buyItem(final String sku) {
        final Activity activity = XGenEngineStarter.getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!tryToInitPayments(false))
                    return;
                Log.d(TAG, "buyItem-> try to buy: " + sku);
                if (mAsyncOperationInProgress.get()) {
                    mTasks.add(new PendingTask() {
                        @Override
                        public void execute() {
                            buyItem(sku);
                        }
                    });
                } else {
                    if (mAlreadyRequestedSkus.contains(sku)) {
                        // Availability is only logged; the purchase starts either way.
                        if (!mPay.IsAvailable(sku))
                            Log.d(TAG, "buyItem-> is not available now, but still start purchase: " + sku);
                        mAsyncOperationInProgress.set(true);
                        mPay.Purchase(sku, "");
                    } else {
                        Log.d(TAG, "buyItem-> is not available: " + sku + ", request info at first");
                        // Starts a query with callback ID 0, so the engine is not notified; the
                        // purchase is queued after it and runs when onSkusQueried calls
                        // performNextTask, by which point the SKU is in mAlreadyRequestedSkus.
                        requestProductDataDirect(new String[] {sku}, 0);
                        mTasks.add(new PendingTask() {
                            @Override
                            public void execute() {
                                buyItem(sku);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Only ensures payments are initialised, on the UI thread.
     */
    public static void notifyFulfillment(final String sku) {
        final Activity activity = XGenEngineStarter.getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tryToInitPayments(false);
            }
        });
    }

    /**
     * Posts to the UI thread, so a queued task never runs inside the callback that finished the
     * previous operation.
     */
    private static void performNextTask() {
        final Activity activity = XGenEngineStarter.getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PendingTask task = mTasks.poll();
                if (task != null)
                    task.execute();
            }
        });
    }

    /**
     * Returns true once mPay exists, even when the system is still getting ready; in that case the
     * in-progress flag is set so callers queue their work. It returns false when the services or
     * the activity are missing, or when setup throws. The method is synchronized so that two
     * callers cannot create two payment managers.
     */
    private synchronized static boolean tryToInitPayments(boolean isVisibleAttempt) {
        if (mPay != null)
            return true;
        // Every caller in this class passes false for isVisibleAttempt.
        final GameServices giServices = AndroidVideoAdvertisementManager.getGiServices(isVisibleAttempt);
        if (giServices == null)
            return false;
        final Activity activity = XGenEngineStarter.getActivity();
        if (activity == null)
            return false;
        try {
            mListener = new PurchaseListener();
            // The listener is registered at Init, before requirePay returns the manager; the
            // callbacks check mPay for null.
            giServices.createPay().Init(activity, mListener);
            mPay = giServices.requirePay();

            // Debug builds turn on the service's sandbox and server validation test mode.
            if (XGenEngineStarter.DEBUG) {
                Log.d(TAG, "tryToInitPayments-> server validation disabled + sandbox enabled");
                mPay.SetServerValidationTestMode(true);
                mPay.SetSandbox(true);
            }
        } catch (Exception e) {
            mListener = null;
            mPay = null;
            Log.e(TAG, "tryToInitPayments-> Initialization failed, stacktrace below");
            e.printStackTrace();
            return false;
        }
        Log.d(TAG, "tryToInitPayments-> success");
        if (!mPay.IsReady()) {
            Log.d(TAG, "tryToInitPayments-> payment system is not ready");
            try {
                // Setting the flag here makes every operation requested during the poll wait in
                // mTasks.
                mAsyncOperationInProgress.set(true);
                // Poll the ready status on the UI thread once per second until the payment system is ready
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // AtomicBoolean gives the inner UI runnable a writable holder and makes
                        // its writes visible to this polling thread.
                        AtomicBoolean readyFlag = new AtomicBoolean(mPay.IsReady());
                        while (!readyFlag.get()) {
                            try {
                                Log.d(TAG, "tryToInitPayments-> sleep 1 second...");
                                Thread.sleep(1000);
                            } catch (InterruptedException ignored) {
                            }
                            // The polling thread holds this runnable's monitor while posting it
                            // and releases it only inside wait(); the UI thread's
                            // synchronized(this) on the same object can therefore notify only
                            // after wait() has started, so the wake-up is not lost. Each loop pass
                            // waits about one second plus one UI-thread round trip.
                            final Runnable statusUpdateRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "tryToInitPayments-> new status receiving in main thread");
                                    readyFlag.set(mPay.IsReady());
                                    //noinspection ConstantConditions
                                    synchronized (this) {
                                        notify();
                                    }
                                }
                            };
                            //noinspection SynchronizationOnLocalVariableOrMethodParameter
                            synchronized (statusUpdateRunnable) {
                                activity.runOnUiThread(statusUpdateRunnable);
                                try {
                                    statusUpdateRunnable.wait();
                                } catch (InterruptedException ignored) {
                                }
                            }
                        }
                        // Once ready, the flag is cleared on the UI thread and the first queued
                        // operation is started.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "tryToInitPayments-> payment system is ready now");
                                mAsyncOperationInProgress.set(false);
                                performNextTask();
                            }
                        });
                    }
                });
                thread.start();
            } catch (Exception e) {
                // If the poll thread cannot be created but the system became ready meanwhile, the
                // queue is released directly and initialisation counts as a success.
                if (mPay.IsReady()) {
                    Log.e(TAG, "tryToInitPayments-> Ready status thread create failed, but we are already IsReady() == true now");
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "tryToInitPayments-> payment system is ready now");
                            mAsyncOperationInProgress.set(false);
                            performNextTask();
                        }
                    });
                    return true;
                } else {
                    // Otherwise all state is reset so that a later call retries initialisation
                    // from scratch.
                    mAsyncOperationInProgress.set(false);
                    mListener = null;
                    mPay = null;
                    Log.e(TAG, "tryToInitPayments-> Ready status await failed, stacktrace below");
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A deferred operation held in mTasks and run by performNextTask.
     */
    public interface PendingTask {
        void execute();
    }

    /**
     * Billing callbacks; each path that finishes with mPay set clears the in-progress flag and
     * runs the next queued task.
     */
    public static class PurchaseListener implements BillingListener {

        @Override
        public void onSkusQueried(Set<String> registered) {
            if (mPay == null) {
                Log.d(TAG, "OnProductsAvailable error");
                return;
            }

            Log.d(TAG, "OnProductsAvailable-> GSPay" + mPay.GetName() + " [main app]: OnProductsAvailable: amount " + registered.size());
            // The array is sized for all registered SKUs, but only available ones are filled in
            // order, so with 3 registered and 2 available the last entry stays null.
            String[] productList = new String[registered.size()];

            int i = 0;
            for (String curProdID : registered) {
                if (mPay.IsAvailable(curProdID)) {
                    JSONObject modelJson = new JSONObject();
                    try {
                        modelJson.put("mSku", curProdID);
                        modelJson.put("mPriceLabelString", mPay.GetPriceWithCurrency(curProdID));
                        // Commas become dots, so a price string such as "0,99" is sent as "0.99".
                        modelJson.put("mPriceString", mPay.GetPriceAsString(curProdID).replace(",", "."));
                        modelJson.put("mPriceDouble", mPay.GetPriceAsDouble(curProdID));
                        modelJson.put("mCurrencyString", mPay.GetCurrencyUnit(curProdID));
                        modelJson.put("mCurrencyCode", mPay.GetCurrencyCode(curProdID));
                        modelJson.put("mTitle", mPay.GetTitle(curProdID));
                        modelJson.put("mDescription", mPay.GetDescription(curProdID));
                        productList[i++] = modelJson.toString();
                        Log.d(TAG, "OnProductsAvailable-> SKU json: " + modelJson.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The ID is read and reset to 0 so that a later query started with ID 0, as buyItem
            // does, does not report to an earlier caller.
            int callBackID = mActiveCallbackID.get();
            mActiveCallbackID.set(0);
            if (callBackID != 0)
                onSkuInformationRecieved(productList, callBackID);

            // When mPay is null this method returns early, so the flag is not cleared and no
            // queued task runs.
            mAsyncOperationInProgress.set(false);
            performNextTask();
        }


        @Override
        public void onPurchaseFailed(PurchaseError reason, String sku, String signature, String orderId, String requestId, String debugInfo) {
            if (mPay == null) {
                Log.d(TAG, "OnPurchaseFailed-> OnPurchaseFailed error");
                return;
            }
            synchronized (mPay) {
                Log.d(TAG, "OnPurchaseFailed-> GSPay" + mPay.GetName() + " [main app]: OnPurchaseFailed, SKU: " + sku + ", receipt: " + signature + ", reason: " + reason + ", payload: " + requestId + ", full: " + debugInfo);
                // Failure is reported as result 1 with an empty JSON object and tryAgain true.
                onPurchaseFinished(1, new JSONObject().toString(), true);
            }
            mAsyncOperationInProgress.set(false);
            performNextTask();
        }


        @Override
        public void onConsumeFailed(PurchaseError reason, String sku, Set<String> skus) {
            Log.d(TAG, "OnProductsFailed-> GSPay" + mPay.GetName() + " [main app]: error: " + sku);
            // A failed query answers with no products, which also frees the queue.
            onSkusQueried(new HashSet<String>());
        }


        @Override
        public void onPurchaseSucceeded(String sku, int autoRenewing, String signature, String orderId, String requestId, String debugInfo) {
            if (mPay == null) {
                Log.d(TAG, "OnPurchaseSucceeded-> OnPurchaseSucceeded error");
                return;
            }

            Log.d(TAG, "OnPurchaseSucceeded-> GSPay" + mPay.GetName() + " [main app]: OnPurchaseReceived: SKU: " + sku + ", receipt: " + signature + ", payload: " + orderId);

            synchronized (mPay) {
                // A null signature is treated as a failure and reported like onPurchaseFailed.
                if (signature != null) {
                    JSONObject modelJson = new JSONObject();
                    try {
                        // debugInfo must be a JSON object; if it does not parse, modelJson stays
                        // empty and an empty object is still reported with result 0.
                        JSONObject receiptObject = new JSONObject(debugInfo);
                        modelJson = receiptObject;
                        // The sandbox flag is read from the store's JSON before the extra fields
                        // are added, then copied to sandboxMode.
                        boolean inTestMode = receiptObject.optBoolean("sandbox");
                        // purchaseTime is the device clock when this callback runs, not a time
                        // taken from the store.
                        receiptObject.put("purchaseTime", System.currentTimeMillis());
                        receiptObject.put("userId", mPay.GetUserID());
                        receiptObject.put("sandboxMode", inTestMode);
                        receiptObject.put("purchaseState", 0);
                        receiptObject.put("productId", sku);
                        // orderId stays the store's; receipt takes the signature (the receipt
                        // id), and payload takes the orderId argument.
                        receiptObject.put("receipt", signature);
                        receiptObject.put("requestId", requestId);
                        receiptObject.put("payload", orderId);
                        Log.d(TAG, "OnPurchaseSucceeded-> purchase json: " + modelJson.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Success goes to the engine as result 0 with the enriched receipt JSON.
                    onPurchaseFinished(0, modelJson.toString(), true);

                } else {
                    onPurchaseFinished(1, new JSONObject().toString(), true);
                }
            }
            mAsyncOperationInProgress.set(false);
            performNextTask();
        }

    }
}
