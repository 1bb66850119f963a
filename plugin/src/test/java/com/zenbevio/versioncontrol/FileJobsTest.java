/*
 * Exercises the plug-in's change provider, checkin and rollback environments, edit provider, and
 * the Edit and Add actions against a test Plastic workspace. Each test seeds files with base,
 * which checks in "base NAME" content for every name. It then edits files on disk or through
 * Workspace calls and asserts on what the IDE change list and the workspace statuses report.
 * changes marks everything dirty before asking the host, so each assertion sees a fresh scan after
 * edits made outside the IDE. path turns a relative name into the absolute path that Workspace
 * methods take.
 */
package com.zenbevio.versioncontrol;

import com.codicesoftware.plastic.core.Repo;
import com.codicesoftware.plastic.core.Server;
import com.codicesoftware.plastic.core.Workspace;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.ChangesUtil;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vcs.checkin.CheckinEnvironment;
import com.intellij.openapi.vcs.rollback.RollbackEnvironment;
import com.intellij.openapi.vcs.rollback.RollbackProgressListener;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;
import com.zenbevio.versioncontrol.application.PlasticVcs;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J5 to J9: local changes, check in, roll back, check out and add, through the plug-in's providers and actions. */
class FileJobsTest {
    /** Checks in each file with the text "base NAME" and returns the project's workspace. */
    private static Workspace base(PlasticTestHost host, String... names) throws Exception {
        for (String name : names)
            host.checkin(name, "base " + name);
        return Workspace.get(host.dir.getPath());
    }

    private static String path(PlasticTestHost host, String rel) {
        return new File(host.dir, rel).getPath();
    }

    /** The changes after everything is marked dirty, keyed by the name of the after (else before) file. */
    private static Map<String, Change> changes(PlasticTestHost host) throws Exception {
        // Workspace calls such as checkout and move happen outside the IDE, so without this the
        // scan could return stale results.
        VcsDirtyScopeManager.getInstance(host.project).markEverythingDirty();
        Map<String, Change> result = new HashMap<>();
        // The key is the after path's name, or the before path's name for a deletion, so the move
        // c.txt to c2.txt is keyed "c2.txt". A later change with the same file name replaces an
        // earlier one.
        for (Change change : host.changes())
            result.put(ChangesUtil.getFilePath(change).getName(), change);
        return result;
    }

    @Test
    void changeProviderReportsEveryKindWithRepositoryBase() throws Exception {
        try (PlasticTestHost host = new PlasticTestHost()) {
            Workspace wk = base(host, "a.txt", "b.txt", "c.txt", "d.txt", "e.txt");
            // One file per kind: a modified on disk, b checked out unedited, c moved, d removed
            // through the workspace, e deleted only on disk, f added, and g private. ignore.conf
            // holds the pattern that hides h.log.
            host.write("a.txt", "changed a");
            wk.checkout(path(host, "b.txt"));
            wk.move(path(host, "c.txt"), path(host, "c2.txt"), true);
            wk.remove(path(host, "d.txt"));
            new File(host.dir, "e.txt").delete();
            host.write("f.txt", "new f");
            wk.add(path(host, "f.txt"), false);
            host.write("g.txt", "private g");
            host.write("ignore.conf", "*.log");
            host.write("h.log", "ignored h");

            Map<String, Change> changes = changes(host);
            // Exactly six changes are expected: both the controlled removal (d) and the plain disk
            // deletion (e) count, while private, config and ignored files do not.
            assertEquals(List.of("a.txt", "b.txt", "c2.txt", "d.txt", "e.txt", "f.txt"), changes.keySet().stream().sorted().toList());
            for (String name : List.of("a.txt", "b.txt", "d.txt", "e.txt"))
                assertEquals("base " + name, changes.get(name).getBeforeRevision().getContent(), name);
            assertEquals(FileStatus.MODIFIED, changes.get("a.txt").getFileStatus());
            assertEquals("changed a", changes.get("a.txt").getAfterRevision().getContent());
            // A checkout with no edit is still reported as MODIFIED.
            assertEquals(FileStatus.MODIFIED, changes.get("b.txt").getFileStatus());
            assertEquals("c.txt", changes.get("c2.txt").getBeforeRevision().getFile().getName());
            assertEquals("base c.txt", changes.get("c2.txt").getBeforeRevision().getContent());
            assertEquals(FileStatus.DELETED, changes.get("d.txt").getFileStatus());
            assertEquals(FileStatus.DELETED, changes.get("e.txt").getFileStatus());
            assertEquals(FileStatus.ADDED, changes.get("f.txt").getFileStatus());
            assertNull(changes.get("f.txt").getBeforeRevision());
            ChangeListManager manager = ChangeListManager.getInstance(host.project);
            // ignore.conf itself is reported as unversioned alongside g.txt, while h.log appears
            // only among the ignored paths.
            assertEquals(List.of("g.txt", "ignore.conf"), manager.getUnversionedFilesPaths().stream().map(p -> p.getName()).sorted().toList());
            assertEquals(List.of("h.log"), manager.getIgnoredFilePaths().stream().map(p -> p.getName()).toList());
        }
    }

