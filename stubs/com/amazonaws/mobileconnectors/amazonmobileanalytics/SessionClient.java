// Stand-in for AWS Mobile Analytics' SessionClient (an AAR), outside code: marks the session
// paused or resumed.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class SessionClient {
    private boolean paused = false;

    public synchronized void pauseSession() {
        paused = true;
    }

    public synchronized void resumeSession() {
        paused = false;
    }
}
