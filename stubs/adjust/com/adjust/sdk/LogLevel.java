// Stand-in for the Adjust SDK (com.adjust.sdk), an ad-attribution service that no registry here
// serves. It sends nothing anywhere. Only the members that the app calls are here.
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE, SUPRESS
}
