/*
 * Decides whether a newer program version exists by comparing a remote version number with
 * GlobalValues.version, and stores the outcome in GlobalValues.updateVersion and updateAvailable.
 * updateAvailable first reuses a result cached in settings for the current day, then asks the JSON
 * endpoint. If that reply cannot be parsed, it falls back to a plain-number endpoint. Both network
 * paths rewrite the cache.
 */
package utils;

import controller.NetworkController;

import java.time.LocalDate;

import model.Settings;

import org.json.JSONObject;

public class VersionChecker {

    public static void updateAvailable(Settings settings) {
        String ch = settings.getLastVersionCheck();
        // Reuse the stored result ("version:date") if it was checked today
        if(ch.contains(":") && ch.split(":").length == 2) {
            String[] holder = ch.split(":");
            int version = Integer.parseInt(holder[0]);
            String date = holder[1];

            String currentDate = LocalDate.now().toString();

            // Here currentDate is the regex; LocalDate.toString gives yyyy-MM-dd, which holds no
            // regex metacharacters, so this match acts as an exact comparison. A cache from any
            // earlier day goes on to the network check.
            if(date.matches(currentDate)) {
                GlobalValues.updateVersion = version;
                GlobalValues.updateAvailable = version > GlobalValues.version;
                if(GlobalValues.updateAvailable)
                    System.out.println("[VERSION CHECKER]: Update available [C: "+date+"]");
                else
                    System.out.println("[VERSION CHECKER]: Program is up to date [C: "+date+"]");
                return;
            }
        }

        String value = NetworkController.getBodyFromUrls(WebLinks.version);
        // A null body is reported as no connection and leaves the GlobalValues fields and the
        // cache unchanged.
        if (value == null) {
            System.out.println("[VERSION CHECKER]: No connection to server");
            return;
        }

        try {
            JSONObject obj = new JSONObject(value);
            int cV = obj.getInt("version");
            GlobalValues.updateVersion = cV;
            GlobalValues.updateAvailable = cV > GlobalValues.version;
            if(GlobalValues.updateAvailable)
                System.out.println("[VERSION CHECKER]: Update available");
            else
                System.out.println("[VERSION CHECKER]: Program is up to date");

            settings.setLastVersionCheck(cV+":"+ LocalDate.now());
        } catch (Exception exception) {
            // A reply that is not JSON, or lacks an int version, falls back to the older endpoint.
            updateAvailable_old(settings);
        }
    }

    public static void updateAvailable_old(Settings settings) {
        String value = NetworkController.getBodyFromUrls(WebLinks.version_old);
        if (value == null) {
            System.out.println("[VERSION CHECKER]: No connection to server");
            return;
        }

        try {
            // The old endpoint's whole body must be a decimal integer; anything else, even
            // surrounding whitespace, leaves the globals untouched and the cache unwritten.
            int cV = Integer.parseInt(value);
            GlobalValues.updateVersion = cV;
            GlobalValues.updateAvailable = cV > GlobalValues.version;
            if(GlobalValues.updateAvailable)
                System.out.println("[VERSION CHECKER]: Update available");
            else
                System.out.println("[VERSION CHECKER]: Program is up to date");

            settings.setLastVersionCheck(cV+":"+ LocalDate.now());
        } catch (NumberFormatException exception) {
            System.out.println("[VERSION CHECKER]: Result not valid");
        }
    }

    public static String numberToString(int v) {
        String s = "";
        if(v < 1000000000) s="[B]";
        // Splits v into three-digit groups without zero padding: 1002003 gives top 1, mid 2 and
        // bot 3, so 1.2.3 with the [B] prefix that every value below 1000000000 gets. 1001002003
        // gives 1.2.3 without the prefix, because digits above the ninth are dropped.
        int bot = v%1000;
        int mid =((v%1000000)-bot)/1000;
        int top =((v%1000000000)-mid-bot)/1000000;

        return s+top+"."+mid+"."+bot;
    }

}
