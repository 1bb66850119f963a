// Stand-in for the client library: what the host tells the library (the client executable path).
package com.codicesoftware.plastic.core;

public interface IProviderInfo {
    String getCmExePath();
}
