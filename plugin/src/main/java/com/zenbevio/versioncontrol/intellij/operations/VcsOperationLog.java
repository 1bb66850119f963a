/*
 * Project-level store, saved in the workspace file, of VCS operations queued while the VCS is
 * disabled. addToLog lets each new operation merge with or cancel earlier entries before it is
 * appended. replayLog later runs a copy of the queue, drops entries not valid offline, shows any
 * errors and empties the log. getState hands the live list to the platform for saving, and
 * loadState swaps in the loaded one.
 */
package com.zenbevio.versioncontrol.intellij.operations;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.util.xmlb.annotations.XCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@State(
        name = "VcsOperationLog",
        storages = @Storage("$WORKSPACE_FILE$")
)
public class VcsOperationLog implements PersistentStateComponent<VcsOperationLog.OperationList> {
    private final Project mProject;
    private OperationList mOperations = new OperationList();

    public VcsOperationLog(Project project) {
        mProject = project;
    }

    public static class OperationList{

        /**
         * The listed subclasses let the serializer restore each entry as its concrete class.
         */
        @XCollection(elementTypes = {
                AddOperation.class,
                DeleteOperation.class,
                CheckinOperation.class,
                CheckoutOperation.class,
                MoveRenameOperation.class,
                UncoUnchangedOperation.class,
                UndoChangesOperation.class,
                UpdateOperation.class,
        })
        public List<VcsOperation> operations = new ArrayList<>();
    }

    public static VcsOperationLog getInstance(Project project) {
        return project.getService(VcsOperationLog.class);
    }


    @Override
    public OperationList getState() {
        // The live object is returned, so later changes to the log are the ones saved.
        return mOperations;
    }

    @Override
    public void loadState(@NotNull OperationList state) {
        mOperations = state;
    }

    public void addToLog(VcsOperation vcsOperation) {
        for(int i = 0; i < mOperations.operations.size(); ++i){
            VcsOperation oldOp = mOperations.operations.get(i);
            // Example: with log [Add(a), Checkout(b)], adding Undo(a) first removes Add(a), sets i
            // back to -1, then offers Checkout(b) at index 0, which the default merge keeps.
            // Undo(a) is still appended afterwards.
            VcsOperation mergedOp = vcsOperation.checkMerge(oldOp);
            if(mergedOp == null){
                // the two operations negate each other so just get rid of the old one; the next
                // entry moves into index i, so i is offered again
                safeRemoveOperation(mOperations.operations, i);
                --i;
            }
            else {
                mOperations.operations.set(i, mergedOp);
            }
        }
        // prepareOffline runs only on the new operation, just before it is appended.
        vcsOperation.prepareOffline();
        mOperations.operations.add(vcsOperation);
    }

    /**
     * Removes the entry at index alone; the entries around it stay.
     */
    private void safeRemoveOperation(List<VcsOperation> operations, int index){
        operations.remove(index);
    }

    public void replayLog() {
        List<VcsException> exceptions = new ArrayList<>();
        // The replay works on a copy, so removing invalid entries does not touch the stored list
        // until the final clear.
        List<VcsOperation> pendingOperations = rebuildPendingOperations();
        try{
            //remove operations that are not valid offline until only valid ones remain
            boolean allOperationsAreValid = false;
            // Each pass removes at most one invalid operation and then rescans. The loop ends
            // when a pass finds none.
            while(!allOperationsAreValid){
                allOperationsAreValid = cleanInvalidOperations(pendingOperations);
            }

            for(VcsOperation op : pendingOperations){
                // Operations run in their logged order, with no cancel button, and each one's
                // errors are gathered into one dialog.
                op.executeWithProgress(mProject,false);
                exceptions.addAll(op.getAllErrors());
            }
            if(!exceptions.isEmpty()) {
                AbstractVcsHelper.getInstance(mProject).showErrors(exceptions, "Replaying offline operations");
            }
        }
        finally{
            // The log is cleared even if replay throws, so failed operations are not kept for
            // another try.
            mOperations.operations.clear();
        }
    }

    private boolean cleanInvalidOperations(List<VcsOperation> pendingOperations) {
        // Example: for [Update, Undo, UncoUnchanged], pass one removes Update, pass two removes
        // UncoUnchanged at its new index 1, and pass three returns true.
        for(int i =0; i <pendingOperations.size(); ++i){
            if(!pendingOperations.get(i).getValidOffline()){
                safeRemoveOperation(pendingOperations,i);
                return false;
            }
        }
        return true;
    }

    public List<VcsOperation> getPendingOperations(){
        // The result is a snapshot, so later addToLog calls do not appear in it.
        return Collections.unmodifiableList(rebuildPendingOperations());
    }

    private ArrayList<VcsOperation> rebuildPendingOperations() {
        return new ArrayList<>(mOperations.operations);
    }
}
