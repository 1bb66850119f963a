// Stand-in for the IntelliJ platform: the registry of actions by id.
package com.intellij.openapi.actionSystem;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActionManager {
    private static final ActionManager ourInstance = new ActionManager();
    private final Map<String, AnAction> mActions = new LinkedHashMap<>();

    public static ActionManager getInstance() {
        return ourInstance;
    }

    public synchronized void registerAction(String actionId, AnAction action) {
        if (mActions.containsKey(actionId))
            throw new IllegalArgumentException("Action id is already registered: " + actionId);
        mActions.put(actionId, action);
    }

    public synchronized AnAction getAction(String actionId) {
        return mActions.get(actionId);
    }

    public synchronized String getId(AnAction action) {
        for (Map.Entry<String, AnAction> entry : mActions.entrySet()) {
            if (entry.getValue() == action)
                return entry.getKey();
        }
        return null;
    }
}
