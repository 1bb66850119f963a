// Stand-in for the client library: a numbered command run by PlasticShell (0 controlled?, 1 add, 2 checkin, 3 checkout, 7 diff, 10 move, 11 remove, 36 undo unchanged, 40 status, 57 moved changes, 78 undo).
package com.codicesoftware.plastic.core;

import com.codicesoftware.plastic.core.parsers.Parser;

import java.io.File;

public class PlasticCommand {
    public static final int CONTROLLED = 0, ADD = 1, CHECKIN = 2, CHECKOUT = 3, DIFF = 7, MOVE = 10, REMOVE = 11,
            UNDO_UNCHANGED = 36, STATUS = 40, MOVED_CHANGES = 57, UNDO = 78;

    private final int mId;
    private final String mExecutionPath;
    private final File[] mItems;
    private String[] mParameters;
    private String mComments;
    private INotifier mNotifier;
    private boolean mBlockExecution;
    private boolean mCancelOnError = true;
    private Parser mParser = new Parser();

    public PlasticCommand(int id) {
        this(id, null, null, null);
    }

    public PlasticCommand(int id, String[] args) {
        this(id, null, null, args);
    }

    public PlasticCommand(int id, String executionPath, String[] args) {
        this(id, executionPath, null, args);
    }

    public PlasticCommand(int id, File[] items, String[] params) {
        this(id, null, items, params);
    }

    public PlasticCommand(int id, String executionPath, File[] items, String[] params) {
        mId = id;
        mExecutionPath = executionPath;
        mItems = items == null ? new File[0] : items;
        mParameters = params == null ? new String[0] : params;
    }

    public int getId() {
        return mId;
    }

    public String getExecutionPath() {
        return mExecutionPath;
    }

    public File[] getItems() {
        return mItems;
    }

    public String[] getParameters() {
        return mParameters;
    }

    public boolean hasParameter(String parameter) {
        for (String p : mParameters)
            if (parameter.equals(p))
                return true;
        return false;
    }

    public void setParameters(String[] parameters) {
        mParameters = parameters == null ? new String[0] : parameters;
    }

    public String getComments() {
        return mComments;
    }

    public void setComments(String comments) {
        mComments = comments;
    }

    public INotifier getNotifier() {
        return mNotifier;
    }

    public void setNotifier(INotifier notifier) {
        mNotifier = notifier;
    }

    public boolean isBlockExecution() {
        return mBlockExecution;
    }

    public void setBlockExecution(boolean blockExecution) {
        mBlockExecution = blockExecution;
    }

    public boolean isCancelOnError() {
        return mCancelOnError;
    }

    public void setCancelOnError(boolean cancelOnError) {
        mCancelOnError = cancelOnError;
    }

    public Parser getParser() {
        return mParser;
    }

    public void setParser(Parser parser) {
        mParser = parser;
    }
}
