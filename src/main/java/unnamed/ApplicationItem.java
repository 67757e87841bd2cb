/*
 * Holds one application row as sixteen strings that only the full constructor sets and that are
 * only read afterwards, since the class has getters and no setters.
 */
package unnamed;

/**
 * A row of "My Aramgrah Applications": a guest-room application, its first guest and the
 * answer to it. The picture is the name of its photo on the server.
 */
public class ApplicationItem {
    /**
     * Every field stays null when the no-argument constructor is used, and nothing can fill it
     * later.
     */
    private String applicationId;
    private String applicationDate;
    private String grName;
    private String fromDate;
    private String toDate;
    private String status;
    private String remarks;
    private String contact;
    private String cat;
    private String stn;
    private String numberOfRooms;
    private String contAuth;
    private String contactNumber;
    /**
     * Only the first guest's name and relation are kept; a row carries no other guest.
     */
    private String p1Name;
    private String p1Relation;
    private String gambar;

    public ApplicationItem() {
    }

    /**
     * The arguments are positional and all of type String, so swapping two of them still compiles
     * but files the values under the wrong getters. Callers must pass them in exactly this order,
     * from application_id to gambar.
     */
    public ApplicationItem(String application_id, String application_dt, String gr_name, String fm_dt, String to_date, String status, String remarks, String contact, String cat, String stn, String number_of_rooms, String cont_auth, String contact_number, String p1_name, String p1_relation, String gambar) {
        this.applicationId = application_id;
        this.applicationDate = application_dt;
        this.grName = gr_name;
        this.fromDate = fm_dt;
        this.toDate = to_date;
        this.status = status;
        this.remarks = remarks;
        this.contact = contact;
        this.cat = cat;
        this.stn = stn;
        this.numberOfRooms = number_of_rooms;
        this.contAuth = cont_auth;
        this.contactNumber = contact_number;
        this.p1Name = p1_name;
        this.p1Relation = p1_relation;
        this.gambar = gambar;
    }

    /**
     * Each getter returns the value exactly as it was passed in, so it returns null for any
     * argument that was null.
     */
    public String getApplicationId() {
        return applicationId;
    }

    public String getApplicationDate() {
        return applicationDate;
    }

    public String getGrName() {
        return grName;
    }

    public String getFromDate() {
        return fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public String getStatus() {
        return status;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getContact() {
        return contact;
    }

    public String getCat() {
        return cat;
    }

    public String getStn() {
        return stn;
    }

    public String getNumberOfRooms() {
        return numberOfRooms;
    }

    public String getContAuth() {
        return contAuth;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public String getP1Name() {
        return p1Name;
    }

    public String getP1Relation() {
        return p1Relation;
    }

    public String getGambar() {
        return gambar;
    }
}
