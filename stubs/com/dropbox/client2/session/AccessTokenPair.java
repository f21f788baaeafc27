// Stand-in for the Dropbox 1.x SDK (com.dropbox.client2.session): AccessTokenPair.
package com.dropbox.client2.session;

/** The token pair that signs a linked session in. */
public class AccessTokenPair extends TokenPair {
    public AccessTokenPair(String key, String secret) {
        super(key, secret);
    }
}
