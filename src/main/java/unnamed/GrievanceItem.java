/*
 * Holds one submission's fields as strings, filled once by the constructor and read back through
 * getters; nothing changes them afterwards, and no field is checked or parsed.
 */
package unnamed;

/**
 * A row of "My Interactions": a grievance or suggestion the user submitted. The picture is the
 * name of its photo on the server.
 */
public class GrievanceItem {
    private String submissionId;
    private String aNo;
    private String indlId;
    private String submissionType;
    private String nature;
    private String subject;
    private String datetime;
    private String details;
    private String statusId;
    private String remarks;
    private String gambar;

    /**
     * Arguments arrive by position, so their order must match the caller's: griev_sugg lands in
     * submissionType, g_type in nature, status_id in statusId and gambar unchanged; a swapped pair
     * would still compile and show one value in the other's place.
     */
    public GrievanceItem(String g_id, String a_no, String indl_id, String griev_sugg, String g_type, String subject, String datetime, String details, String status_id, String remarks, String gambar) {
        this.submissionId = g_id;
        this.aNo = a_no;
        this.indlId = indl_id;
        this.submissionType = griev_sugg;
        this.nature = g_type;
        this.subject = subject;
        this.datetime = datetime;
        this.details = details;
        this.statusId = status_id;
        this.remarks = remarks;
        this.gambar = gambar;
    }

    public String getSubmissionId() {
        return submissionId;
    }

    public String getSubmissionType() {
        return submissionType;
    }

    public String getNature() {
        return nature;
    }

    public String getSubject() {
        return subject;
    }

    public String getDatetime() {
        return datetime;
    }

    public String getDetails() {
        return details;
    }

    public String getStatusId() {
        return statusId;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getGambar() {
        return gambar;
    }
}
