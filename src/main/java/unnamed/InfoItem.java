package unnamed;

/**
 * One information post, a row of info_list_all.php. The timeline and an agency's list read the
 * same row positions under different names; each position is one field here:
 * 2 description (source), 3 title (detail), 4 agency (body), 5 date (pdf id), 6 image id (pdf
 * title), 7 "true" when a PDF is attached, 8 the attachment's address (extra info), 9 post id.
 */
public class InfoItem {
    private String description;
    private String title;
    private String agency;
    private String date;
    private String imageUrl;
    private boolean flagged;
    private String attachment;
    private String postId;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSource(String source) {
        this.description = source;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDetail(String detail) {
        this.title = detail;
    }

    public String getAgency() {
        return agency;
    }

    public void setAgency(String agency) {
        this.agency = agency;
    }

    public void setBody(String body) {
        this.agency = body;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setPdfId(String pdfId) {
        this.date = pdfId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setPdfTitle(String pdfTitle) {
        this.imageUrl = pdfTitle;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setHasPdf(boolean hasPdf) {
        this.flagged = hasPdf;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public void setExtraInfo(String extraInfo) {
        this.attachment = extraInfo;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }
}
