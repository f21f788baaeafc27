// Stand-in for the Dropbox 1.x SDK (com.dropbox.client2.session): RequestTokenPair.
package com.dropbox.client2.session;

/** The short-lived token pair of a web sign-in, swapped for an AccessTokenPair. */
public class RequestTokenPair extends TokenPair {
    public RequestTokenPair(String key, String secret) {
        super(key, secret);
    }
}
