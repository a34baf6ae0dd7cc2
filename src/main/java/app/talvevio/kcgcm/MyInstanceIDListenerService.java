/*
 * Reacts to each new FCM token by queuing the background job that registers it with the server.
 */
package app.talvevio.kcgcm;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyInstanceIDListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyInstanceIDListener";
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        FcmRegistrationService.enqueueWork(this);
    }
}
