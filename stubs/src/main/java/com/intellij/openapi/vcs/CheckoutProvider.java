// Stand-in for the IntelliJ platform: gets a project from a VCS ("Get from Version Control").
package com.intellij.openapi.vcs;

import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.ui.VcsCloneComponent;
import com.intellij.openapi.vcs.ui.cloneDialog.VcsCloneDialogComponentStateListener;

import java.io.File;

public interface CheckoutProvider {
  ExtensionPointName<CheckoutProvider> EXTENSION_POINT_NAME = ExtensionPointName.create("com.intellij.checkoutProvider");

  void doCheckout(Project project, Listener listener);

  String getVcsName();

  default VcsCloneComponent buildVcsCloneComponent(Project project, ModalityState modalityState, VcsCloneDialogComponentStateListener dialogStateListener) {
    return null;
  }

  interface Listener {
    void directoryCheckedOut(File directory, VcsKey vcs);

    void checkoutCompleted();
  }
}
