package utils;

import java.io.File;

import javafx.scene.control.Label;

import model.CommunityItem;

/*
 * Stand-in for the community service (shared thumbnails and broken/outdated reports).
 * The code names no address for it and Package.fileHash is never set, so there is nothing to ask:
 * checkItem answers "no data" and upload answers "failed". The feature is off (GlobalValues.useCommunity).
 */
public class CommunityUtil
{
    /**
     * Always returns null, so every caller has to treat null as "no community data" for this hash.
     */
    public static CommunityItem checkItem(String fileHash)
    {
        System.out.println("[COMMUNITY]: no community service, no data for " + fileHash);
        return null;
    }

    /**
     * Nothing is sent, but png must not be null because its name goes into the log.
     */
    public static int upload(File png, String fileHash, Label info)
    {
        System.out.println("[COMMUNITY]: no community service, upload of " + png.getName() + " failed");
        return 6;
    }
}
