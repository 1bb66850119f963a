/*
 * Drives the plug-in inside a PlasticTestHost project backed by a Plastic workspace. It checks
 * that VFS edits become the expected changes, that history, annotate and diff answer from
 * checked-in revisions, and that files under the IDE log folder are ignored. Each test opens a
 * host in try-with-resources and seeds content with checkins. It then acts through VFS commands or
 * the VCS providers and asserts on host.changes() and on dialogs captured by recordMessages.
 * describe and name reduce changes to comparable strings, and history gathers the revisions a
 * provider reports.
 */
package com.zenbevio.versioncontrol;

import com.codicesoftware.plastic.core.Progress;
import com.codicesoftware.plastic.core.Server;
import com.codicesoftware.plastic.core.Workspace;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsConfiguration;
import com.intellij.openapi.vcs.VcsDirectoryMapping;
import com.intellij.openapi.vcs.VcsShowConfirmationOption;
import com.intellij.openapi.vcs.annotate.FileAnnotation;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vcs.diff.DiffProvider;
import com.intellij.openapi.vcs.history.VcsAbstractHistorySession;
import com.intellij.openapi.vcs.history.VcsAppendableHistorySessionPartner;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vcs.history.VcsHistoryProvider;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;
import com.zenbevio.versioncontrol.application.PlasticVcs;
import com.zenbevio.versioncontrol.i18n.Localization;
import org.junit.jupiter.api.Test;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J10 file events, J18 history, J19 annotate, J20 diff and J22 ignored files, through the plug-in's own listeners and providers. */
public class FileEventsAndHistoryTest {
    /**
     * Every path is added first and then a single checkin covers the whole root with the comment
     * "test"; the history test relies on that comment to identify the first revision.
     */
    private static void checkin(Workspace workspace, File root, String... paths) throws Exception {
        for (String path : paths)
            workspace.add(new File(root, path).getPath(), true);
        workspace.checkin(List.of(root), "test", new Progress(null, false));
    }

    /**
     * Each change becomes "before>after" file names, with an empty side where a revision is
     * missing. An add reads ">a.txt", a delete "d.txt>" and a move out of a folder "b.txt>b.txt".
     * The TreeSet removes ordering so the result can be compared with Set.of.
     */
    private static Set<String> describe(PlasticTestHost host) throws Exception {
        Set<String> result = new TreeSet<>();
        for (Change change : host.changes())
            result.add(name(change.getBeforeRevision()) + ">" + name(change.getAfterRevision()));
        return result;
    }

    /**
     * A null revision yields "", which is what leaves one side of describe's arrow blank.
     */
    private static String name(ContentRevision revision) {
        return revision == null ? "" : revision.getFile().getName();
    }

