/*
 * Works out one file's version-control status as an int code and offers yes/no queries that decide
 * which actions apply to it. calculateFStat picks the source of the status. When the project's
 * settings are disabled, the status comes from the IDE's ChangeListManager. Otherwise it is read
 * from a shared static cache of server statuses, with a fallback to a STATUS command for the
 * single file. enabledCache fills that cache with one recursive STATUS call and schedules its own
 * clearing, and disabledCache empties it, so callers must call enabledCache before a batch of
 * calculateFStat calls to get cache hits; all access to the cache and its alarm goes through
 * mLock.
 */
package com.zenbevio.versioncontrol.intellij.plastic;

import com.codicesoftware.plastic.commontypes.InternalStatus;
import com.codicesoftware.plastic.core.PlasticCommand;
import com.codicesoftware.plastic.core.PlasticConnectionException;
import com.codicesoftware.plastic.core.PlasticShell;
import com.codicesoftware.plastic.core.parsers.GetStatusWithRevInfoParser;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Alarm;
import com.zenbevio.versioncontrol.application.PlasticVcs;
import com.zenbevio.versioncontrol.plastic.PlasticSettings;

import java.io.File;
import java.util.Map;

/**
 * Class that represents plastic file status.
 * Examples of file status are PRIVATE, CHECKEDIN, CHECKEDOUT
 */
public final class FStat {

    /**
     * Starts as UNKNOWN and is overwritten by whichever parse path runs; it stays UNKNOWN when
     * offline parsing returns early.
     */
    private int mStatus = STATUS_UNKNOWN;

    /**
     * Codes stored in mStatus; the predicate methods below group them, e.g. CHECKOUT and
     * CHECKOUT_NOT_ON_DISK both count as checked out.
     */
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_PRIVATE = 1;
    public static final int STATUS_CHECKIN_NOT_ON_DISK = 2;
    public static final int STATUS_CHECKIN = 3;
    public static final int STATUS_CHECKOUT_NOT_ON_DISK = 4;
    public static final int STATUS_CHECKOUT = 5;
    public static final int STATUS_ADDED = 6;
    public static final int STATUS_CHANGED = 7;
    public static final int STATUS_IGNORED = 8;
    public static final int STATUS_NOT_IN_WK = 9;
    public static final int STATUS_NOT_ON_DISK = 10;
    public static final int STATUS_ADDED_NOT_ON_DISK = 11;

    /**
     * Wall-clock milliseconds taken when the instance is built, which is when its status was
     * computed.
     */
    public long statTime = System.currentTimeMillis();

    /**
     * Shared map read with File keys and InternalStatus values, filled by enabledCache; null means
     * no cache is loaded, so each lookup goes to the server.
     */
    private static Map mCache = null;
    private static final Object mLock = new Object();
    /**
     * Lifetime of a filled cache in milliseconds (120000 ms is 2 minutes), used as the Alarm delay
     * before disabledCache runs.
     */
    private static final int CACHE_MAX_TIME = 120000;

    /**
     * Pending timer that clears the cache; kept so disabledCache can dispose it when the cache is
     * cleared.
     */
    private static Alarm mGarbageAlarmCache;

    /**
     * Instances come only from the static factories, which set mStatus.
     */
    private FStat() {}

    /**
     * Used when the IDE already reports the file as ignored, so no IDE or server lookup is made.
     */
    public static FStat createIgnoredFStat() {
        FStat result = new FStat();
        result.mStatus = STATUS_IGNORED;
        return result;
    }

    /**
     * Example: with settings disabled, a file the IDE reports as MODIFIED yields STATUS_CHECKOUT
     * without contacting the server.
     */
    public static FStat calculateFStat(PlasticFile fromFile, Project project) {
        FStat result = new FStat();

        if (!PlasticSettings.getSettings(project).isEnabled()) {
            result.parseOffLineStatus(fromFile, project);
        } else {
            result.parseFStat(fromFile, project);
        }

        return result;
    }

