// Stand-in for the Dropbox 1.x SDK (com.dropbox.client2.android): AndroidAuthSession, the
// on-device sign-in. The stand-in grants the sign-in at once: startAuthentication records a
// granted token (and shows AuthActivity if the manifest declares it, which closes itself);
// authenticationSuccessful reports it and finishAuthentication links the session with it.
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession extends AbstractSession {

    /** The token of the last sign-in started and not yet finished, shared like a browser result. */
    private static AccessTokenPair sGranted;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
        super(appKeyPair, accessType, null);
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType, AccessTokenPair accessTokenPair) {
        super(appKeyPair, accessType, accessTokenPair);
    }

    public void startAuthentication(Context context) {
        synchronized (AndroidAuthSession.class) {
            // Granted at once; the SDK grants only after the user approves.
            sGranted = grantAccessToken();
        }
        Intent intent = new Intent(context, AuthActivity.class);
        // An undeclared AuthActivity is skipped here, while the SDK throws IllegalStateException.
        if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public boolean authenticationSuccessful() {
        synchronized (AndroidAuthSession.class) {
            return sGranted != null;
        }
    }

    /** Links the session with the granted token and returns the user id. */
    public String finishAuthentication() throws IllegalStateException {
        AccessTokenPair granted;
        synchronized (AndroidAuthSession.class) {
            granted = sGranted;
            sGranted = null;
        }
        if (granted == null) {
            throw new IllegalStateException("no sign-in was started or it was already finished");
        }
        setAccessTokenPair(granted);
        return DropboxAPI.accountUid();
    }
}
