/*
 * Holds one user photo record with its author hash, category, like state and report state. The
 * gallery's SortOrder reads isFeatured, getLikesCount and getPublishDatetime to order photos, and
 * getPublishDate cuts the date part out of the stored datetime text. ReportIssue lists the report
 * reasons, each with a numeric id and a string resource for its label.
 */
package com.mobile.bizo.tattoolibrary.social;

import com.mobile.bizo.tattoolibrary.R;

/**
 * Every field is fixed at construction except liked and reported, which have setters.
 */
public class UsersContentPhoto {
    private int id;
    private String authorHash;
    private String name;
    private int categoryId;
    /**
     * Kept as text; MOST_RECENT sorting compares it as a string, so its format decides the order.
     */
    private String publishDatetime;
    private int reportIssue;
    /**
     * Fixed at construction; setLiked does not change it.
     */
    private int likesCount;
    /**
     * Featured photos sort before the others under MOST_POPULAR.
     */
    private boolean featured;
    private boolean liked;
    private boolean likeSended;
    private boolean deleted;
    private boolean blocked;
    private boolean reportSended;
    private boolean reported;

    public UsersContentPhoto(int id, String authorHash, String name, int categoryId, int likesCount, boolean featured, String publishDatetime, boolean blocked, boolean deleted) {
        // Sets reported, reportSended, liked and likeSended to false and reportIssue to 0.
        this(id, authorHash, name, categoryId, likesCount, featured, publishDatetime, blocked, false, 0, false, false, false, deleted);
    }

    /**
     * Several boolean parameters sit next to each other (blocked, reported, then reportSended, liked,
     * likeSended, deleted), so passing them out of order still compiles.
     */
    public UsersContentPhoto(int id, String authorHash, String name, int categoryId, int likesCount, boolean featured, String publishDatetime, boolean blocked, boolean reported, int reportIssue, boolean reportSended, boolean liked, boolean likeSended, boolean deleted) {
        this.id = id;
        this.authorHash = authorHash;
        this.name = name;
        this.categoryId = categoryId;
        this.likesCount = likesCount;
        this.featured = featured;
        this.publishDatetime = publishDatetime;
        this.blocked = blocked;
        this.reported = reported;
        this.reportIssue = reportIssue;
        this.reportSended = reportSended;
        this.liked = liked;
        this.likeSended = likeSended;
        this.deleted = deleted;
    }

    public String getAuthorHash() {
        return authorHash;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPublishDatetime() {
        return publishDatetime;
    }

    public String getPublishDate() {
        // A null datetime gives null, not an empty string.
        if (publishDatetime == null) return null;

        // Returns the text before the first space, e.g. "2024-05-01 12:00:00" gives "2024-05-01". A
        // value of only spaces splits into an empty array and gives "".
        String[] parts = publishDatetime.split(" ");
        return parts.length > 0 ? parts[0] : "";
    }

    public boolean isBlocked() {
        return blocked;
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

    public boolean isReported() {
        return reported;
    }

    public int getReportIssue() {
        return reportIssue;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public boolean isReportSended() {
        return reportSended;
    }

    public boolean isLikeSended() {
        return likeSended;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    public enum ReportIssue {
        /**
         * issueId runs from 0 to 6 in declaration order, so each equals its constant's ordinal();
         * reordering the constants breaks that match.
         */
        VIOLENCE(0, R.string.users_content_report_issue_violence),RIGHTS(1, R.string.users_content_report_issue_rights),
        SEX(2, R.string.users_content_report_issue_sex),ABUSE(3, R.string.users_content_report_issue_abuse),
        HARMFUL(4, R.string.users_content_report_issue_harmful),CHILD(5, R.string.users_content_report_issue_child),
        SPAM(6, R.string.users_content_report_issue_spam);

        public final int issueId;
        public final int nameResId;

        ReportIssue(int issueId, int nameResId) {
            this.issueId = issueId;
            this.nameResId = nameResId;
        }
    }
}
