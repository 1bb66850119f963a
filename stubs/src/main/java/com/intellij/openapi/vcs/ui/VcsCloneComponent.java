// Stand-in for the IntelliJ platform: the VCS's page of the "Get from Version Control" dialog.
package com.intellij.openapi.vcs.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.vcs.CheckoutProvider;

import javax.swing.JComponent;
import java.util.List;

public interface VcsCloneComponent extends Disposable {
  JComponent getView();

  void doClone(CheckoutProvider.Listener listener);

  List<ValidationInfo> doValidateAll();

  JComponent getPreferredFocusedComponent();

  @Override
  default void dispose() {}
}
