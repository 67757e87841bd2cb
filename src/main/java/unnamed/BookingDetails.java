/*
 * Carries one DD Quota application through the screens as a Serializable bean. Plain string
 * properties have getters and setters. Six passenger slots of five values each are filled only by
 * numbered setters and read back by row through getPassenger. A run of getters always returns "",
 * so the object can stand where a guest-room booking's fields are asked for. BookingArrayAdapter
 * reads the train, journey, class, status and passenger values to build its rows.
 */
package unnamed;

import java.io.Serializable;

/**
 * One DD Quota application of the user, as DdquotaActivity.php lists it: the train, the journey,
 * up to six passengers and the answer to it. The photo URL is the name of the ticket's photo on
 * the server, "0" when it has none.
 */
public class BookingDetails implements Serializable {
    /**
     * Every scalar field starts as "", so a getter returns null only after its setter was given
     * null.
     */
    private String applicationId = "";
    private String trainNo = "";
    private String trainName = "";
    private String applicationDate = "";
    private String contAuth = "";
    private String pnr = "";
    private String travelClass = "";
    private String numberOfBerths = "";
    private String fmStn = "";
    private String toStn = "";
    /**
     * BookingArrayAdapter's rows show none of bdStn, contAuth, mobile, contact, email, remark or
     * photoUrl.
     */
    private String bdStn = "";
    private String typeOfTicket = "";
    private String travelDt = "";
    private String status = "";
    private String mobile = "";
    private String contact = "";
    private String email = "";
    private String remark = "";
    /**
     * photoUrl starts as "", which is not the server's "0" for no photo, so a check for "0" alone
     * misses an object whose setter was never called.
     */
    private String photoUrl = "";
    /** Each passenger's name, age, gender, relation and Aadhaar number. */
    private final String[][] passengers = new String[6][5];

