// Stand-in for the Dropbox 1.x SDK (com.dropbox.client2.session): AppKeyPair.
package com.dropbox.client2.session;

/** The application's key pair. */
public class AppKeyPair extends TokenPair {
    public AppKeyPair(String key, String secret) {
        super(key, secret);
    }
}