    /**
     * Leaves mStatus at UNKNOWN when there is no file, or when the PlasticFile was built from a
     * path that has no VirtualFile.
     */
    private void parseOffLineStatus(PlasticFile fromFile, Project project) {
        if (fromFile == null) {
            return;
        }

        VirtualFile vFile = fromFile.getVirtualFile();
        if (vFile == null) {
            return;
        }

        FileStatus ideaStatus = ChangeListManager.getInstance(project).getStatus(vFile);
        parseChangeListStatus(ideaStatus, project, vFile);
    }

    /**
     * IDE status UNKNOWN, meaning unversioned, becomes PRIVATE; MODIFIED becomes CHECKOUT; ADDED
     * stays ADDED. Every other IDE status ends as UNKNOWN.
     */
    private void parseChangeListStatus(FileStatus ideaStatus, Project project, VirtualFile vFile) {
        if (ideaStatus == FileStatus.UNKNOWN) {
            mStatus = STATUS_PRIVATE;
            return;
        }

        if (ideaStatus == FileStatus.MODIFIED) {
            mStatus = STATUS_CHECKOUT;
            return;
        }

        if (ideaStatus == FileStatus.ADDED) {
            mStatus = STATUS_ADDED;
            return;
        }

        // NOT_CHANGED alone is not enough: the file must belong to this project's PlasticVcs,
        // otherwise it falls through to UNKNOWN.
        if (ideaStatus == FileStatus.NOT_CHANGED) {
            AbstractVcs vcs = ProjectLevelVcsManager.getInstance(project).getVcsFor(vFile);
            if (vcs == PlasticVcs.getInstance(project)) {
                mStatus = STATUS_CHECKIN;
                return;
            }
        }

        mStatus = STATUS_UNKNOWN;
    }

    /**
     * The finally block always sets mStatus, even after the early returns inside the try: a null
     * or failed lookup passes -1, which parseStatus maps to UNKNOWN.
     */
    private void parseFStat(PlasticFile fromFile, Project project) {
        InternalStatus internalStatus = null;
        try {
            if (fromFile == null) {
                return;
            }

            File[] files = new File[1];
            files[0] = new File(fromFile.getLocalPath());
            if (files[0] == null) {
                return;
            }

            internalStatus = getStatusFromCache(files[0]);

            // A cache miss, or a cached entry whose status is -1, triggers a STATUS command for
            // just this file, and the parser's InternalStatus replaces the cached value.
            if (internalStatus == null || internalStatus.getStatus() == -1) {
                PlasticCommand cmd = new PlasticCommand(PlasticCommand.STATUS, files[0].getPath(), files, null);
                PlasticShell.execute(cmd);
                internalStatus = ((GetStatusWithRevInfoParser) cmd.getParser()).getInternalStatus();
            }
        } catch (PlasticConnectionException e) {
            // Connection failures are reported to PlasticVcs before falling back to UNKNOWN; any
            // other exception just yields UNKNOWN.
            PlasticVcs vcs = PlasticVcs.getInstance(project);
            vcs.onConnectionError(e);
            internalStatus = null;
        } catch (Exception ignored) {
            internalStatus = null;
        } finally {
            if (internalStatus == null) {
                parseStatus(-1);
            } else {
                parseStatus(internalStatus.getStatus());
            }
        }
    }

    /**
     * Returns null both when no cache is loaded and when the file has no entry, and the caller
     * queries the server in either case. Keys match by File.equals, so the path must be spelled
     * the same way as in the cache.
     */
    private InternalStatus getStatusFromCache(File file) {
        synchronized (mLock) {
            if (mCache == null) {
                return null;
            }

            if (!mCache.containsKey(file)) {
                return null;
            }

            return (InternalStatus) mCache.get(file);
        }
    }

