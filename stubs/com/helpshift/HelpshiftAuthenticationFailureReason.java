// Stand-in for the Helpshift SDK's authentication failure reasons (an AAR here), outside code.
package com.helpshift;

public enum HelpshiftAuthenticationFailureReason {
    AUTH_TOKEN_NOT_PROVIDED,
    INVALID_AUTH_TOKEN
}
