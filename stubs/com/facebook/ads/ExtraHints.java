// Stand-in for Facebook Audience Network (an AAR), outside code: targeting data sent with a load.
package com.facebook.ads;

public class ExtraHints {
    private final String extraData;

    private ExtraHints(String extraData) {
        this.extraData = extraData;
    }

    public static class Builder {
        private String extraData;

        public Builder extraData(String extraData) {
            this.extraData = extraData;
            return this;
        }

        public ExtraHints build() { return new ExtraHints(extraData); }
    }
}
