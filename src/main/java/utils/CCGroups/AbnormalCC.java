package utils.CCGroups;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/* Files the loader could not read normally: file path -> the codes of its problems (see ImportProblemsViewController). */
public class AbnormalCC {
    public static HashMap<String, List<Integer>> abnormal = new HashMap<>();

    /**
     * Synchronized because the map is a plain HashMap. Each code is kept once per absolute path,
     * in the order it was first reported.
     */
    public static synchronized void addToMap(File file, int code) {
        List<Integer> codes = abnormal.computeIfAbsent(file.getAbsolutePath(), k -> new ArrayList<>());
        if (!codes.contains(code)) codes.add(code);
    }
}