    @Test
    public void vfsChangesAddDeleteAndMoveInTheWorkspaceAndMoveItsRoot() throws Exception {
        try (PlasticTestHost host = new PlasticTestHost(false)) {
            File wkDir = new File(host.dir, "wk");
            // The workspace is created by the test under "wk" rather than taken from the host,
            // then mapped explicitly, so the root can later be renamed and remapped.
            Workspace workspace = Workspace.create("wk2", wkDir, PlasticTestHost.REPOSITORY);
            ProjectLevelVcsManager vcsManager = ProjectLevelVcsManager.getInstance(host.project);
            vcsManager.setDirectoryMappings(List.of(new VcsDirectoryMapping(wkDir.getPath(), PlasticTestHost.VCS_NAME)));
            host.write("wk/src/b.txt", "b\n");
            host.write("wk/c.txt", "c\n");
            host.write("wk/d.txt", "d\n");
            checkin(workspace, wkDir, "src", "c.txt", "d.txt");
            // Recording starts after the seeding checkin, so only dialogs raised by the VFS edits
            // below are counted.
            List<String> dialogs = PlasticTestHost.recordMessages();
            vcsManager.getStandardConfirmation(VcsConfiguration.StandardConfirmation.REMOVE, null)
                    .setValue(VcsShowConfirmationOption.Value.DO_ACTION_SILENTLY);

            VirtualFile root = host.file("wk");
            // All four edits run in one host.command. Because describe keeps only file names, the
            // rename shows as c.txt>c2.txt and moving b.txt out of src shows as b.txt>b.txt.
            host.command(() -> {
                root.createChildData(this, "a.txt");
                host.file("wk/c.txt").rename(this, "c2.txt");
                host.file("wk/src/b.txt").move(this, root);
                host.file("wk/d.txt").delete(this);
            });
            // ADD asks (the confirmation the IDE starts with), REMOVE was set to silent.
            assertEquals(1, dialogs.size(), dialogs.toString());
            assertEquals(Set.of(">a.txt", "b.txt>b.txt", "c.txt>c2.txt", "d.txt>"), describe(host));

            // Renaming the mapped root must move the workspace itself: the first local workspace
            // must now report wk3 as its client path, and the a.txt added earlier must keep its
            // ADDED status there.
            host.command(() -> root.rename(this, "wk3"));
            File moved = new File(host.dir, "wk3");
            assertEquals(moved.getPath(), Server.getLocalWorkspaces()[0].getClientPath());
            assertEquals(Workspace.ADDED, Workspace.get(moved.getPath()).status(new File(moved, "a.txt").getPath()));

            // The harmless mistake: deleting the workspace root is refused with the code's warning.
            vcsManager.setDirectoryMappings(List.of(new VcsDirectoryMapping(moved.getPath(), PlasticTestHost.VCS_NAME)));
            // The mapping is pointed at the moved root and pending tasks are drained before the
            // delete, so the delete hits a mapped workspace root; the last recorded dialog must be
            // the delete.workspace text.
            host.waitForTasks();
            host.command(() -> host.file("wk3").delete(this));
            assertEquals(Localization.bind("delete.workspace"), dialogs.get(dialogs.size() - 1));
        }
    }

    @Test
    public void historyAnnotateAndDiffOfAFile() throws Exception {
        try (PlasticTestHost host = new PlasticTestHost()) {
            Workspace workspace = Workspace.get(host.dir.getPath());
            VirtualFile file = host.write("a.txt", "one\ntwo\n");
            // Four raw bytes, the two-byte mark followed by 'a' and 0; the assertion further down
            // expects exactly the last two back from loadContent.
            Files.write(new File(host.dir, "u16.txt").toPath(), new byte[]{(byte) 0xFF, (byte) 0xFE, 'a', 0});
            checkin(workspace, host.dir, "a.txt", "u16.txt");
            host.write("a.txt", "one\nTWO\n");
            workspace.checkin(List.of(host.dir), "second", new Progress(null, false));
            // Without marking dirty, the IDE's view would still show a.txt as locally modified
            // after this second checkin.
            VcsDirtyScopeManager.getInstance(host.project).markEverythingDirty(); // checked in behind the IDE's back
            // Called for its effect of bringing the change list up to date; the returned changes
            // are not used.
            host.changes();
            // Written but never added, so it stays private and has no history.
            host.write("private.txt", "p\n");
            List<String> dialogs = PlasticTestHost.recordMessages();
            PlasticVcs vcs = PlasticVcs.getInstance(host.project);

            List<VcsFileRevision> history = history(vcs.getVcsHistoryProvider(), host, "a.txt");
            // Revisions arrive newest first: "second" and then "test", so index 1 is the first
            // checkin.
            assertEquals(List.of("second", "test"), history.stream().map(VcsFileRevision::getCommitMessage).toList());
            // History for a selection leaves out the current revision.
            assertEquals(List.of(history.get(1).getRevisionNumber()),
                    history(vcs.getVcsBlockHistoryProvider(), host, "a.txt").stream().map(VcsFileRevision::getRevisionNumber).toList());
            // The harmless mistake: history of a private file is refused with the code's message.
            assertEquals(0, history(vcs.getVcsHistoryProvider(), host, "private.txt").size());
            // The first recorded dialog must carry the formatted nohistorytoshow text with the
            // file's full path.
            assertTrue(dialogs.get(0).contains(Localization.bind("history.nohistorytoshow", new File(host.dir, "private.txt").getPath())), dialogs.toString());
            // The content of a revision starting with a UTF-16 byte order mark (two bytes) is kept whole.
            host.file("u16.txt");
            assertArrayEquals(new byte[]{'a', 0}, history(vcs.getVcsHistoryProvider(), host, "u16.txt").get(0).loadContent());

            // A third, uncommitted line is added; the refresh lets annotate see a three-line
            // working copy while diff still compares with the checked-in two lines.
            host.write("a.txt", "one\nTWO\nthree\n");
            VcsDirtyScopeManager.getInstance(host.project).markEverythingDirty();
            host.changes();

            FileAnnotation annotation = vcs.getAnnotationProvider().annotate(file);
            assertEquals(3, annotation.getLineCount());
            assertEquals(history.get(1).getRevisionNumber(), annotation.getLineRevisionNumber(0));
            assertEquals(history.get(0).getRevisionNumber(), annotation.getLineRevisionNumber(1));

            DiffProvider diff = vcs.getDiffProvider();
            // The current revision's content is the checked-in "one\nTWO\n", not the three-line
            // text now on disk.
            assertEquals("one\nTWO\n", diff.createFileContent(diff.getCurrentRevision(file), file).getContent());
            // "Compare with latest" is the code's own "not implemented" answer.
            assertNull(diff.getLastRevision(file));
            // Tasks are drained before reading the last dialog, since the not-implemented message
            // is expected to be recorded by then.
            host.waitForTasks();
            assertEquals(Localization.bind("exception.text.not.implemented"), dialogs.get(dialogs.size() - 1));
        }
    }

