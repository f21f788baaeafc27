// Stand-in for the Dropbox 1.x SDK (com.dropbox.client2.session): AbstractSession, the shared
// token keeping of the session classes.
package com.dropbox.client2.session;

import java.security.SecureRandom;

/** Keeps the app key, the access type and the access token of a session. */
public abstract class AbstractSession implements Session {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final AppKeyPair appKeyPair;
    private final AccessType accessType;
    private AccessTokenPair accessTokenPair;

    protected AbstractSession(AppKeyPair appKeyPair, AccessType accessType, AccessTokenPair accessTokenPair) {
        if (appKeyPair == null) {
            throw new IllegalArgumentException("appKeyPair is null");
        }
        if (accessType == null) {
            throw new IllegalArgumentException("accessType is null");
        }
        this.appKeyPair = appKeyPair;
        this.accessType = accessType;
        this.accessTokenPair = accessTokenPair;
    }

    public AppKeyPair getAppKeyPair() {
        return appKeyPair;
    }

    public AccessType getAccessType() {
        return accessType;
    }

    public AccessTokenPair getAccessTokenPair() {
        return accessTokenPair;
    }

    public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
        if (accessTokenPair == null) {
            throw new IllegalArgumentException("accessTokenPair is null");
        }
        this.accessTokenPair = accessTokenPair;
    }

    @Override
    public boolean isLinked() {
        return accessTokenPair != null;
    }

    @Override
    public void unlink() {
        accessTokenPair = null;
    }

    /** A random hex string for made-up tokens. */
    protected static String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder(bytes * 2);
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }

    /** The access token the stand-in grants on a finished sign-in. */
    protected static AccessTokenPair grantAccessToken() {
        return new AccessTokenPair(randomToken(8), randomToken(8));
    }
}
