// Stand-in for the client library: creates and registers a workspace bound to a repository, loading its main branch.
package com.codicesoftware.plastic.commands;

import com.codicesoftware.plastic.commontypes.RepositoryInfo;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.core.Workspace;

import java.io.File;

public class CreateWorkspaceCommand {
    private final String mName;
    private final File mPath;
    private final RepositoryInfo mRepository;

    public CreateWorkspaceCommand(String name, File path, RepositoryInfo repository) {
        mName = name;
        mPath = path;
        mRepository = repository;
    }

    public void Execute() throws PlasticException {
        if (mRepository == null)
            throw new PlasticException("No repository given");
        Workspace.create(mName, mPath, mRepository.getName());
    }
}
