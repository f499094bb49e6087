package com.helpshift.exceptions;

/**
 * Stand-in for Helpshift's InstallException (a support service, not served): Core.install failed.
 */
public class InstallException extends Exception {
    public InstallException(String message) {
        super(message);
    }
}
