// Stand-in for the IntelliJ platform: a consumer of one value.
package com.intellij.util;

@FunctionalInterface
public interface Consumer<T> {
    void consume(T t);
}
