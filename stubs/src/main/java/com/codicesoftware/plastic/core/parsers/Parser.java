// Stand-in for the client library: the result of a command run by PlasticShell.execute.
package com.codicesoftware.plastic.core.parsers;

public class Parser {
    private int mReturnValue;

    public int getReturnValue() {
        return mReturnValue;
    }

    public void setReturnValue(int returnValue) {
        mReturnValue = returnValue;
    }
}
