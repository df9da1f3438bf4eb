package com.mobile.bizo.tattoolibrary.social;

import com.mobile.bizo.tattoolibrary.R;

/**
 * Every field is fixed at construction except liked and own, which have setters.
 */
public class UsersContentPhoto {
    private int id;
    private String imageUrl;
    private String title;
    private int score;
    private String authorName;
    private int likeCount;
    private int popularity;
    private boolean featured;
    private boolean liked;
    private boolean blocked;
    private boolean mature;
    private boolean published;
    private boolean flagged;
    private boolean own;

    public UsersContentPhoto(int id, String imageUrl, String title, int score, int popularity, boolean featured, String authorName, boolean published, boolean mature) {
        // Sets own, flagged, liked and blocked to false and likeCount to 0.
        this(id, imageUrl, title, score, popularity, featured, authorName, published, false, 0, false, false, false, mature);
    }

    /**
     * Several boolean parameters sit next to each other (published, own, then flagged, liked,
     * blocked, mature), so passing them out of order still compiles.
     */
    public UsersContentPhoto(int id, String imageUrl, String title, int score, int popularity, boolean featured, String authorName, boolean published, boolean own, int likeCount, boolean flagged, boolean liked, boolean blocked, boolean mature) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.title = title;
        this.score = score;
        this.popularity = popularity;
        this.featured = featured;
        this.authorName = authorName;
        this.published = published;
        this.own = own;
        this.likeCount = likeCount;
        this.flagged = flagged;
        this.liked = liked;
        this.blocked = blocked;
        this.mature = mature;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getScore() {
        return score;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getAuthorFirstName() {
        if (authorName == null) return null;

        // Returns the text before the first space, e.g. "First Last" gives "First". A name of only
        // spaces splits into an empty array and gives "".
        String[] parts = authorName.split(" ");
        return parts.length > 0 ? parts[0] : "";
    }

    public boolean isPublished() {
        return published;
    }

    public boolean isFeatured() {
        return featured;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isOwn() {
        return own;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getPopularity() {
        return popularity;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isMature() {
        return mature;
    }

    public void setOwn(boolean own) {
        this.own = own;
    }

    public enum ReportIssue {
        VIOLENCE(0, R.string.users_content_report_issue_violence),RIGHTS(1, R.string.users_content_report_issue_rights),
        SEX(2, R.string.users_content_report_issue_sex),ABUSE(3, R.string.users_content_report_issue_abuse),
        HARMFUL(4, R.string.users_content_report_issue_harmful),CHILD(5, R.string.users_content_report_issue_child),
        SPAM(6, R.string.users_content_report_issue_spam);

        /**
         * issueId is an explicit code kept apart from ordinal(), so reordering the constants does
         * not change it.
         */
        public final int issueId;
        public final int nameResId;

        ReportIssue(int issueId, int nameResId) {
            this.issueId = issueId;
            this.nameResId = nameResId;
        }
    }
}
