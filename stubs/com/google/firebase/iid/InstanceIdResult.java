// Stand-in for Firebase's InstanceIdResult (an AAR here), outside code.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
