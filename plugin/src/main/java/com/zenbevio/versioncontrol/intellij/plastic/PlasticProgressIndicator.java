/*
 * Static helpers that pass cancel and text updates to the current thread's progress indicator, and
 * do nothing when no indicator is running.
 */
package com.zenbevio.versioncontrol.intellij.plastic;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;

public class PlasticProgressIndicator {

    public static void cancel() {
        ProgressIndicator indicator = getProgressIndicator();
        if (indicator == null) {
            return;
        }

        indicator.cancel();
    }

    public static void setText(final String text) {
        ProgressIndicator indicator = getProgressIndicator();
        if (indicator == null) {
            return;
        }

        indicator.setText(text);
    }

    /**
     * Sets the indicator's secondary line, shown under the main text.
     */
    public static void setText2(final String text) {
        ProgressIndicator indicator = getProgressIndicator();
        if (indicator == null) {
            return;
        }

        indicator.setText2(text);
    }

    private static ProgressIndicator getProgressIndicator() {
        return ProgressManager.getInstance().getProgressIndicator();
    }
}
