// Stand-in for Firebase's FirebaseInstanceId (an AAR here), outside code: the instance id is a
// random UUID for the life of the process, and its messaging token is made from it.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId(UUID.randomUUID().toString());
    private final String id;

    private FirebaseInstanceId(String id) {
        this.id = id;
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String token = id + ":" + UUID.nameUUIDFromBytes(id.getBytes());
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
