// Stand-in for the Dropbox 1.x SDK (com.dropbox.client2.session): WebAuthSession, the desktop
// sign-in through a browser page. The stand-in has no page: the URL names the local account
// folder, and the request token is granted an access token as soon as it is presented.
package com.dropbox.client2.session;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;

public class WebAuthSession extends AbstractSession {

    /** What the user is sent to, and the request token to swap afterwards. */
    public static class WebAuthInfo {
        public final String url;
        public final RequestTokenPair requestTokenPair;

        WebAuthInfo(String url, RequestTokenPair requestTokenPair) {
            this.url = url;
            this.requestTokenPair = requestTokenPair;
        }
    }

    private RequestTokenPair pendingRequest;

    public WebAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
        super(appKeyPair, accessType, null);
    }

    /** Makes a request token; the URL is the account folder's file: URI carrying that token. */
    public WebAuthInfo getAuthInfo() throws DropboxException {
        RequestTokenPair request = new RequestTokenPair(randomToken(8), randomToken(8));
        pendingRequest = request;
        File root = DropboxAPI.accountRoot();
        String url = root.toURI().toString() + "?oauth_token=" + request.key
                + "&app_key=" + getAppKeyPair().key;
        return new WebAuthInfo(url, request);
    }

    /**
     * Swaps the request token from getAuthInfo for a new access token, which becomes this
     * session's. Returns the account's user id.
     */
    public String retrieveWebAccessToken(RequestTokenPair requestTokenPair) throws DropboxException {
        if (requestTokenPair == null || !requestTokenPair.equals(pendingRequest)) {
            throw new DropboxException("unknown request token");
        }
        pendingRequest = null;
        setAccessTokenPair(grantAccessToken());
        return DropboxAPI.accountUid();
    }
}
