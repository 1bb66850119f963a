// Stand-in for the client library: the command line of the client executable (bin/cm).
package com.codicesoftware.plastic.core;

import com.codicesoftware.plastic.commontypes.WorkspaceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClientMain {
    /**
     * The version command prints this fixed string, unlike the real client executable, which
     * reports the version of the build that is installed.
     */
    public static final String VERSION = "11.0.16.9901";

    private static final String USAGE = String.join("\n",
            "usage: cm COMMAND [ARGS]",
            "  version                          print the client version",
            "  checkconnection                  check that the server folder can be reached",
            "  mkrep NAME                       create a repository",
            "  lrep                             list the repositories",
            "  mkwk NAME PATH REPOSITORY        create a workspace and load /main",
            "  lwk                              list the workspaces of this user",
            "  mkbr PARENT NAME [COMMENT] WKPATH  create a child branch",
            "  mklb NAME CHANGESET REPOSITORY   create a label",
            "  add [-R] PATH...                 add items",
            "  ci -c COMMENT PATH...            check in the pending changes of items",
            "  update PATH                      update the workspace at PATH",
            "  switch PATH br|lb NAME           switch the workspace at PATH to a branch or label",
            "  status PATH                      print the status code of every item at and below PATH");

    public static void main(String[] args) {
        try {
            System.exit(run(args));
        } catch (PlasticException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }

    static int run(String[] args) throws PlasticException {
        if (args.length == 0) {
            System.out.println(USAGE);
            return 1;
        }
        List<String> rest = new ArrayList<>(Arrays.asList(args).subList(1, args.length));
        switch (args[0]) {
            case "version":
                System.out.println(VERSION);
                return 0;
            case "checkconnection":
                Server.getRepositoryNames();
                System.out.println("OK: connected to " + Server.NAME + " at " + Server.getRoot());
                return 0;
            case "mkrep":
                System.out.println("Created repository " + Server.createRepository(rest.get(0)).getSpec());
                return 0;
            case "lrep":
                for (String name : Server.getRepositoryNames())
                    System.out.println(name + "@" + Server.NAME);
                return 0;
            case "mkwk":
                Workspace.create(rest.get(0), new File(rest.get(1)), rest.get(2));
                System.out.println("Created workspace " + rest.get(0));
                return 0;
            case "lwk":
                for (WorkspaceInfo info : Server.getLocalWorkspaces())
                    System.out.println(info.getName() + " " + info.getClientPath());
                return 0;
            case "mkbr":
                Workspace.get(rest.get(rest.size() - 1)).repo().createBranch(rest.get(0), rest.get(1), rest.size() > 3 ? rest.get(2) : "");
                return 0;
            case "mklb":
                Server.getRepository(rest.get(2)).createLabel(rest.get(0), Long.parseLong(rest.get(1)), "");
                return 0;
            case "add": {
                boolean recursive = rest.remove("-R");
                for (String path : rest)
                    Workspace.get(path).add(path, recursive);
                return 0;
            }
            case "ci": {
                String comment = "";
                int c = rest.indexOf("-c");
                if (c >= 0) {
                    comment = rest.get(c + 1);
                    rest.remove(c + 1);
                    rest.remove(c);
                }
                PlasticCommand cmd = new PlasticCommand(PlasticCommand.CHECKIN, rest.stream().map(File::new).toArray(File[]::new), null);
                cmd.setComments(comment);
                PlasticShell.execute(cmd);
                return 0;
            }
            case "update":
                for (File file : Workspace.get(rest.get(0)).update(new Progress(null, false)))
                    System.out.println("Not updated (changed on disk): " + file);
                return 0;
            case "switch":
                // Here the workspace path, a word starting with b for branch (anything else means
                // label) and a bare name are separate arguments, unlike the real client's switch
                // command, which takes one object spec such as br:/main.
                Workspace.get(rest.get(0)).switchTo(rest.get(1).startsWith("b") ? "branch" : "label", rest.get(2));
                return 0;
            case "status":
                Workspace.get(rest.get(0)).statuses(rest.get(0)).forEach((file, status) -> System.out.println(status + " " + file));
                return 0;
            default:
                System.out.println(USAGE);
                return 1;
        }
    }
}
