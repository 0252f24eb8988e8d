package utils;

/**
 * Holds the web addresses the program opens or requests: help pages per tab, the guide and project
 * pages, the language list, supporter lookups and the two version endpoints read by
 * VersionChecker. The fields are public and not final, so any code can reassign them at runtime.
 */
public class WebLinks {
    public static String help_home = "https://www.modmanager.example/S4MM/guide.html?step=TabHome";
    public static String help_folders = "https://www.modmanager.example/S4MM/guide.html?step=TabFolders";
    public static String help_categories = "https://www.modmanager.example/S4MM/guide.html?step=TabCategories";
    public static String help_problems = "https://www.modmanager.example/S4MM/guide.html?step=TabProblem";
    public static String help_settings = "https://www.modmanager.example/S4MM/guide.html?step=TabSettings";
    /**
     * VersionChecker parses this reply as JSON with an int version field, and it uses version_old,
     * whose reply must be a bare integer, when that parse fails.
     */
    public static String version = "https://modmanager.example/s4mm/version/version.php";
    public static String version_old = "https://modmanager.example/s4mm/version.html";
    public static String guide = "http://modmanager.example/S4MM/guide.html";
    public static String allLanguages = "https://modmanager.example/S4MM/language/languageList.php";
    public static String page_s4mm = "https://www.modmanager.example/S4MM/";
    public static String page_mts = "https://modthesims.info/d/663086/";
    public static String supporter = "http://modmanager.example/S4MM/supporter/getSupporters.php";
    public static String cc_swiper_help = "https://www.modmanager.example/S4MM/guide.html?step=ccswiper";
    public static String theme_editor_help = "https://www.modmanager.example/S4MM/guide.html?step=themeeditor";
    /**
     * Both end in a query separator, so callers append the parameters or the code value directly.
     */
    public static String support_re_p = "https://www.modmanager.example/S4MM/support-link.html?";
    public static String php_supporter_checkID = "https://modmanager.example/S4MM/supporter/checkID.php?code=";
}
