// Stand-in for the IntelliJ platform: a data context built from key/value pairs.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;

import java.util.HashMap;
import java.util.Map;

public final class SimpleDataContext implements DataContext {
    private final Map<String, Object> mData;
    private final DataContext mParent;

    private SimpleDataContext(Map<String, Object> data, DataContext parent) {
        mData = data;
        mParent = parent;
    }

    public static <T> DataContext getSimpleContext(DataKey<T> key, T value) {
        return builder().add(key, value).build();
    }

    public static Builder builder() {
        return new Builder(null);
    }

    @Override
    public Object getData(String dataId) {
        if (mData.containsKey(dataId))
            return mData.get(dataId);
        return mParent == null ? null : mParent.getData(dataId);
    }

    public static final class Builder {
        private final Map<String, Object> mData = new HashMap<>();
        private DataContext mParent;

        private Builder(DataContext parent) {
            mParent = parent;
        }

        public Builder setParent(DataContext parent) {
            mParent = parent;
            return this;
        }

        public <T> Builder add(DataKey<? super T> key, T value) {
            if (value != null)
                mData.put(key.getName(), value);
            return this;
        }

        public DataContext build() {
            return new SimpleDataContext(new HashMap<>(mData), mParent);
        }
    }
}
