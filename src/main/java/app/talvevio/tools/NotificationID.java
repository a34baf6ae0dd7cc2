/*
 * Supplies notification IDs: a shared counter for one-off notifications, and fixed numbers for
 * notifications that are later updated or cancelled by ID.
 */
package app.talvevio.tools;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationID {

    private final static AtomicInteger counter = new AtomicInteger(0);
    public static int getID() {
        // Atomic, so concurrent calls get distinct values; the first call returns 1.
        return counter.incrementAndGet();
    }

    public static final int UPDATE_APP_ID = 1112;
    public static final int NEW_FEATURE = 1113;
    public static final int ADD_ZONES = 6866;
    public static final int NEED_PERMISSION = 9899;
    public static final int OPEN_TROUBLESHOOTING = 7877;

    public static int FOREGROUND_SENDING_ID = 1123;
    public static int FOREGROUND_LOCATION_ID = 11235;

    public static int PERMANENT_NOTIFICATION_ID = 11235678;

}
