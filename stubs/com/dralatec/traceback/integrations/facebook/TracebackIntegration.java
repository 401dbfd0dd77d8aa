// Stand-in for the attribution SDK's integration base class, outside code: it keeps the context
// and the agent that an integration (TracebackFacebook) is built with.
package com.dralatec.traceback.integrations.facebook;

import android.content.Context;

import com.dralatec.traceback.IAgent;

public abstract class TracebackIntegration {
    protected final Context context;
    protected final IAgent agent;

    protected TracebackIntegration(Context context, IAgent agent) {
        this.context = context;
        this.agent = agent;
    }
}
