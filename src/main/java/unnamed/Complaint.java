/*
 * Holds a complaint as string properties with setters and getters, and passes between screens as a
 * Serializable. ComplaintAdapter reads the house number, complaint number, application status,
 * type, station, text and date from it to draw a row.
 */
package unnamed;

import java.io.Serializable;

/**
 * One MES complaint of "My MES Complaints" (a row of MES_Activity.php's "details"), handed to
 * its detail screen as a Serializable. Each value keeps the name of its key; fdFkId is the name
 * of its photo on the server ("0" for none), feedback is "null" until the user gives one.
 */
public class Complaint implements Serializable {
    /**
     * Unlike BookingDetails, whose fields start as "", these fields start as null, so a getter
     * returns null for any key that was never set.
     */
    private String complaintId;
    private String complaintDate;
    private String station;
    private String colony;
    private String houseNo;
    private String complaintType;
    /**
     * ComplaintAdapter calls contentEquals on this value and on complaintDate, so both must be
     * set, even to the text "null", before the row is drawn. A value of "null" is shown as "-".
     */
    private String complaint;
    private String fdFkId;
    private String complaintNumber;
    /**
     * applicationStatus is the status a list row shows; complaintStatus is a separate value and
     * does not appear there.
     */
    private String applicationStatus;
    private String concernedGe;
    private String agencyContactNo;
    private String workId;
    private String workDate;
    private String workDoneByMes;
    /**
     * ComplaintAdapter reads neither complaintStatus nor the work fields below.
     */
    private String complaintStatus;
    private String workResponse;
    private String feedbackId;
    private String feedbackDate;
    /**
     * Test for "no feedback yet" with "null".equals(feedback), because the value is the
     * four-letter text, not a Java null.
     */
    private String feedback;
    private String feedbackRating;
    private String feedbackComments;

    /**
     * Creates an empty complaint that the setters then fill one key at a time.
     */
    public Complaint() {
    }

    public String getComplaintId() {
        return complaintId;
    }

    public void setComplaintId(String complaintId) {
        this.complaintId = complaintId;
    }

    public String getComplaintDate() {
        return complaintDate;
    }

    public void setComplaintDate(String complaintDate) {
        this.complaintDate = complaintDate;
    }

    public String getStation() {
        return station;
    }

    public void setStation(String station) {
        this.station = station;
    }

    public String getColony() {
        return colony;
    }

    public void setColony(String colony) {
        this.colony = colony;
    }

    public String getHouseNo() {
        return houseNo;
    }

    public void setHouseNo(String houseNo) {
        this.houseNo = houseNo;
    }

    public String getComplaintType() {
        return complaintType;
    }

    public void setComplaintType(String complaintType) {
        this.complaintType = complaintType;
    }

    public String getComplaint() {
        return complaint;
    }

    public void setComplaint(String complaint) {
        this.complaint = complaint;
    }

    public String getFdFkId() {
        return fdFkId;
    }

    public void setFdFkId(String fdFkId) {
        this.fdFkId = fdFkId;
    }

    public String getComplaintNumber() {
        return complaintNumber;
    }

    public void setComplaintNumber(String complaintNumber) {
        this.complaintNumber = complaintNumber;
    }

    public String getApplicationStatus() {
        return applicationStatus;
    }

    public void setApplicationStatus(String applicationStatus) {
        this.applicationStatus = applicationStatus;
    }

    public String getConcernedGe() {
        return concernedGe;
    }

    public void setConcernedGe(String concernedGe) {
        this.concernedGe = concernedGe;
    }

    public String getAgencyContactNo() {
        return agencyContactNo;
    }

    public void setAgencyContactNo(String agencyContactNo) {
        this.agencyContactNo = agencyContactNo;
    }

    public String getWorkId() {
        return workId;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public String getWorkDate() {
        return workDate;
    }

    public void setWorkDate(String workDate) {
        this.workDate = workDate;
    }

    public String getWorkDoneByMes() {
        return workDoneByMes;
    }

    public void setWorkDoneByMes(String workDoneByMes) {
        this.workDoneByMes = workDoneByMes;
    }

    public String getComplaintStatus() {
        return complaintStatus;
    }

    public void setComplaintStatus(String complaintStatus) {
        this.complaintStatus = complaintStatus;
    }

    public String getWorkResponse() {
        return workResponse;
    }

    public void setWorkResponse(String workResponse) {
        this.workResponse = workResponse;
    }

    public void setFeedbackId(String feedbackId) {
        this.feedbackId = feedbackId;
    }

    public String getFeedbackDate() {
        return feedbackDate;
    }

    public void setFeedbackDate(String feedbackDate) {
        this.feedbackDate = feedbackDate;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    /**
     * The rating is kept as a String, so it has to be parsed before any arithmetic.
     */
    public String getFeedbackRating() {
        return feedbackRating;
    }

    public void setFeedbackRating(String feedbackRating) {
        this.feedbackRating = feedbackRating;
    }

    public String getFeedbackComments() {
        return feedbackComments;
    }

    /**
     * Comments, like every other value here, are stored exactly as given, with no trimming and no
     * null check.
     */
    public void setFeedbackComments(String feedbackComments) {
        this.feedbackComments = feedbackComments;
    }
}
