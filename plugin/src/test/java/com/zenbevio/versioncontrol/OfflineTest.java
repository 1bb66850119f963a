/*
 * Exercises the plug-in's offline mode through registered action ids run by PlasticTestHost. Each
 * run of the work-offline action flips the VCS between disabled and enabled. Edits, adds and
 * renames made while it is disabled still show as IDE changes, and once it is enabled again the
 * workspace holds them as pending changes that a commit checks in. The tests also check a double
 * rename, an add later deleted, and offline work kept across closing and reopening the project.
 * Dialog texts are collected by recordMessages, and try-with-resources closes each host.
 */
package com.zenbevio.versioncontrol;

import com.codicesoftware.plastic.commontypes.RevisionInfo;
import com.codicesoftware.plastic.commontypes.change.ChangeInfo;
import com.codicesoftware.plastic.core.Progress;
import com.codicesoftware.plastic.core.Workspace;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsConfiguration;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.VcsShowConfirmationOption;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangesUtil;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vcs.rollback.RollbackProgressListener;
import com.intellij.openapi.vfs.VirtualFile;
import com.zenbevio.versioncontrol.application.PlasticVcs;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J23: work offline, roll back offline, replay the log when back online; a folder rename offline is refused. */
class OfflineTest {
    @Test
    void offlineChangesRollbackAndReplay() throws Exception {
        // Installed before the host exists: the host's constructor puts back any handler it finds,
        // so this list also receives messages raised while the project opens.
        List<String> shown = PlasticTestHost.recordMessages();
        try (PlasticTestHost host = new PlasticTestHost()) {
            Workspace wk = Workspace.get(host.dir.getPath());
            for (String rel : new String[]{"edit.txt", "move.txt", "dir/x.txt"})
                host.write(rel, rel + "\n");
            host.waitForTasks();
            // The folder dir is added rather than dir/x.txt on its own; the last step of this test
            // renames that folder.
            for (String rel : new String[]{"edit.txt", "move.txt", "dir"})
                wk.add(new File(host.dir, rel).getPath(), true);
            wk.checkin(List.of(host.dir), "base", new Progress(null, false));
            // Forces the change provider to rescan everything, so the empty list shows the checkin
            // left no pending change.
            VcsDirtyScopeManager.getInstance(host.project).markEverythingDirty();
            assertEquals(List.of(), host.changes());
            PlasticVcs vcs = PlasticVcs.getInstance(host.project);

            // The same action toggles: this first run goes offline, the next goes back online, and
            // the third goes offline again.
            assertTrue(host.runAction("Zenbevio.Vcs.WorkOffline"));
            assertFalse(vcs.isEnabled());
            assertTrue(host.runAction("Zenbevio.Vcs.Edit", host.file("edit.txt")));
            host.write("edit.txt", "edited\n");
            VirtualFile added = host.write("new.txt", "new\n");
            host.changes();
            assertTrue(host.runAction("Zenbevio.Vcs.Add", added));
            host.command(() -> host.file("move.txt").rename(this, "moved.txt"));
            // Keys are the names after each change and values the names before: edit.txt modified,
            // move.txt renamed to moved.txt, and new.txt added with no before revision.
            assertEquals("{edit.txt=edit.txt, moved.txt=move.txt, new.txt=null}", describe(host.changes()));

            // The added file, first, cannot be reverted offline; the edited file after it still is.
            List<VcsException> errors = new ArrayList<>();
            // Boolean keys sort false before true, so new.txt (no before revision) comes first and
            // edit.txt second; the rename is left out.
            List<Change> toRollBack = host.changes().stream().filter(c -> !c.getVirtualFile().getName().equals("moved.txt"))
                    .sorted(Comparator.comparing(c -> c.getBeforeRevision() != null)).toList();
            vcs.getRollbackEnvironment().rollbackChanges(toRollBack, errors, RollbackProgressListener.EMPTY);
            // The single error belongs to new.txt, and the rollback still goes on to restore
            // edit.txt.
            assertEquals(1, errors.size());
            assertEquals("edit.txt\n", host.read("edit.txt"));
            assertEquals("{moved.txt=move.txt, new.txt=null}", describe(host.changes()));

            assertTrue(host.runAction("Zenbevio.Vcs.WorkOffline"));
            assertTrue(vcs.isEnabled());
            Map<String, Integer> pending = new TreeMap<>();
            // Reads pending changes straight from the workspace, not through the IDE; the
            // substring drops the project path and its separator, and the TreeMap sorts the names.
            for (ChangeInfo info : Workspace.get(host.dir.getPath()).changes(host.dir.getPath()))
                pending.put(info.getPath().substring(host.dir.getPath().length() + 1), info.getTypes());
            // edit.txt is absent because its edit was rolled back before going online; 4 and 1 are
            // the values getTypes returns for each path.
            assertEquals("{moved.txt=4, new.txt=1}", pending.toString());
            assertEquals("{moved.txt=move.txt, new.txt=null}", describe(host.changes()));
            assertEquals(List.of(), vcs.getCheckinEnvironment().commit(new ArrayList<>(host.changes()), "offline work"));
            // The history of moved.txt holds the base revision and then the commit, so the file
            // kept its history from move.txt.
            assertEquals(List.of("base", "offline work"), Arrays.stream(Workspace.get(host.dir.getPath())
                    .history(new File(host.dir, "moved.txt").getPath())).map(RevisionInfo::getComments).toList());
            assertEquals(List.of(), shown);

            assertTrue(host.runAction("Zenbevio.Vcs.WorkOffline"));
            host.command(() -> host.file("dir").rename(this, "dir2"));
            assertEquals(1, shown.size());
            assertTrue(shown.get(0).startsWith("Rename or move directories is not supported in offline mode."));
        }
    }