    /**
     * Wraps reportAppendableHistory, collecting each revision in the order the provider reports
     * it. acceptRevision also fails the test if it is called on the event dispatch thread. The
     * list is returned as soon as the call returns, so the tests rely on every revision having
     * been reported by then.
     */
    private static List<VcsFileRevision> history(VcsHistoryProvider provider, PlasticTestHost host, String path) throws Exception {
        List<VcsFileRevision> revisions = new ArrayList<>();
        provider.reportAppendableHistory(VcsUtil.getFilePath(new File(host.dir, path)), new VcsAppendableHistorySessionPartner() {
            public void reportCreatedEmptySession(VcsAbstractHistorySession session) {}

            public void acceptRevision(VcsFileRevision revision) {
                assertFalse(EventQueue.isDispatchThread(), "history queried on the UI thread");
                revisions.add(revision);
            }
        });
        return revisions;
    }

    @Test
    public void filesInTheIdeFoldersAreIgnoredNotPrivate() throws Exception {
        try (PlasticTestHost host = new PlasticTestHost()) {
            // The IDE log path is pointed inside the project so its log folder lands in the
            // workspace; the finally block clears it so later tests see the default.
            System.setProperty("idea.log.path", new File(host.dir, "ide-log").getPath());
            try {
                List<String> dialogs = PlasticTestHost.recordMessages();
                // The folder and file are created through the VFS so the plug-in's listener sees
                // the creation.
                host.command(() -> host.file("").createChildDirectory(this, "ide-log").createChildData(this, "idea.log"));
                host.changes();
                ChangeListManager changeList = ChangeListManager.getInstance(host.project);
                // idea.log must be ignored, not listed as unversioned, and no dialog may offer to
                // add it.
                assertTrue(changeList.getIgnoredFilePaths().contains(VcsUtil.getFilePath(new File(host.dir, "ide-log/idea.log"))));
                assertTrue(changeList.getUnversionedFilesPaths().isEmpty(), changeList.getUnversionedFilesPaths().toString());
                // The VFS listener skips them: nothing is offered for adding.
                assertEquals(List.of(), dialogs);
            } finally {
                System.clearProperty("idea.log.path");
            }
        }
    }
}
