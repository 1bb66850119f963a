// Stand-in for the client library: a workspace, a local folder whose .plastic/ holds plastic.workspace (name, repository, selector, changeset) and plastic.items (the loaded items and pending changes).
package com.codicesoftware.plastic.core;

import com.codicesoftware.plastic.commontypes.AnnotatedLine;
import com.codicesoftware.plastic.commontypes.InternalRevisionInfo;
import com.codicesoftware.plastic.commontypes.InternalStatus;
import com.codicesoftware.plastic.commontypes.RevisionInfo;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.commontypes.WorkspaceWorkingInfo;
import com.codicesoftware.plastic.commontypes.change.ChangeInfo;
import com.codicesoftware.plastic.commontypes.change.ChangeTypes;
import com.codicesoftware.plastic.commontypes.change.MovedChangeInfo;

import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.HistogramDiff;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class Workspace {
    public static final int UNKNOWN = -1, PRIVATE = 0, CHECKIN = 1, CHECKOUT = 2, NOT_IN_WK = 4, ADDED = 8, CHANGED = 16,
            IGNORED = 32, NOT_ON_DISK = 64, ADDED_NOT_ON_DISK = 128, CHECKIN_NOT_ON_DISK = 256, CHECKOUT_NOT_ON_DISK = 512;
    public static final String DIR = ".plastic";
    public static final String WORKSPACE_FILE = "plastic.workspace";
    static final String ITEMS_FILE = "plastic.items";
    static final String IGNORE_FILE = "ignore.conf";

    /** A workspace item: its loaded revision (base) and its pending change. */
    static class Entry {
        long itemId = -1, revId = -1;
        String blob, basePath, path;
        boolean dir, co, added, deleted;
        long size = -1, mtime = -1, seenSize = -1, seenMtime = -1;
        boolean seenChanged;

        boolean moved() {
            return !path.equals(basePath);
        }
    }

    private static final Map<String, Workspace> sCache = new HashMap<>();

    final File root;
    String name, guid, repoName, kind, object;
    long cs = -1, mergeCs = -1;
    final List<Entry> entries = new ArrayList<>();
    private long mStamp;
    private List<String> mIgnore = new ArrayList<>();

    private Workspace(File root) {
        this.root = root;
    }

    static synchronized void clearCache() {
        sCache.clear();
    }

    private static File normalize(File file) {
        return file.toPath().toAbsolutePath().normalize().toFile();
    }

    /** The workspace holding a path, or null. */
    public static Workspace find(String path) throws PlasticException {
        if (path == null || path.isEmpty())
            return null;
        File dir = normalize(new File(path));
        while (dir != null && !new File(new File(dir, DIR), WORKSPACE_FILE).isFile())
            dir = dir.getParentFile();
        synchronized (Workspace.class) {
            // A loaded workspace whose folder was just deleted still answers for its root.
            Workspace gone = sCache.get(normalize(new File(path)).getPath());
            if (dir == null)
                return gone != null && !gone.root.exists() ? gone : null;
            Workspace workspace = sCache.get(dir.getPath());
            if (workspace == null) {
                workspace = new Workspace(dir);
                sCache.put(dir.getPath(), workspace);
            }
            workspace.reloadIfChanged();
            return workspace;
        }
    }

    public static Workspace get(String path) throws PlasticException {
        Workspace workspace = find(path);
        if (workspace == null)
            throw new PlasticException("The path " + path + " is not in a workspace");
        return workspace;
    }

    public static Workspace get(WorkspaceInfo info) throws PlasticException {
        if (info == null || info.getClientPath() == null)
            throw new PlasticException("No workspace given");
        return get(info.getClientPath());
    }

    public static Workspace create(String name, File path, String repoName) throws PlasticException {
        Repo repo = Server.getRepository(repoName);
        File dir = normalize(path);
        if (name == null || name.isEmpty() || name.contains("|"))
            throw new PlasticException("Invalid workspace name: " + name);
        for (Map.Entry<String, String[]> registered : Server.readRegistry().entrySet()) {
            if (registered.getValue()[0].equals(name))
                throw new PlasticException("A workspace named " + name + " already exists");
            if (new File(registered.getValue()[1]).equals(dir))
                throw new PlasticException("The folder " + dir + " is already the workspace " + registered.getValue()[0]);
        }
        if (find(dir.getPath()) != null)
            throw new PlasticException("The folder " + dir + " is already inside a workspace");
        if (!new File(dir, DIR).isDirectory() && !new File(dir, DIR).mkdirs())
            throw new PlasticException("Cannot create the workspace folder " + dir);
        Workspace workspace = new Workspace(dir);
        workspace.name = name;
        workspace.guid = UUID.randomUUID().toString();
        workspace.repoName = repo.name;
        workspace.kind = "branch";
        workspace.object = "/main";
        workspace.save();
        Server.register(workspace.guid, name, dir.getPath());
        Workspace found = find(dir.getPath());
        found.update(new Progress(null, false));
        return found;
    }

    public WorkspaceInfo info() {
        return new WorkspaceInfo(name, root.getPath(), guid);
    }

    public Repo repo() throws PlasticException {
        return Server.getRepository(repoName);
    }

    public synchronized WorkspaceWorkingInfo workingInfo() throws PlasticException {
        return new WorkspaceWorkingInfo(kind.equals("label") ? 2 : 1, object, repo().getSpec());
    }

    // ---- storage

    private long stamp() {
        File dir = new File(root, DIR);
        File a = new File(dir, WORKSPACE_FILE), b = new File(dir, ITEMS_FILE), c = new File(root, IGNORE_FILE);
        return a.lastModified() * 31 + b.lastModified() * 17 + b.length() + c.lastModified() * 7 + c.length();
    }

    private synchronized void reloadIfChanged() throws PlasticException {
        if (stamp() == mStamp)
            return;
        Properties props = Server.load(new File(new File(root, DIR), WORKSPACE_FILE));
        name = props.getProperty("name", root.getName());
        guid = props.getProperty("guid", "");
        repoName = props.getProperty("repository", "");
        kind = props.getProperty("selector.kind", "branch");
        object = props.getProperty("selector.name", "/main");
        cs = Long.parseLong(props.getProperty("changeset", "-1"));
        mergeCs = Long.parseLong(props.getProperty("merge.changeset", "-1"));
        entries.clear();
        File items = new File(new File(root, DIR), ITEMS_FILE);
        try {
            if (items.isFile()) {
                for (String line : Files.readAllLines(items.toPath(), StandardCharsets.UTF_8)) {
                    String[] parts = line.split("\t", -1);
                    if (parts.length < 8)
                        continue;
                    Entry entry = new Entry();
                    entry.itemId = Long.parseLong(parts[0]);
                    entry.revId = Long.parseLong(parts[1]);
                    entry.dir = parts[2].equals("-");
                    entry.blob = entry.dir || parts[2].equals("+") ? null : parts[2];
                    entry.co = parts[3].contains("c");
                    entry.added = parts[3].contains("a");
                    entry.deleted = parts[3].contains("d");
                    entry.size = Long.parseLong(parts[4]);
                    entry.mtime = Long.parseLong(parts[5]);
                    entry.basePath = parts[6];
                    entry.path = parts[7];
                    entries.add(entry);
                }
            }
            mIgnore = new ArrayList<>();
            File ignore = new File(root, IGNORE_FILE);
            if (ignore.isFile())
                for (String line : Files.readAllLines(ignore.toPath(), StandardCharsets.UTF_8))
                    if (!line.trim().isEmpty() && !line.trim().startsWith("#"))
                        mIgnore.add(line.trim());
        } catch (IOException e) {
            throw new PlasticException("Cannot read workspace " + root + ": " + e.getMessage());
        }
        mStamp = stamp();
    }

    synchronized void save() throws PlasticException {
        Properties props = new Properties();
        props.setProperty("name", name);
        props.setProperty("guid", guid);
        props.setProperty("repository", repoName);
        props.setProperty("server", Server.NAME);
        props.setProperty("selector.kind", kind);
        props.setProperty("selector.name", object);
        props.setProperty("changeset", String.valueOf(cs));
        props.setProperty("merge.changeset", String.valueOf(mergeCs));
        StringBuilder text = new StringBuilder();
        for (Entry e : entries)
            text.append(e.itemId).append('\t').append(e.revId).append('\t')
                    .append(e.dir ? "-" : e.blob == null ? "+" : e.blob).append('\t')
                    .append(e.co ? "c" : "").append(e.added ? "a" : "").append(e.deleted ? "d" : "").append('\t')
                    .append(e.size).append('\t').append(e.mtime).append('\t').append(e.basePath).append('\t').append(e.path).append('\n');
        File dir = new File(root, DIR);
        File items = new File(dir, ITEMS_FILE), temp = new File(dir, ITEMS_FILE + ".tmp");
        try {
            Files.write(temp.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(temp.toPath(), items.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new PlasticException("Cannot write workspace " + root + ": " + e.getMessage());
        }
        Server.store(props, new File(dir, WORKSPACE_FILE));
        mStamp = stamp();
    }

    // ---- paths

    /** Path relative to the root with '/', "" for the root, null outside the workspace. */
    public String rel(String path) {
        Path p = normalize(new File(path)).toPath();
        if (!p.startsWith(root.toPath()))
            return null;
        return root.toPath().relativize(p).toString().replace(File.separatorChar, '/');
    }

    public File abs(String rel) {
        return rel.isEmpty() ? root : new File(root, rel.replace('/', File.separatorChar));
    }

    static boolean isUnder(String path, String rel) {
        return rel.isEmpty() || path.equals(rel) || path.startsWith(rel + "/");
    }

    static boolean inMetadata(String rel) {
        return rel.equals(DIR) || rel.startsWith(DIR + "/");
    }

    private static String parent(String rel) {
        int slash = rel.lastIndexOf('/');
        return slash < 0 ? "" : rel.substring(0, slash);
    }

    boolean ignored(String rel) {
        if (inMetadata(rel))
            return true;
        for (String pattern : mIgnore) {
            PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + (pattern.startsWith("/") ? pattern.substring(1) : pattern));
            for (String prefix = rel; !prefix.isEmpty(); prefix = parent(prefix)) {
                String segment = prefix.substring(prefix.lastIndexOf('/') + 1);
                if (matcher.matches(Path.of(prefix)) || (!pattern.startsWith("/") && matcher.matches(Path.of(segment))))
                    return true;
            }
        }
        return false;
    }

    Map<String, Entry> live() {
        Map<String, Entry> result = new HashMap<>();
        for (Entry e : entries)
            if (!e.deleted)
                result.put(e.path, e);
        return result;
    }

    // ---- content

    byte[] readDisk(String rel) throws PlasticException {
        try {
            return Files.readAllBytes(abs(rel).toPath());
        } catch (IOException e) {
            throw new PlasticException("Cannot read " + abs(rel) + ": " + e.getMessage());
        }
    }

    /** True when a loaded file differs on disk from its base revision. */
    boolean changed(Entry e) {
        if (e.dir || e.blob == null)
            return false;
        File file = abs(e.path);
        if (!file.isFile())
            return false;
        long length = file.length(), modified = file.lastModified();
        // A rewrite within one tick of the file system's clock keeps the time stamp: recent files are read.
        boolean recent = System.currentTimeMillis() - modified < 2000;
        if (!recent && length == e.size && modified == e.mtime)
            return false;
        if (!recent && length == e.seenSize && modified == e.seenMtime)
            return e.seenChanged;
        try {
            e.seenChanged = !Repo.hash(Files.readAllBytes(file.toPath())).equals(e.blob);
        } catch (IOException ex) {
            e.seenChanged = true;
        }
        e.seenSize = length;
        e.seenMtime = modified;
        return e.seenChanged;
    }

    void writeDisk(Entry e, byte[] content) throws PlasticException {
        File file = abs(e.path);
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), content);
        } catch (IOException ex) {
            throw new PlasticException("Cannot write " + file + ": " + ex.getMessage());
        }
        e.size = file.length();
        e.mtime = file.lastModified();
    }

    static void deleteDisk(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteDisk(child);
        file.delete();
    }

    // ---- status

    public synchronized int status(String path) {
        String rel = rel(path);
        return rel == null ? NOT_IN_WK : status(rel, live());
    }

    private int status(String rel, Map<String, Entry> live) {
        if (rel.isEmpty())
            return CHECKIN;
        if (inMetadata(rel))
            return IGNORED;
        Entry e = live.get(rel);
        boolean onDisk = abs(rel).exists();
        if (e != null) {
            if (e.added)
                return onDisk ? ADDED : ADDED_NOT_ON_DISK;
            if (e.co)
                return onDisk ? CHECKOUT : CHECKOUT_NOT_ON_DISK;
            if (!onDisk)
                return CHECKIN_NOT_ON_DISK;
            return changed(e) ? CHANGED : CHECKIN;
        }
        if (!onDisk)
            return NOT_ON_DISK;
        return ignored(rel) ? IGNORED : PRIVATE;
    }

    /** Status of a path and everything below it, keyed by File. */
    public synchronized Map<File, InternalStatus> statuses(String path) throws PlasticException {
        String rel = rel(path);
        if (rel == null)
            throw new PlasticException("The path " + path + " is not in a workspace");
        Map<String, Entry> live = live();
        Map<File, InternalStatus> result = new LinkedHashMap<>();
        Set<String> seen = new LinkedHashSet<>();
        walk(rel, seen, true);
        for (Entry e : entries)
            if (!e.deleted && isUnder(e.path, rel))
                seen.add(e.path);
        for (String item : seen)
            result.put(abs(item), new InternalStatus(status(item, live)));
        return result;
    }

    /** Collects the paths on disk at and below rel, leaving out the metadata folder. */
    private void walk(String rel, Set<String> into, boolean stopAtIgnored) {
        File file = abs(rel);
        if (!file.exists() || inMetadata(rel))
            return;
        into.add(rel);
        if (stopAtIgnored && ignored(rel))
            return;
        String[] names = file.list();
        if (names == null)
            return;
        java.util.Arrays.sort(names);
        for (String child : names)
            walk(rel.isEmpty() ? child : rel + "/" + child, into, stopAtIgnored);
    }

    // ---- changes

    public synchronized List<ChangeInfo> changes(String path) throws PlasticException {
        String rel = rel(path);
        if (rel == null)
            throw new PlasticException("The path " + path + " is not in a workspace");
        List<ChangeInfo> result = new ArrayList<>();
        Map<String, Entry> live = live();
        for (Entry e : entries) {
            // An item moved out of the path is still a change of it (its "before" side).
            if (e.dir || !isUnder(e.path, rel) && !(e.moved() && isUnder(e.basePath, rel)))
                continue;
            String at = abs(e.path).getPath();
            if (e.deleted)
                result.add(new ChangeInfo(ChangeTypes.DELETED, at, e.revId));
            else if (e.added)
                result.add(new ChangeInfo(ChangeTypes.ADDED, at, -1));
            else if (!abs(e.path).exists())
                result.add(new ChangeInfo(ChangeTypes.LOCALLY_DELETED, at, e.revId));
            else {
                int types = (e.moved() ? ChangeTypes.MOVED : 0) | (e.co ? ChangeTypes.CHECKED_OUT : changed(e) ? ChangeTypes.CHANGED : 0);
                if (e.moved())
                    result.add(new MovedChangeInfo(types, abs(e.basePath).getPath(), at, e.revId));
                else if (types != 0)
                    result.add(new ChangeInfo(types, at, e.revId));
            }
        }
        Set<String> onDisk = new LinkedHashSet<>();
        walk(rel, onDisk, true);
        for (String item : onDisk) {
            if (item.isEmpty() || live.containsKey(item))
                continue;
            if (ignored(item)) {
                if (!ignored(parent(item)) || live.containsKey(parent(item)))
                    result.add(new ChangeInfo(ChangeTypes.IGNORED, abs(item).getPath(), -1));
            } else if (abs(item).isFile())
                result.add(new ChangeInfo(ChangeTypes.PRIVATE, abs(item).getPath(), -1));
        }
        return result;
    }

    public synchronized List<MovedChangeInfo> movedChanges() {
        List<MovedChangeInfo> result = new ArrayList<>();
        for (Entry e : entries)
            if (!e.deleted && !e.added && e.moved())
                result.add(new MovedChangeInfo(ChangeTypes.MOVED, abs(e.basePath).getPath(), abs(e.path).getPath(), e.revId));
        return result;
    }

    // ---- pending changes

    private Entry newEntry(String rel, boolean dir) {
        Entry e = new Entry();
        e.path = e.basePath = rel;
        e.dir = dir;
        e.added = true;
        entries.add(e);
        return e;
    }

    private void addParents(String rel, Map<String, Entry> live) {
        List<String> missing = new ArrayList<>();
        for (String p = parent(rel); !p.isEmpty() && !live.containsKey(p); p = parent(p))
            missing.add(0, p);
        for (String p : missing)
            live.put(p, newEntry(p, true));
    }

    public synchronized void add(String path, boolean recursive) throws PlasticException {
        String rel = rel(path);
        if (rel == null)
            throw new PlasticException("The path " + path + " is not in a workspace");
        if (rel.isEmpty())
            return;
        if (inMetadata(rel) || !abs(rel).exists())
            throw new PlasticException("Cannot add " + path + ": it does not exist");
        Map<String, Entry> live = live();
        if (!live.containsKey(rel) && ignored(rel))
            return;
        addParents(rel, live);
        Set<String> items = new LinkedHashSet<>();
        if (recursive)
            walk(rel, items, true);
        else
            items.add(rel);
        for (String item : items)
            if (!live.containsKey(item) && !ignored(item))
                live.put(item, newEntry(item, abs(item).isDirectory()));
        save();
    }

    public synchronized void checkout(String path) throws PlasticException {
        String rel = rel(path);
        Entry e = rel == null ? null : live().get(rel);
        if (e == null)
            throw new PlasticException("The item " + path + " is not under version control");
        if (e.added || e.dir)
            return;
        e.co = true;
        abs(rel).setWritable(true);
        save();
    }

    public synchronized void remove(String path) throws PlasticException {
        String rel = rel(path);
        if (rel == null || rel.isEmpty())
            throw new PlasticException("Cannot delete " + path);
        if (live().get(rel) != null) {
            for (Entry e : new ArrayList<>(entries)) {
                if (e.deleted || !isUnder(e.path, rel))
                    continue;
                if (e.added)
                    entries.remove(e);
                else
                    e.deleted = true;
            }
        }
        deleteDisk(abs(rel));
        save();
    }

    /** Records a move; onDisk also moves the item on disk (the IDE moves it itself after asking for the move). */
    public synchronized void move(String srcPath, String dstPath, boolean onDisk) throws PlasticException {
        String src = rel(srcPath), dst = rel(dstPath);
        if (src == null || dst == null || src.isEmpty() || dst.isEmpty())
            throw new PlasticException("Cannot move " + srcPath + " to " + dstPath + ": both must be inside the workspace");
        Map<String, Entry> live = live();
        if (live.containsKey(dst) && !src.equals(dst))
            throw new PlasticException("Cannot move " + srcPath + ": " + dstPath + " already exists");
        File from = abs(src), to = abs(dst);
        if (onDisk && from.exists() && !to.exists()) {
            try {
                Files.createDirectories(to.getParentFile().toPath());
                Files.move(from.toPath(), to.toPath());
            } catch (IOException e) {
                throw new PlasticException("Cannot move " + srcPath + " to " + dstPath + ": " + e.getMessage());
            }
        }
        if (!live.containsKey(src))
            return;
        addParents(dst, live);
        for (Entry e : entries)
            if (!e.deleted && isUnder(e.path, src))
                e.path = dst + e.path.substring(src.length());
        save();
    }

    public synchronized void undo(String path) throws PlasticException {
        String rel = rel(path);
        if (rel == null)
            throw new PlasticException("The path " + path + " is not in a workspace");
        List<Entry> targets = new ArrayList<>();
        for (Entry e : entries)
            if (isUnder(e.path, rel))
                targets.add(e);
        targets.sort(Comparator.comparingInt(e -> e.basePath.length()));
        for (Entry e : targets) {
            if (e.added) {
                entries.remove(e);
                continue;
            }
            if (e.moved()) {
                File from = abs(e.path), to = abs(e.basePath);
                if (from.exists() && !to.exists()) {
                    try {
                        Files.createDirectories(to.getParentFile().toPath());
                        Files.move(from.toPath(), to.toPath());
                    } catch (IOException ex) {
                        throw new PlasticException("Cannot move " + from + " back to " + to + ": " + ex.getMessage());
                    }
                }
                e.path = e.basePath;
            }
            if (e.dir)
                abs(e.path).mkdirs();
            else if (e.deleted || e.co || !abs(e.path).isFile() || changed(e))
                writeDisk(e, repo().read(e.blob));
            e.co = e.deleted = false;
        }
        save();
    }

    public synchronized void undoUnchanged(String path, boolean recursive) throws PlasticException {
        String rel = rel(path);
        if (rel == null)
            return;
        for (Entry e : entries)
            if (e.co && !e.deleted && (recursive ? isUnder(e.path, rel) : e.path.equals(rel)) && abs(e.path).isFile() && !changed(e))
                e.co = false;
        save();
    }

    boolean pending(Entry e) {
        return e.added || e.deleted || e.co || e.moved() || (!e.dir && (!abs(e.path).exists() || changed(e)));
    }

    public synchronized boolean hasPendingChanges() {
        for (Entry e : entries)
            if (pending(e))
                return true;
        return false;
    }

    public synchronized String branchForCheckin() throws PlasticException {
        if (kind.equals("branch"))
            return object;
        Repo.Label label = repo().label(object);
        return label == null ? "/main" : repo().changeset(label.cs).branch;
    }

    /** Checks in the pending changes at and below the given paths as one new changeset. */
    public synchronized void checkin(List<File> items, String comment, Progress progress) throws PlasticException {
        Repo repo = repo();
        String branchName = branchForCheckin();
        Repo.Branch branch = repo.branch(branchName);
        if (branch == null)
            throw new PlasticException("The branch " + branchName + " does not exist");
        Map<Long, Repo.Item> head = repo.tree(branch.headCs);
        Map<String, Entry> live = live();
        Map<File, List<Entry>> byItem = new LinkedHashMap<>();
        Set<Entry> selected = new LinkedHashSet<>();
        for (File item : items) {
            String rel = rel(item.getPath());
            List<Entry> found = new ArrayList<>();
            if (rel != null)
                for (Entry e : entries)
                    if (isUnder(e.path, rel) && pending(e))
                        found.add(e);
            for (Entry e : new ArrayList<>(found))
                if (e.added || e.moved())
                    for (String p = parent(e.path); live.containsKey(p) && live.get(p).added; p = parent(p))
                        if (!found.contains(live.get(p)))
                            found.add(live.get(p));
            Entry outdated = null;
            for (Entry e : found) {
                Repo.Item current = e.itemId < 0 ? null : head.get(e.itemId);
                if (e.itemId >= 0 && !e.added && (current == null || current.revId != e.revId))
                    outdated = e;
            }
            if (outdated != null) {
                progress.error(item, new PlasticException("The item " + abs(outdated.path) + " changed on " + branchName
                        + " since it was loaded: update the workspace before checking it in"));
                continue;
            }
            if (found.isEmpty()) {
                progress.error(item, new PlasticException("The item " + item + " has no changes to check in"));
                continue;
            }
            byItem.put(item, found);
            selected.addAll(found);
        }
        Map<Long, Repo.Item> next = new LinkedHashMap<>(head);
        List<Repo.Item> added = new ArrayList<>();
        List<Entry> gone = new ArrayList<>();
        boolean changedTree = false;
        for (Entry e : selected) {
            if (e.deleted || (!e.dir && !abs(e.path).exists())) {
                gone.add(e);
                changedTree |= next.remove(e.itemId) != null;
                continue;
            }
            String blob = null;
            if (!e.dir) {
                byte[] content = readDisk(e.path);
                blob = Repo.hash(content);
                if (!blob.equals(e.blob) || e.added || e.moved())
                    blob = repo.insert(content);
            }
            if (e.added || e.moved() || (blob != null && !blob.equals(e.blob))) {
                Repo.Item item = new Repo.Item(e.itemId, -1, e.path, blob);
                if (e.itemId < 0)
                    added.add(item);
                else
                    next.put(e.itemId, item);
                changedTree = true;
            }
        }
        List<Repo.Item> tree = new ArrayList<>(next.values());
        tree.addAll(added);
        Set<String> paths = new java.util.HashSet<>();
        for (Repo.Item item : tree)
            if (!paths.add(item.path))
                throw new PlasticException("The item " + abs(item.path) + " already exists on " + branchName + ": update the workspace first");
        long newCs = -1;
        if (changedTree || mergeCs >= 0)
            newCs = repo.commit(branchName, branch.headCs, mergeCs, tree, comment);
        Map<Long, Repo.Item> result = newCs < 0 ? head : repo.tree(newCs);
        for (Entry e : selected) {
            if (gone.contains(e)) {
                entries.remove(e);
                continue;
            }
            Repo.Item item = e.itemId >= 0 ? result.get(e.itemId) : Repo.findByPath(result, e.path);
            if (item != null) {
                e.itemId = item.itemId;
                e.revId = item.revId;
                e.blob = item.blob;
            }
            e.basePath = e.path;
            e.co = e.added = e.deleted = false;
            if (!e.dir) {
                e.size = abs(e.path).length();
                e.mtime = abs(e.path).lastModified();
            }
        }
        if (newCs >= 0 && (cs == branch.headCs || cs < 0))
            cs = newCs;
        if (newCs >= 0)
            mergeCs = -1;
        save();
        for (File item : byItem.keySet())
            progress.success(item);
    }

    // ---- update and switch

    public synchronized long targetChangeset() throws PlasticException {
        Repo repo = repo();
        if (kind.equals("label")) {
            Repo.Label label = repo.label(object);
            if (label == null)
                throw new PlasticException("The label " + object + " does not exist");
            return label.cs;
        }
        Repo.Branch branch = repo.branch(object);
        if (branch == null)
            throw new PlasticException("The branch " + object + " does not exist");
        return branch.headCs;
    }

    /** Loads the selector's changeset; returns the items left alone because they are changed on disk. */
    public synchronized List<File> update(Progress progress) throws PlasticException {
        Repo repo = repo();
        long target = targetChangeset();
        Map<Long, Repo.Item> tree = repo.tree(target);
        List<File> notUpdated = new ArrayList<>();
        List<String> oldDirs = new ArrayList<>();
        Map<Long, Entry> byId = new HashMap<>();
        for (Entry e : new ArrayList<>(entries)) {
            if (e.itemId < 0)
                continue;
            byId.put(e.itemId, e);
            Repo.Item t = tree.get(e.itemId);
            if (t != null && t.revId == e.revId && t.path.equals(e.basePath))
                continue;
            if (pending(e)) {
                notUpdated.add(abs(e.path));
                continue;
            }
            File old = abs(e.path);
            progress.start(old);
            if (t == null) {
                entries.remove(e);
                if (e.dir)
                    oldDirs.add(e.path);
                else
                    old.delete();
            } else {
                if (e.dir && !t.path.equals(e.path))
                    oldDirs.add(e.path);
                else if (!e.dir && !t.path.equals(e.path))
                    old.delete();
                e.revId = t.revId;
                e.path = e.basePath = t.path;
                e.blob = t.blob;
                if (e.dir)
                    abs(e.path).mkdirs();
                else
                    writeDisk(e, repo.read(t.blob));
            }
            progress.success(old);
        }
        Map<String, Entry> live = live();
        List<Repo.Item> incoming = new ArrayList<>();
        for (Repo.Item t : tree.values())
            if (!byId.containsKey(t.itemId))
                incoming.add(t);
        incoming.sort(Comparator.comparing(t -> t.path));
        for (Repo.Item t : incoming) {
            File file = abs(t.path);
            if (live.containsKey(t.path) || (file.exists() && (t.isDir() != file.isDirectory()
                    || (!t.isDir() && !Repo.hash(readDisk(t.path)).equals(t.blob))))) {
                notUpdated.add(file);
                continue;
            }
            progress.start(file);
            Entry e = new Entry();
            e.itemId = t.itemId;
            e.revId = t.revId;
            e.path = e.basePath = t.path;
            e.blob = t.blob;
            e.dir = t.isDir();
            if (e.dir)
                file.mkdirs();
            else
                writeDisk(e, repo.read(t.blob));
            entries.add(e);
            live.put(e.path, e);
            progress.success(file);
        }
        oldDirs.sort(Comparator.comparingInt(String::length).reversed());
        for (String dir : oldDirs)
            if (!live.containsKey(dir))
                abs(dir).delete();
        cs = target;
        save();
        return notUpdated;
    }

    public synchronized List<File> switchTo(String newKind, String newObject) throws PlasticException {
        select(newKind, newObject);
        return update(new Progress(null, false));
    }

    /** Points the workspace at a branch or a label; its files change at the next update. */
    private void select(String newKind, String newObject) throws PlasticException {
        Repo repo = repo();
        if (newKind.equals("branch") ? repo.branch(newObject) == null : repo.label(newObject) == null)
            throw new PlasticException("The " + newKind + " " + newObject + " does not exist in repository " + repoName);
        kind = newKind;
        object = newObject;
        save();
    }

    public synchronized String selector() {
        return "repository \"" + repoName + "\"\n  path \"/\"\n    " + kind + " \"" + object + "\"\n";
    }

    public synchronized void setSelector(String text) throws PlasticException {
        java.util.regex.Matcher repository = java.util.regex.Pattern.compile("rep(?:ository)?\\s+\"([^\"]*)\"").matcher(text == null ? "" : text);
        java.util.regex.Matcher object = java.util.regex.Pattern.compile("\\b(branch|br|label|lb)\\s+\"([^\"]*)\"").matcher(text == null ? "" : text);
        if (!object.find())
            throw new PlasticException("The selector names no branch or label: write branch \"/main\" or label \"NAME\"");
        if (repository.find() && !repository.group(1).equals(repoName))
            throw new PlasticException("The workspace is bound to repository " + repoName + ", not " + repository.group(1));
        select(object.group(1).startsWith("b") ? "branch" : "label", object.group(2));
    }

    /** Rebinds the workspace to newPath; like move, it leaves the folder itself to the IDE, which moves it after asking. */
    public synchronized void moveTo(String newPath) throws PlasticException {
        File to = normalize(new File(newPath));
        if (to.exists())
            throw new PlasticException("Cannot move workspace to " + to + ": it already exists");
        Server.register(guid, name, to.getPath());
        synchronized (Workspace.class) {
            sCache.remove(root.getPath());
        }
    }

    // ---- revisions of workspace items

    /** The loaded entry at a path (also a deleted one), or null. */
    synchronized Entry entryAt(String path) {
        String rel = rel(path);
        if (rel == null)
            return null;
        Entry deleted = null;
        for (Entry e : entries) {
            if (e.path.equals(rel) && !e.deleted)
                return e;
            if (e.path.equals(rel))
                deleted = e;
        }
        return deleted;
    }

    public synchronized long itemIdAt(String path) {
        Entry e = entryAt(path);
        return e == null ? -1 : e.itemId;
    }

    /** The revision the item at a path is on; revId -1 (parent = its base) when it is changed locally. */
    public synchronized InternalRevisionInfo revisionInfo(String path) throws PlasticException {
        Entry e = entryAt(path);
        if (e == null || e.added)
            throw new PlasticException("The item " + path + " has no revision in the repository");
        Repo repo = repo();
        String itemPath = abs(e.path).getPath();
        if (!e.deleted && (e.co || e.moved() || changed(e)))
            return new InternalRevisionInfo(-1, e.revId, repo.getSpec(), itemPath, "br:" + branchForCheckin() + "#CO",
                    new Date(abs(e.path).lastModified()));
        return repo.revisionInfo(e.revId, itemPath);
    }

    /** The history of the item at a path, oldest first; a checked-out or changed item ends with its local revision. */
    public synchronized RevisionInfo[] history(String path) throws PlasticException {
        Entry e = entryAt(path);
        List<RevisionInfo> result = new ArrayList<>();
        if (e == null || e.itemId < 0)
            return new RevisionInfo[0];
        Repo repo = repo();
        String itemPath = abs(e.path).getPath();
        for (Repo.Revision rev : repo.revisionsOfItem(e.itemId)) {
            Repo.Changeset cs = repo.changeset(rev.cs);
            result.add(new RevisionInfo(String.valueOf(rev.id), itemPath + "#" + repo.revisionSpec(cs), repo.getSpec(),
                    "br:" + cs.branch, String.valueOf(cs.number), new Date(cs.time), cs.owner, cs.comment, false));
        }
        if (!e.deleted && (e.co || e.moved() || changed(e)))
            result.add(new RevisionInfo("-1", itemPath + "#br:" + branchForCheckin() + "#CO", repo.getSpec(),
                    "br:" + branchForCheckin(), "CO", new Date(abs(e.path).lastModified()), Server.getOwner(), "", true));
        return result.toArray(new RevisionInfo[0]);
    }

    /** One annotated line per line of a revision ("revid:N@spec") or of the file on disk at a path. */
    public synchronized List<AnnotatedLine> annotate(String spec) throws PlasticException {
        Repo repo = repo();
        List<AnnotatedLine> result = new ArrayList<>();
        Map<String, AnnotatedLine> known = new HashMap<>();
        if (spec.startsWith("revid:")) {
            Repo.Revision rev = repo.revision(Long.parseLong(spec.substring(6, spec.indexOf('@'))));
            RawText text = new RawText(repo.read(rev.blob));
            List<Repo.BlameLine> blame = repo.blame(rev.cs, rev.path);
            for (int i = 0; i < text.size(); i++)
                result.add(annotated(repo, blame.get(i), abs(rev.path).getPath(), text.getString(i), known));
            return result;
        }
        Entry e = entryAt(spec);
        RawText current = new RawText(readDisk(rel(spec)));
        AnnotatedLine local = new AnnotatedLine(new InternalRevisionInfo(-1, e == null ? -1 : e.revId, repo.getSpec(),
                abs(rel(spec)).getPath(), "br:" + branchForCheckin() + "#CO", new Date(abs(rel(spec)).lastModified())), Server.getOwner(), "");
        if (e == null || e.added || e.revId < 0) {
            for (int i = 0; i < current.size(); i++)
                result.add(new AnnotatedLine(local.getRevisionInfo(), local.getOwner(), current.getString(i)));
            return result;
        }
        Repo.Revision rev = repo.revision(e.revId);
        RawText base = new RawText(repo.read(rev.blob));
        List<Repo.BlameLine> blame = repo.blame(rev.cs, rev.path);
        EditList edits = new HistogramDiff().diff(RawTextComparator.DEFAULT, base, current);
        int edit = 0, offset = 0;
        for (int i = 0; i < current.size(); i++) {
            while (edit < edits.size() && edits.get(edit).getEndB() <= i) {
                offset += (edits.get(edit).getEndA() - edits.get(edit).getBeginA()) - (edits.get(edit).getEndB() - edits.get(edit).getBeginB());
                edit++;
            }
            if (edit < edits.size() && edits.get(edit).getBeginB() <= i)
                result.add(new AnnotatedLine(local.getRevisionInfo(), local.getOwner(), current.getString(i)));
            else
                result.add(annotated(repo, blame.get(i + offset), abs(e.path).getPath(), current.getString(i), known));
        }
        return result;
    }

    private AnnotatedLine annotated(Repo repo, Repo.BlameLine line, String itemPath, String text, Map<String, AnnotatedLine> known)
            throws PlasticException {
        AnnotatedLine origin = known.get(line.cs + ":" + line.path);
        if (origin == null) {
            Repo.Item item = Repo.findByPath(repo.tree(line.cs), line.path);
            Repo.Changeset cs = repo.changeset(line.cs);
            InternalRevisionInfo info = item != null ? repo.revisionInfo(item.revId, itemPath)
                    : new InternalRevisionInfo(-1, -1, repo.getSpec(), itemPath, repo.revisionSpec(cs), new Date(cs.time));
            origin = new AnnotatedLine(info, cs.owner, "");
            known.put(line.cs + ":" + line.path, origin);
        }
        return new AnnotatedLine(origin.getRevisionInfo(), origin.getOwner(), text);
    }
}
