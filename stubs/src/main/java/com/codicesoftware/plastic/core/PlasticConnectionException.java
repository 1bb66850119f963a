// Stand-in for the client library: the server folder cannot be reached or read.
package com.codicesoftware.plastic.core;

public class PlasticConnectionException extends PlasticException {
    public PlasticConnectionException(String message) {
        super(message);
    }
}
