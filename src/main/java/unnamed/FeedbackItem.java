package unnamed;

/**
 * A row of "My Feedbacks": a feedback the user sent and the answer to it. The attachment is the
 * name of its photo on the server, "0" when it has none.
 */
public class FeedbackItem {
    private String feedbackId;
    private String dateTime;
    private String fType;
    private String relatedModule;
    private String details;
    private String status;
    private String remarks;
    private String attachment;

    public FeedbackItem() {
    }

    public FeedbackItem(String f_id, String date_time, String f_type, String f_modules, String details, String status, String remarks, String fd_fk_id) {
        this.feedbackId = f_id;
        this.dateTime = date_time;
        this.fType = f_type;
        this.relatedModule = f_modules;
        this.details = details;
        this.status = status;
        this.remarks = remarks;
        this.attachment = fd_fk_id;
    }

    public String getFeedbackId() {
        return feedbackId;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getFType() {
        return fType;
    }

    public String getRelatedModule() {
        return relatedModule;
    }

    public String getDetails() {
        return details;
    }

    public String getStatus() {
        return status;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getAttachment() {
        return attachment;
    }
}
