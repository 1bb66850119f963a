/*
 * Presents a Plastic RevisionInfo and its local file as an IDE history revision. The metadata
 * getters read straight from the RevisionInfo, and the date comes from a revision number built
 * once in the constructor. loadContent reads the working file from disk if the revision is checked
 * out. Otherwise it fetches the stored content through GetRevisionContentOperation, using a spec
 * made from the revision id and the repository spec.
 */
package com.zenbevio.versioncontrol.application;

import com.codicesoftware.plastic.commontypes.RevisionInfo;
import com.intellij.openapi.vcs.RepositoryLocation;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vfs.VirtualFile;
import com.zenbevio.versioncontrol.operations.GetRevisionContentOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class PlasticFileRevision implements VcsFileRevision {
    private final VirtualFile mVirtualFile;
    private final RevisionInfo mRevInfo;

    private final PlasticVcsRevisionNumber mRevisionNumber;

    public PlasticFileRevision(RevisionInfo revInfo, VirtualFile vFile) {
        mRevInfo = revInfo;
        mVirtualFile = vFile;

        // Built once, so getRevisionNumber and getRevisionDate share the same instance.
        mRevisionNumber = new PlasticVcsRevisionNumber(mRevInfo);
    }

    @Override
    public RepositoryLocation getChangedRepositoryPath() {
        return null;
    }

    @Override
    public @NotNull VcsRevisionNumber getRevisionNumber() {
        return mRevisionNumber;
    }

    @Override
    public String getBranchName() {
        return mRevInfo.getBranchName();
    }

    @Override
    public Date getRevisionDate() {
        return mRevisionNumber.getTimeStamp();
    }

    @Override
    public String getAuthor() {
        return mRevInfo.getOwner();
    }

    @Override
    public String getCommitMessage() {
        return mRevInfo.getComments();
    }

    @Override
    public String getRevisionId() {
        return mRevInfo.getRevisionId();
    }

    @Override
    public byte[] loadContent() throws VcsException {
        // A checked-out revision's content is whatever is currently on disk, so it is read from
        // the local file.
        if (mRevInfo.isCheckedOut()) {
            try {
                return getBytesFromFile(new File(mVirtualFile.getPath()));
            } catch (IOException e) {
                throw new VcsException(e);
            }
        }

        // The spec has the form "revid:<id>@<repository spec>"; for example, id 42 and spec
        // "repo@server" give "revid:42@repo@server".
        GetRevisionContentOperation getRev =
            new GetRevisionContentOperation(
                mVirtualFile.getPath(),
                "revid:" + mRevInfo.getRevisionId()
                    + "@" + mRevInfo.getRepositorySpec());
        // The content data is read only after execute has run.
        getRev.execute();

        return getRev.getContentData();
    }

    @Override
    public byte[] getContent() throws VcsException {
        // Nothing is cached, so each call reloads the content from disk or the server.
        return loadContent();
    }

    public String getRepositorySpec() {
        return mRevInfo.getRepositorySpec();
    }

    /**
     * Reads the whole file into an array sized from File.length, and the finally block closes the
     * stream.
     */
    public byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            // Get the size of the file
            long length = file.length();

            // A file larger than Integer.MAX_VALUE bytes cannot fit in one array, so it is an
            // error.
            if (length > Integer.MAX_VALUE) {
                throw new IOException("File is too large: " + file.getName());
            }

            // Create the byte array to hold the data
            byte[] bytes = new byte[(int)length];

            // Read in the bytes
            int offset = 0;
            int numRead = 0;
            // read can return fewer bytes than asked, so the loop repeats until the array is full
            // or read returns -1. A 10-byte file read as 6 and then 4 moves offset to 6 and then
            // to 10, which stops the loop.
            while (offset < bytes.length
                    && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
                offset += numRead;
            }

            // Ensure all the bytes have been read in
            if (offset < bytes.length) {
                throw new IOException("Could not completely read file: "+file.getName());
            }

            return bytes;
        } finally {
            // The stream is closed on every way out.
            is.close();
        }
    }
}
