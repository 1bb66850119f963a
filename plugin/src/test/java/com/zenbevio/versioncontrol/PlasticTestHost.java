package com.zenbevio.versioncontrol;

import com.codicesoftware.plastic.core.PlasticCommand;
import com.codicesoftware.plastic.core.PlasticShell;
import com.codicesoftware.plastic.core.Server;
import com.codicesoftware.plastic.core.Workspace;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.application.ApplicationManager;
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
import com.zenbevio.versioncontrol.application.PlasticVcs;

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

    /** Writes a file and adds and checks it in through the client library, as the client's own command line does. */
    public VirtualFile checkin(String rel, String text) throws Exception {
        VirtualFile file = write(rel, text);
        File io = new File(dir, rel);
        Workspace.get(io.getPath()).add(io.getPath(), false);
        PlasticCommand command = new PlasticCommand(PlasticCommand.CHECKIN, new File[]{io}, null);
        command.setComments("check in " + rel);
        PlasticShell.execute(command);
        return file;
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
        if (type.isInstance(root) && test.test(type.cast(root)))
            return type.cast(root);
        if (root instanceof Container container)
            for (Component child : container.getComponents()) {
                T found = find(child, type, test);
                if (found != null)
                    return found;
            }
        return null;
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
