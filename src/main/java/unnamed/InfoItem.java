/*
 * Carries one post from the parsed reply to InfoAdapter: every field starts null or false, is
 * filled through its setter, and is read when a card is bound.
 */
package unnamed;

/**
 * One information post, a row of info_list_all.php: 2 description, 3 title, 4 agency, 5 date,
 * 6 image id, 7 "true" when a PDF is attached, 8 the attachment's address, 9 post id.
 */
public class InfoItem {
    private String description;
    private String title;
    private String agency;
    private String date;
    /**
     * An image id, not a full address: InfoAdapter passes it to ImageUrls.buildImageUrl, and null
     * or empty means no picture.
     */
    private String imageUrl;
    /**
     * Decides alone whether InfoAdapter shows the attachment link; attachment is not checked for
     * that.
     */
    private boolean flagged;
    private String attachment;
    /**
     * Sent back with "post" when the card is tapped.
     */
    private String postId;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAgency() {
        return agency;
    }

    public void setAgency(String agency) {
        this.agency = agency;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }
}
