// Stand-in for the client library: finds the content a revision spec names ("revid:7@rep@server", "cs:5", "br:/main#5", "rev:itemid:3#cs:5", a path on disk) and diffs two contents.
package com.codicesoftware.plastic.core;

import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.HistogramDiff;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Contents {
    /** The content named by a spec; contextPath is the workspace item (or workspace) the spec is about. */
    public static byte[] resolve(String spec, String contextPath) throws PlasticException {
        if (spec == null)
            throw new PlasticException("No revision given");
        if (spec.startsWith("revid:")) {
            int at = spec.indexOf('@');
            if (at < 0)
                throw new PlasticException("Invalid revision spec: " + spec);
            Repo repo = Server.getRepositoryBySpec(spec.substring(at + 1));
            Repo.Revision rev = repo.revision(Long.parseLong(spec.substring(6, at)));
            if (rev.blob == null)
                throw new PlasticException("The revision " + spec + " is a directory");
            return repo.read(rev.blob);
        }
        if (spec.startsWith("rev:itemid:")) {
            int hash = spec.indexOf('#');
            long itemId = Long.parseLong(spec.substring(11, hash < 0 ? spec.length() : hash));
            Workspace workspace = Workspace.get(contextPath);
            long cs = hash < 0 ? workspace.targetChangeset() : changeset(workspace.repo(), spec.substring(hash + 1));
            return blob(workspace.repo(), workspace.repo().tree(cs).get(itemId), spec);
        }
        if (spec.startsWith("cs:") || spec.startsWith("br:") || spec.startsWith("lb:")) {
            Workspace workspace = Workspace.get(contextPath);
            Repo repo = workspace.repo();
            Map<Long, Repo.Item> tree = repo.tree(changeset(repo, spec));
            long itemId = workspace.itemIdAt(contextPath);
            Repo.Item item = itemId >= 0 ? tree.get(itemId) : null;
            if (item == null)
                item = Repo.findByPath(tree, workspace.rel(contextPath));
            return blob(repo, item, spec);
        }
        File file = new File(spec);
        if (!file.isFile())
            throw new PlasticException("The file " + spec + " does not exist");
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new PlasticException("Cannot read " + spec + ": " + e.getMessage());
        }
    }

    private static byte[] blob(Repo repo, Repo.Item item, String spec) throws PlasticException {
        if (item == null || item.blob == null)
            throw new PlasticException("The item does not exist as a file in " + spec);
        return repo.read(item.blob);
    }

    /** The changeset number of "cs:5", "lb:NAME", "br:/main" (its head) or "br:/main#5". */
    public static long changeset(Repo repo, String spec) throws PlasticException {
        String rest = spec.substring(3);
        int at = rest.indexOf('@');
        if (at >= 0)
            rest = rest.substring(0, at);
        if (spec.startsWith("cs:"))
            return Long.parseLong(rest);
        if (spec.startsWith("lb:")) {
            Repo.Label label = repo.label(rest);
            if (label == null)
                throw new PlasticException("The label " + rest + " does not exist");
            return label.cs;
        }
        int hash = rest.indexOf('#');
        if (hash >= 0)
            return Long.parseLong(rest.substring(hash + 1));
        Repo.Branch branch = repo.branch(rest);
        if (branch == null)
            throw new PlasticException("The branch " + rest + " does not exist");
        return branch.headCs;
    }

    /** A unified diff, one element per line; empty when the contents are equal. */
    public static List<String> diff(byte[] left, byte[] right, String leftName, String rightName) throws PlasticException {
        RawText a = new RawText(left), b = new RawText(right);
        EditList edits = new HistogramDiff().diff(RawTextComparator.DEFAULT, a, b);
        List<String> lines = new ArrayList<>();
        if (edits.isEmpty())
            return lines;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DiffFormatter formatter = new DiffFormatter(out)) {
            formatter.format(edits, a, b);
        } catch (IOException e) {
            throw new PlasticException("Cannot diff: " + e.getMessage());
        }
        lines.add("--- " + leftName);
        lines.add("+++ " + rightName);
        for (String line : new String(out.toByteArray(), StandardCharsets.UTF_8).split("\n"))
            lines.add(line);
        return lines;
    }
}
