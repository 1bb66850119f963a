package com.zenbevio.versioncontrol;

import com.codicesoftware.plastic.core.Progress;
import com.codicesoftware.plastic.core.Server;
import com.codicesoftware.plastic.core.Workspace;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TestDialog;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsDirectoryMapping;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.WindowManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.swing.JTable;
import javax.swing.Timer;
import com.zenbevio.versioncontrol.application.PlasticVcs;
import com.zenbevio.versioncontrol.ui.tablemodels.PlasticAbstractTableModel;

/**
 * Shared test fixture: a temporary server folder (system property plastic.server.root) with the
 * repository "repo", the workspace "wk" of its /main in a folder, and a project opened on that folder
 * with the folder mapped to the plug-in's VCS, which is active once the constructor returns.
 */
public class PlasticTestHost implements AutoCloseable {
    public static final String VCS_NAME = PlasticVcs.getKey().getName();
    public static final String REPOSITORY = "repo";

    public final File root;
    public final File server;
    public final File dir;
    public Project project;

    /** A project on a workspace of the repository "repo". */
    public PlasticTestHost() throws Exception {
        this(true);
    }

    /** withWorkspace false: the project folder is in no workspace (the server and repository exist). */
    public PlasticTestHost(boolean withWorkspace) throws Exception {
        root = Files.createTempDirectory("plastic-test").toFile().getCanonicalFile();
        server = new File(root, "server");
        dir = new File(root, "project");
        server.mkdirs();
        dir.mkdirs();
        TestDialog own = Messages.setTestDialog(message -> Messages.OK); // no real message window in tests
        if (own != null)
            Messages.setTestDialog(own);
        System.setProperty(Server.ROOT_PROPERTY, server.getPath());
        Server.reset();
        Server.createRepository(REPOSITORY);
        if (withWorkspace)
            Workspace.create("wk", dir, REPOSITORY);
        project = ProjectManager.getInstance().loadAndOpenProject(dir.getPath());
        List<VcsDirectoryMapping> mappings = new ArrayList<>();
        mappings.add(new VcsDirectoryMapping("", VCS_NAME));
        ProjectLevelVcsManager.getInstance(project).setDirectoryMappings(mappings);
        WindowManager.getInstance().getIdeFrame(project); // the project's window, with its status bar
        waitForTasks();
        if (!ProjectLevelVcsManager.getInstance(project).checkVcsIsActive(VCS_NAME))
            throw new IllegalStateException("The VCS " + VCS_NAME + " did not become active");
    }

    /** The file or folder at a path relative to the project folder ("" = the folder itself), refreshed. */
    public VirtualFile file(String rel) {
        return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(new File(dir, rel));
    }

    /** Writes a file on disk (creating its folders) and refreshes it in the VFS. */
    public VirtualFile write(String rel, String text) throws IOException {
        File file = new File(dir, rel);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        VirtualFile virtualFile = file(rel);
        List<VirtualFile> files = new ArrayList<>();
        files.add(virtualFile);
        LocalFileSystem.getInstance().refreshFiles(files);
        return virtualFile;
    }

    /** Writes a file in the project's workspace and checks it in (see the static checkin). */
    public VirtualFile checkin(String rel, String text) throws Exception {
        checkin(Workspace.get(dir.getPath()), rel, text);
        return file(rel);
    }

    /** Writes a file in the workspace's folder, checking it out if it exists and adding it if not, and checks it in. */
    public static void checkin(Workspace workspace, String rel, String text) throws Exception {
        File file = new File(workspace.info().getClientPath(), rel);
        boolean known = file.exists();
        if (known)
            workspace.checkout(file.getPath());
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        if (!known)
            workspace.add(file.getPath(), false);
        workspace.checkin(List.of(file), "check in " + rel, new Progress(null, false));
    }

    /** The text of the file at a path relative to the project folder. */
    public String read(String rel) throws IOException {
        return Files.readString(new File(dir, rel).toPath());
    }

    /** Answers every message dialog with OK (= YES) and returns the list its messages are added to. */
    public static List<String> recordMessages() {
        List<String> messages = new ArrayList<>();
        Messages.setTestDialog(message -> {
            messages.add(message);
            return Messages.OK;
        });
        return messages;
    }

    public interface VfsWork {
        void run() throws Exception;
    }

