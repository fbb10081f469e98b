/*
 * Holds one post's fields as parsed from the feed, for use by the list rows and as extras passed
 * to the detail screen.
 */
package com.draletix.draletix;

public class NewsItem {
    public String PostID;
    public String strTitle;
    public String strContent;
    public String strThumbnailUrl;
    public String strImageUrl;
    public String strPostDate;
    public String strAuthorName;


    /**
     * The image URL comes before the thumbnail URL, and either may be empty.
     */
    public NewsItem(String PostID, String strTitle, String strContent, String strImageUrl, String strThumbnailUrl, String strPostDate, String strAuthorName) {
        this.PostID = PostID;
        this.strTitle = strTitle;
        this.strContent = strContent;
        this.strImageUrl = strImageUrl;
        this.strThumbnailUrl = strThumbnailUrl;
        this.strPostDate = strPostDate;
        this.strAuthorName = strAuthorName;
    }
}
