// Stand-in for Play services' GCM InstanceID (an AAR here), outside code: the instance id is a
// random UUID for the life of the process, and a token is that id bound to a sender and scope.
// A request without a sender fails as the GCM server fails it.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final InstanceID instance = new InstanceID(UUID.randomUUID().toString());
    private final String id;

    private InstanceID(String id) {
        this.id = id;
    }

    public static InstanceID getInstance(Context context) {
        return instance;
    }

    public String getId() {
        return id;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return id + ":" + scope + ":" + authorizedEntity;
    }
}
