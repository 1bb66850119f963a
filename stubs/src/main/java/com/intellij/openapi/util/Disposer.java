// Stand-in for the IntelliJ platform: a tree of disposables: disposing a parent disposes its children first.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Weakly keyed: a parent that is no longer referenced takes its registrations with it. */
public final class Disposer {
    /**
     * A parent collected before dispose leaves its children undisposed here; IntelliJ's Disposer
     * keeps strong references until disposal.
     */
    private static final Map<Disposable, List<Disposable>> ourChildren = new WeakHashMap<>();
    private static final Set<Disposable> ourDisposed = Collections.newSetFromMap(new WeakHashMap<>());

    public static void register(Disposable parent, Disposable child) {
        synchronized (ourChildren) {
            if (ourDisposed.contains(parent)) {
                throw new IllegalStateException("Parent is already disposed: " + parent);
            }
            ourChildren.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
        }
    }

    public static boolean isDisposed(Disposable disposable) {
        synchronized (ourChildren) {
            return ourDisposed.contains(disposable);
        }
    }

    public static void dispose(Disposable disposable) {
        List<Disposable> children;
        synchronized (ourChildren) {
            if (!ourDisposed.add(disposable))
                return;
            children = ourChildren.remove(disposable);
            for (List<Disposable> siblings : ourChildren.values())
                siblings.remove(disposable);
        }
        if (children != null) {
            for (int i = children.size() - 1; i >= 0; i--)
                dispose(children.get(i));
        }
        disposable.dispose();
    }
}
