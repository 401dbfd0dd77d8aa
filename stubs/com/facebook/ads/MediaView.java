// Stand-in for Facebook Audience Network (an AAR), outside code: the view a native ad's media or
// icon goes into.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
