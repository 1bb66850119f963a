// Stand-in for the client library: one repository, kept as a bare JGit repository plus a numbering file for changesets, branches, labels and revisions.
package com.codicesoftware.plastic.core;

import com.codicesoftware.plastic.commontypes.InternalRevisionInfo;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.blame.BlameResult;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.TreeWalk;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class Repo {
    static final String META_FILE = "plastic.properties";
    static final String ITEMS_FILE = ".plastic/items";

    /** An item of a changeset: a directory when blob is null; path relative to the root with '/'. */
    public static class Item {
        public final long itemId;
        public final long revId;
        public final String path;
        public final String blob;

        public Item(long itemId, long revId, String path, String blob) {
            this.itemId = itemId;
            this.revId = revId;
            this.path = path;
            this.blob = blob;
        }

        public boolean isDir() {
            return blob == null;
        }
    }

    public static class Changeset {
        public long number;
        public String sha, branch, owner, comment;
        public long time;
    }

    public static class Branch {
        public String name, owner, comment;
        public long baseCs, headCs, time;
    }

    public static class Label {
        public String name, owner, comment;
        public long cs, time;
    }

    public static class Revision {
        public long id, cs, itemId, parentRevId;
        public String blob, path;
    }

    public static class BlameLine {
        public final long cs;
        public final String path;

        BlameLine(long cs, String path) {
            this.cs = cs;
            this.path = path;
        }
    }

    public final String name;
    private final File mDir;
    private final Repository mGit;
    private Properties mMeta = new Properties();
    private long mMetaStamp = -1;
    private final Map<String, Long> mCsBySha = new HashMap<>();
    private final Map<Long, Map<Long, Item>> mTrees = new ConcurrentHashMap<>();

    Repo(String name, File dir) throws PlasticException {
        this.name = name;
        mDir = dir;
        try {
            mGit = new FileRepositoryBuilder().setGitDir(dir).setMustExist(true).build();
        } catch (IOException e) {
            throw new PlasticConnectionException("Cannot open repository " + name + ": " + e.getMessage());
        }
        refresh();
    }

    static void create(String name, File dir) throws PlasticException {
        try {
            Git.init().setBare(true).setGitDir(dir).setDirectory(dir).call().close();
        } catch (Exception e) {
            throw new PlasticException("Cannot create repository " + name + ": " + e.getMessage());
        }
        Properties meta = new Properties();
        meta.setProperty("next.cs", "0");
        meta.setProperty("next.rev", "1");
        meta.setProperty("next.item", "1");
        Server.store(meta, new File(dir, META_FILE));
        Repo repo = new Repo(name, dir);
        repo.setBranch("/main", 0, 0, Server.getOwner(), System.currentTimeMillis(), "main branch");
        repo.commit("/main", -1, -1, new ArrayList<>(), "Root dir");
        repo.close();
    }

    void close() {
        mGit.close();
    }

    public String getSpec() {
        return name + "@" + Server.NAME;
    }

    /** Reads the numbering file again when another process changed it. */
    public synchronized void refresh() throws PlasticException {
        File file = new File(mDir, META_FILE);
        long stamp = file.lastModified() ^ file.length() * 31;
        if (stamp == mMetaStamp)
            return;
        mMeta = Server.load(file);
        mMetaStamp = stamp;
        mCsBySha.clear();
        for (String key : mMeta.stringPropertyNames())
            if (key.startsWith("cs."))
                mCsBySha.put(mMeta.getProperty(key).split("\\|", 2)[0], Long.parseLong(key.substring(3)));
    }

    private void save() throws PlasticException {
        File file = new File(mDir, META_FILE);
        Server.store(mMeta, file);
        mMetaStamp = file.lastModified() ^ file.length() * 31;
    }

    private long next(String counter) {
        long value = Long.parseLong(mMeta.getProperty(counter, "1"));
        mMeta.setProperty(counter, String.valueOf(value + 1));
        return value;
    }

    private static String clean(String text) {
        return text == null ? "" : text;
    }

    // ---- changesets, branches, labels, revisions

    public synchronized Changeset changeset(long number) throws PlasticException {
        refresh();
        String value = mMeta.getProperty("cs." + number);
        if (value == null)
            throw new PlasticException("The changeset " + number + " does not exist in repository " + name);
        String[] parts = value.split("\\|", 5);
        Changeset cs = new Changeset();
        cs.number = number;
        cs.sha = parts[0];
        cs.branch = parts[1];
        cs.owner = parts[2];
        cs.time = Long.parseLong(parts[3]);
        cs.comment = parts[4];
        return cs;
    }

    public synchronized List<Changeset> changesets() throws PlasticException {
        refresh();
        List<Changeset> result = new ArrayList<>();
        long count = Long.parseLong(mMeta.getProperty("next.cs", "0"));
        for (long number = 0; number < count; number++)
            result.add(changeset(number));
        return result;
    }

    public synchronized Branch branch(String fullName) throws PlasticException {
        refresh();
        String value = mMeta.getProperty("br." + fullName);
        if (value == null)
            return null;
        String[] parts = value.split("\\|", 5);
        Branch branch = new Branch();
        branch.name = fullName;
        branch.baseCs = Long.parseLong(parts[0]);
        branch.headCs = Long.parseLong(parts[1]);
        branch.owner = parts[2];
        branch.time = Long.parseLong(parts[3]);
        branch.comment = parts[4];
        return branch;
    }

    public synchronized List<Branch> branches() throws PlasticException {
        refresh();
        List<Branch> result = new ArrayList<>();
        for (String key : new java.util.TreeSet<>(mMeta.stringPropertyNames()))
            if (key.startsWith("br."))
                result.add(branch(key.substring(3)));
        return result;
    }

    private void setBranch(String fullName, long baseCs, long headCs, String owner, long time, String comment) {
        mMeta.setProperty("br." + fullName, baseCs + "|" + headCs + "|" + owner + "|" + time + "|" + clean(comment));
    }

    public synchronized Branch createBranch(String parentFullName, String shortName, String comment) throws PlasticException {
        return createBranch(parentFullName, shortName, comment, null);
    }

    /** baseSpec: "cs:N" or "lb:NAME" the branch starts from; null for the head of its parent. */
    public synchronized Branch createBranch(String parentFullName, String shortName, String comment, String baseSpec) throws PlasticException {
        refresh();
        Branch parent = branch(parentFullName);
        if (parent == null)
            throw new PlasticException("The branch " + parentFullName + " does not exist in repository " + name);
        if (shortName == null || shortName.isEmpty() || shortName.contains("/") || shortName.contains("|") || shortName.contains("#"))
            throw new PlasticException("Invalid branch name: " + shortName);
        String fullName = parentFullName + "/" + shortName;
        if (branch(fullName) != null)
            throw new PlasticException("The branch " + fullName + " already exists");
        long base = parent.headCs;
        if (baseSpec != null && baseSpec.startsWith("cs:"))
            base = changeset(Long.parseLong(baseSpec.substring(3))).number;
        else if (baseSpec != null && baseSpec.startsWith("lb:")) {
            Label label = label(baseSpec.substring(3));
            if (label == null)
                throw new PlasticException("The label " + baseSpec.substring(3) + " does not exist in repository " + name);
            base = label.cs;
        }
        setBranch(fullName, base, base, Server.getOwner(), System.currentTimeMillis(), comment);
        save();
        return branch(fullName);
    }

    public synchronized Label label(String labelName) throws PlasticException {
        refresh();
        String value = mMeta.getProperty("lb." + labelName);
        if (value == null)
            return null;
        String[] parts = value.split("\\|", 4);
        Label label = new Label();
        label.name = labelName;
        label.cs = Long.parseLong(parts[0]);
        label.owner = parts[1];
        label.time = Long.parseLong(parts[2]);
        label.comment = parts[3];
        return label;
    }

    public synchronized List<Label> labels() throws PlasticException {
        refresh();
        List<Label> result = new ArrayList<>();
        for (String key : new java.util.TreeSet<>(mMeta.stringPropertyNames()))
            if (key.startsWith("lb."))
                result.add(label(key.substring(3)));
        return result;
    }

    public synchronized Label createLabel(String labelName, long cs, String comment) throws PlasticException {
        refresh();
        if (labelName == null || labelName.isEmpty() || labelName.contains("|"))
            throw new PlasticException("Invalid label name: " + labelName);
        if (label(labelName) != null)
            throw new PlasticException("The label " + labelName + " already exists");
        Changeset changeset = changeset(cs);
        mMeta.setProperty("lb." + labelName, cs + "|" + Server.getOwner() + "|" + System.currentTimeMillis() + "|" + clean(comment));
        save();
        if (Repository.isValidRefName(Constants.R_TAGS + labelName))
            updateRef(Constants.R_TAGS + labelName, changeset.sha);
        return label(labelName);
    }

    public synchronized Revision revision(long id) throws PlasticException {
        refresh();
        String value = mMeta.getProperty("rev." + id);
        if (value == null)
            throw new PlasticException("The revision " + id + " does not exist in repository " + name);
        String[] parts = value.split("\\|", 5);
        Revision rev = new Revision();
        rev.id = id;
        rev.cs = Long.parseLong(parts[0]);
        rev.itemId = Long.parseLong(parts[1]);
        rev.parentRevId = Long.parseLong(parts[2]);
        rev.blob = parts[3].equals("-") ? null : parts[3];
        rev.path = parts[4];
        return rev;
    }

    /** The revisions of one item, oldest first. */
    public synchronized List<Revision> revisionsOfItem(long itemId) throws PlasticException {
        refresh();
        List<Revision> result = new ArrayList<>();
        long count = Long.parseLong(mMeta.getProperty("next.rev", "1"));
        for (long id = 1; id < count; id++) {
            String value = mMeta.getProperty("rev." + id);
            if (value != null && value.split("\\|", 3)[1].equals(String.valueOf(itemId)))
                result.add(revision(id));
        }
        return result;
    }

    /** The spec of a committed revision: "br:&lt;branch&gt;#&lt;changeset&gt;". */
    public String revisionSpec(Changeset cs) {
        return "br:" + cs.branch + "#" + cs.number;
    }

    public InternalRevisionInfo revisionInfo(long revId, String itemPath) throws PlasticException {
        Revision rev = revision(revId);
        Changeset cs = changeset(rev.cs);
        return new InternalRevisionInfo(revId, rev.parentRevId, getSpec(), itemPath, revisionSpec(cs), new Date(cs.time));
    }

    public static InternalRevisionInfo findRevisionInfo(long revId, String repositorySpec, String itemPath) {
        try {
            return revId < 0 ? null : Server.getRepositoryBySpec(repositorySpec).revisionInfo(revId, itemPath);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- content

    public Map<Long, Item> tree(long cs) throws PlasticException {
        Map<Long, Item> tree = mTrees.get(cs);
        if (tree != null)
            return tree;
        Changeset changeset = changeset(cs);
        tree = new LinkedHashMap<>();
        try (RevWalk walk = new RevWalk(mGit)) {
            RevCommit commit = walk.parseCommit(ObjectId.fromString(changeset.sha));
            try (TreeWalk treeWalk = TreeWalk.forPath(mGit, ITEMS_FILE, commit.getTree())) {
                if (treeWalk != null) {
                    String text = new String(mGit.open(treeWalk.getObjectId(0)).getBytes(), StandardCharsets.UTF_8);
                    for (String line : text.split("\n")) {
                        if (line.isEmpty())
                            continue;
                        String[] parts = line.split("\t", 4);
                        Item item = new Item(Long.parseLong(parts[0]), Long.parseLong(parts[1]), parts[3],
                                parts[2].equals("-") ? null : parts[2]);
                        tree.put(item.itemId, item);
                    }
                }
            }
        } catch (IOException e) {
            throw new PlasticException("Cannot read changeset " + cs + ": " + e.getMessage());
        }
        tree = Collections.unmodifiableMap(tree);
        mTrees.put(cs, tree);
        return tree;
    }

    public static Item findByPath(Map<Long, Item> tree, String path) {
        for (Item item : tree.values())
            if (item.path.equals(path))
                return item;
        return null;
    }

    public byte[] read(String blob) throws PlasticException {
        try {
            return mGit.open(ObjectId.fromString(blob), Constants.OBJ_BLOB).getBytes();
        } catch (IOException e) {
            throw new PlasticException("Cannot read content " + blob + ": " + e.getMessage());
        }
    }

    public String insert(byte[] content) throws PlasticException {
        try (ObjectInserter inserter = mGit.newObjectInserter()) {
            ObjectId id = inserter.insert(Constants.OBJ_BLOB, content);
            inserter.flush();
            return id.name();
        } catch (IOException e) {
            throw new PlasticException("Cannot store content: " + e.getMessage());
        }
    }

    public static String hash(byte[] content) {
        try (ObjectInserter.Formatter formatter = new ObjectInserter.Formatter()) {
            return formatter.idFor(Constants.OBJ_BLOB, content).name();
        }
    }

    /**
     * Writes a new changeset on a branch. Items with revId -1 get a new revision, items with itemId -1 also a new
     * item id; the others are carried over. Returns the number of the new changeset.
     */
    public synchronized long commit(String branchName, long parentCs, long mergeCs, List<Item> items, String comment) throws PlasticException {
        refresh();
        Branch branch = branch(branchName);
        if (branch == null)
            throw new PlasticException("The branch " + branchName + " does not exist in repository " + name);
        long number = Long.parseLong(mMeta.getProperty("next.cs", "0"));
        Map<Long, Item> parentTree = parentCs < 0 ? Map.of() : tree(parentCs);
        Map<Long, Item> mergeTree = mergeCs < 0 ? Map.of() : tree(mergeCs);
        List<Item> finalItems = new ArrayList<>();
        StringBuilder itemsText = new StringBuilder();
        DirCache index = DirCache.newInCore();
        DirCacheBuilder builder = index.builder();
        for (Item item : items) {
            long itemId = item.itemId >= 0 ? item.itemId : next("next.item");
            long revId = item.revId;
            if (revId < 0) {
                revId = next("next.rev");
                Item parent = parentTree.containsKey(itemId) ? parentTree.get(itemId) : mergeTree.get(itemId);
                mMeta.setProperty("rev." + revId, number + "|" + itemId + "|" + (parent == null ? -1 : parent.revId) + "|"
                        + (item.blob == null ? "-" : item.blob) + "|" + item.path);
            }
            finalItems.add(new Item(itemId, revId, item.path, item.blob));
        }
        finalItems.sort((a, b) -> a.path.compareTo(b.path));
        for (Item item : finalItems) {
            itemsText.append(item.itemId).append('\t').append(item.revId).append('\t')
                    .append(item.blob == null ? "-" : item.blob).append('\t').append(item.path).append('\n');
            if (item.blob != null) {
                DirCacheEntry entry = new DirCacheEntry(item.path);
                entry.setFileMode(FileMode.REGULAR_FILE);
                entry.setObjectId(ObjectId.fromString(item.blob));
                builder.add(entry);
            }
        }
        String owner = Server.getOwner();
        long time = System.currentTimeMillis();
        try (ObjectInserter inserter = mGit.newObjectInserter()) {
            DirCacheEntry entry = new DirCacheEntry(ITEMS_FILE);
            entry.setFileMode(FileMode.REGULAR_FILE);
            entry.setObjectId(inserter.insert(Constants.OBJ_BLOB, itemsText.toString().getBytes(StandardCharsets.UTF_8)));
            builder.add(entry);
            builder.finish();
            CommitBuilder commit = new CommitBuilder();
            commit.setTreeId(index.writeTree(inserter));
            List<ObjectId> parents = new ArrayList<>();
            if (parentCs >= 0)
                parents.add(ObjectId.fromString(changeset(parentCs).sha));
            if (mergeCs >= 0)
                parents.add(ObjectId.fromString(changeset(mergeCs).sha));
            commit.setParentIds(parents);
            PersonIdent ident = new PersonIdent(owner, owner + "@localhost", new Date(time), TimeZone.getDefault());
            commit.setAuthor(ident);
            commit.setCommitter(ident);
            commit.setMessage(clean(comment));
            ObjectId id = inserter.insert(commit);
            inserter.flush();
            mMeta.setProperty("cs." + number, id.name() + "|" + branchName + "|" + owner + "|" + time + "|" + clean(comment));
            mMeta.setProperty("next.cs", String.valueOf(number + 1));
            setBranch(branchName, branch.baseCs, number, branch.owner, branch.time, branch.comment);
            save();
            mCsBySha.put(id.name(), number);
            updateRef("refs/plastic/cs/" + number, id.name());
        } catch (IOException e) {
            throw new PlasticException("Cannot write changeset: " + e.getMessage());
        }
        return number;
    }

    private void updateRef(String refName, String sha) throws PlasticException {
        try {
            RefUpdate update = mGit.updateRef(refName);
            update.setNewObjectId(ObjectId.fromString(sha));
            update.setForceUpdate(true);
            update.update();
        } catch (IOException e) {
            throw new PlasticException("Cannot write " + refName + ": " + e.getMessage());
        }
    }

    /** The nearest common ancestor of two changesets. */
    public synchronized long mergeBase(long csA, long csB) throws PlasticException {
        try (RevWalk walk = new RevWalk(mGit)) {
            walk.setRevFilter(RevFilter.MERGE_BASE);
            walk.markStart(walk.parseCommit(ObjectId.fromString(changeset(csA).sha)));
            walk.markStart(walk.parseCommit(ObjectId.fromString(changeset(csB).sha)));
            RevCommit base = walk.next();
            if (base == null)
                return 0;
            Long number = mCsBySha.get(base.name());
            return number == null ? 0 : number;
        } catch (IOException e) {
            throw new PlasticException("Cannot find the common ancestor: " + e.getMessage());
        }
    }

    /** Who last changed each line of a file as of a changeset. */
    public synchronized List<BlameLine> blame(long cs, String path) throws PlasticException {
        try {
            BlameResult result = new Git(mGit).blame().setFilePath(path).setFollowFileRenames(true)
                    .setStartCommit(ObjectId.fromString(changeset(cs).sha)).call();
            List<BlameLine> lines = new ArrayList<>();
            if (result == null)
                return lines;
            for (int i = 0; i < result.getResultContents().size(); i++) {
                RevCommit commit = result.getSourceCommit(i);
                Long number = commit == null ? null : mCsBySha.get(commit.name());
                lines.add(new BlameLine(number == null ? cs : number, result.getSourcePath(i)));
            }
            return lines;
        } catch (Exception e) {
            throw new PlasticException("Cannot annotate " + path + ": " + e.getMessage());
        }
    }
}
