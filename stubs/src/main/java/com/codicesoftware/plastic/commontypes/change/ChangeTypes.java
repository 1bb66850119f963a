// Stand-in for the client library: the change type bits.
package com.codicesoftware.plastic.commontypes.change;

public class ChangeTypes {
    public static final int ADDED = 1;
    public static final int DELETED = 2;
    public static final int MOVED = 4;
    public static final int CHECKED_OUT = 8;
    public static final int CHANGED = 64;
    public static final int PRIVATE = 128;
    public static final int LOCALLY_DELETED = 256;
    public static final int IGNORED = 1024;
    public static final int WITH_REVISION_IDS = 8192;

    public static boolean containsAnyOfTypes(int types, int mask) {
        return (types & mask) != 0;
    }
}
