/*
 * Holds one train's details as strings set one by one through setters; being Serializable, it can
 * travel as an Intent extra from the list screen to the detail screen.
 */
package unnamed;

import java.io.Serializable;

/**
 * One train of the DD Quota train search, as ddq_train_list fills it and hands it on to
 * ddq_detail_train.
 */
public class TrainItem implements Serializable {
    private String trainNo;
    /**
     * Set apart from trainNo; the row shows trainNo, not this value.
     */
    private String number;
    private String trainName;
    private String fromStation;
    private String toStation;
    private String dayId;
    /**
     * Shown as it is on the row's authority line.
     */
    private String contAuth;

    /**
     * Fields stay null until set; TrainListAdapter joins them into text, where an unset one shows
     * as "null".
     */
    public TrainItem() {
    }

    public String getTrainNo() {
        return trainNo;
    }

    public void setTrainNo(String trainNo) {
        this.trainNo = trainNo;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTrainName() {
        return trainName;
    }

    public void setTrainName(String trainName) {
        this.trainName = trainName;
    }

    public String getFromStation() {
        return fromStation;
    }

    public void setFromStation(String fromStation) {
        this.fromStation = fromStation;
    }

    public String getToStation() {
        return toStation;
    }

    public void setToStation(String toStation) {
        this.toStation = toStation;
    }

    public String getDayId() {
        return dayId;
    }

    public void setDayId(String dayId) {
        this.dayId = dayId;
    }

    public String getContAuth() {
        return contAuth;
    }

    public void setContAuth(String contAuth) {
        this.contAuth = contAuth;
    }
}
