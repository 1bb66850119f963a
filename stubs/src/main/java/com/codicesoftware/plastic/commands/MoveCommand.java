// Stand-in for the client library: builds the command that moves or renames an item.
package com.codicesoftware.plastic.commands;

import com.codicesoftware.plastic.core.PlasticCommand;

public class MoveCommand {
    private final PlasticCommand mCommand;

    public MoveCommand(String srcPath, String dstPath) {
        mCommand = new PlasticCommand(PlasticCommand.MOVE, new String[]{srcPath, dstPath});
        mCommand.setBlockExecution(true);
    }

    public PlasticCommand getCommand() {
        return mCommand;
    }
}
