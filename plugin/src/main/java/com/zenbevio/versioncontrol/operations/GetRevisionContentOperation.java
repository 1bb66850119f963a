package com.zenbevio.versioncontrol.operations;

import com.codicesoftware.plastic.commands.GetFileCommand;
import com.codicesoftware.plastic.core.PlasticException;
import com.intellij.openapi.vcs.VcsException;
import com.zenbevio.versioncontrol.utils.TemporaryFilesUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class GetRevisionContentOperation
{
    private final String mPath;
    private final String mRevSpec;
    private final boolean mbIsDirectory;

    private byte[] mContent;
    private String mContentText;

    /**
     * The directory check happens at construction. For a directory, execute never loads content,
     * and both getters return null.
     */
    public GetRevisionContentOperation( String path, String revSpec )
    {
        File f = new File( path );

        mPath = f.getPath();
        mRevSpec = revSpec;
        mbIsDirectory = f.isDirectory();
    }

    public void execute() throws VcsException
    {
        if ( mbIsDirectory )
            return;

        File tmpFile = null;
        try
        {
            // The temp file name comes from the revision spec and the path hash. If that file
            // already exists it is reused, and nothing is downloaded again.
            tmpFile = TemporaryFilesUtils.createTmpFileForRevSpec( mRevSpec, mPath.hashCode() );
            if (!tmpFile.exists())
            {
                GetFileCommand cmd = new GetFileCommand( mRevSpec, tmpFile.getPath() );
                cmd.execute();
            }

        }
        catch ( PlasticException e )
        {
            // The finally block still runs after this return, so a temp file that was created is
            // read even when the download failed.
            return;
        }
        finally
        {
            obtainContentFromFile( tmpFile );
        }
    }

    public byte[] getContentData()
    {
        return mContent;
    }

    public String getContentText()
    {
        return mContentText;
    }

    private void obtainContentFromFile( File file ) throws VcsException
    {
        if ( file == null )
            return;

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try ( FileInputStream fileInputStream = new FileInputStream( file ) )
        {
            skipBOMFromInputStream( fileInputStream );

            byte[] data = new byte[1024];
            int readBytes;

            while ( ( readBytes = fileInputStream.read( data ) ) != -1 )
                output.write( data, 0, readBytes );
        }
        catch ( Exception e )
        {
            throw new VcsException( e );
        }

        mContent = output.toByteArray();
        // The text is decoded with the platform default charset, whatever byte order mark was
        // skipped.
        mContentText = output.toString( Charset.defaultCharset() );
    }

    // skips a UTF-8 or UTF-16 byte order mark, otherwise rewinds to the start
    private void skipBOMFromInputStream( FileInputStream fileInputStream ) throws IOException
    {
        byte[] bom = new byte[3];
        int readBytes = fileInputStream.read( bom );
        if ( readBytes >= 3 && ( bom[0] & 0xFF ) == 0xEF && ( bom[1] & 0xFF ) == 0xBB && ( bom[2] & 0xFF ) == 0xBF )
            return;
        else if ( readBytes >= 2 &&
                ( ( bom[0] & 0xFF ) == 0xFF && ( bom[1] & 0xFF ) == 0xFE ||
                        ( bom[0] & 0xFF ) == 0xFE && ( bom[1] & 0xFF ) == 0xFF ) )
        {
            // The UTF-16 mark is two bytes, so the third byte read belongs to the content.
            fileInputStream.getChannel().position( 2 );
            return;
        }

        // FileInputStream has no mark/reset, so the position is reset through its channel. Files
        // without a mark, including files shorter than three bytes, are read from byte 0.
        fileInputStream.getChannel().position( 0 );
    }

}