    /**
     * Clears any previous cache first, so a second call replaces the cache rather than merging
     * into it, and with settings disabled it stops there. On success the map and a new
     * pooled-thread Alarm are installed under mLock, and after CACHE_MAX_TIME the alarm calls
     * disabledCache. On failure the cache is cleared again and the error rethrown: connection
     * errors as CancelOperationException after notifying PlasticVcs, anything else as VcsException
     * carrying the original message.
     */
    public static void enabledCache(Project project, String basePath) throws VcsException {
        disabledCache();

        if (!PlasticSettings.getSettings(project).isEnabled()) {
            return;
        }

        try {
            // query the status of the given path and all its children,
            // so all the cached files can access their status.
            PlasticCommand cmd = new PlasticCommand(PlasticCommand.STATUS, basePath, new String[] { basePath, "-R" });
            PlasticShell.execute(cmd);

            synchronized (mLock) {
                mCache = ((GetStatusWithRevInfoParser) cmd.getParser()).getItemsStatuses();
                // The parent disposable does nothing, so the alarm is released only through
                // disabledCache, which disposes it.
                mGarbageAlarmCache = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, new Disposable() {
                    @Override
                    public void dispose() {}
                });
                mGarbageAlarmCache.addRequest(new Runnable() {
                    public void run() {
                        disabledCache();
                    }
                }, CACHE_MAX_TIME);
            }
        } catch (PlasticConnectionException e) {
            PlasticVcs vcs = PlasticVcs.getInstance(project);
            vcs.onConnectionError(e);
            disabledCache();
            throw new CancelOperationException(e.getMessage());
        } catch (Exception ex) {
            disabledCache();
            throw new VcsException(ex.getMessage());
        }
    }

    /**
     * Can be called repeatedly: with no alarm it only nulls the map. It also runs from the alarm's
     * own request once CACHE_MAX_TIME has passed.
     */
    public static void disabledCache() {
        synchronized (mLock) {
            mCache = null;
            if (mGarbageAlarmCache == null) {
                return;
            }

            Disposer.dispose(mGarbageAlarmCache);
            mGarbageAlarmCache = null;
        }
    }

    // maps the status flags returned by the parser to the FStat status values
    private void parseStatus(int retVal) {
        // Only these exact values match; a combined value such as 3, or the -1 sentinel, falls to
        // default and gives UNKNOWN.
        switch (retVal) {
            case 0:
                mStatus = STATUS_PRIVATE;
                return;
            case 1:
                mStatus = STATUS_CHECKIN;
                return;
            case 2:
                mStatus = STATUS_CHECKOUT;
                return;
            case 4:
                mStatus = STATUS_NOT_IN_WK;
                return;
            case 8:
                mStatus = STATUS_ADDED;
                return;
            case 16:
                mStatus = STATUS_CHANGED;
                return;
            case 32:
                mStatus = STATUS_IGNORED;
                return;
            case 64:
                mStatus = STATUS_NOT_ON_DISK;
                return;
            case 128:
                mStatus = STATUS_ADDED_NOT_ON_DISK;
                return;
            case 256:
                mStatus = STATUS_CHECKIN_NOT_ON_DISK;
                return;
            case 512:
                mStatus = STATUS_CHECKOUT_NOT_ON_DISK;
                return;
            default:
                mStatus = STATUS_UNKNOWN;
                return;
        }
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * ADDED, CHANGED and every CHECKIN/CHECKOUT variant count as controlled, including
     * ADDED_NOT_ON_DISK, while NOT_ON_DISK does not.
     */
    public boolean isControlled() {
        return !(mStatus == STATUS_PRIVATE || mStatus == STATUS_UNKNOWN || mStatus == STATUS_IGNORED || mStatus == STATUS_NOT_IN_WK || mStatus == STATUS_NOT_ON_DISK);
    }

    public boolean isIgnored() {
        return mStatus == STATUS_IGNORED;
    }

    public boolean isCheckedOut() {
        return mStatus == STATUS_CHECKOUT || mStatus == STATUS_CHECKOUT_NOT_ON_DISK;
    }

    public boolean isChanged() {
        return mStatus == STATUS_CHANGED;
    }

    /**
     * Checkout is offered only from a checked-in or changed state; a file that is already checked
     * out, added or private returns false.
     */
    public boolean allowCheckout() {
        return mStatus == STATUS_CHECKIN || mStatus == STATUS_CHANGED;
    }

    public boolean allowAdd() {
        return mStatus == STATUS_PRIVATE;
    }

    public boolean isCheckedIn() {
        return mStatus == STATUS_CHECKIN || mStatus == STATUS_CHECKIN_NOT_ON_DISK;
    }
}
