/*
 * Opens a project headlessly and drives the plug-in's version-control integration from standard
 * input, one command per line. The constructor loads plug-ins, opens the folder, maps its root to
 * the plug-in's VCS and waits for startup work to finish. main splits each line into words, passes
 * them to run and waits again for background tasks, so each command's work is done before the next
 * line is read. run resolves paths against the project base through file and files. Anything that
 * touches the UI, or needs a write action, goes through onSwingThread, which blocks until the
 * event thread has finished it.
 */
package com.zenbevio.versioncontrol.example;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.CheckoutProvider;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsDirectoryMapping;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.VcsConfiguration;
import com.intellij.openapi.vcs.VcsKey;
import com.intellij.openapi.vcs.VcsShowConfirmationOption;
import com.intellij.openapi.vcs.annotate.FileAnnotation;
import com.intellij.openapi.vcs.annotate.LineAnnotationAspect;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vcs.rollback.RollbackProgressListener;
import com.intellij.openapi.vcs.ui.VcsCloneComponent;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.vcsUtil.VcsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import com.zenbevio.versioncontrol.application.PlasticVcs;

/**
 * The start: does the IDE's part for one project folder. Loads the plug-in through its
 * META-INF/plugin.xml, opens the folder as a project mapped to the plug-in's VCS, then reads one
 * command a line from stdin (see USAGE) and does what the IDE's menus and tool windows do.
 */
public class Example {
    /**
     * The same name is used to build the directory mapping and to look the VCS up again in every
     * run call.
     */
    private static final String VCS_NAME = PlasticVcs.getKey().getName();
    private static final String USAGE = "commands: action <id> [files...] | changes | commit <message> [files...] | rollback [files...]"
            + " | unchanged <file> | type <file> | history <file> | annotate <file> | diff <file> | settings | checkout | create <file> [text] | edit <file> <text>"
            + " | delete <file> | move <file> <folder> | rename <file> <name> | latest <file> | confirm <add or remove> <show_confirmation, do_action_silently or do_nothing_silently> | status | quit  (quote arguments with spaces: \"...\")";

    private final Project mProject;
    /**
     * Base folder of the opened project; every file argument of a command is a path relative to
     * it.
     */
    private final File mBase;

    private Example(String path) throws Exception {
        // Runs before the project opens, so the plug-in's VCS is registered by the time mappings
        // are checked and set.
        PluginManagerCore.loadPlugins();
        mProject = ProjectManager.getInstance().loadAndOpenProject(path);
        mBase = new File(mProject.getBasePath());
        List<VcsDirectoryMapping> mappings = new ArrayList<>();
        // An empty directory string is the IDE's mapping for the project root as a whole.
        mappings.add(new VcsDirectoryMapping("", VCS_NAME));
        // setDirectoryMappings replaces the whole mapping list with this single root mapping.
        if (!ProjectLevelVcsManager.getInstance(mProject).checkVcsIsActive(VCS_NAME)) // else mapped and activated when it opened
            ProjectLevelVcsManager.getInstance(mProject).setDirectoryMappings(mappings);
        WindowManager.getInstance().getIdeFrame(mProject); // the project's window, with its status bar
        // Blocks until the tasks started by opening the project finish, so the first command sees
        // a settled project.
        ProgressManager.getInstance().waitForAllTasks();
    }

