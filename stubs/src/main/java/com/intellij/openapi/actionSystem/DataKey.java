// Stand-in for the IntelliJ platform: a typed key of a data context.
package com.intellij.openapi.actionSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DataKey<T> {
    private static final Map<String, DataKey<?>> ourKeys = new ConcurrentHashMap<>();
    private final String mName;

    private DataKey(String name) {
        mName = name;
    }

    @SuppressWarnings("unchecked")
    public static <T> DataKey<T> create(String name) {
        return (DataKey<T>) ourKeys.computeIfAbsent(name, DataKey::new);
    }

    public String getName() {
        return mName;
    }

    @SuppressWarnings("unchecked")
    public T getData(DataContext dataContext) {
        return (T) dataContext.getData(mName);
    }

    @Override
    public String toString() {
        return mName;
    }
}
