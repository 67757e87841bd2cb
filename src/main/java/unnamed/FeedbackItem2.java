package unnamed;

import java.io.Serializable;

/**
 * One train of the DD Quota train search, as ddq_train_list fills it and hands it on to
 * ddq_detail_train.
 */
public class FeedbackItem2 implements Serializable {
    private String name;
    private String mobile;
    private String date;
    private String time;
    private String status;
    private String remarks;
    private String statusText;

    public FeedbackItem2() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }
}