    /**
     * Leaves the scalar fields at "" and every passenger cell at null; the setters can then fill
     * them in any order.
     */
    public BookingDetails() {
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getTrainNo() {
        return trainNo;
    }

    public void setTrainNo(String trainNo) {
        this.trainNo = trainNo;
    }

    public String getTrainName() {
        return trainName;
    }

    public void setTrainName(String trainName) {
        this.trainName = trainName;
    }

    public String getApplicationDate() {
        return applicationDate;
    }

    public void setApplicationDate(String applicationDate) {
        this.applicationDate = applicationDate;
    }

    public String getContAuth() {
        return contAuth;
    }

    public void setContAuth(String contAuth) {
        this.contAuth = contAuth;
    }

    public String getPnr() {
        return pnr;
    }

    public void setPnr(String pnr) {
        this.pnr = pnr;
    }

    public String getTravelClass() {
        return travelClass;
    }

    public void setTravelClass(String travelClass) {
        this.travelClass = travelClass;
    }

    public String getNumberOfBerths() {
        return numberOfBerths;
    }

    public void setNumberOfBerths(String numberOfBerths) {
        this.numberOfBerths = numberOfBerths;
    }

    public String getFmStn() {
        return fmStn;
    }

    public void setFmStn(String fmStn) {
        this.fmStn = fmStn;
    }

    public String getToStn() {
        return toStn;
    }

    public void setToStn(String toStn) {
        this.toStn = toStn;
    }

    public String getBdStn() {
        return bdStn;
    }

    public void setBdStn(String bdStn) {
        this.bdStn = bdStn;
    }

    public String getTypeOfTicket() {
        return typeOfTicket;
    }

    public void setTypeOfTicket(String typeOfTicket) {
        this.typeOfTicket = typeOfTicket;
    }

    public String getTravelDt() {
        return travelDt;
    }

    public void setTravelDt(String travelDt) {
        this.travelDt = travelDt;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    /**
     * Each setPnX writes row n-1 of passengers, in column Name 0, Age 1, Gender 2, Relation 3 or
     * ANo 4, which is the order getPassenger returns.
     */
    public void setP1Name(String value) {
        passengers[0][0] = value;
    }

    public void setP1Age(String value) {
        passengers[0][1] = value;
    }

    public void setP1Gender(String value) {
        passengers[0][2] = value;
    }

    public void setP1Relation(String value) {
        passengers[0][3] = value;
    }

    public void setP1ANo(String value) {
        passengers[0][4] = value;
    }

    /**
     * Writes passengers[1][0], the cell BookingArrayAdapter tests to decide whether the second
     * passenger is shown.
     */
    public void setP2Name(String value) {
        passengers[1][0] = value;
    }

    public void setP2Age(String value) {
        passengers[1][1] = value;
    }

    public void setP2Gender(String value) {
        passengers[1][2] = value;
    }

    public void setP2Relation(String value) {
        passengers[1][3] = value;
    }

    public void setP2ANo(String value) {
        passengers[1][4] = value;
    }

    public void setP3Name(String value) {
        passengers[2][0] = value;
    }

    public void setP3Age(String value) {
        passengers[2][1] = value;
    }

    public void setP3Gender(String value) {
        passengers[2][2] = value;
    }

    public void setP3Relation(String value) {
        passengers[2][3] = value;
    }

    public void setP3ANo(String value) {
        passengers[2][4] = value;
    }

    public void setP4Name(String value) {
        passengers[3][0] = value;
    }

    public void setP4Age(String value) {
        passengers[3][1] = value;
    }

    public void setP4Gender(String value) {
        passengers[3][2] = value;
    }

    public void setP4Relation(String value) {
        passengers[3][3] = value;
    }

    public void setP4ANo(String value) {
        passengers[3][4] = value;
    }

    public void setP5Name(String value) {
        passengers[4][0] = value;
    }

    public void setP5Age(String value) {
        passengers[4][1] = value;
    }

    public void setP5Gender(String value) {
        passengers[4][2] = value;
    }

    public void setP5Relation(String value) {
        passengers[4][3] = value;
    }

    public void setP5ANo(String value) {
        passengers[4][4] = value;
    }

    /**
     * The sixth passenger is row 5, the last row; no setter exists for a seventh.
     */
    public void setP6Name(String value) {
        passengers[5][0] = value;
    }

    public void setP6Age(String value) {
        passengers[5][1] = value;
    }

    public void setP6Gender(String value) {
        passengers[5][2] = value;
    }

    public void setP6Relation(String value) {
        passengers[5][3] = value;
    }

    /**
     * passengers[5][4] is the last cell of the 6 by 5 array.
     */
    public void setP6ANo(String value) {
        passengers[5][4] = value;
    }

    /** Passenger index (0 to 5): name, age, gender, relation, Aadhaar number; an empty name when none. */
    public String[] getPassenger(int index) {
        // Returns the row array itself, not a copy, so writes through it change this object. An
        // index outside 0 to 5 throws ArrayIndexOutOfBoundsException, and a name that was never
        // set comes back as null, not "".
        return passengers[index];
    }

    // The detail screen also has the fields of a guest-room booking; a train application has none
    // of them, so they are empty.
    public String getApplicantName() {
        // Each placeholder below returns the literal "", never null, so text built from it stays
        // blank.
        return "";
    }

    public String getBookingStatus() {
        return "";
    }

    public String getApproved() {
        return "";
    }

    public String getFromDate() {
        return "";
    }

    public String getToDate() {
        return "";
    }

    public String getDeadline() {
        return "";
    }

    public String getRoomRate() {
        return "";
    }

    public String getPhone() {
        return "";
    }

    public String getCity() {
        return "";
    }

    /**
     * Counts such as this one also come back as "", so Integer.parseInt on them throws
     * NumberFormatException instead of giving 0.
     */
    public String getAdultCount() {
        return "";
    }

    public String getExtraBed() {
        return "";
    }

    public String getPaymentMode() {
        return "";
    }

    public String getDeposit() {
        return "";
    }

    public String getTariff() {
        return "";
    }

    public String getNationality() {
        return "";
    }

    public String getChildCount() {
        return "";
    }

    public String getTax() {
        return "";
    }

    public String getCheckIn() {
        return "";
    }

    public String getOwner() {
        return "";
    }

    public String getIdType() {
        return "";
    }

    public String getInfantCount() {
        return "";
    }

    /**
     * Money values such as total, tax and deposit are likewise "" rather than "0".
     */
    public String getTotal() {
        return "";
    }

    public String getCheckOut() {
        return "";
    }

    public String getMealPlan() {
        return "";
    }

    public String getState() {
        return "";
    }

    public String getRoomNumber() {
        return "";
    }

    public String getPaid() {
        return "";
    }

    public String getGst() {
        return "";
    }

    public String getDistrict() {
        return "";
    }

    /**
     * getPin is the last of these placeholders; none of them reads a field.
     */
    public String getPin() {
        return "";
    }
}
