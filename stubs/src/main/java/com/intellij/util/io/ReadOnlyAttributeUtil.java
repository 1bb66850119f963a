// Stand-in for the IntelliJ platform: changes a file's read-only flag through the VFS (so listeners see the change).
package com.intellij.util.io;

import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;

public class ReadOnlyAttributeUtil {
    public static void setReadOnlyAttribute(VirtualFile file, boolean readOnlyStatus) throws IOException {
        file.setWritable(!readOnlyStatus);
    }

    public static void setReadOnlyAttribute(String path, boolean readOnlyStatus) throws IOException {
        if (!new java.io.File(path).setWritable(!readOnlyStatus))
            throw new IOException("Cannot change the read-only flag of " + path);
    }
}
