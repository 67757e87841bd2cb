/*
 * Holds one feed entry as six String fields, each with a getter and setter. It implements
 * Serializable, so instances can pass through Java serialization.
 */
package unnamed;

import java.io.Serializable;

public class FeedItem implements Serializable {
    private String id;
    private String title;
    private String subtitle;
    private String date;
    private String status;
    private String remark;

    /**
     * Leaves every field null; values arrive only through the setters.
     */
    public FeedItem(){

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
