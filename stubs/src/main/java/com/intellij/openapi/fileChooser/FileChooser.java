// Stand-in for the IntelliJ platform: a modal file chooser (Swing JFileChooser) returning virtual files.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

public class FileChooser {
    /** Returns the chosen files, or an empty array when the user cancels. */
    public static VirtualFile[] chooseFiles(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
        JFileChooser chooser = new JFileChooser();
        // Only the title reaches the dialog; the descriptor's description, which the platform
        // shows in its chooser, is not used here.
        chooser.setDialogTitle(descriptor.getTitle());
        chooser.setMultiSelectionEnabled(descriptor.isChooseMultiple());
        chooser.setFileHidingEnabled(descriptor.isHideIgnored());
        if (descriptor.isChooseFiles() && descriptor.isChooseFolders())
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        else if (descriptor.isChooseFolders())
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        else
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (toSelect != null)
            chooser.setSelectedFile(new File(toSelect.getPath()));
        else if (project != null && project.getBasePath() != null)
            chooser.setCurrentDirectory(new File(project.getBasePath()));
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
            return new VirtualFile[0];
        File[] files = descriptor.isChooseMultiple() ? chooser.getSelectedFiles() : new File[]{chooser.getSelectedFile()};
        List<VirtualFile> result = new ArrayList<>();
        for (File file : files) {
            VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByIoFile(file);
            if (virtualFile != null)
                result.add(virtualFile);
        }
        return result.toArray(new VirtualFile[0]);
    }
}
