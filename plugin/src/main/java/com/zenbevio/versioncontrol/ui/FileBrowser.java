/*
 * Static helpers that open the platform chooser for exactly one file or one folder, with
 * file-system roots and ignored entries shown, and turn the pick into a java.io.File. Both return
 * null unless exactly one non-null entry comes back.
 */
package com.zenbevio.versioncontrol.ui;

import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public class FileBrowser {
    public static File selectFile(Project project, String title, String description) {
        // Only the first flag, choose files, is on; folders, jars, jar contents and multiple
        // selection are off.
        FileChooserDescriptor descriptor = new FileChooserDescriptor(
                true, false, false, false, false, false);
        descriptor.setShowFileSystemRoots(true);
        descriptor.setTitle(title);
        descriptor.setDescription(description);
        descriptor.setHideIgnored(false);

        VirtualFile[] files = FileChooser.chooseFiles(descriptor, project, null);
        // An empty array, meaning nothing was chosen, falls through to null.
        if (files.length == 1 && files[0] != null) {
            return new File(files[0].getPath());
        }
        return null;
    }

    @Nullable
    public static File selectFolder(String title, String description, Project project) {
        FileChooserDescriptor descriptor = new FileChooserDescriptor(
                false, true, false, false,false,false);
        descriptor.setShowFileSystemRoots(true);
        descriptor.setTitle(title);
        descriptor.setDescription(description);
        descriptor.setHideIgnored(false);

        VirtualFile[] files = FileChooser.chooseFiles(descriptor, project, null);
        if (files.length == 1 && files[0] != null) {
            String path = files[0].getPath();

            if (path.endsWith(":")) { // Windows drive roots such as "C:" need a trailing separator
                // For example "C:" becomes "C:/", so the File names the drive root rather than a
                // drive-relative path.
                path = path + "/";
            }
            return new File(path);
        }
        return null;
    }
}
