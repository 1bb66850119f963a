/*
 * VcsException subtype that FStat.enabledCache throws when the server connection fails, instead of
 * a plain VcsException.
 */
package com.zenbevio.versioncontrol.intellij.plastic;

import com.intellij.openapi.vcs.VcsException;

public class CancelOperationException extends VcsException {

    public CancelOperationException(String message) {
        super(message);
    }
}
