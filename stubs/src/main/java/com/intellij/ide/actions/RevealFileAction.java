// Stand-in for the IntelliJ platform: shows a file in the system file manager.
package com.intellij.ide.actions;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

public class RevealFileAction {
    public static void openFile(File file) {
        // Opens the file's folder and only prints the path when that fails, unlike IntelliJ, whose
        // openFile opens the file itself.
        File folder = file.isDirectory() ? file : file.getParentFile();
        if (folder == null || !Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            System.out.println("File: " + file.getAbsolutePath());
            return;
        }
        try {
            Desktop.getDesktop().open(folder);
        } catch (IOException e) {
            System.out.println("File: " + file.getAbsolutePath());
        }
    }
}
