// Stand-in for the client library: builds the command that deletes an item (and the controlled items below it).
package com.codicesoftware.plastic.commands;

import com.codicesoftware.plastic.core.PlasticCommand;

public class RemoveCommand {
    private final PlasticCommand mCommand;

    public RemoveCommand(String path, boolean removeControlledChildren) {
        mCommand = new PlasticCommand(PlasticCommand.REMOVE, new String[]{path});
        mCommand.setBlockExecution(true);
    }

    public PlasticCommand getCommand() {
        return mCommand;
    }
}