    public static void main(String[] args) throws Exception {
        // Without an argument the current working directory is opened as the project.
        Example example = new Example(args.length > 0 ? args[0] : ".");
        System.out.println("Opened " + example.mBase + "; " + USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Input ends at end of stream or at a line that reads quit once surrounding blanks are
        // trimmed.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            List<String> words = new ArrayList<>();
            // Each match is either a double-quoted run, taken without its quotes, or a run of
            // non-blank characters. For example, commit "fix it" a.txt gives commit, fix it and
            // a.txt.
            Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
            while (m.find())
                words.add(m.group(1) != null ? m.group(1) : m.group(2));
            // Blank lines match nothing and are skipped.
            if (words.isEmpty())
                continue;
            try {
                example.run(words.get(0), words.subList(1, words.size()));
                ProgressManager.getInstance().waitForAllTasks();
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        ProgressManager.getInstance().waitForAllTasks();
        ProjectManager.getInstance().closeProject(example.mProject);
        // Exits the JVM explicitly, with status 0, once the project is closed.
        System.exit(0);
    }

    private void run(String command, List<String> args) throws Exception {
        AbstractVcs vcs = ProjectLevelVcsManager.getInstance(mProject).findVcsByName(VCS_NAME);
        ChangeListManager changeList = ChangeListManager.getInstance(mProject);
        switch (command) {
            case "action" -> {
                AnAction action = ActionManager.getInstance().getAction(args.get(0));
                if (action == null)
                    throw new IllegalArgumentException("no action " + args.get(0));
                VirtualFile[] files = files(args.subList(1, args.size()));
                SimpleDataContext.Builder context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, mProject);
                // With no files the context holds only the project. Otherwise the first file is
                // the single selection and all of them form the array.
                if (files.length > 0)
                    context.add(CommonDataKeys.VIRTUAL_FILE, files[0]).add(CommonDataKeys.VIRTUAL_FILE_ARRAY, files);
                AnActionEvent event = AnActionEvent.createFromAnAction(action, "MainMenu", context.build());
                // As in the IDE, update decides the presentation first, and actionPerformed runs
                // only when update leaves the action enabled and visible.
                onSwingThread(() -> {
                    action.update(event);
                    if (event.getPresentation().isEnabledAndVisible())
                        action.actionPerformed(event);
                    else
                        System.out.println("disabled: " + args.get(0));
                });
            }
            case "changes" -> {
                // Everything is marked dirty, then ensureUpToDate blocks until the rescan is done,
                // so the listing reflects the disk as it is now.
                VcsDirtyScopeManager.getInstance(mProject).markEverythingDirty();
                changeList.ensureUpToDate();
                changeList.getAllChanges().forEach(System.out::println);
                changeList.getUnversionedFilesPaths().forEach(p -> System.out.println("UNVERSIONED: " + p));
                changeList.getIgnoredFilePaths().forEach(p -> System.out.println("IGNORED: " + p));
            }
            case "commit" -> {
                List<VirtualFile> unversioned = new ArrayList<>();
                // The first argument is the message and the rest are paths. Paths that no longer
                // exist on disk are collected here as missing.
                List<FilePath> missing = args.subList(1, args.size()).stream().map(rel -> VcsUtil.getFilePath(new File(mBase, rel))).filter(p -> !p.getIOFile().exists()).toList();
                if (!missing.isEmpty()) // "delete missing" of the commit view
                    print(vcs.getCheckinEnvironment().scheduleMissingFileForDeletion(missing));
                // Only paths that still exist go through files, because file throws for a path it
                // cannot find.
                for (VirtualFile file : files(args.subList(1, args.size()).stream().filter(rel -> new File(mBase, rel).exists()).toList()))
                    if (changeList.isUnversioned(file))
                        unversioned.add(file);
                if (!unversioned.isEmpty())
                    print(vcs.getCheckinEnvironment().scheduleUnversionedFilesForAddition(unversioned));
                // Lets the scheduled deletions and additions finish before the changes to commit
                // are collected.
                ProgressManager.getInstance().waitForAllTasks();
                // With no paths given, changes returns every local change. So commit msg alone
                // commits everything.
                print(vcs.getCheckinEnvironment().commit(changes(args.subList(1, args.size())), args.get(0)));
                if (vcs.getCheckinEnvironment().isRefreshAfterCommitNeeded()) { // the IDE's refresh after a commit
                    VcsDirtyScopeManager.getInstance(mProject).markEverythingDirty();
                    changeList.ensureUpToDate();
                }
            }
            case "rollback" -> {
                List<VcsException> errors = new ArrayList<>();
                // Rollback errors are collected into the list rather than thrown, and print
                // reports them.
                vcs.getRollbackEnvironment().rollbackChanges(changes(args), errors, RollbackProgressListener.EMPTY);
                print(errors);
            }
            case "unchanged" -> vcs.getRollbackEnvironment().rollbackIfUnchanged(file(args.get(0))); // a checked-out file whose text is the base again
            case "type" -> vcs.getEditFileProvider().editFiles(files(args)); // typing into a file asks the edit-file provider first
            case "history" -> {
                for (VcsFileRevision revision : vcs.getVcsHistoryProvider().createSessionFor(VcsUtil.getFilePath(file(args.get(0)))).getRevisionList())
                    System.out.println(revision.getRevisionNumber().asString() + " " + revision.getRevisionDate() + " " + revision.getAuthor()
                            + " [" + revision.getBranchName() + "] " + revision.getCommitMessage());
            }
            case "annotate" -> {
                FileAnnotation annotation = vcs.getAnnotationProvider().annotate(file(args.get(0)));
                // The limit of -1 keeps trailing empty strings, so an empty last line still has an
                // index. The bound check below covers annotations that report more lines than the
                // text has.
                String[] lines = annotation.getAnnotatedContent().split("\n", -1);
                for (int i = 0; i < annotation.getLineCount(); i++) {
                    StringBuilder text = new StringBuilder();
                    for (LineAnnotationAspect aspect : annotation.getAspects())
                        text.append(aspect.getValue(i)).append(' ');
                    // Each line shows every aspect value followed by a space, then "| " and the
                    // line's text.
                    System.out.println(text + "| " + (i < lines.length ? lines[i] : ""));
                }
            }
            case "diff" -> {
                VirtualFile file = file(args.get(0));
                VcsRevisionNumber revision = vcs.getDiffProvider().getCurrentRevision(file);
                // Content is read at the current revision of the file, and the local bytes below
                // are decoded as UTF-8 for comparison.
                ContentRevision content = vcs.getDiffProvider().createFileContent(revision, file);
                System.out.println("--- revision " + revision.asString() + "\n" + content.getContent());
                System.out.println("+++ local\n" + new String(file.contentsToByteArray(), StandardCharsets.UTF_8));
            }
            case "latest" -> System.out.println(vcs.getDiffProvider().getLastRevision(file(args.get(0)))); // "Compare with Latest Repository Version"
            // Both words are upper-cased to match the enum constants, so add do_nothing_silently
            // selects ADD and DO_NOTHING_SILENTLY. An unknown word throws, and main prints it.
            case "confirm" -> ProjectLevelVcsManager.getInstance(mProject).getStandardConfirmation(VcsConfiguration.StandardConfirmation.valueOf(args.get(0).toUpperCase()), vcs)
                    .setValue(VcsShowConfirmationOption.Value.valueOf(args.get(1).toUpperCase())); // the IDE's "when files are created / deleted" setting
            // invokeAndWait keeps the command loop blocked until the settings dialog closes.
            case "settings" -> onSwingThread(() -> ShowSettingsUtil.getInstance().editConfigurable(mProject, vcs.getConfigurable()));
            case "checkout" -> {
                // Each registered checkout provider gets its own dialog, shown one after another,
                // and each blocks until closed.
                for (CheckoutProvider provider : CheckoutProvider.EXTENSION_POINT_NAME.getExtensionList())
                    onSwingThread(() -> {
                        CloneDialog dialog = new CloneDialog(provider);
                        // The clone starts only when the dialog closes with OK, and the listener
                        // reports its progress to stdout.
                        if (dialog.showAndGet())
                            dialog.mComponent.doClone(new CheckoutProvider.Listener() {
                                public void directoryCheckedOut(File directory, VcsKey key) { System.out.println("checked out: " + directory); }
                                public void checkoutCompleted() { System.out.println("checkout completed"); }
                            });
                    });
            }
            case "create", "edit", "delete", "move", "rename" -> {
                File io = new File(mBase, args.get(0));
                // A file to be created does not exist yet, so its parent folder is looked up
                // instead. The other commands need the file itself to exist.
                VirtualFile file = command.equals("create") ? LocalFileSystem.getInstance().refreshAndFindFileByIoFile(io.getParentFile()) : file(args.get(0));
                // VFS changes need a write action, taken on the event thread inside a command
                // named after the command word.
                onSwingThread(() -> CommandProcessor.getInstance().executeCommand(mProject, () -> ApplicationManager.getApplication().runWriteAction(() -> {
                    try {
                        switch (command) {
                            // Given text gets a trailing newline, and without text the new file is
                            // empty.
                            case "create" -> VfsUtil.saveText(file.createChildData(this, io.getName()), args.size() > 1 ? args.get(1) + "\n" : "");
                            case "edit" -> VfsUtil.saveText(file, args.get(1) + "\n");
                            case "delete" -> file.delete(this);
                            // The destination folder goes through file, so it must already exist.
                            case "move" -> file.move(this, file(args.get(1)));
                            default -> file.rename(this, args.get(1));
                        }
                    } catch (java.io.IOException e) {
                        // The Runnable cannot throw a checked exception, so the IOException is
                        // wrapped in an unchecked one.
                        throw new RuntimeException(e);
                    }
                }), command, null));
                // Marks everything dirty so that a later changes listing rescans after the file
                // operation.
                VcsDirtyScopeManager.getInstance(mProject).markEverythingDirty();
            }
            case "status" -> {
                StatusBar bar = WindowManager.getInstance().getStatusBar(mProject);
                for (String id : bar.getWidgetIds())
                    System.out.println(id + ": " + bar.getWidgetText(id));
            }
            // Unknown command words only print the usage text.
            default -> System.out.println(USAGE);
        }
    }

    private VirtualFile file(String rel) {
        // Refreshes while looking up, so files made outside the IDE are found. A missing file is
        // an error rather than a null result.
        VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(new File(mBase, rel));
        if (file == null)
            throw new IllegalArgumentException("no file " + rel);
        return file;
    }

    private VirtualFile[] files(List<String> rels) {
        // A single missing path makes the whole list fail.
        return rels.stream().map(this::file).toArray(VirtualFile[]::new);
    }

    /** The local changes under the files given (all when none). */
    private List<Change> changes(List<String> rels) {
        ChangeListManager changeList = ChangeListManager.getInstance(mProject);
        changeList.ensureUpToDate();
        List<Change> result = new ArrayList<>();
        for (Change change : changeList.getAllChanges()) {
            // The after revision is preferred, and deletions, which have none, fall back to the
            // before revision.
            ContentRevision revision = change.getAfterRevision() != null ? change.getAfterRevision() : change.getBeforeRevision();
            FilePath path = revision.getFile();
            // Path.startsWith compares whole name elements, so src matches src/a.txt but not
            // srcx/a.txt.
            if (rels.isEmpty() || rels.stream().anyMatch(rel -> path.getIOFile().toPath().startsWith(new File(mBase, rel).toPath())))
                result.add(change);
        }
        return result;
    }

    private static void print(List<VcsException> errors) {
        // A null error list from the environment prints nothing.
        if (errors != null)
            errors.forEach(e -> System.out.println("error: " + e.getMessage()));
    }

    /** The IDE's "Get from Version Control" dialog showing one provider's page; OK as that page allows. */
    private class CloneDialog extends DialogWrapper {
        private final VcsCloneComponent mComponent;

        CloneDialog(CheckoutProvider provider) {
            super(mProject);
            // The page enables or disables OK itself through the callback it is given.
            mComponent = provider.buildVcsCloneComponent(mProject, ModalityState.defaultModalityState(), this::setOKActionEnabled);
            setTitle("Get from Version Control");
            // init must come after the component exists, because DialogWrapper builds the center
            // panel from createCenterPanel during init.
            init();
        }

        @Override
        protected JComponent createCenterPanel() {
            return mComponent.getView();
        }

        @Override
        protected ValidationInfo doValidate() {
            List<ValidationInfo> errors = mComponent.doValidateAll();
            // Only the first validation problem is shown. Null tells the dialog the page is valid.
            return errors.isEmpty() ? null : errors.get(0);
        }
    }

    private static void onSwingThread(Runnable runnable) {
        // The caller waits until the runnable has completed on the event thread.
        ApplicationManager.getApplication().invokeAndWait(runnable);
    }
}
