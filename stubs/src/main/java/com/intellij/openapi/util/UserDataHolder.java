// Stand-in for the IntelliJ platform: an object carrying user data by key.
package com.intellij.openapi.util;

public interface UserDataHolder {
    <T> T getUserData(Key<T> key);

    <T> void putUserData(Key<T> key, T value);
}
