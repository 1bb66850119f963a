// Stand-in for the IntelliJ platform: a consumer of two values.
package com.intellij.util;

@FunctionalInterface
public interface PairConsumer<T, U> {
    void consume(T t, U u);
}
