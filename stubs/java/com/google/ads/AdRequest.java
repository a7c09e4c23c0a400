/*
 * Stand-in for the ads SDK's request, which is not rebuilt here: it takes keywords and sends
 * nothing.
 */
package com.google.ads;

public class AdRequest {

    /**
     * The keyword is dropped here; the SDK's request keeps it for targeting.
     */
    public AdRequest addKeyword(String keyword) {
        return this;
    }
}
