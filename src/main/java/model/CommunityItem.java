package model;

/* What the community service knows of a package: see utils.CommunityUtil, which has no server to ask. */
public class CommunityItem {
    /**
     * The url starts as "", not null, and the counts start at zero.
     */
    private String imageUrl = "";
    private boolean checked;
    private int broken;
    private int update;

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isChecked() {
        return checked;
    }

    public int getBroken() {
        return broken;
    }

    public int getUpdate() {
        return update;
    }
}
