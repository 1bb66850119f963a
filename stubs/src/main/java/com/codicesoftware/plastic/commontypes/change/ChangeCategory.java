// Stand-in for the client library: groups of change types.
package com.codicesoftware.plastic.commontypes.change;

public class ChangeCategory {
    public static boolean isInAddedCategory(int types) {
        return (types & ChangeTypes.ADDED) != 0;
    }
}
