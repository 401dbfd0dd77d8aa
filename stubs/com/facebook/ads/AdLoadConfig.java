// Stand-in for Facebook Audience Network (an AAR), outside code: the settings of one load (its
// listener, and the ad markup where the ad comes from a bid); an ad's buildLoadAdConfig starts one.
package com.facebook.ads;

public class AdLoadConfig<L extends AdListener> {
    L listener;
    String bid;

    public AdLoadConfig<L> withAdListener(L listener) {
        this.listener = listener;
        return this;
    }

    public AdLoadConfig<L> withBid(String bid) {
        this.bid = bid;
        return this;
    }

    public AdLoadConfig<L> build() {
        return this;
    }
}
