// Stand-in for the IntelliJ platform: a typed key of user data (identity, not name, tells keys apart).
package com.intellij.openapi.util;

public class Key<T> {
    private final String mName;

    public Key(String name) {
        mName = name;
    }

    public static <T> Key<T> create(String name) {
        return new Key<>(name);
    }

    public T get(UserDataHolder holder) {
        return holder == null ? null : holder.getUserData(this);
    }

    public void set(UserDataHolder holder, T value) {
        if (holder != null)
            holder.putUserData(this, value);
    }

    @Override
    public String toString() {
        return mName;
    }
}
