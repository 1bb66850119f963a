// Stand-in for the client library: the server, a folder of repositories named by the setting plastic.server.root (or PLASTIC_SERVER_ROOT).
package com.codicesoftware.plastic.core;

import com.codicesoftware.plastic.commontypes.WorkspaceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class Server {
    public static final String ROOT_PROPERTY = "plastic.server.root";
    public static final String ROOT_ENVIRONMENT = "PLASTIC_SERVER_ROOT";
    public static final String NAME = "localhost:8087";

    private static final Map<String, Repo> sRepos = new HashMap<>();

    public static File getRoot() throws PlasticConnectionException {
        String root = System.getProperty(ROOT_PROPERTY);
        if (root == null || root.isEmpty())
            root = System.getenv(ROOT_ENVIRONMENT);
        if (root == null || root.isEmpty())
            throw new PlasticConnectionException("No server: set " + ROOT_PROPERTY + " or " + ROOT_ENVIRONMENT + " to the server folder");
        File dir = new File(root).getAbsoluteFile();
        if (!dir.isDirectory() || !dir.canRead() || !dir.canWrite())
            throw new PlasticConnectionException("Cannot connect to server " + NAME + ": folder " + dir + " is missing or unreadable");
        return dir;
    }

    public static String getOwner() {
        return System.getProperty("user.name", "user");
    }

    public static List<String> getRepositoryNames() throws PlasticException {
        List<String> names = new ArrayList<>();
        File[] dirs = new File(getRoot(), "repositories").listFiles();
        if (dirs != null)
            for (File dir : dirs)
                if (new File(dir, Repo.META_FILE).isFile())
                    names.add(dir.getName());
        names.sort(null);
        return names;
    }

    public static synchronized Repo getRepository(String name) throws PlasticException {
        File dir = new File(new File(getRoot(), "repositories"), name);
        Repo repo = sRepos.get(dir.getPath());
        if (repo == null) {
            if (!new File(dir, Repo.META_FILE).isFile())
                throw new PlasticException("The repository '" + name + "' does not exist on server " + NAME);
            repo = new Repo(name, dir);
            sRepos.put(dir.getPath(), repo);
        }
        return repo;
    }

    /** Repository from a spec "name@server" or a bare name; every server name maps to this one folder. */
    public static Repo getRepositoryBySpec(String spec) throws PlasticException {
        if (spec == null)
            throw new PlasticException("No repository given");
        int at = spec.indexOf('@');
        return getRepository(at < 0 ? spec : spec.substring(0, at));
    }

    public static synchronized Repo createRepository(String name) throws PlasticException {
        if (name == null || !name.matches("[A-Za-z0-9_.-]+"))
            throw new PlasticException("Invalid repository name: " + name);
        File dir = new File(new File(getRoot(), "repositories"), name);
        if (dir.exists())
            throw new PlasticException("The repository '" + name + "' already exists");
        Repo.create(name, dir);
        return getRepository(name);
    }

    public static synchronized void reset() {
        for (Repo repo : sRepos.values())
            repo.close();
        sRepos.clear();
        Workspace.clearCache();
    }

    // Workspaces of this user: guid=name|path
    private static File registryFile() throws PlasticException {
        return new File(getRoot(), "workspaces-" + getOwner().replaceAll("[^A-Za-z0-9_.-]", "_") + ".properties");
    }

    static synchronized Map<String, String[]> readRegistry() throws PlasticException {
        Properties props = load(registryFile());
        Map<String, String[]> result = new TreeMap<>();
        for (String guid : props.stringPropertyNames())
            result.put(guid, props.getProperty(guid).split("\\|", 2));
        return result;
    }

    static synchronized void register(String guid, String name, String path) throws PlasticException {
        File file = registryFile();
        Properties props = load(file);
        if (path == null)
            props.remove(guid);
        else
            props.setProperty(guid, name + "|" + path);
        store(props, file);
    }

    public static WorkspaceInfo[] getLocalWorkspaces() throws PlasticException {
        List<WorkspaceInfo> result = new ArrayList<>();
        for (Map.Entry<String, String[]> entry : readRegistry().entrySet())
            result.add(new WorkspaceInfo(entry.getValue()[0], entry.getValue()[1], entry.getKey()));
        result.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return result.toArray(new WorkspaceInfo[0]);
    }

    static Properties load(File file) throws PlasticException {
        Properties props = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                throw new PlasticException("Cannot read " + file + ": " + e.getMessage());
            }
        }
        return props;
    }

    static void store(Properties props, File file) throws PlasticException {
        File temp = new File(file.getPath() + ".tmp");
        try {
            try (OutputStream out = new FileOutputStream(temp)) {
                props.store(out, null);
            }
            java.nio.file.Files.move(temp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new PlasticException("Cannot write " + file + ": " + e.getMessage());
        }
    }
}
