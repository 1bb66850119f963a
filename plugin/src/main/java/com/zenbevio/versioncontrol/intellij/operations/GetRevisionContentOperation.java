package com.zenbevio.versioncontrol.intellij.operations;

import com.codicesoftware.plastic.commands.GetFileCommand;
import com.intellij.openapi.vcs.VcsException;
import com.zenbevio.versioncontrol.intellij.utils.TemporaryFilesUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * GetRevisionContentOperation needs to be executed explicitly.
 */
public class GetRevisionContentOperation {

    private String mPath;
    private String mRevSpec;
    private boolean mbIsDirectory;
    private byte[] mContent;

    /**
     * The directory check is made once, against the local path as it is at construction.
     */
    public GetRevisionContentOperation(String path, String revSpec) {
        File f = new File(path);
        mPath = f.getPath();
        mRevSpec = revSpec;
        mbIsDirectory = f.isDirectory();
    }

    /**
     * Get content for a file. Currently returns the content of a temporary file by executing 'cm get' command.
     */
    public void execute() throws VcsException {
        // For directories mContent stays null.
        if (mbIsDirectory)
            return;

        File tmpFile;
        try {
            // append path hash to the file name so that different files from the same revision wouldn't share the same file
            tmpFile = TemporaryFilesUtils.createTmpFileForRevSpec(mRevSpec, mPath.hashCode());
            if (!tmpFile.exists()) {
                // if tmpFile has already been created for current revspec, it stays constant, so just use it
                GetFileCommand cmd = new GetFileCommand(mRevSpec, tmpFile.getPath());
                cmd.execute();
            }
        } catch (Exception ex) {
            // Any failure creating or fetching the temporary file is swallowed and leaves mContent
            // untouched. Only read errors are rethrown as VcsException.
            tmpFile = null;
        }

        if (tmpFile != null) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            FileInputStream fileInputStream;
            try {
                // Reads in 1024-byte chunks, e.g. a 2500-byte file takes reads of 1024, 1024 and
                // 452.
                byte[] data = new byte[1024];
                int readBytes;
                fileInputStream = new FileInputStream(tmpFile);
                while ((readBytes = fileInputStream.read(data)) != -1) {
                    output.write(data, 0, readBytes);
                }
                output.close();
                fileInputStream.close();
            } catch (IOException e) {
                throw new VcsException(e);
            }
            mContent = output.toByteArray();
        }
    }

    /**
     * Null before execute, for directories, and when the temporary file could not be produced.
     */
    public byte[] getContentData() { return mContent; }
}
