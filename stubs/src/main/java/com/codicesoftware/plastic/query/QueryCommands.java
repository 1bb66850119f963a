// Stand-in for the client library: queries on the server and its repositories.
package com.codicesoftware.plastic.query;

import com.codicesoftware.plastic.commontypes.BranchInfo;
import com.codicesoftware.plastic.commontypes.ChangesetInfo;
import com.codicesoftware.plastic.commontypes.LabelInfo;
import com.codicesoftware.plastic.commontypes.RepositoryInfo;
import com.codicesoftware.plastic.commontypes.RevisionInfo;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.core.Repo;
import com.codicesoftware.plastic.core.Server;
import com.codicesoftware.plastic.core.Workspace;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QueryCommands {
    public static WorkspaceInfo[] GetLocalWorkspaces() throws PlasticException {
        return Server.getLocalWorkspaces();
    }

    public static RepositoryInfo[] GetRepositories(String server) throws PlasticException {
        String serverName = server == null || server.isEmpty() ? Server.NAME : server;
        List<RepositoryInfo> result = new ArrayList<>();
        for (String name : Server.getRepositoryNames())
            result.add(new RepositoryInfo(name + "@" + serverName, name, serverName, Server.getOwner()));
        return result.toArray(new RepositoryInfo[0]);
    }

    private static BranchInfo branchInfo(Repo repo, Repo.Branch branch) {
        return new BranchInfo(branch.name, repo.name, repo.getSpec(), branch.owner, new Date(branch.time), branch.comment);
    }

    public static BranchInfo[] GetBranches(WorkspaceInfo workspace) throws PlasticException {
        return branches(Workspace.get(workspace).repo());
    }

    public static BranchInfo[] GetBranches(RepositoryInfo repository) throws PlasticException {
        return branches(Server.getRepository(repository.getName()));
    }

    private static BranchInfo[] branches(Repo repo) throws PlasticException {
        List<BranchInfo> result = new ArrayList<>();
        for (Repo.Branch branch : repo.branches())
            result.add(branchInfo(repo, branch));
        return result.toArray(new BranchInfo[0]);
    }

    public static BranchInfo GetBranch(WorkspaceInfo workspace, String branchName, String parentFullBranchName) throws PlasticException {
        Repo repo = Workspace.get(workspace).repo();
        String fullName = branchName.startsWith("/") ? branchName : parentFullBranchName + "/" + branchName;
        Repo.Branch branch = repo.branch(fullName);
        if (branch == null)
            throw new PlasticException("The branch " + fullName + " does not exist");
        return branchInfo(repo, branch);
    }

    public static LabelInfo[] GetLabels(WorkspaceInfo workspace) throws PlasticException {
        return labels(Workspace.get(workspace).repo());
    }

    public static LabelInfo[] GetLabels(RepositoryInfo repository) throws PlasticException {
        return labels(Server.getRepository(repository.getName()));
    }

    private static LabelInfo[] labels(Repo repo) throws PlasticException {
        List<LabelInfo> result = new ArrayList<>();
        for (Repo.Label label : repo.labels())
            result.add(new LabelInfo(label.name, repo.getSpec(), label.owner, new Date(label.time), label.comment));
        return result.toArray(new LabelInfo[0]);
    }

    public static ChangesetInfo[] GetChangesetsForBranchAndDate(WorkspaceInfo workspace, String fullBranchName,
                                                               RepositoryInfo repository, Date since) throws PlasticException {
        Repo repo = workspace != null ? Workspace.get(workspace).repo() : Server.getRepository(repository.getName());
        List<ChangesetInfo> result = new ArrayList<>();
        for (Repo.Changeset cs : repo.changesets())
            if (cs.branch.equals(fullBranchName) && (since == null || cs.time >= since.getTime()))
                result.add(new ChangesetInfo(cs.number, repo.getSpec(), cs.owner, new Date(cs.time), cs.comment));
        return result.toArray(new ChangesetInfo[0]);
    }

    /** The history of a workspace file, oldest first. */
    public static RevisionInfo[] GetHistory(String filePath) throws PlasticException {
        return Workspace.get(filePath).history(filePath);
    }
}
