/*
 * Obtains a server-side bid for a Facebook rewarded video and reports its outcome back over HTTP.
 * setRequest binds the FacebookMediator, and setAuctionListener hands a BidRequestTask to a
 * BackgroundTask. That task waits for the mediator's bidder token, posts an OpenRTB request built
 * by buildBidJson to AdsSettings.bidderUrl, and feeds the parsed price and ad markup to the
 * auction. The response also yields a win URL, fired from show, and a loss URL, fired from
 * reportBidFailure. A loss reported before the response arrives is parked in lossPending and
 * pendingLossReason, then sent in place of the bid result once the loss URL is known.
 */
package com.jalnolix.gsads.mediators.fb;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.jalnolix.gsads.AdMediator;
import com.jalnolix.gsads.rewarded.RewardedAdapter;
import com.jalnolix.gsads.rewarded.RewardedInstance;
import com.jalnolix.gsads.rewarded.RewardedWaterfall;
import com.jalnolix.gsads.rewarded.auctions.Auction;
import com.jalnolix.gsads.rewarded.auctions.BidEntry;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.BackgroundTask;
import com.jalnolix.gsservices.utils.HttpCallback;
import com.jalnolix.gsservices.utils.HttpRequest;
import com.jalnolix.gsservices.utils.Logger2;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class FbRewardedBidder implements RewardedAdapter {
    public String unitId;
    public FacebookMediator integration;
    /**
     * winUrl and lossUrl stay null until a bid response is parsed; lossPending and
     * pendingLossReason hold a loss that arrived before lossUrl was known.
     */
    public String winUrl;
    public String lossUrl;
    public boolean lossPending;
    public BidFailureReason pendingLossReason;

    public FbRewardedBidder(String unitId){
        this.unitId = unitId;
        lossPending = false;
    }


    /**
     * Holds the auction for one bid round. setAuctionListener passes this same bidder as both
     * bidder and auctionBidder: the first is used to build the request and store URLs, the second
     * is the identity reported to the auction.
     */
    private class BidRequestTask implements Runnable {
        FbRewardedBidder bidder;
        Auction auction;
        FbRewardedBidder auctionBidder;

        BidRequestTask(FbRewardedBidder bidder, Auction auction, FbRewardedBidder auctionBidder){
            this.bidder = bidder;
            this.auction = auction;
            this.auctionBidder = auctionBidder;
        }

        @Override
        public void run() {
            // Waits up to AdsSettings.maxRequests sleeps of AdsSettings.requestsTimeout for the
            // token, and an interrupted sleep is not counted because the decrement follows sleep
            // inside the try. For example, settings of 3 and 500 give at most about 1.5 s. A
            // setting of zero or less still allows one sleep, and the request is sent even if the
            // token is still empty.
            int maxBidAttempts = AdsSettings.maxRequests;
            while (integration.getBidderToken().isEmpty()) {
                try {
                    Thread.sleep(AdsSettings.requestsTimeout); //wait for the bidder token
                    maxBidAttempts--;
                } catch (Exception e) {
                }
                if (maxBidAttempts <= 0) break;
            }
            // The mediator's network name is passed as the unitId argument, so it lands in
            // app.publisher.id and ext.platformid; the body is an empty string if building failed.
            String bidRequest = buildBidRequest(bidder, integration.getHostActivity(), integration.getPlacementId(), integration.getNetworkName(), AdsSettings.bidderTimeout);
            Logger2.debug("bid request: " + bidRequest);
            HttpRequest httpRequest = new HttpRequest(AdsSettings.bidderUrl);
            httpRequest.setBody(bidRequest);
            httpRequest.execute(false, new BidResponseHandler(this));
        }

        /**
         * Turns the HTTP reply into one of three outcomes: a bid result, a bid failure, or the
         * loss report when a loss was parked earlier.
         */
        private class BidResponseHandler implements HttpCallback {
            BidRequestTask task;

            BidResponseHandler(BidRequestTask task) {
                this.task = task;
            }

            @Override
            public void onSuccess(String result) {
                Logger2.debug("On got response: " + result);
                double bid = 0f;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Only the first bid of the first seatbid is read. A missing array or key, or
                    // a non-numeric price, throws and becomes onBidFailed with the exception
                    // message.
                    JSONObject resultObject = jsonObject.getJSONArray("seatbid").getJSONObject(0).getJSONArray("bid").getJSONObject(0);
                    bid = resultObject.getDouble("price");
                    FbRewardedBidder.setWinUrl(bidder, resultObject.getString("nurl"));
                    FbRewardedBidder.setLossUrl(bidder, resultObject.getString("lurl"));
                    String adm = resultObject.getString("adm");
                    Logger2.debug("FB Result: " + bid + " adm: " + adm + " urls: " + getWinUrl(bidder) + " / " + getLossUrl(bidder));
                    // An earlier reportBidFailure only parked its reason because lossUrl was null.
                    // Now that the URL is stored, the loss is sent, and the auction receives no
                    // result for this bid.
                    if (getLossUrl(bidder) != null && isLossPending(bidder)) {
                        bidder.lossPending = false;
                        bidder.reportBidFailure(getPendingLossReason(bidder));
                    } else {
                        // The price is moved to hundredths and truncated: 1.2345 becomes 123.45
                        // and then 123.
                        task.auction.onBidResult(task.auctionBidder, BigDecimal.valueOf(bid).movePointRight(2).intValue(), adm);
                    }
                } catch (Exception e) {
                    Logger2.debug("On got error: " + e.getMessage());
                    task.auction.onBidFailed(task.auctionBidder, e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                Logger2.debug("On got error: " + error);
                task.auction.onBidFailed(task.auctionBidder, error);
            }
        }
    }

    @Override
    public void show() {
        Logger2.debug("FB notifying of win");
        HttpRequest httpRequest = new HttpRequest(winUrl);
        httpRequest.execute(false, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                Logger2.debug("OnWon success: " + result);
            }

            @Override
            public void onError(String error) {
                Logger2.debug("OnWon error: " + error);
            }
        });
    }

    @Override
    public String getId() {
        return "FB";
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public void reportBidFailure(BidFailureReason reason) {
        Logger2.debug("FB notifying of lost");
        // Without a loss URL yet, the reason is kept so that BidResponseHandler sends it when the
        // response arrives.
        if (lossUrl == null) {
            lossPending = true;
            pendingLossReason = reason;
            return;
        }
        int code = getLossCode(reason);
        // The field itself is overwritten with the substituted URL, so a second call finds no
        // placeholder and resends the URL carrying the first loss code.
        lossUrl = lossUrl.replace("${AUCTION_LOSS}", Integer.toString(code));
        HttpRequest httpRequest = new HttpRequest(lossUrl);
        httpRequest.execute(false, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                Logger2.debug("OnWon success: " + result);
            }

            @Override
            public void onError(String error) {
                Logger2.debug("OnWon error: " + error);
            }
        });
    }

    @Override
    public void setAuctionListener(Auction auction) {
        // Only builds the task around this bidder and the auction; the result reaches the auction
        // through BidResponseHandler.
        BackgroundTask task = new BackgroundTask(new BidRequestTask(this,auction,this));
    }

    @Override
    public RewardedInstance createBid(BidEntry bid) {
        // The cast expects bid.result to be a String, like the adm markup that BidResponseHandler
        // passes to onBidResult.
        return new FbRewardedDisplayer(integration,bid.request,this,(String)bid.result);
    }

    @Override
    public void setRequest(RewardedWaterfall slot) {
        // The last FacebookMediator registered is kept; if none is registered, the field stays as
        // it was.
        for (AdMediator integration : slot.getAds().GetIntegrations()) {
            if (integration instanceof FacebookMediator) {
                this.integration = (FacebookMediator) integration;
            }
        }
        if (integration==null) {
            Logger2.warning("Can't bind fb bidder to slot - no integration registered");
            return;
        }
        Logger2.debug("FBBidder binded to slot");
    }

    /**
     * Builds the OpenRTB request. It holds one video impression sized to the screen, the app's
     * package and version, the device make, model, OS and user agent, the carrier, and the
     * advertising id, with dnt set to 1 when that id is unavailable or limited. The mediator's
     * bidder token goes in as buyeruid, and at is 1, first-price in OpenRTB. Any exception, such
     * as a failed package lookup or advertising id call, is logged and an empty string is
     * returned.
     */
    public final String buildBidJson(Context context, String placementId, String unitId, int tmax) {
        String jsonResult = "";
        try {

            PackageInfo pInfo = integration.getHostActivity().getPackageManager().getPackageInfo(context.getPackageName(), 0);
            ArrayList<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface i : interfaces) {
                ArrayList<InetAddress> addresses = Collections.list(i.getInetAddresses());
                for(InetAddress address : addresses) {
                    if(!address.isLoopbackAddress()) {
                        String ip = TextUtils.split(address.getHostAddress(),"%")[0];
                    }
                }
            }

            // carrierName stays null when the telephony service is absent, and JSONObject.put with
            // a null value removes the key, so carrier is then left out.
            TelephonyManager tMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String carrierName= null;
            if (tMgr != null) {
                carrierName = tMgr.getNetworkOperatorName();
            }

            AdvertisingIdClient.Info googleAdIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // Create openrtb json
            JSONObject json = new JSONObject()
                    .put("id", AdsSettings.bidderRequestId)
                    .put("imp", new JSONArray()
                            .put(new JSONObject()
                                    .put("id",AdsSettings.bidderSlotId)
                                    .put("tagid",placementId)
                                    .put("video",new JSONObject()
                                            .put("h", context.getResources().getDisplayMetrics().heightPixels)
                                            .put("w", context.getResources().getDisplayMetrics().widthPixels)
                                            .put("linearity", 2)
                                    )
                            )
                    )
                    .put("app", new JSONObject()
                            .put("bundle", pInfo.packageName)
                            .put("ver", pInfo.versionName)
                            .put("publisher", new JSONObject().put("id",unitId))
                    )
                    .put("device", new JSONObject()
                            .put("ua", System.getProperty("http.agent"))
                            .put("make", Build.MANUFACTURER)
                            .put("model", Build.MODEL)
                            .put("os", "Android")
                            .put("osv", Build.VERSION.RELEASE)
                            .put("h", context.getResources().getDisplayMetrics().heightPixels)
                            .put("w", context.getResources().getDisplayMetrics().widthPixels)
                            .put("carrier", carrierName)
                            .put("ifa", googleAdIdInfo==null?"":googleAdIdInfo.getId())
                            .put("dnt", (googleAdIdInfo==null || googleAdIdInfo.isLimitAdTrackingEnabled())?1:0)
                    )
                    .put("user", new JSONObject()
                            .put("buyeruid", integration.getBidderToken())
                    )
                    .put("regs", new JSONObject().put("coppa",0))
                    .put("at", 1)
                    .put("test",AdsSettings.isTest)
                    .put("tmax", tmax)
                    .put("ext",new JSONObject().put("platformid", unitId));

            jsonResult = json.toString();
        } catch (Exception e) {
            Logger2.error("Failed to prepare bid: " + e.getMessage());
        }
        return jsonResult;
    }

    /**
     * Static bridge used by BidRequestTask; it only forwards to buildBidJson on the given bidder.
     */
    public static String buildBidRequest(FbRewardedBidder bidder, Context context, String placementId, String unitId, int tmax) {
        return bidder.buildBidJson(context,placementId,unitId,tmax);
    }

    /**
     * Maps the failure to the code substituted for ${AUCTION_LOSS}: timeout gives 2, invalid bid
     * 3, not highest bid 102, and any other reason 9.
     */
    public int getLossCode(BidFailureReason reason) {
        switch (reason) {
            case BID_TIMEOUT:return 2;
            case INVALID_BID:return 3;
            case NOT_HIGHEST_BID:return 102;
        }
        return 9;
    }

    /**
     * Static accessors and setters over the public fields; each setter returns the value it
     * stores.
     */
    public static FacebookMediator getIntegration(FbRewardedBidder bidder) {
        return bidder.integration;
    }

    public static String getWinUrl(FbRewardedBidder bidder) {
        return bidder.winUrl;
    }

    public static String getLossUrl(FbRewardedBidder bidder) {
        return bidder.lossUrl;
    }

    public static boolean isLossPending(FbRewardedBidder bidder) {
        return bidder.lossPending;
    }

    public static BidFailureReason getPendingLossReason(FbRewardedBidder bidder) {
        return bidder.pendingLossReason;
    }

    public static String setWinUrl(FbRewardedBidder bidder, String winUrl) {
        bidder.winUrl = winUrl;
        return winUrl;
    }

    public static String setLossUrl(FbRewardedBidder bidder, String lossUrl) {
        bidder.lossUrl = lossUrl;
        return lossUrl;
    }

    @Override
    public String toString(){
        // Reports the same "FB" id as getId, not the empty getName.
        return getId();
    }

}
