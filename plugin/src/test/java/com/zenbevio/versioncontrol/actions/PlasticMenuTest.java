/*
 * Checks that the menu group registered as "Zenbevio.Vcs.Menu" sits among the platform's
 * "VcsGroups" children, is enabled and visible for the host's project, and lists the plug-in's
 * actions in a fixed order. Once every directory mapping is cleared, the same group hides. The
 * try-with-resources closes the host only after all assertions have run.
 */
package com.zenbevio.versioncontrol.actions;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.zenbevio.versioncontrol.PlasticTestHost;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J24: the VCS menu group holds the plug-in's actions and shows while the VCS is active. */
class PlasticMenuTest {
    @Test
    void menuShowsActionsWhileVcsIsActive() throws Exception {
        try (PlasticTestHost host = new PlasticTestHost()) {
            ActionManager manager = ActionManager.getInstance();
            ActionGroup menu = (ActionGroup) manager.getAction("Zenbevio.Vcs.Menu");
            // Membership is checked by instance, so the object registered under the id must be the
            // same one that VcsGroups holds.
            assertTrue(Arrays.asList(((ActionGroup) manager.getAction("VcsGroups")).getChildren(null)).contains(menu));
            // The data context holds only the project, so that is all the group's update has to
            // decide its presentation from.
            AnActionEvent event = AnActionEvent.createFromAnAction(menu, "MainMenu",
                    SimpleDataContext.builder().add(CommonDataKeys.PROJECT, host.project).build());
            menu.update(event);
            assertTrue(event.getPresentation().isEnabledAndVisible());
            // Children without a registered id, for which getId gives null, are dropped so that
            // only registered actions are compared.
            List<String> ids = Arrays.stream(menu.getChildren(event)).map(manager::getId).filter(Objects::nonNull).toList();
            // List equality is ordered, so moving an action within the group breaks this
            // assertion.
            assertEquals(List.of("Zenbevio.Vcs.Add", "Zenbevio.Vcs.Edit", "Zenbevio.Vcs.Update", "Zenbevio.Vcs.MergeBranch",
                    "Zenbevio.Vcs.MergeLabel", "Zenbevio.Vcs.CreateWorkspace", "Zenbevio.Vcs.WorkOffline"), ids);

            // The event is reused after the mappings are emptied, so the second update overwrites
            // the presentation checked above.
            ProjectLevelVcsManager.getInstance(host.project).setDirectoryMappings(List.of());
            menu.update(event);
            assertFalse(event.getPresentation().isVisible());
        }
    }
}
