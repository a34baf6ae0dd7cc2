package app.talvevio.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import androidx.core.app.ActivityCompat;

/**
 * cellID, LAC, MCC and MNC support
 */
public final class GsmState {
    public static final int MIN_COUNT_MSG_GROUP = 3;
    private String mLac = "";
    private String mCid = "";
    private String  mMcc = "";
    private String  mMnc = "";
    /**
     * Zero means no complete reading; it is set to the capture time only after the operator code
     * is parsed.
     */
    private long mTime = 0; // in ms

    private final Context mCtx;

    public GsmState(Context ctx) {
        mCtx = ctx;
    }

    // reads the current cell location (LAC, CID) and network operator (MCC, MNC)
    public void loadData() {

        final TelephonyManager tm = (TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE);

        // Without either location permission the time is reset to 0 and the cell is not looked up.
        if (ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            mTime = 0;
            return;
        }

        if (tm != null) {
            CellLocation cellLocation = tm.getCellLocation();
            if (cellLocation instanceof GsmCellLocation) {
                final GsmCellLocation loc = (GsmCellLocation) cellLocation;
                final int cid = loc.getCid();

                // LAC and CID are stored as lowercase hex without padding; LAC 4660 becomes
                // "1234", and an unknown value of -1 becomes "ffffffff".
                mLac = Integer.toHexString(loc.getLac());
                mCid = Integer.toHexString(cid);

                final String sop = tm.getNetworkOperator();
                if (sop != null && sop.length() >= 3) {
                    // network operator consists of 3 digit MCC followed by the MNC

                    final int mcc = Integer.parseInt(sop.substring(0, 3));
                    // Everything after the three MCC digits is the MNC. Parsing to int drops
                    // leading zeros: "310260" gives MCC "310", MNC "260", and "26201" gives MNC
                    // "1".
                    final int mnc = Integer.parseInt(sop.substring(3));

                    mMcc = String.valueOf(mcc);
                    mMnc = String.valueOf(mnc);
                    // The time changes only here, so a cell read without an operator code updates
                    // LAC and CID but keeps the old time.
                    mTime = System.currentTimeMillis();
                }
            }
        }

    }

    public String getMcc() {
        return mMcc;
    }

    public void setMcc(String mcc) {
        mMcc = mcc;
    }

    public String getMnc() {
        return mMnc;
    }

    public void setMnc(String mnc) {
        mMnc = mnc;
    }

    public String getLac() {
        return mLac;
    }

    public void setLac(String lac) {
        mLac = lac;
    }

    public String getCid() {
        return mCid;
    }

    public void setCid(String cid) {
        mCid = cid;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

}  //  end public final class GsmState
