/*
 * Registers the plugin as a checkout source in the IDE's clone dialog. The legacy doCheckout does
 * nothing, and the dialog gets a UvcsCloneComponent built for the project instead.
 */
package com.zenbevio.versioncontrol.intellij.application.checkout;

import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.CheckoutProvider;
import com.intellij.openapi.vcs.ui.VcsCloneComponent;
import com.intellij.openapi.vcs.ui.cloneDialog.VcsCloneDialogComponentStateListener;
import com.zenbevio.versioncontrol.application.PlasticVcs;

import org.jetbrains.annotations.NotNull;

public class PlasticCheckoutProvider
    implements CheckoutProvider {

    @Deprecated(forRemoval = true)
    @Override
    public void doCheckout(@NotNull final Project project, final Listener listener) {
        // Nothing to do
    }

    @Override
    public @NotNull String getVcsName() {
        // The name is the VCS key's name with an underscore put in front.
        return '_' + PlasticVcs.getKey().getName();
    }

    @Override
    public @NotNull
    VcsCloneComponent buildVcsCloneComponent(
        @NotNull Project project,
        @NotNull ModalityState modalityState,
        @NotNull VcsCloneDialogComponentStateListener listener) {
        // This is called only for its effect. The returned instance is dropped before the
        // component is built.
        PlasticVcs.getInstance(project);
        return new UvcsCloneComponent(project, modalityState, listener);
    }

}
