// Stand-in for the client library: a failed command; its message is shown to the user.
package com.codicesoftware.plastic.core;

public class PlasticException extends Exception {
    public PlasticException(String message) {
        super(message);
    }
}
