/*
 * Reloads the firewall's rules whenever the main rules file changes, and also the rules directory
 * when the firewall has one. start builds a watcher for the rules file and, if a directory exists,
 * a directory watcher limited by a file filter. It registers this object as the only listener of
 * each and then starts them all. Create, modify and delete events call back into fileChanged,
 * which asks the firewall to refresh its rules and logs, rather than propagates, any throwable.
 * stop halts every watcher and empties the set.
 */
package valvirel.core.jaf;

import drlvm.misc.LogCategory;
import drlvm.misc.VMLog;
import drlvm.unsafe.Inaccessible;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.jaf.util.DirWatcher;
import valvirel.core.jaf.util.FileEventListener;
import valvirel.core.jaf.util.SingleFileWatcher;
import valvirel.core.jaf.util.WatchedFileEvent;
import valvirel.core.jaf.util.Watcher;

@Inaccessible
public class RulesUpdaterService implements FileEventListener {

    private static final LogCategory LOG_CATEGORY = LogCategory.RULES_UPDATER_SERVICE;

    private final JavaApplicationFirewall jaf;
    private final Set<Watcher> watchers = new HashSet<Watcher>();

    public RulesUpdaterService(JavaApplicationFirewall jaf) {
        this.jaf = jaf;
    }

    @Override
    public void fileChanged(File file, WatchedFileEvent event) {
        // Any other event kind is ignored; each of these three triggers a full refresh rather than
        // a per-file update.
        if(event == WatchedFileEvent.CREATED
            || event == WatchedFileEvent.MODIFIED
            || event == WatchedFileEvent.DELETED) {

            refreshRulesSilently();
        }
    }

    public void start() {
        watchers.add(new SingleFileWatcher(
            new HashSet<FileEventListener>(Arrays.asList(this)),
            jaf.getRulesFile()
        ));

        final RulesDir rulesDir = jaf.getRulesDir();
        // No directory watcher is created when the firewall reports no rules directory, so only
        // the single rules file is watched.
        if(rulesDir != null) {

            watchers.add(new DirWatcher(
                new HashSet<FileEventListener>(Arrays.asList(this)),
                rulesDir.getDir(),
                DirWatcher.VALID_ARMR_FILES_FILTER
            ));
        }

        for(Watcher watcher : watchers) {
            watcher.startWatching();
        }
    }

    public void stop() {
        cleanUpWatchers();
    }

    private void cleanUpWatchers() {
        for(Watcher element : watchers) {
            element.stopWatching();
        }

        // Emptying the set after stopping means a later start begins fresh instead of restarting
        // stopped watchers alongside new ones.
        watchers.clear();
    }

    private void refreshRulesSilently() {
        // Catching Throwable keeps a failed refresh from propagating back into the watcher that
        // delivered the event; the error is only logged.
        try {
            jaf.refreshRules();
        } catch(Throwable e) { // silence all throwables, only log them
            VMLog.info(LOG_CATEGORY, "Unexpected exception:");
            VMLog.info(LOG_CATEGORY, e);
        }
    }
}
