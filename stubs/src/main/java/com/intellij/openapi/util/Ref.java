// Stand-in for the IntelliJ platform: a mutable holder of one value.
package com.intellij.openapi.util;

public class Ref<T> {
    private T mValue;

    public Ref() {
    }

    public Ref(T value) {
        mValue = value;
    }

    public static <T> Ref<T> create() {
        return new Ref<>();
    }

    public static <T> Ref<T> create(T value) {
        return new Ref<>(value);
    }

    public T get() {
        return mValue;
    }

    public void set(T value) {
        mValue = value;
    }
}
