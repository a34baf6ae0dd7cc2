package app.talvevio.tools;

/**
 * AccInfoStruct.java
 *
 * Data structure template for information about user account data.
 *
 * contains:
 * @int accStatus - account status
 * @string payLoad - payload data
 * @string accInfo - friendly info about account
 */

public class AccInfoStruct {
    public int accStatus;
    public String payLoad;
    public String accInfo;

    /**
     * Stores the three values as given, with no copying or checks, so null strings stay null.
     */
    public AccInfoStruct(int iStatus, String sPayload, String sInfo) {
        this.accStatus = iStatus;
        this.payLoad = sPayload;
        this.accInfo = sInfo;
    }

}
