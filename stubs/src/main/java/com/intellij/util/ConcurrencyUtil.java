// Stand-in for the IntelliJ platform: run code while holding a lock.
package com.intellij.util;

import com.intellij.openapi.util.Computable;

import java.util.concurrent.locks.Lock;

public class ConcurrencyUtil {
    public static <T> T withLock(Lock lock, Computable<T> computable) {
        lock.lock();
        try {
            return computable.compute();
        } finally {
            lock.unlock();
        }
    }

    public static void withLock(Lock lock, Runnable runnable) {
        lock.lock();
        try {
            runnable.run();
        } finally {
            lock.unlock();
        }
    }
}