    /** Runs VFS changes as an IDE command (write action on the Swing thread), then waits for the plug-in's work. */
    public void command(VfsWork work) throws Exception {
        Exception[] failure = new Exception[1];
        ApplicationManager.getApplication().invokeAndWait(() -> ApplicationManager.getApplication().runWriteAction(() ->
                CommandProcessor.getInstance().executeCommand(project, () -> {
                    try {
                        work.run();
                    } catch (Exception e) {
                        failure[0] = e;
                    }
                }, "test", null)));
        if (failure[0] != null)
            throw failure[0];
        waitForTasks();
    }

    /** Closes the project and opens it again from its folder, as a restart of the IDE does. */
    public void reopen() throws Exception {
        waitForTasks();
        ProjectManager.getInstance().closeProject(project);
        project = ProjectManager.getInstance().loadAndOpenProject(dir.getPath());
        WindowManager.getInstance().getIdeFrame(project);
        waitForTasks();
    }

    /** Runs the action registered under id on the files, on the Swing thread as the IDE does; returns whether it was enabled. */
    public boolean runAction(String id, VirtualFile... files) throws InterruptedException {
        AnAction action = ActionManager.getInstance().getAction(id);
        if (action == null)
            throw new IllegalArgumentException("No action " + id);
        SimpleDataContext.Builder context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project);
        if (files.length > 0)
            context.add(CommonDataKeys.VIRTUAL_FILE, files[0]).add(CommonDataKeys.VIRTUAL_FILE_ARRAY, files);
        AnActionEvent event = AnActionEvent.createFromAnAction(action, "MainMenu", context.build());
        boolean[] enabled = new boolean[1];
        ApplicationManager.getApplication().invokeAndWait(() -> {
            action.update(event);
            enabled[0] = event.getPresentation().isEnabledAndVisible();
            if (enabled[0])
                action.actionPerformed(event);
        });
        waitForTasks();
        return enabled[0];
    }

    /** The first component of the type under root (depth first) that passes the test, or null. */
    public static <T> T find(Component root, Class<T> type, Predicate<? super T> test) {
        return findAll(root, type).stream().filter(test).findFirst().orElse(null);
    }

    /** Every component of the type under root, depth first. */
    public static <T> List<T> findAll(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof Container container)
            for (Component child : container.getComponents())
                found.addAll(findAll(child, type));
        return found;
    }

    /** In a selector dialog (branch, label, changeset): selects the row named name once its table has loaded, answers OK. */
    public static int selectRow(DialogWrapper dialog, String name) {
        JTable table = findAll(dialog.getContentPanel(), JTable.class).get(0);
        long deadline = System.currentTimeMillis() + 10_000;
        SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        // The selectors load on a thread and fill the table on the Swing thread we are on: let it run.
        Timer timer = new Timer(20, e -> {
            if (row(table, name) >= 0 || System.currentTimeMillis() > deadline)
                loop.exit();
        });
        timer.start();
        loop.enter();
        timer.stop();
        int row = row(table, name);
        if (row < 0)
            throw new AssertionError(name + " not listed");
        table.getSelectionModel().setSelectionInterval(table.convertRowIndexToView(row), table.convertRowIndexToView(row));
        return DialogWrapper.OK_EXIT_CODE;
    }

    private static int row(JTable table, String name) {
        if (table.getModel() instanceof PlasticAbstractTableModel model)
            for (int i = 0; i < model.getRowCount(); i++)
                if (String.valueOf(model.getValueAt(i)).equals(name))
                    return i;
        return -1;
    }

    /** Waits for every background task, pooled task and posted Swing runnable. */
    public void waitForTasks() throws InterruptedException {
        ProgressManager.getInstance().waitForAllTasks();
    }

    /** The local changes after the VCS's change provider has run over everything dirty. */
    public Collection<Change> changes() throws InterruptedException {
        waitForTasks();
        ChangeListManager manager = ChangeListManager.getInstance(project);
        manager.ensureUpToDate();
        return manager.getAllChanges();
    }

    @Override
    public void close() throws Exception {
        try {
            waitForTasks();
            ProjectManager.getInstance().closeProject(project);
        } finally {
            DialogWrapper.setTestDialogHandler(null);
            Messages.setTestDialog(null);
            Server.reset();
            System.clearProperty(Server.ROOT_PROPERTY);
            try (Stream<java.nio.file.Path> paths = Files.walk(root.toPath())) {
                paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
    }
}
