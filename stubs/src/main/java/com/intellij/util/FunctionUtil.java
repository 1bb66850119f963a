// Stand-in for the IntelliJ platform: common functions.
package com.intellij.util;

public class FunctionUtil {
    public static <A, B> NullableFunction<A, B> nullConstant() {
        return a -> null;
    }
}
