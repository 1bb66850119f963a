// Stand-in for the IntelliJ platform: a data context built from key/value pairs.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;

import java.util.HashMap;
import java.util.Map;

public final class SimpleDataContext implements DataContext {
    private final Map<String, Object> mData;

    private SimpleDataContext(Map<String, Object> data) {
        mData = data;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Object getData(String dataId) {
        return mData.get(dataId);
    }

    public static final class Builder {
        private final Map<String, Object> mData = new HashMap<>();

        private Builder() {
        }

        public <T> Builder add(DataKey<? super T> key, T value) {
            if (value != null)
                mData.put(key.getName(), value);
            return this;
        }

        public DataContext build() {
            return new SimpleDataContext(new HashMap<>(mData));
        }
    }
}
