/*
 * Stand-in for the ad service's request (the real one needs the ad network): only
 * new AdRequest.Builder().build(), which the screens call.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
