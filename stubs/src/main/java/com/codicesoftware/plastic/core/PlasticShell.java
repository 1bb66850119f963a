// Stand-in for the client library: runs the numbered commands on workspaces and talks to the client executable for the settings checks.
package com.codicesoftware.plastic.core;

import com.codicesoftware.plastic.commontypes.InternalStatus;
import com.codicesoftware.plastic.core.parsers.ChangesParser;
import com.codicesoftware.plastic.core.parsers.GetStatusWithRevInfoParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PlasticShell {
    public static void execute(PlasticCommand cmd) throws PlasticException {
        Progress progress = new Progress(cmd.getNotifier(), cmd.isCancelOnError());
        File[] items = cmd.getItems().clone();
        String[] params = cmd.getParameters();
        switch (cmd.getId()) {
            case PlasticCommand.CONTROLLED: {
                Workspace workspace = items.length == 0 ? null : Workspace.find(items[0].getPath());
                int status = workspace == null ? Workspace.NOT_IN_WK : workspace.status(items[0].getPath());
                boolean controlled = status == 1 || status == 2 || status == 8 || status == 16 || status >= 128;
                cmd.getParser().setReturnValue(controlled ? 1 : 0);
                return;
            }
            case PlasticCommand.STATUS: {
                if (items.length > 0) {
                    Workspace workspace = Workspace.find(items[0].getPath());
                    int status = workspace == null ? Workspace.NOT_IN_WK : workspace.status(items[0].getPath());
                    cmd.setParser(new GetStatusWithRevInfoParser(new InternalStatus(status), null));
                } else {
                    String path = params.length > 0 ? params[0] : cmd.getExecutionPath();
                    Workspace workspace = Workspace.find(path);
                    Map<File, InternalStatus> statuses = new LinkedHashMap<>();
                    if (workspace == null)
                        statuses.put(new File(path).getAbsoluteFile(), new InternalStatus(Workspace.NOT_IN_WK));
                    else
                        statuses = workspace.statuses(path);
                    cmd.setParser(new GetStatusWithRevInfoParser(null, statuses));
                }
                return;
            }
            case PlasticCommand.MOVED_CHANGES: {
                Workspace workspace = Workspace.find(cmd.getExecutionPath());
                cmd.setParser(new ChangesParser(workspace == null ? new ArrayList<>() : workspace.movedChanges()));
                return;
            }
            case PlasticCommand.DIFF:
                if (params.length < 2)
                    throw new PlasticException("The diff needs two contributors");
                Contents.diff(Contents.resolve(params[0], params.length > 2 ? params[2] : params[1]),
                        Contents.resolve(params[1], params[1]), params[0], params[1]);
                return;
            case PlasticCommand.CHECKIN: {
                Map<Workspace, List<File>> byWorkspace = new LinkedHashMap<>();
                for (File item : items) {
                    progress.start(item);
                    Workspace workspace = Workspace.find(item.getPath());
                    if (workspace == null)
                        progress.error(item, new PlasticException("The item " + item + " is not in a workspace"));
                    else
                        byWorkspace.computeIfAbsent(workspace, w -> new ArrayList<>()).add(item);
                }
                for (Map.Entry<Workspace, List<File>> entry : byWorkspace.entrySet())
                    entry.getKey().checkin(entry.getValue(), cmd.getComments(), progress);
                progress.finish();
                return;
            }
            case PlasticCommand.MOVE:
            case PlasticCommand.REMOVE:
                items = new File[]{new File(params[0])};
                break;
            case PlasticCommand.ADD:
                Arrays.sort(items, Comparator.comparingInt(f -> f.getPath().length()));
                break;
            case PlasticCommand.CHECKOUT:
            case PlasticCommand.UNDO:
            case PlasticCommand.UNDO_UNCHANGED:
                break;
            default:
                throw new PlasticException("Unknown command " + cmd.getId());
        }
        boolean recursive = cmd.hasParameter("-R");
        for (File item : items) {
            if (progress.stopped())
                break;
            progress.start(item);
            try {
                Workspace workspace = Workspace.get(item.getPath());
                switch (cmd.getId()) {
                    case PlasticCommand.ADD: workspace.add(item.getPath(), recursive); break;
                    case PlasticCommand.CHECKOUT: workspace.checkout(item.getPath()); break;
                    case PlasticCommand.UNDO: workspace.undo(item.getPath()); break;
                    case PlasticCommand.UNDO_UNCHANGED: workspace.undoUnchanged(item.getPath(), recursive); break;
                    case PlasticCommand.MOVE: workspace.move(params[0], params[1], false); break;
                    default: workspace.remove(params[0]); break;
                }
                progress.success(item);
            } catch (PlasticException e) {
                progress.error(item, e);
            }
        }
        progress.finish();
    }

    /** Diffs two revision specs of the item at executionPath; the diff text goes to output and false is returned. */
    public static boolean simpleExecution(PlasticCommand cmd, String executionPath, ArrayList output) throws PlasticException {
        String[] params = cmd.getParameters();
        if (cmd.getId() != PlasticCommand.DIFF || params.length < 2)
            throw new PlasticException("Unsupported command " + cmd.getId());
        List<String> lines = Contents.diff(Contents.resolve(params[0], executionPath), Contents.resolve(params[1], executionPath),
                params[0], params[1]);
        if (lines.isEmpty())
            lines.add("No differences between " + params[0] + " and " + params[1]);
        output.addAll(lines);
        return false;
    }

    public static void endShell() {
        Server.reset();
    }

    public static void testConnection(String cmPath) throws PlasticException {
        String output = runClient(cmPath, "checkconnection");
        if (!output.startsWith("OK"))
            throw new PlasticConnectionException(output.trim());
    }

    public static void checkValidClientExecutable(String cmPath) throws PlasticException {
        String version = runClient(cmPath, "version").trim();
        if (!version.matches("\\d+(\\.\\d+)+"))
            throw new PlasticException(cmPath + " is not a valid client executable: it answered '" + version + "'");
    }

    /** Runs the client executable and returns what it printed; a failure to run it is a PlasticException. */
    public static String runClient(String cmPath, String... args) throws PlasticException {
        if (cmPath == null || cmPath.isEmpty())
            throw new PlasticException("No client executable given");
        List<String> command = new ArrayList<>();
        command.add(cmPath);
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        String root = System.getProperty(Server.ROOT_PROPERTY);
        if (root != null && !root.isEmpty())
            builder.environment().put(Server.ROOT_ENVIRONMENT, root);
        try {
            Process process = builder.start();
            byte[] output = process.getInputStream().readAllBytes();
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroy();
                throw new PlasticException(cmPath + " did not answer in time");
            }
            StringBuilder text = new StringBuilder();
            for (String line : new String(output, StandardCharsets.UTF_8).split("\n"))
                if (!line.startsWith("SLF4J"))
                    text.append(line).append('\n');
            return text.toString();
        } catch (IOException e) {
            throw new PlasticException("Cannot run the client executable " + cmPath + ": " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PlasticException("Interrupted while running " + cmPath);
        }
    }
}
