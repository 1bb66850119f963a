// Stand-in for the IntelliJ platform: a thread-safe store of user data, per instance.
package com.intellij.openapi.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserDataHolderBase implements UserDataHolder {
    private final Map<Key<?>, Object> mUserData = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getUserData(Key<T> key) {
        return (T) mUserData.get(key);
    }

    @Override
    public <T> void putUserData(Key<T> key, T value) {
        if (value == null)
            mUserData.remove(key);
        else
            mUserData.put(key, value);
    }
}
