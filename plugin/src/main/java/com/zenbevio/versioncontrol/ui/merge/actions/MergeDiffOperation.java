package com.zenbevio.versioncontrol.ui.merge.actions;

import com.codicesoftware.plastic.core.PlasticCommand;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.core.PlasticShell;
import com.intellij.openapi.ui.Messages;
import com.zenbevio.versioncontrol.application.merge.MergeController;
import com.zenbevio.versioncontrol.i18n.Localization;

/**
 * Template for launching a diff from the merge view. run validates first, then builds a Plastic
 * diff command from the subclass's left and right contributors plus the workspace path, and
 * executes it. Any PlasticException, whether from validation or execution, is shown in an error
 * dialog under the merge title and is not propagated.
 */
public abstract class MergeDiffOperation implements Runnable {
    protected MergeController mController;

    protected MergeDiffOperation(MergeController controller) {
        mController = controller;
    }

    protected abstract String getLeftContributor();
    protected abstract String getRightContributor();
    protected abstract void checkCanLaunchDiff() throws PlasticException;

    protected boolean isNullOrEmpty(String stringToCheck) {
        // Null and the empty string count alike; a whitespace-only string counts as non-empty.
        return stringToCheck == null || stringToCheck.equals("");
    }

    public void run() {
        try {
            // Must come first, because the subclasses' contributor getters rely on the fields
            // checked here being present.
            checkCanLaunchDiff();
            // Runs the Plastic command with the left and right contributors and the workspace path
            PlasticCommand cmd = new PlasticCommand(PlasticCommand.DIFF);
            cmd.setParameters(new String[]{
                getLeftContributor(),
                getRightContributor(),
                mController.getWorkspacePath()});

            PlasticShell.execute(cmd);
        }
        catch (PlasticException e) {
            Messages.showErrorDialog(e.getMessage(), Localization.bind("merge.title"));
        }
    }
}
