package utils.CCGroups;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/* Files that failed to load in this session: the loader does not try them again. */
public class BannedCC {
    /**
     * A concurrent set, so loader threads add and check without locking. File equality compares
     * paths, so two spellings of one path count as different files.
     */
    private static final Set<File> banned = ConcurrentHashMap.newKeySet();

    public static void add(File file) {
        banned.add(file);
    }

    public static boolean isBanned(File file) {
        return banned.contains(file);
    }
}
