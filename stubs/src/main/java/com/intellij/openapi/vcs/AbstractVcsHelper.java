// Stand-in for the IntelliJ platform: shows VCS errors and asks which files to process, through Messages.
package com.intellij.openapi.vcs;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class AbstractVcsHelper {
  private final Project myProject;

  public AbstractVcsHelper(Project project) { myProject = project; }

  public static AbstractVcsHelper getInstance(Project project) { return project.getService(AbstractVcsHelper.class); }

  public void showError(VcsException e, String title) { showErrors(List.of(e), title); }

  /**
   * Errors go to one modal dialog here, whereas IntelliJ lists them in the Version Control tool
   * window.
   */
  public void showErrors(List<? extends VcsException> errors, String title) {
    if (errors.isEmpty()) return;
    String text = errors.stream().map(e -> (e.isWarning() ? "Warning: " : "") + e.getMessage()).collect(Collectors.joining("\n"));
    ApplicationManager.getApplication().invokeAndWait(() -> Messages.showErrorDialog(myProject, text, title));
  }

  /** Asks once for all files; null when the user says no. */
  public Collection<FilePath> selectFilePathsToProcess(List<? extends FilePath> files, String title, String prompt, String singleFileTitle,
                                                       String singleFilePromptTemplate, VcsShowConfirmationOption confirmationOption) {
    if (confirmationOption.getValue() == VcsShowConfirmationOption.Value.DO_NOTHING_SILENTLY) return null;
    if (confirmationOption.getValue() == VcsShowConfirmationOption.Value.DO_ACTION_SILENTLY) return new ArrayList<>(files);
    // One yes/no/cancel question covers all the files here; IntelliJ instead shows a dialog whose
    // check boxes let the user pick a subset of them.
    String message = files.size() == 1 && singleFilePromptTemplate != null
                     ? java.text.MessageFormat.format(singleFilePromptTemplate, files.get(0).getPath())
                     : prompt + "\n" + files.stream().map(FilePath::getPath).collect(Collectors.joining("\n"));
    String dialogTitle = files.size() == 1 && singleFileTitle != null ? singleFileTitle : title;
    int[] answer = new int[1];
    ApplicationManager.getApplication().invokeAndWait(() -> answer[0] = Messages.showYesNoCancelDialog(message, dialogTitle, Messages.getQuestionIcon()));
    return answer[0] == Messages.YES ? new ArrayList<>(files) : null;
  }
}
