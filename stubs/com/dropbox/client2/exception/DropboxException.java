// Stand-in for the Dropbox 1.x SDK (com.dropbox.client2): DropboxException.
package com.dropbox.client2.exception;

/**
 * Raised by the stand-in when a call cannot be served: unlinked session, a path that is missing
 * or outside the account folder, a folder with more entries than asked for, or a read error.
 */
public class DropboxException extends Exception {
    private static final long serialVersionUID = 1L;

    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(String message, Throwable cause) {
        super(message, cause);
    }
}
