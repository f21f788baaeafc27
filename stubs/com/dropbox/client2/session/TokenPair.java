// Stand-in for the Dropbox 1.x SDK (com.dropbox.client2.session): TokenPair.
package com.dropbox.client2.session;

/** A key and its secret. */
public class TokenPair {
    public final String key;
    public final String secret;

    public TokenPair(String key, String secret) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        this.key = key;
        this.secret = secret;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TokenPair) || o.getClass() != getClass()) {
            return false;
        }
        TokenPair other = (TokenPair) o;
        return key.equals(other.key) && (secret == null ? other.secret == null : secret.equals(other.secret));
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + (secret == null ? 0 : secret.hashCode());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{key=" + key + "}";
    }
}
