/*
 * Tests of FacebookMediator inside the ad shell. They reuse an
 * AndroidVideoAdvertisementManagerTest instance as a helper: it resets state, provides the server,
 * starts the shell and waits for callbacks. An AudienceNetworkBidder built on that server answers
 * bid requests at its price, and its win and loss notices reach the server as "fbwin" and
 * "fbloss". Some tests go through the engine's entry points; others build waterfalls, bidders and
 * displayers directly from facebook() and drive the network's listener calls by hand. Static fill
 * and text flags on the network classes are reset in setUp.
 */
package com.garsanex.android.xgen;

import static com.garsanex.android.xgen.AndroidVideoAdvertisementManagerTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.facebook.ads.AdError;
import com.facebook.ads.BidderTokenProvider;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAd;
import com.facebook.ads.RewardedVideoAd;
import com.jalnolix.gsads.AdMediator;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.banners.BannerEventListener;
import com.jalnolix.gsads.interstitial.InterstitialCallback;
import com.jalnolix.gsads.interstitial.InterstitialListener;
import com.jalnolix.gsads.interstitial.InterstitialPlacement;
import com.jalnolix.gsads.interstitial.InterstitialProvider;
import com.jalnolix.gsads.interstitial.auctions.AdType;
import com.jalnolix.gsads.mediators.fb.FacebookMediator;
import com.jalnolix.gsads.mediators.fb.FbRewardedBidder;
import com.jalnolix.gsads.mediators.fb.FbRewardedDisplayer;
import com.jalnolix.gsads.mediators.fb.InterstitialDisplayer;
import com.jalnolix.gsads.mediators.fb.NativeAdHolder;
import com.jalnolix.gsads.rewarded.RewardedAdapter;
import com.jalnolix.gsads.rewarded.RewardedCallback;
import com.jalnolix.gsads.rewarded.RewardedWaterfall;
import com.jalnolix.gsads.rewarded.auctions.Auction;
import com.jalnolix.gsads.rewarded.auctions.BidEntry;
import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.settings.AdsSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AudienceNetworkBidder;
import testsupport.EngineLog;

