// Stand-in for the client library: one annotated line: the revision that last changed it, its owner and text.
package com.codicesoftware.plastic.commontypes;

public class AnnotatedLine {
    private final InternalRevisionInfo mRevisionInfo;
    private final String mOwner;
    private final String mLine;

    public AnnotatedLine(InternalRevisionInfo revisionInfo, String owner, String line) {
        mRevisionInfo = revisionInfo;
        mOwner = owner;
        mLine = line;
    }

    public InternalRevisionInfo getRevisionInfo() {
        return mRevisionInfo;
    }

    public String getOwner() {
        return mOwner;
    }

    public String getLine() {
        return mLine;
    }
}
