/*
 * Base of every queued or direct VCS action. A subclass supplies createCommand, which getCommand
 * calls once and caches. execute runs internalExecute and stores a thrown PlasticException, while
 * the Error callback collects per-file VcsExceptions. hasErrors, getAllErrors and the error dialog
 * read both. executeOrLog either queues the operation in VcsOperationLog when the VCS is disabled
 * or runs it, optionally under a modal progress dialog. Affected files are kept as path strings,
 * so the serialized log can rebuild them as Files.
 */
package com.zenbevio.versioncontrol.intellij.operations;

import com.codicesoftware.plastic.core.INotifier;
import com.codicesoftware.plastic.core.PlasticCommand;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.core.PlasticShell;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.actions.VcsContextFactory;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.xmlb.annotations.OptionTag;
import com.zenbevio.versioncontrol.application.PlasticOfflineChange;
import com.zenbevio.versioncontrol.application.PlasticVcs;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticProgressIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class VcsOperation  implements INotifier, Cloneable {
    /**
     * The logger is created for the concrete subclass, so errors are tagged with it.
     */
    private final com.intellij.openapi.diagnostic.Logger LOG;
    private final ArrayList<VcsException> mResourceErrors;
    private final String mTitleKeyForProgress;
    private final String mMessageKeyForProgress;

    private File[] mResources; //do not serialize this
    private PlasticException mExecutionException;
    /**
     * Filled lazily by getCommand, so createCommand runs at most once per instance.
     */
    private PlasticCommand mCmd;
    @OptionTag
    private String[] mSerializedPaths;
    @OptionTag
    private boolean mbIsValidOffline;

    //check if IDE allows us to get the local string from bundle to avoid passing title and message
    protected VcsOperation(@NotNull String titleKey, @NotNull String messageKey){
        LOG = com.intellij.openapi.diagnostic.Logger.getInstance(this.getClass());
        mResourceErrors = new ArrayList<>();

        mTitleKeyForProgress = titleKey;
        mMessageKeyForProgress = messageKey;
    }

    protected abstract PlasticCommand createCommand();

    protected static File[] getFiles(@NotNull VirtualFile[] resources) {
        File[] result = new File[resources.length];
        for(int i =0; i < resources.length; ++i){
            result[i] = new File(resources[i].getPath());
        }
        return result;
    }

    public VcsOperation checkMerge(VcsOperation oldOp){
        // The log treats null as "drop the old entry" and any returned operation as its
        // replacement. Returning oldOp keeps the older entry as it was.
        return oldOp;
    }

    public List<PlasticOfflineChange> getChanges(Project project){
        return null;
    }

    public void prepareOffline(){

    }

    public void execute(){
        try{
            // Only PlasticException is caught. It is logged and stored, and a later failing run
            // overwrites the stored one.
            internalExecute();
        }
        catch (PlasticException ex){
            LOG.error(ex);
            mExecutionException = ex;
        }
    }


    public String getMessageForProgress() {
        return Localization.bind(mMessageKeyForProgress);
    }

    public void executeOrLog(Project project, boolean bWithProgress, boolean bCanBeCanceled) {
        if (!PlasticVcs.getInstance(project).isEnabled()){
            // When the VCS is disabled, the operation is queued instead of run, and no error
            // dialog follows.
            VcsOperationLog.getInstance(project).addToLog(this);
            return;
        }

        if (bWithProgress)
            executeWithProgress(project,bCanBeCanceled);
        else
            execute();
        // Errors are checked only after the run, so collected per-file errors and a stored
        // execution exception both appear in one dialog.
        if(hasErrors())
            ShowErrorMessages(project);
    }

    public boolean hasErrors(){
        return mExecutionException != null || !mResourceErrors.isEmpty();
    }

    public void StartWork(File path) {
    }

    public void Success(@NotNull File path, int returnValue) {
        PlasticProgressIndicator.setText2(path.toString());
    }

    public void Error(File path, PlasticException e) {
        // A null exception is ignored, so nothing is counted as an error.
        if(e == null)
            return;

        VcsException vcsException = new VcsException(e.getMessage());
        if(path != null) {
            VirtualFile vFile = LocalFileSystem.getInstance().findFileByIoFile(path);
            vcsException.setVirtualFile(vFile);
        }
        vcsException.setStackTrace(e.getStackTrace());
        mResourceErrors.add(vcsException);

        // With the cancel flag set, one failing file stops the whole progress run;
        // UndoChangesOperation turns this off.
        if(isCancelOnError())
            PlasticProgressIndicator.cancel();

        LOG.error(e);
    }

    public Object clone(){
        try {
            // The copy is shallow, so it shares the same error list and cached command with the
            // original.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public List<VcsException> getAllErrors() {
        // A fresh list is built on each call, with the execution exception first and then the
        // per-file errors in arrival order.
        List<VcsException> errors = new ArrayList<>();
        if(mExecutionException != null)
            errors.add(getVcsException(mExecutionException));
        errors.addAll(mResourceErrors);
        return errors;
    }

    private void ShowErrorMessages(Project project) {
        AbstractVcsHelper.getInstance(project).showErrors(
                getAllErrors(),
                Localization.bind("dialog.title.plastic"));
    }

    public void executeWithProgress(Project project, boolean bCanBeCanceled) {
        //if we are on dispatch thread let's show the progress in the modal dialog.
        Application app = ApplicationManager.getApplication();
        // From a background thread, invokeAndWait blocks the caller until the modal run on the
        // dispatch thread has finished.
        if(app.isDispatchThread()){
            doExecuteWithProgress(project,bCanBeCanceled);
        }
        else {
            app.invokeAndWait(() -> doExecuteWithProgress(project,bCanBeCanceled));
        }
    }

    private void doExecuteWithProgress(Project project, boolean bCanBeCanceled) {
        PlasticProgressIndicator.setText(getLocalizedText(mMessageKeyForProgress));
        // The caller stays blocked until execute returns, which runs on a progress thread under a
        // modal dialog titled by the title key.
        ProgressManager.getInstance().runProcessWithProgressSynchronously(
                this::execute,
                getLocalizedText(mTitleKeyForProgress),
                bCanBeCanceled, project);
    }

    protected void setAffectedFiles(@NotNull File[] resources) {
        //do not store the file array - serialize just the strings
        String[] pathsToSerialize = new String[resources.length];
        for(int i =0; i<resources.length; ++i){
            pathsToSerialize[i] = resources[i].getPath();
        }
        // Both fields are set together, so the File array and the stored paths match until
        // getAffectedFiles replaces mResources.
        mResources = resources;
        mSerializedPaths = pathsToSerialize;
    }

    public boolean getValidOffline(){
        return mbIsValidOffline;
    }

    protected void setValidOffline(boolean validOffline){
        mbIsValidOffline = validOffline;
    }

    protected File[] getAffectedFiles(){
        // Operations with no paths set report no files instead of failing.
        if(mSerializedPaths == null)
            return new File[0];
        File[] affectedFiles = new File[mSerializedPaths.length];
        for(int i = 0; i < mSerializedPaths.length; ++i){
            affectedFiles[i] = new File(mSerializedPaths[i]);
        }
        mResources = affectedFiles;
        return mResources;
    }

    protected void internalExecute() throws PlasticException{
        // Only blocking commands get this object as notifier, so Success and Error callbacks
        // arrive only for them.
        if(getCommand().isBlockExecution())
            getCommand().setNotifier(this);

        PlasticShell.execute(getCommand());
    }

    protected PlasticCommand getCommand(){
        if(mCmd == null)
            mCmd = createCommand();
        return mCmd;
    }

    protected FilePath getFilePath(File file) {
        // The second argument marks the path as not a directory.
        return VcsContextFactory.getInstance().createFilePathOn(file, false);
    }

    @NotNull
    private String getLocalizedText(@NotNull String key){
        // An empty key gives an empty string without a bundle lookup.
        if(key.isEmpty())
            return "";

        return Localization.bind(key);
    }

    private VcsException getVcsException(@NotNull PlasticException ex){
        VcsException vcsPlasticException = new VcsException(ex.getMessage());
        vcsPlasticException.setStackTrace(ex.getStackTrace());
        return vcsPlasticException;
    }

    private boolean isCancelOnError(){
        PlasticCommand cmd = getCommand();
        if(cmd != null)
            return cmd.isCancelOnError();
        else
            return true;
    }
}