/**
 * The Facebook Audience Network mediator in the rewarded and interstitial jobs (19, 20) as the
 * engine drives them through AndroidVideoAdvertisementManager, its native ad and banner (job 21),
 * and the rules of its bidder and displayers.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookMediatorTest {
    /**
     * Names the rewarded, interstitial, native and banner units; the bid request is checked for
     * tagid fb-rewarded and publisher id fb-app.
     */
    static final String FB = "{\"id\":\"FB\",\"app\":\"fb-app\",\"key\":\"fb-rewarded\",\"interstitial\":\"fb-interstitial\","
            + "\"native\":\"fb-native\",\"banner\":\"fb-banner\"}";
    /**
     * Used only as a helper: JUnit runs its own tests separately, and here its setUp and tearDown
     * are called by hand.
     */
    final AndroidVideoAdvertisementManagerTest avam = new AndroidVideoAdvertisementManagerTest();
    final List<String> events = new ArrayList<>();
    /**
     * AdsSettings.bannerProvider is static; the value read when this instance is built is put back
     * in tearDown.
     */
    final String bannerProvider = AdsSettings.bannerProvider;
    AudienceNetworkBidder bidder;

    @Before
    public void setUp() throws Exception {
        avam.setUp();
        bidder = new AudienceNetworkBidder(avam.server);
        RewardedVideoAd.fill = InterstitialAd.fill = true;
        NativeAd.texts = null;
    }

    @After
    public void tearDown() {
        avam.tearDown();
        AdsSettings.bannerProvider = bannerProvider;
    }

    /** The shell started as the engine starts it; the bidder URL is a setting. */
    void start(String extraSettings, String... integrations) {
        // The bidder URL goes first in the settings; extraSettings follows the same comma rule as
        // avam.start.
        avam.start("\"BIDDER_URL\":\"" + bidder.url() + "\"," + extraSettings, integrations);
    }

    static GSAds gsAds() {
        return AndroidVideoAdvertisementManagerTest.ads();
    }

    static FacebookMediator facebookOrNull() {
        // Null when the shell has not started, or when none of the integrations is a
        // FacebookMediator.
        GSAds ads = GameServices.instance == null ? null : gsAds();
        if (ads != null)
            for (AdMediator m : ads.GetIntegrations())
                if (m instanceof FacebookMediator) return (FacebookMediator) m;
        return null;
    }

    /** The mediator that the settings' i[] made, once the SDK started (as at the engine's first call). */
    static FacebookMediator facebook() throws Exception {
        // Starts the services if needed, then waits on the looper until the integrations include
        // the mediator.
        AndroidVideoAdvertisementManager.checkGiServicesInit();
        until(() -> facebookOrNull() != null);
        return facebookOrNull();
    }

    /** The loss code of the index-th loss notice that reached the bidder. */
    String lossCode(int index) throws Exception {
        // Waits for at least index + 1 loss notices, then returns the "reason" parameter of the
        // one at index.
        until(() -> avam.server.requests("fbloss").size() > index);
        return avam.server.requests("fbloss").get(index).params.get("reason");
    }

    InterstitialListener interstitialListener() {
        return new InterstitialListener() {
            @Override public void onAdLoaded() { events.add("shown"); }
            @Override public void onAdFailed(String reason) { events.add("failed " + reason); }
            @Override public void onAdClosed() { events.add("closed"); }
        };
    }

    @Test
    public void rewardedVideoAuctionIsWonByFacebooksBidAndShown() throws Exception {
        bidder.price = 3.0;    // above Vungle's 2.5 and Unity's 1.5
        start("", FB, AndroidVideoAdvertisementManagerTest.UNITY, AndroidVideoAdvertisementManagerTest.VUNGLE);
        AndroidVideoAdvertisementManager.requestVideo(new String[0], new String[0]);
        assertEquals("runRequestCallback(0, )", avam.await("runRequestCallback").substring(33));
        JSONObject request = new JSONObject(avam.server.requests("placementbid.ortb").get(0).body);
        assertEquals("fb-rewarded", request.getJSONArray("imp").getJSONObject(0).getString("tagid"));
        assertEquals("fb-app", request.getJSONObject("app").getJSONObject("publisher").getString("id"));
        // buyeruid carries exactly the token BidderTokenProvider returns.
        assertEquals(BidderTokenProvider.getBidderToken(null), request.getJSONObject("user").getString("buyeruid"));
        // Exactly one win notice goes out for the winning bid.
        until(() -> avam.server.requests("fbwin").size() == 1);

        AndroidVideoAdvertisementManager.showVideo("shop");
        avam.await("runStartCallback");
        assertEquals("runShowCallback(0, )", avam.await("runShowCallback").substring(33));
        // lastNetwork is "FB" after a rewarded show and "FB-I" after an interstitial.
        assertEquals("FB", gsAds().lastNetwork);
    }

    @Test
    public void interstitialAuctionIsWonByFacebookAndShown() throws Exception {
        start("\"admob_only\":2,\"BID_INTERSTITIAL_FB\":1200,", FB, AndroidVideoAdvertisementManagerTest.ADMOB);
        AndroidVideoAdvertisementManager.requestInterstitial("level_end");
        assertEquals("runInterstitialRequestCallback(0, )", avam.await("runInterstitialRequestCallback").substring(33));
        AndroidVideoAdvertisementManager.showInterstitial("level_end");
        avam.await("runInterstitialStartCallback");
        assertEquals("runInterstitialShowCallback(0, )", avam.await("runInterstitialShowCallback").substring(33));
        assertEquals("FB-I", gsAds().lastNetwork);
    }

    @Test
    public void aLosingBidIsToldItsLossCode() throws Exception {
        bidder.price = 1.0;
        start("", FB, AndroidVideoAdvertisementManagerTest.VUNGLE);
        AndroidVideoAdvertisementManager.requestVideo(new String[0], new String[0]);
        avam.await("runRequestCallback(0");
        // The bid of 1.0 is below Vungle's 2.5, so it gets loss code 102 and no win notice.
        assertEquals("102", lossCode(0));    // not the highest bid
        assertTrue(avam.server.requests("fbwin").isEmpty());

        // a loss told before the bid came back (the auction timed out) goes out once it is known
        RewardedWaterfall waterfall = new RewardedWaterfall(gsAds(), "island2");
        // This bidder is made outside any auction. Its failure is reported while it has no auction
        // listener, and the loss code "2" goes out only once setAuctionListener is called, as the
        // second notice.
        FbRewardedBidder late = (FbRewardedBidder) facebook().createRewardedAdapter(waterfall, "");
        waterfall.addAdapter(late);
        late.reportBidFailure(RewardedAdapter.BidFailureReason.BID_TIMEOUT);
        late.setAuctionListener(new Auction(gsAds(), gsAds().GetStats(), GameServices.instance.getDataStore(), waterfall, null, 1));
        assertEquals("2", lossCode(1));
    }

    @Test
    public void noBidOrAFailedLoadFailsTheRequest() throws Exception {
        // No price means no bid, so there is no winner. A bid whose ad fails to load gives a
        // different message.
        bidder.price = null;
        start("", FB);
        AndroidVideoAdvertisementManager.requestVideo(new String[0], new String[0]);
        assertEquals("runRequestCallback(2, There's no winner in auction)", avam.await("runRequestCallback").substring(33));

        bidder.price = 2.0;
        RewardedVideoAd.fill = false;
        // A new mark, so await finds the second request's callback.
        avam.engine = EngineLog.mark();
        AndroidVideoAdvertisementManager.requestVideo(new String[0], new String[0]);
        assertEquals("runRequestCallback(2, Displayer failed to prepare video)", avam.await("runRequestCallback").substring(33));
    }

    @Test
    public void rewardedShowEndsAsCompletedOnlyAfterItsImpressionAndExpires() throws Exception {
        start("", FB);
        facebook();
        RewardedWaterfall waterfall = new RewardedWaterfall(gsAds(), "island2");
        FbRewardedBidder fb = (FbRewardedBidder) facebook().createRewardedAdapter(waterfall, "");
        waterfall.addAdapter(fb);
        // The displayer comes straight from a FINISHED bid entry, without an auction.
        FbRewardedDisplayer displayer = (FbRewardedDisplayer) fb.createBid(new BidEntry(fb, waterfall, 300, "{}", BidEntry.BidStatus.FINISHED));
        RewardedCallback callback = new RewardedCallback() {
            @Override public void onStarted() { events.add("started"); }
            @Override public void onCompleted() { events.add("completed"); }
            @Override public void onSkipped() { events.add("skipped"); }
            @Override public void onFailed(String error) { events.add("failed " + error); }
        };
        // as the network reports them: closed before its impression, an error after it, an error before it
        displayer.show(gsAds(), XGenEngineStarter.getActivity(), callback);
        displayer.videoAdListener.onRewardedVideoClosed();
        displayer.show(gsAds(), XGenEngineStarter.getActivity(), callback);
        displayer.videoAdListener.onLoggingImpression(null);
        displayer.videoAdListener.onError(null, new AdError(2001, "player error"));
        displayer.show(gsAds(), XGenEngineStarter.getActivity(), callback);
        displayer.videoAdListener.onError(null, new AdError(2001, "player error"));
        // The network's listener calls map onto events: a close before the impression becomes
        // skipped; the impression becomes started, and an error after it still becomes completed;
        // an error with no impression becomes a failure with the error's message.
        assertEquals(List.of("skipped", "started", "completed", "failed player error"), events);

        // After MAX_FB_CACHE_TIME the bid's ad is out of time
        assertFalse(displayer.isExpired());
        // maxFbCacheTime is in seconds, so it is multiplied by 1000 to move createdAtMillis back
        // by the full limit.
        displayer.createdAtMillis -= AdsSettings.maxFbCacheTime * 1000;
        assertTrue(displayer.isExpired());
    }

    @Test
    public void interstitialRulesAndErrors() throws Exception {
        // With no interstitial fill, the engine's requestInterstitial below fails at the prepare
        // step.
        InterstitialAd.fill = false;
        start("", FB);
        facebook();
        // bidders only for the default placement, each for its own ad type
        InterstitialPlacement other = new InterstitialPlacement(gsAds(), "island2");
        facebook().requestInterstitials("level_end", other, AdType.ANY);
        InterstitialPlacement def = new InterstitialPlacement(gsAds(), "island2");
        facebook().requestInterstitials(AdsSettings.defaultPlacement, def, AdType.INTERSTITIAL);
        // The other placement gets no bidders. The default placement gets "FB-I," with a trailing
        // comma after the name.
        assertEquals("", other.getBidderNames());
        assertEquals("FB-I,", def.getBidderNames());

        AndroidVideoAdvertisementManager.requestInterstitial("level_end");
        assertEquals("runInterstitialRequestCallback(2, Displayer failed to prepare video)",
                avam.await("runInterstitialRequestCallback").substring(33));
        // A displayer built directly on the default placement's first bidder and loaded without
        // being prepared reports "Not prepared" through onAdFailed.
        InterstitialDisplayer displayer = new InterstitialDisplayer(facebook(), def, def.getBidders().get(0));
        displayer.load(gsAds(), XGenEngineStarter.getActivity(), interstitialListener());
        assertEquals(List.of("failed Not prepared"), events);
    }

    @Test
    public void nativeAdIsLoadedBoundAndShownAndBannerLoads() throws Exception {
        // The ad's texts come from this array; the test expects the third, "Play now", as the
        // container's title.
        NativeAd.texts = new String[] {"Advertiser", "2k players", "Play now", "Install"};
        start("\"BANNER_PROVIDER\":\"FB-B\",", FB);
        facebook();
        List<InterstitialProvider> ready = new ArrayList<>();
        gsAds().PrepareInterstitial(AdsSettings.defaultPlacement, new InterstitialCallback() {
            @Override public void onError(String error) { events.add("error " + error); }
            @Override public void onAdReady(InterstitialProvider ad) { ready.add(ad); }
        }, AdType.NATIVE);
        // Waits for either an ad or an error; after an error, ready.get(0) throws.
        until(() -> !ready.isEmpty() || !events.isEmpty());
        NativeAdHolder holder = (NativeAdHolder) ready.get(0);
        assertEquals("Play now", holder.container.title);
        FrameLayout media = new FrameLayout(XGenEngineStarter.getActivity()), choices = new FrameLayout(XGenEngineStarter.getActivity()),
                icon = new FrameLayout(XGenEngineStarter.getActivity());
        // The install button sits inside media and is also the only entry in the list of views
        // passed to ShowNative.
        Button install = new Button(XGenEngineStarter.getActivity());
        media.addView(install);
        gsAds().ShowNative("menu", XGenEngineStarter.getActivity(), holder, interstitialListener(), media, choices, icon, List.<View>of(install));
        until(() -> events.contains("closed"));
        assertEquals(List.of("shown", "closed"), events);
        // The choices container receives one child view.
        assertEquals(1, choices.getChildCount());

        // Cleared so that only the banner's events are checked; the banner comes from the FB-B
        // provider named in the settings.
        events.clear();
        gsAds().PrepareBanner("menu", new BannerEventListener() {
            @Override public void onEvent(String event) { events.add(event); }
            @Override public void onLoaded() { events.add("loaded"); }
        });
        until(() -> !events.isEmpty());
        assertEquals(List.of("loaded"), events);
    }
}
