/*
 * Reads the status bar widget text for the host's project, first in the branch form "/main [-]".
 * After a check-in, the test creates label L1 on changeset 1 and switches the workspace to it,
 * then expects "- [L1]". The refresh is triggered by publishing an application-activated event on
 * the message bus and waiting for background tasks, so the text is read only after that work ends.
 */
package com.zenbevio.versioncontrol.ui.statusBar;

import com.codicesoftware.plastic.core.Server;
import com.codicesoftware.plastic.core.Workspace;
import com.intellij.openapi.application.ApplicationActivationListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;
import com.zenbevio.versioncontrol.PlasticTestHost;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** J17: the status bar shows the workspace's branch, or its label after a switch. */
class PlasticStatusBarTest {
    @Test
    void showsBranchThenLabel() throws Exception {
        try (PlasticTestHost host = new PlasticTestHost()) {
            StatusBar bar = WindowManager.getInstance().getStatusBar(host.project);
            assertEquals("/main [-]", bar.getWidgetText(PlasticStatusBarWidgetFactory.WIDGET_ID));

            host.checkin("a.txt", "a");
            Server.getRepository(PlasticTestHost.REPOSITORY).createLabel("L1", 1, "");
            Workspace.get(host.dir.getPath()).switchTo("label", "L1");
            // The widget is not read again until activation is announced for the project's frame,
            // so without this publish the branch text would remain.
            ApplicationManager.getApplication().getMessageBus().syncPublisher(ApplicationActivationListener.TOPIC)
                    .applicationActivated(WindowManager.getInstance().getIdeFrame(host.project));
            host.waitForTasks();
            assertEquals("- [L1]", bar.getWidgetText(PlasticStatusBarWidgetFactory.WIDGET_ID));
        }
    }
}
