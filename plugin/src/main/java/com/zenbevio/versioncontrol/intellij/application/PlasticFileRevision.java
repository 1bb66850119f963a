/*
 * Represents one Plastic revision of a file in IntelliJ's history views. Branch, author, comment
 * and id are read straight from the wrapped RevisionInfo. The date comes from a
 * PlasticVcsRevisionNumber built from that info at construction. loadContent, which getContent
 * also calls, reads a checked-out revision from the local file and fetches any other revision
 * through GetRevisionContentOperation.
 */
package com.zenbevio.versioncontrol.intellij.application;

import com.codicesoftware.plastic.commontypes.RevisionInfo;
import com.intellij.openapi.vcs.RepositoryLocation;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vfs.VirtualFile;
import com.zenbevio.versioncontrol.intellij.operations.GetRevisionContentOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class PlasticFileRevision implements VcsFileRevision
{
    public PlasticFileRevision(RevisionInfo revInfo, VirtualFile vFile)
    {
        mRevInfo = revInfo;
        mVirtualFile = vFile;
        // The revision number is built once, so getRevisionNumber and getRevisionDate share the
        // same object.
        mRevisionNumber = new PlasticVcsRevisionNumber(mRevInfo);
    }

    public RepositoryLocation getChangedRepositoryPath()
    {
        return null;
    }

    @NotNull
    public VcsRevisionNumber getRevisionNumber() {
        return mRevisionNumber;
    }

    public String getBranchName()
    {
        return mRevInfo.getBranchName();
    }

    public Date getRevisionDate()
    {
        return mRevisionNumber.getTimeStamp();
    }

    public String getAuthor()
    {
        return mRevInfo.getOwner();
    }

    public String getCommitMessage()
    {
        return mRevInfo.getComments();
    }

    public String getRevisionId()
    {
        return mRevInfo.getRevisionId();
    }

    public byte[] loadContent() throws VcsException
    {
        // For a checked-out revision the bytes come from the working file on disk, and IO failures
        // are wrapped in a VcsException.
        if (mRevInfo.isCheckedOut())
        {
            try
            {
                return getBytesFromFile(new File(mVirtualFile.getPath()));
            }
            catch (IOException e)
            {
                throw new VcsException(e);
            }
        }
        else
        {
            // The spec joins the revision id and the repository spec; for example, id 42 in
            // repository myrep gives "revid:42@myrep".
            GetRevisionContentOperation getRev =
                    new GetRevisionContentOperation(mVirtualFile.getPath(), "revid:" + mRevInfo.getRevisionId() + "@" + mRevInfo.getRepositorySpec());
            getRev.execute();

            return getRev.getContentData();
        }
    }

    public byte[] getContent() throws VcsException
    {
        return loadContent();
    }

    public String getRepositorySpec()
    {
        return mRevInfo.getRepositorySpec();
    }

    /**
     * Reads the whole file into an array sized from file.length() at the time of the call. A file
     * that shrinks meanwhile ends in the IOException below, and bytes beyond that length are not
     * read.
     */
    public byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            // Get the size of the file
            long length = file.length();

            // You cannot create an array using a long type.
            // It needs to be an int type.
            // Before converting to an int type, check
            // to ensure that file is not larger than Integer.MAX_VALUE.
            if (length > Integer.MAX_VALUE) {
                throw new IOException("File is too large: " + file.getName());
            }

            // Create the byte array to hold the data
            byte[] bytes = new byte[(int)length];

            // Read in the bytes
            int offset = 0;
            int numRead = 0;
            // read may return fewer bytes than asked, so the loop advances offset until the array
            // is full or read returns -1 at end of stream.
            while (offset < bytes.length
                    && (numRead = is.read(bytes, offset, bytes.length-offset)) >= 0) {
                offset += numRead;
            }

            // Ensure all the bytes have been read in
            if (offset < bytes.length) {
                throw new IOException("Could not completely read file: "+file.getName());
            }

            return bytes;
        } finally {
            // Close the input stream
            is.close();
        }
    }

    private final RevisionInfo mRevInfo;
    private final PlasticVcsRevisionNumber mRevisionNumber;
    private final VirtualFile mVirtualFile;
}
