/*
 * Groups absolute paths by file length. cleanHashMap then drops every size with fewer than two
 * paths, leaving only sizes shared by several files. Content hashes are computed on demand by
 * getHash and cached per path in a concurrent map.
 */
package utils.CCGroups;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import utils.Basics;

/* Duplicate candidates: files of the same size, told apart by the hash of their content. */
public class DupCC {
    public static HashMap<Long, List<String>> dup = new HashMap<>();
    private static final Map<String, String> hashes = new ConcurrentHashMap<>();

    public static synchronized void addFile(File file) {
        List<String> paths = dup.computeIfAbsent(file.length(), k -> new ArrayList<>());
        // The same path added twice is kept once.
        if (!paths.contains(file.getAbsolutePath())) paths.add(file.getAbsolutePath());
    }

    public static synchronized void cleanHashMap() {
        dup.values().removeIf(paths -> paths == null || paths.size() < 2);
    }

    public static void addHash(File file) {
        try {
            // On failure the error is only logged and nothing is cached for the path.
            hashes.put(file.getAbsolutePath(), Basics.checksum(file.getAbsolutePath(), MessageDigest.getInstance("MD5")));
        } catch (Exception e) {
            System.out.println("[DUP HASH]: " + e.getMessage() + " " + e.getCause());
        }
    }

    public static String getHash(File file) {
        if (!hashes.containsKey(file.getAbsolutePath())) addHash(file);
        // Returns "-" when hashing failed. Since nothing was stored, the next call tries again.
        return hashes.getOrDefault(file.getAbsolutePath(), "-");
    }
}