    @Test
    /** Offline entries that fold into or cancel a queued one remove that entry alone. */
    void renamedTwiceAndCreatedThenDeletedOffline() throws Exception {
        List<String> shown = PlasticTestHost.recordMessages();
        try (PlasticTestHost host = new PlasticTestHost()) {
            host.checkin("a.txt", "a\n");
            // Deleting n.txt below would otherwise ask for confirmation, and that question would
            // land in shown.
            ProjectLevelVcsManager.getInstance(host.project).getStandardConfirmation(VcsConfiguration.StandardConfirmation.REMOVE, null)
                    .setValue(VcsShowConfirmationOption.Value.DO_ACTION_SILENTLY);
            assertTrue(host.runAction("Zenbevio.Vcs.WorkOffline"));
            // a.txt becomes b.txt and then c.txt; the expected change keeps only the first name
            // and the last.
            host.command(() -> host.file("a.txt").rename(this, "b.txt"));
            host.command(() -> host.file("b.txt").rename(this, "c.txt"));
            VirtualFile added = host.write("n.txt", "n\n");
            host.changes();
            assertTrue(host.runAction("Zenbevio.Vcs.Add", added));
            host.command(() -> added.delete(this));
            assertEquals("{c.txt=a.txt}", describe(host.changes()));

            assertTrue(host.runAction("Zenbevio.Vcs.WorkOffline"));
            assertEquals("{c.txt=a.txt}", describe(host.changes()));
            assertEquals(List.of(), shown);
        }
    }

    @Test
    /** The log is saved with the project; the VCS comes back online on reopening and replays it. */
    void logSavedWithTheProjectIsReplayedOnReopening() throws Exception {
        try (PlasticTestHost host = new PlasticTestHost()) {
            assertTrue(host.runAction("Zenbevio.Vcs.WorkOffline"));
            VirtualFile added = host.write("new.txt", "new\n");
            host.changes();
            assertTrue(host.runAction("Zenbevio.Vcs.Add", added));
            host.reopen();
            // The workspace itself now reports the file as added, so the add queued offline was
            // applied when the project reopened.
            assertEquals(Workspace.ADDED, Workspace.get(host.dir.getPath()).status(added.getPath()));
        }
    }

    /** Each change as "after=before" file names (null before for an added file). */
    private static String describe(Collection<Change> changes) {
        // The TreeMap orders entries by name after the change, so the string is the same whatever
        // order the changes come in.
        Map<String, String> result = new TreeMap<>();
        for (Change change : changes)
            result.put(ChangesUtil.getAfterPath(change).getName(),
                    change.getBeforeRevision() == null ? null : change.getBeforeRevision().getFile().getName());
        return result.toString();
    }
}

