// Stand-in for the client library: computes a merge from a changeset into a workspace (file and directory conflicts) and applies it as pending changes.
package com.codicesoftware.plastic.core;

import com.codicesoftware.plastic.commontypes.BranchInfo;
import com.codicesoftware.plastic.commontypes.LabelInfo;
import com.codicesoftware.plastic.commontypes.RepositoryObject;
import com.codicesoftware.plastic.commontypes.merge.DiffMoved;
import com.codicesoftware.plastic.commontypes.merge.Difference;
import com.codicesoftware.plastic.commontypes.merge.DirectoryConflict;
import com.codicesoftware.plastic.commontypes.merge.FileConflict;
import com.codicesoftware.plastic.commontypes.merge.MergeOperation;
import com.codicesoftware.plastic.commontypes.merge.MergeResult;
import com.codicesoftware.plastic.commontypes.merge.MergeSource;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.merge.MergeAlgorithm;
import org.eclipse.jgit.merge.MergeFormatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Merger {
    public static final int KEEP_SOURCE = 0, KEEP_DESTINATION = 1, RENAME = 2;

    private final Workspace mWorkspace;
    private final Repo mRepo;
    private final long mSourceCs;
    private String[] mOptions;
    private final Map<DirectoryConflict, Object[]> mResolutions = new HashMap<>();
    private Map<Long, Repo.Item> mBase, mSource, mDestination;
    private MergeResult mResult;

    public Merger(Workspace workspace, RepositoryObject source, String[] options) throws PlasticException {
        mWorkspace = workspace;
        mRepo = workspace.repo();
        mOptions = options == null ? new String[0] : options;
        if (source instanceof BranchInfo) {
            Repo.Branch branch = mRepo.branch(((BranchInfo) source).getFullBranchName());
            if (branch == null)
                throw new PlasticException("The branch " + source.getName() + " does not exist");
            mSourceCs = branch.headCs;
        } else if (source instanceof LabelInfo) {
            Repo.Label label = mRepo.label(source.getName());
            if (label == null)
                throw new PlasticException("The label " + source.getName() + " does not exist");
            mSourceCs = label.cs;
        } else if (source != null) {
            mSourceCs = Long.parseLong(source.getName());
        } else
            throw new PlasticException("No merge source given");
    }

    public void setOptions(String[] options) {
        mOptions = options == null ? new String[0] : options;
    }

    private boolean option(String name) {
        return Arrays.asList(mOptions).contains(name);
    }

    private String wk(String path) {
        return mWorkspace.abs(path).getPath();
    }

    private DirectoryConflict conflict(List<DirectoryConflict> into, int type, long itemId, Repo.Item source, Repo.Item destination, String what) {
        DirectoryConflict conflict = new DirectoryConflict(type, String.valueOf(itemId),
                new MergeOperation("/" + (source != null ? source : destination).path),
                new MergeOperation("/" + (destination != null ? destination : source).path), what);
        into.add(conflict);
        return conflict;
    }

    /** Computes what the merge brings; changes nothing. */
    public MergeResult compute() throws PlasticException {
        synchronized (mWorkspace) {
            if (mWorkspace.hasPendingChanges())
                throw new PlasticException("The workspace has pending changes: check them in or undo them before merging");
            long destinationCs = mWorkspace.cs;
            if (destinationCs < 0)
                throw new PlasticException("The workspace has no changeset loaded: update it first");
            long baseCs = mRepo.mergeBase(mSourceCs, destinationCs);
            for (String option : mOptions)
                if (option.startsWith("--ancestor=cs:"))
                    baseCs = Long.parseLong(option.substring(14));
            mBase = mRepo.tree(baseCs);
            mSource = mRepo.tree(mSourceCs);
            mDestination = mRepo.tree(destinationCs);
            MergeResult result = new MergeResult(new MergeSource("cs:" + mSourceCs));
            List<DirectoryConflict> conflicts = (List<DirectoryConflict>) result.getDirectoryConflicts();
            String src = "cs:" + mSourceCs, dst = "cs:" + destinationCs, base = "cs:" + baseCs;
            Set<Long> ids = new LinkedHashSet<>(mSource.keySet());
            ids.addAll(mBase.keySet());
            if (baseCs == mSourceCs)
                ids.clear();
            for (long id : ids) {
                Repo.Item s = mSource.get(id), b = mBase.get(id), d = mDestination.get(id);
                if (s != null && b == null) {
                    if (d != null) {
                        if (!s.isDir() && !Objects.equals(s.blob, d.blob))
                            result.getFileConflicts().add(new FileConflict(wk(d.path), 1, id, src, dst, base));
                        continue;
                    }
                    Repo.Item twin = Repo.findByPath(mDestination, s.path);
                    if (twin != null)
                        conflict(conflicts, 16, id, s, twin, "Evil twin: " + s.path + " was added on both contributors");
                    else
                        result.getAddsToApply().add(new Difference(wk(s.path), 2, id));
                } else if (s == null && b != null) {
                    if (d == null)
                        continue;
                    if (!d.path.equals(b.path))
                        conflict(conflicts, 14, id, b, d, "Delete/move: " + b.path + " was deleted on the source and moved on the destination");
                    else if (!Objects.equals(d.blob, b.blob))
                        conflict(conflicts, 13, id, b, d, "Delete/change: " + b.path + " was deleted on the source and changed on the destination");
                    else
                        result.getDeletesToApply().add(new Difference(wk(d.path), 3, id));
                } else if (s != null) {
                    boolean moved = !s.path.equals(b.path), changed = !s.isDir() && !Objects.equals(s.blob, b.blob);
                    if (!moved && !changed)
                        continue;
                    if (d == null) {
                        conflict(conflicts, changed ? 11 : 19, id, s, null, (changed ? "Change/delete: " : "Move/delete: ") + s.path
                                + (changed ? " was changed" : " was moved") + " on the source and deleted on the destination");
                        continue;
                    }
                    if (moved && d.path.equals(b.path))
                        result.getMovesToApply().add(new DiffMoved(wk(d.path), wk(s.path), id));
                    else if (moved && !d.path.equals(s.path))
                        conflict(conflicts, 15, id, s, d, "Divergent move: " + b.path + " was moved to " + s.path + " on the source and to " + d.path + " on the destination");
                    if (changed && Objects.equals(d.blob, b.blob))
                        result.getFilesModifedOnSource().add(new FileConflict(wk(d.path), 0, id, src, dst, base));
                    else if (changed && !Objects.equals(d.blob, s.blob))
                        result.getFileConflicts().add(new FileConflict(wk(d.path), 1, id, src, dst, base));
                }
            }
            mResult = result;
            return result;
        }
    }

    public void resolve(DirectoryConflict conflict, int action, String newName) {
        mResolutions.put(conflict, new Object[]{action, newName});
    }

    private Workspace.Entry entry(long itemId) {
        for (Workspace.Entry e : mWorkspace.entries)
            if (e.itemId == itemId && !e.deleted)
                return e;
        return null;
    }

    private void addFromSource(Repo.Item s, String path) throws PlasticException {
        Map<String, Workspace.Entry> live = mWorkspace.live();
        String parent = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
        if (!parent.isEmpty() && !live.containsKey(parent)) {
            mWorkspace.abs(parent).mkdirs();
            mWorkspace.add(mWorkspace.abs(parent).getPath(), false);
        }
        Workspace.Entry e = new Workspace.Entry();
        e.itemId = s.itemId;
        e.path = e.basePath = path;
        e.dir = s.isDir();
        e.added = true;
        if (e.dir)
            mWorkspace.abs(path).mkdirs();
        else
            mWorkspace.writeDisk(e, mRepo.read(s.blob));
        mWorkspace.entries.add(e);
    }

    /** Applies the merge to the workspace as pending changes; returns the files left with conflict marks. */
    public File[] apply() throws PlasticException {
        synchronized (mWorkspace) {
            if (mResult == null)
                compute();
            List<File> unresolved = new ArrayList<>();
            List<FileConflict> files = new ArrayList<>(mResult.getFilesModifedOnSource());
            files.addAll(mResult.getFileConflicts());
            for (FileConflict conflict : files) {
                Workspace.Entry e = entry(conflict.getItemId());
                Repo.Item s = mSource.get(conflict.getItemId()), b = mBase.get(conflict.getItemId());
                byte[] content = mRepo.read(s.blob);
                if (conflict.getType() == 1 && !option("--keepsource")) {
                    byte[] mine = mWorkspace.readDisk(e.path);
                    org.eclipse.jgit.merge.MergeResult<RawText> merged = new MergeAlgorithm().merge(RawTextComparator.DEFAULT,
                            new RawText(b == null || b.blob == null ? new byte[0] : mRepo.read(b.blob)), new RawText(mine), new RawText(content));
                    if (merged.containsConflicts() && option("--keepdestination"))
                        content = mine;
                    else {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        try {
                            new MergeFormatter().formatMerge(out, merged, Arrays.asList("base", "destination", "source"), StandardCharsets.UTF_8);
                        } catch (IOException ex) {
                            throw new PlasticException("Cannot merge " + conflict.getPath() + ": " + ex.getMessage());
                        }
                        content = out.toByteArray();
                        if (merged.containsConflicts())
                            unresolved.add(new File(conflict.getPath()));
                    }
                }
                mWorkspace.writeDisk(e, content);
                e.co = true;
            }
            mWorkspace.save();
            for (Object move : mResult.getMovesToApply())
                mWorkspace.move(((DiffMoved) move).getSrcPath(), ((DiffMoved) move).getDstPath(), true);
            List<Difference> adds = new ArrayList<>(mResult.getAddsToApply());
            adds.sort((a, b) -> a.getPath().compareTo(b.getPath()));
            for (Difference add : adds)
                addFromSource(mSource.get(add.getItemId()), mWorkspace.rel(add.getPath()));
            List<Difference> deletes = new ArrayList<>(mResult.getDeletesToApply());
            deletes.sort((a, b) -> b.getPath().compareTo(a.getPath()));
            for (Difference delete : deletes)
                if (mWorkspace.live().containsKey(mWorkspace.rel(delete.getPath())))
                    mWorkspace.remove(delete.getPath());
            Set<DirectoryConflict> conflicts = new LinkedHashSet<>(mResult.getDirectoryConflicts());
            conflicts.addAll(mResolutions.keySet());
            for (DirectoryConflict conflict : conflicts) {
                Object[] resolution = mResolutions.getOrDefault(conflict, new Object[]{KEEP_DESTINATION, null});
                int action = (Integer) resolution[0];
                long id = Long.parseLong(conflict.getItemId());
                Repo.Item s = mSource.get(id);
                Workspace.Entry e = entry(id);
                String dstPath = conflict.getDestinationOperation().getPath().substring(1);
                if (action == KEEP_DESTINATION)
                    continue;
                switch (conflict.getConflictType()) {
                    case 11:
                    case 19:
                        addFromSource(s, s.path);
                        break;
                    case 13:
                    case 14:
                        if (e != null)
                            mWorkspace.remove(wk(e.path));
                        break;
                    case 15:
                        if (e != null)
                            mWorkspace.move(wk(e.path), wk(s.path), true);
                        break;
                    case 16:
                        if (action == RENAME && resolution[1] != null) {
                            String parent = s.path.contains("/") ? s.path.substring(0, s.path.lastIndexOf('/') + 1) : "";
                            addFromSource(s, parent + resolution[1]);
                        } else {
                            mWorkspace.remove(wk(dstPath));
                            addFromSource(s, s.path);
                        }
                        break;
                    default:
                        break;
                }
            }
            mWorkspace.mergeCs = mSourceCs;
            mWorkspace.save();
            return unresolved.toArray(new File[0]);
        }
    }
}