    @Test
    void checkinCommitsChangesWithAddAndDeleteMissingFromCommitView() throws Exception {
        // Recording starts before the host opens, so any dialog during the whole test fails the
        // final assertion.
        List<String> shown = PlasticTestHost.recordMessages();
        try (PlasticTestHost host = new PlasticTestHost()) {
            Workspace wk = base(host, "a.txt", "b.txt");
            host.write("a.txt", "changed a");
            VirtualFile added = host.write("new.txt", "new");
            new File(host.dir, "b.txt").delete();
            // The VFS no longer finds b.txt, which makes it a missing file for the commit view.
            assertNull(host.file("b.txt"));
            changes(host);
            CheckinEnvironment checkin = PlasticVcs.getInstance(host.project).getCheckinEnvironment();
            // Both scheduling calls must return no errors; the statuses are checked only after
            // waitForTasks has drained pending work.
            assertEquals(List.of(), checkin.scheduleUnversionedFilesForAddition(List.of(added)));
            assertEquals(List.of(), checkin.scheduleMissingFileForDeletion(List.of(VcsUtil.getFilePath(path(host, "b.txt"), false))));
            host.waitForTasks();
            assertEquals(Workspace.ADDED, wk.status(path(host, "new.txt")));
            assertEquals(Workspace.NOT_ON_DISK, wk.status(path(host, "b.txt")));
            Map<String, Change> changes = changes(host);

            Repo repo = Server.getRepository(PlasticTestHost.REPOSITORY);
            int count = repo.changesets().size();
            // An empty selection must not create a changeset; the count taken just before is the
            // reference.
            assertEquals(List.of(), checkin.commit(List.of(), "nothing selected"));
            assertEquals(count, repo.changesets().size());

            assertEquals(List.of(), checkin.commit(new ArrayList<>(changes.values()), "my message"));
            // The new changeset is read at index count, the size before this commit, so this
            // assumes changesets() lists the oldest first.
            Repo.Changeset last = repo.changesets().get(count);
            assertEquals("my message", last.comment);
            Map<String, String> tree = new HashMap<>();
            for (Repo.Item item : repo.tree(last.number).values())
                tree.put(item.path, new String(repo.read(item.blob)));
            // The committed tree holds exactly a.txt and new.txt, so the deletion of b.txt was
            // committed along with the edit and the add.
            assertEquals(Map.of("a.txt", "changed a", "new.txt", "new"), tree);
            assertEquals(Map.of(), changes(host));
            assertEquals(List.of(), shown);
        }
    }

    @Test
    void rollbackRestoresRepositoryContentAndUndoesUnchangedCheckout() throws Exception {
        List<String> shown = PlasticTestHost.recordMessages();
        try (PlasticTestHost host = new PlasticTestHost()) {
            Workspace wk = base(host, "a.txt", "b.txt");
            host.write("a.txt", "changed a");
            wk.checkout(path(host, "b.txt"));
            RollbackEnvironment rollback = PlasticVcs.getInstance(host.project).getRollbackEnvironment();
            List<VcsException> errors = new ArrayList<>();
            // Rolling back the a.txt change must restore the base text on disk without reporting
            // errors.
            rollback.rollbackChanges(List.of(changes(host).get("a.txt")), errors, RollbackProgressListener.EMPTY);
            assertEquals(List.of(), errors);
            assertEquals("base a.txt", host.read("a.txt"));

            // b.txt was checked out but never edited, so rollbackIfUnchanged undoes the checkout;
            // the status returns to CHECKIN only after pending tasks finish.
            rollback.rollbackIfUnchanged(host.file("b.txt"));
            host.waitForTasks();
            assertEquals(Workspace.CHECKIN, wk.status(path(host, "b.txt")));
            assertEquals(Map.of(), changes(host));

            rollback.rollbackMissingFileDeletion(List.of(VcsUtil.getFilePath(path(host, "a.txt"), false)), errors, RollbackProgressListener.EMPTY);
            // errors was empty after the first rollback, so index 0 is the message from this call.
            assertEquals("Rollback missing file deletion is not implemented", errors.get(0).getMessage());
            assertEquals(List.of(), shown);
        }
    }

    @Test
    void editActionAndEditOnTypingCheckOut() throws Exception {
        try (PlasticTestHost host = new PlasticTestHost()) {
            Workspace wk = base(host, "a.txt", "b.txt");
            // runAction returns true here and the file becomes CHECKOUT.
            assertTrue(host.runAction("Zenbevio.Vcs.Edit", host.file("a.txt")));
            assertEquals(Workspace.CHECKOUT, wk.status(path(host, "a.txt")));

            // editFiles is the path taken when the user starts typing in a file, and it must check
            // the file out as well.
            PlasticVcs.getInstance(host.project).getEditFileProvider().editFiles(new VirtualFile[]{host.file("b.txt")});
            assertEquals(Workspace.CHECKOUT, wk.status(path(host, "b.txt")));
            assertEquals(FileStatus.MODIFIED, changes(host).get("b.txt").getFileStatus());

            VirtualFile privateFile = host.write("private.txt", "p");
            // The Edit action reports false for a private file.
            assertFalse(host.runAction("Zenbevio.Vcs.Edit", privateFile));
            // Typing into a private file checks nothing out: no error.
            PlasticVcs.getInstance(host.project).getEditFileProvider().editFiles(new VirtualFile[]{privateFile});
        }
    }

    @Test
    void addActionAddsPrivateFilesAndFoldersWithUncontrolledParents() throws Exception {
        try (PlasticTestHost host = new PlasticTestHost()) {
            Workspace wk = base(host, "a.txt");
            VirtualFile deep = host.write("dir/sub/x.txt", "x");
            host.write("other/y.txt", "y");
            // The Add action gets a file nested in two new folders plus a whole new folder, and
            // must add every uncontrolled parent and every child.
            assertTrue(host.runAction("Zenbevio.Vcs.Add", deep, host.file("other")));
            for (String rel : List.of("dir", "dir/sub", "dir/sub/x.txt", "other", "other/y.txt"))
                assertEquals(Workspace.ADDED, wk.status(path(host, rel)), rel);
            // Five items become ADDED, but the change list holds only two entries.
            assertEquals(2, changes(host).size());

            // Add reports false for a file that is already controlled.
            assertFalse(host.runAction("Zenbevio.Vcs.Add", host.file("a.txt")));
        }
    }
}
