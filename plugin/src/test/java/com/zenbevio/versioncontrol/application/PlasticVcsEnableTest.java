/*
 * Three tests run against a PlasticTestHost project. The first enables the VCS and checks that a
 * mapping stored under "PlasticSCM" is rewritten to the current VCS name. It then points the
 * server root at a missing folder, so the next activation fails, disables the VCS and shows one
 * message. The second finds the root checker registered for the VCS and checks which folders it
 * accepts. The third checks that the temporary file written for a before-revision is deleted once
 * the mappings are cleared.
 */
package com.zenbevio.versioncontrol.application;

import com.codicesoftware.plastic.core.Server;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsDirectoryMapping;
import com.intellij.openapi.vcs.VcsRootChecker;
import com.intellij.openapi.vcs.changes.Change;
import com.zenbevio.versioncontrol.PlasticTestHost;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J1: mapping a project folder in a workspace to the VCS enables it while the server answers (no workspace: WorkspaceCreationTest); J2; J25. */
class PlasticVcsEnableTest {
    @Test
    void enablesInWorkspaceAndDisablesOnConnectionError() throws Exception {
        // Recording starts before the host opens, so the empty-list check below also covers
        // anything shown while the project starts.
        List<String> shown = PlasticTestHost.recordMessages();
        try (PlasticTestHost host = new PlasticTestHost()) {
            PlasticVcs vcs = PlasticVcs.getInstance(host.project);
            assertTrue(vcs.isEnabled());
            assertEquals(List.of(), shown);

            // Activating renames a mapping stored under the old name and keeps the others.
            ProjectLevelVcsManager manager = ProjectLevelVcsManager.getInstance(host.project);
            File sub = new File(host.dir, "sub");
            sub.mkdirs();
            manager.setDirectoryMappings(List.of());
            manager.setDirectoryMappings(List.of(new VcsDirectoryMapping("", PlasticTestHost.VCS_NAME), new VcsDirectoryMapping(sub.getPath(), "PlasticSCM")));
            // With sub at <dir>/sub, the expected set is {"=" + VCS_NAME, "<dir>/sub=" +
            // VCS_NAME}. The root mapping keeps its empty directory, and the sub mapping now names
            // the VCS. A set is used so the manager's order does not matter.
            assertEquals(Set.of("=" + PlasticTestHost.VCS_NAME, sub.getPath() + "=" + PlasticTestHost.VCS_NAME),
                    manager.getDirectoryMappings().stream().map(m -> m.getDirectory() + "=" + m.getVcs()).collect(Collectors.toSet()));
            // Waiting for background tasks lets activation finish before isEnabled is read.
            host.waitForTasks();
            assertTrue(vcs.isEnabled());

            // The server root now names a folder under host.root that this test never creates, and
            // reset follows so the changed property applies to the next connection.
            System.setProperty(Server.ROOT_PROPERTY, new File(host.root, "missing").getPath());
            Server.reset();
            // Setting the current mappings again, unchanged, is enough to rerun activation, which
            // now fails to connect.
            manager.setDirectoryMappings(manager.getDirectoryMappings());
            host.waitForTasks();
            assertFalse(vcs.isEnabled());
            // Exactly one message is expected. It starts with the "Cannot connect to the server: "
            // prefix, followed by the underlying error text.
            assertEquals(1, shown.size());
            assertTrue(shown.get(0).startsWith("Cannot connect to the server: Cannot connect to server"), shown.get(0));
        }
    }

    @Test
    void rootCheckerRecognisesWorkspaceFolder() throws Exception {
        try (PlasticTestHost host = new PlasticTestHost()) {
            // The checker is picked from all registered VcsRootChecker extensions by its supported
            // VCS key, and orElseThrow fails the test if none matches.
            VcsRootChecker checker = VcsRootChecker.EXTENSION_POINT_NAME.getExtensionList().stream()
                    .filter(c -> c.getSupportedVcs().equals(PlasticVcs.getKey())).findFirst().orElseThrow();
            assertTrue(checker.isRoot(host.dir.getPath()));
            assertFalse(checker.isRoot(host.root.getPath()));
            // isVcsDir is given a bare folder name, not a path.
            assertTrue(checker.isVcsDir(".Plastic"));
        }
    }

    /** J25: deactivating the VCS removes the temporary revision files. */
    @Test
    void deactivationRemovesTemporaryRevisionFiles() throws Exception {
        // The original temp folder is kept so that the finally block can restore it for later
        // tests.
        String tmp = System.getProperty("java.io.tmpdir");
        try (PlasticTestHost host = new PlasticTestHost()) {
            File tmpDir = new File(host.root, "tmp");
            tmpDir.mkdirs();
            // The property is changed after the host starts but before any content is read, so the
            // revision file lands in a fresh folder the test can count.
            System.setProperty("java.io.tmpdir", tmpDir.getPath());
            host.checkin("a.txt", "one\n");
            host.write("a.txt", "two\n");
            Change change = host.changes().iterator().next();
            // a.txt is checked in as "one\n" and then rewritten as "two\n". Its only pending
            // change therefore has "one\n" as its before revision, and reading that content writes
            // the single file counted next.
            assertEquals("one\n", change.getBeforeRevision().getContent());
            assertEquals(1, tmpDir.list().length);

            ProjectLevelVcsManager.getInstance(host.project).setDirectoryMappings(List.of());
            // Removal is awaited by polling up to 100 times at 100 ms, about 10 s, stopping as
            // soon as the folder is empty.
            for (int i = 0; i < 100 && tmpDir.list().length > 0; i++)
                Thread.sleep(100);
            assertEquals(0, tmpDir.list().length);
        } finally {
            System.setProperty("java.io.tmpdir", tmp);
        }
    }
}
