// Stand-in for the client library: writes the content of a revision to a file.
package com.codicesoftware.plastic.commands;

import com.codicesoftware.plastic.core.Contents;
import com.codicesoftware.plastic.core.PlasticException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class GetFileCommand {
    private final String mRevSpec;
    private final String mOutputFilePath;

    public GetFileCommand(String revSpec, String outputFilePath) {
        mRevSpec = revSpec;
        mOutputFilePath = outputFilePath;
    }

    public void execute() throws PlasticException {
        byte[] content = Contents.resolve(mRevSpec, null);
        File out = new File(mOutputFilePath);
        File temp = new File(mOutputFilePath + ".part");
        try {
            Files.write(temp.toPath(), content);
            Files.move(temp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            temp.delete();
            throw new PlasticException("Cannot write " + out + ": " + e.getMessage());
        }
    }
}
