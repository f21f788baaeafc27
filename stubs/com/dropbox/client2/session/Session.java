// Stand-in for the Dropbox 1.x SDK (com.dropbox.client2.session): Session.
package com.dropbox.client2.session;

/** A sign-in to the (local stand-in) account: linked once it holds an access token. */
public interface Session {

    /** Which part of the account the app may see; DROPBOX is the whole account folder. */
    enum AccessType {
        /**
         * Only DROPBOX here; the SDK also has APP_FOLDER.
         */
        DROPBOX
    }

    boolean isLinked();

    void unlink();
}
