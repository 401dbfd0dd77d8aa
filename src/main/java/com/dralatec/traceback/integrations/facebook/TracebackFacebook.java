/*
 * Declares a final integration class that only forwards a context and agent to
 * TracebackIntegration and exposes four public version strings.
 */
package com.dralatec.traceback.integrations.facebook;

import android.content.Context;

import com.dralatec.traceback.IAgent;

public final class TracebackFacebook extends TracebackIntegration {
    public static final String MIN_AGENT_VERSION = "4.0.0";
    public static final String CONNECTOR_VERSION = "4.0.5";
    public static final String SDK_MIN_SUPPORTED_VERSION = "4.22.0";
    public static final String SDK_MAX_SUPPORTED_VERSION = "5.1.0";

    /**
     * Adds no state of its own, so all setup with these arguments happens in the superclass
     * constructor.
     */
    public TracebackFacebook(Context context, IAgent traceback) {
        super(context, traceback);
    }
}
