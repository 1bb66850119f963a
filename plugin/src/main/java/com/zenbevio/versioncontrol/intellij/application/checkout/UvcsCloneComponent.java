/*
 * Runs a three-card clone wizard and then checks out the chosen workspace. The cards pick a
 * repository with a branch or label, then a workspace, then show a summary. Later cards read the
 * contexts filled in by earlier ones. Back and Next move between cards, and Next checks the
 * visible card first. The dialog's OK is enabled only while the summary is showing. Cloning
 * switches the workspace to the branch, updates its root under a modal progress, reports errors or
 * skipped files, refreshes the directory and then tells the listener.
 */
package com.zenbevio.versioncontrol.intellij.application.checkout;

import com.codicesoftware.plastic.commands.SwitchToBranchCommand;
import com.codicesoftware.plastic.commontypes.BranchInfo;
import com.codicesoftware.plastic.commontypes.LabelInfo;
import com.codicesoftware.plastic.commontypes.UpdateResult;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.core.PlasticException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.vcs.CheckoutProvider;
import com.intellij.openapi.vcs.CheckoutProvider.Listener;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.ui.VcsCloneComponent;
import com.intellij.openapi.vcs.ui.cloneDialog.VcsCloneDialogComponentStateListener;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;
import com.zenbevio.versioncontrol.application.PlasticVcs;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.operations.UpdateOperation;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticProgressIndicator;
import com.zenbevio.versioncontrol.intellij.ui.checkout.CloneStep;
import com.zenbevio.versioncontrol.intellij.ui.checkout.SelectRepositoryStep;
import com.zenbevio.versioncontrol.intellij.ui.checkout.SelectWorkspaceStep;
import com.zenbevio.versioncontrol.intellij.ui.checkout.SummaryStep;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UvcsCloneComponent implements VcsCloneComponent {

  private final Project project;
  /**
   * mainPanel puts the card area in the center and the button bar below it. CardLayout shows one
   * step at a time, and the code uses isVisible to find the current card.
   */
  private final JPanel mainPanel = new JPanel(new BorderLayout());
  private final JPanel cardPanel = new JPanel(new CardLayout());
  private final JButton nextButton = new JButton(Localization.bind("button.text.next"));
  private final JButton backButton = new JButton(Localization.bind("button.text.back"));
  /**
   * These are kept in fields so that dispose can remove the same instances that were added.
   */
  private final ActionListener backButtonListener;
  private final ActionListener nextButtonListener;

  /**
   * The steps share state through their contexts: step2 reads step1's context and step3 reads
   * both, so a later card sees selections made earlier.
   */
  private final CloneStep<SelectRepositoryStep.Context> step1;
  private final CloneStep<SelectWorkspaceStep.Context> step2;
  private final CloneStep<SummaryStep.Context> step3;

  public UvcsCloneComponent(Project project, ModalityState modalityState,
                            VcsCloneDialogComponentStateListener listener) {
    this.project = project;

    // The order matters, because each later step is built from the contexts of steps created
    // before it.
    step1 = new SelectRepositoryStep(project);
    step2 = new SelectWorkspaceStep(project, step1.getContext());
    step3 = new SummaryStep(step1.getContext(), step2.getContext());

    // The indices fix the card order that first, next and previous follow. The button states and
    // isOkEnabled depend on step1 being first and step3 last.
    cardPanel.add(step1.getComponent(), 0);
    cardPanel.add(step2.getComponent(), 1);
    cardPanel.add(step3.getComponent(), 2);

    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 4));
    buttonPanel.add(backButton);
    buttonPanel.add(nextButton);

    backButtonListener = e -> showPreviousStep(listener);
    backButton.addActionListener(backButtonListener);

    nextButtonListener = e -> showNextStep(listener);
    nextButton.addActionListener(nextButtonListener);

    mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 6));
    mainPanel.add(cardPanel, BorderLayout.CENTER);
    mainPanel.add(buttonPanel, BorderLayout.SOUTH);

    updateNavigationButtonsStatus(step1.getComponent().isVisible(), step3.getComponent().isVisible());

    // This is queued instead of called now, so the dialog gets it after construction. OK stays
    // disabled until the summary card is reached.
    SwingUtilities.invokeLater(() -> listener.onOkActionEnabled(false));
  }

  @Override
  public void doClone(@NotNull final Listener listener) {
    doCheckoutWithProgress(listener);
  }

  @Override
  public @NotNull List<ValidationInfo> doValidateAll() {
    List<ValidationInfo> errors = new ArrayList<>();

    // The entry's message is empty. It only marks the component invalid while any card other than
    // the summary is showing.
    if (!isOkEnabled()) {
      errors.add(new ValidationInfo(""));
    }

    return errors;
  }

  @Override
  public @Nullable JComponent getPreferredFocusedComponent() {
    return null;
  }

  @Override
  public @NotNull JComponent getView() {
    CardLayout cl = (CardLayout) (cardPanel.getLayout());
    // Every call rewinds to the first step, and the buttons follow.
    cl.first(cardPanel);
    updateNavigationButtonsStatus(step1.getComponent().isVisible(), step3.getComponent().isVisible());

    return mainPanel;
  }

  /**
   * OK counts as enabled exactly while the summary card is the visible one.
   */
  public boolean isOkEnabled() {
    return step3.getComponent().isVisible();
  }

  /**
   * Detaches the two button listeners added in the constructor.
   */
  public void dispose() {
    this.backButton.removeActionListener(backButtonListener);
    this.nextButton.removeActionListener(nextButtonListener);
  }

  private void showPreviousStep(VcsCloneDialogComponentStateListener dialogStateListener) {
    CardLayout cl = (CardLayout) (cardPanel.getLayout());
    cl.previous(cardPanel);
    updateNavigationButtonsStatus(step1.getComponent().isVisible(), step3.getComponent().isVisible());
    // After each move the dialog learns whether OK may be used, so going back from the summary
    // disables it again.
    dialogStateListener.onOkActionEnabled(isOkEnabled());
  }


  private void showNextStep(VcsCloneDialogComponentStateListener dialogStateListener) {
    // Only forward moves are validated, and Back never checks input. A failed check leaves the
    // current card in place.
    if (!doValidateCurrentStep()) {
      return;
    }

    CardLayout cl = (CardLayout) (cardPanel.getLayout());
    cl.next(cardPanel);
    updateNavigationButtonsStatus(step1.getComponent().isVisible(), step3.getComponent().isVisible());
    dialogStateListener.onOkActionEnabled(isOkEnabled());
  }

  /**
   * Checks only the visible card. The first card needs a repository and either a branch or a
   * label, and the second needs a workspace. Nothing is checked on the summary. All problems found
   * go into one dialog, and true means there were none.
   */
  private boolean doValidateCurrentStep() {
    List<VcsException> errors = new ArrayList<>();

    if (this.step1.getComponent().isVisible()) {
      if (this.step1.getContext().repository().get() == null)
        errors.add(new VcsException(Localization.bind("error.no.repo.selected")));
      if (this.step1.getContext().branch().get() == null && this.step1.getContext().label().get() == null)
        errors.add(new VcsException(Localization.bind("error.no.vcstarget.selected")));
    }

    if (this.step2.getComponent().isVisible()) {
      if (this.step2.getContext().workspace().get() == null)
        errors.add(new VcsException(Localization.bind("error.no.wk.selected")));
    }

    if (!errors.isEmpty())
      showErrors(errors, "");

    return errors.isEmpty();
  }


  /**
   * Back is off on the first card and Next is off on the last, so from the summary only OK leads
   * on.
   */
  private void updateNavigationButtonsStatus(boolean isFirstStepVisible, boolean isLastStepVisible) {
    backButton.setEnabled(!isFirstStepVisible);
    nextButton.setEnabled(!isLastStepVisible);
  }

  private void doCheckoutWithProgress(@NotNull final Listener listener) {

    // Runs before the update and outside the try. A failed switch is reported inside
    // switchToBranch and stops the checkout.
    if (!switchToBranch(
        project,
        step2.getContext().workspace().get(),
        step1.getContext().branch().get(),
        step1.getContext().label().get()))
      return;

    try {
      // The workspace's client path is the checkout directory. It is updated, refreshed and
      // reported to the listener.
      final String directoryToCheckout = step2.getContext().workspace().get().getClientPath();

      // The update covers only the workspace root, passed as a one-element array.
      final UpdateOperation updateOperation = new UpdateOperation(new VirtualFile[]{VcsUtil.getVirtualFile(directoryToCheckout)});

      // This shows a modal progress and blocks until the update ends. The false argument makes it
      // impossible to cancel.
      ProgressManager.getInstance().runProcessWithProgressSynchronously(
          () -> {
            PlasticProgressIndicator.setText(Localization.bind("getting.files.vcs"));
            PlasticProgressIndicator.setText2(Localization.bind("operation.several.minutes"));

            updateOperation.execute();
          }
          ,
          Localization.bind("co.vcs.title"),
          false,
          project
      );

      // Errors collected by the operation are shown together and end the checkout. Warnings, the
      // refresh and the listener are then skipped.
      List<VcsException> exceptions = updateOperation.getAllErrors();
      if (!exceptions.isEmpty()) {
        showErrors(exceptions, "The following errors occurred checking out from version control");
        return;
      }

      showWarnings(updateOperation.getUpdateResult());

      refreshFileSystem(listener, directoryToCheckout);
    } catch (Exception ex) {
      // Any exception in this path ends in one error dialog with its message, and the listener is
      // not told.
      Messages.showErrorDialog(Localization.bind("error.checkingout.from.vcs", ex.getMessage()), Localization.bind("dialog.title.plastic"));
    }

  }

  /**
   * Puts each message on its own line under an optional header and a blank line. A null or empty
   * header, as validation passes, is left out.
   */
  private void showErrors(List<VcsException> exceptions, final String header) {
    StringBuilder buffer = new StringBuilder();
    if (header != null && !header.isEmpty()) {
      buffer.append(header).append("\n\n");
    }
    for (VcsException ex : exceptions) {
      buffer.append(ex.getMessage()).append("\n");
    }

    Messages.showErrorDialog(buffer.toString(), Localization.bind("dialog.title.plastic"));
  }

  /**
   * Returns without a dialog when there is no result or no skipped items. Above 20 items only the
   * count is shown: 35 skipped items give a message starting "35 items were not updated". Up to 20
   * are listed, one path per line.
   */
  private void showWarnings(UpdateResult updateResult) {
    if (updateResult == null) return;
    if (updateResult.getNotUpdatedItems() == null) return;
    if (updateResult.getNotUpdatedItems().length == 0) return;

    if (updateResult.getNotUpdatedItems().length > 20) {
      Messages.showWarningDialog(updateResult.getNotUpdatedItems().length + " items were not updated, because they are changed on disk out of UVCS control. Please update forced your workspace.", Localization.bind("dialog.title.plastic"));
      return;
    }

    StringBuilder buffer = new StringBuilder();
    buffer.append("The following items was not updated because they are changed on disk out of UVCS control. You can update forced that items to fix the problem.\n\n");

    for (File file : updateResult.getNotUpdatedItems()) {
      buffer.append(file).append("\n");
    }

    Messages.showWarningDialog(buffer.toString(), Localization.bind("dialog.title.plastic"));
  }

  /**
   * Refreshes the checkout directory recursively and asynchronously, then notifies the listener on
   * the UI thread when the refresh ends. If the path has no VirtualFile, the listener is told at
   * once without a refresh.
   */
  private void refreshFileSystem(@NotNull final Listener listener, String checkedOutPath) {
    final VirtualFile vf = VcsUtil.getVirtualFile(checkedOutPath);
    if (vf == null) {
      notifyCheckoutComplete(listener, checkedOutPath);
      return;
    }

    vf.refresh(true, true, () ->
        ApplicationManager.getApplication().invokeLater(() ->
            notifyCheckoutComplete(listener, checkedOutPath)));
  }

  private void notifyCheckoutComplete(@NotNull final Listener listener, String checkedOutPath) {
    // The root is reported with the key from the project's PlasticVcs instance before completion
    // is signalled.
    listener.directoryCheckedOut(new File(checkedOutPath), PlasticVcs.getInstance(this.project).getKeyInstanceMethod());
    listener.checkoutCompleted();
  }

  private boolean switchToBranch(Project project, WorkspaceInfo wkInfo, BranchInfo brInfo, LabelInfo lbInfo) {
    // Nothing is switched without both a branch and a workspace. A label-only selection skips the
    // switch. lbInfo may be null and is passed in the array as is. Returns false when it failed.
    PlasticException[] error = new PlasticException[1];
    if (brInfo != null && wkInfo != null) {

      // The command runs inside the lambda under the progress, so any exception is stored in the
      // one-slot array and read back after this call returns.
      ProgressManager.getInstance().runProcessWithProgressSynchronously(
          () ->
          {
            PlasticProgressIndicator.setText(Localization.bind("switch.workspace", brInfo.getName(), wkInfo.getName()));

            final SwitchToBranchCommand cmd = new SwitchToBranchCommand(wkInfo, new BranchInfo[]{brInfo}, new LabelInfo[]{lbInfo});

            try {
              cmd.execute();
            } catch (PlasticException e) {
              // The error is shown below, on the caller's thread, once the progress is over.
              error[0] = e;
            }
          }
          ,
          Localization.bind("co.vcs.title"),
          false,
          project
      );
    }
    // If the switch was skipped, the slot stays empty and the result counts as success.
    if (error[0] != null)
      Messages.showErrorDialog(Localization.bind("error.sts", error[0].getMessage()), Localization.bind("dialog.title.plastic"));
    return error[0] == null;
  }
}
