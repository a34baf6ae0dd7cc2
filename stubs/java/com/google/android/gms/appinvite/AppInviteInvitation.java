// Stand-in for Play services' App Invites (play-services-appinvite): the invite screen belongs to Google Play
// services, absent here, and the service itself is retired. Builds the invite intent addressed to Play services;
// reads the sent invitation ids from its result.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class AppInviteInvitation {

    public static final String ACTION_APP_INVITE = "com.google.android.gms.appinvite.ACTION_APP_INVITE";
    private static final String EXTRA_TITLE = "com.google.android.gms.appinvite.TITLE";
    private static final String EXTRA_MESSAGE = "com.google.android.gms.appinvite.MESSAGE";
    private static final String EXTRA_DEEP_LINK_URL = "com.google.android.gms.appinvite.DEEP_LINK_URL";
    private static final String EXTRA_CUSTOM_IMAGE = "com.google.android.gms.appinvite.CUSTOM_IMAGE";
    public static final String RESULT_INVITATION_IDS = "com.google.android.gms.appinvite.RESULT_INVITATION_IDS";

    /** The ids of the invitations sent, from the invite screen's result; null unless the result is RESULT_OK. */
    public static String[] getInvitationIds(int resultCode, Intent result) {
        return resultCode == Activity.RESULT_OK ? result.getStringArrayExtra(RESULT_INVITATION_IDS) : null;
    }

    public static final class IntentBuilder {

        private final Intent mIntent;

        public IntentBuilder(CharSequence title) {
            mIntent = new Intent(ACTION_APP_INVITE)
                    .setPackage("com.google.android.gms")
                    .putExtra(EXTRA_TITLE, title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            mIntent.putExtra(EXTRA_MESSAGE, message);
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            mIntent.putExtra(EXTRA_DEEP_LINK_URL, deepLink);
            return this;
        }

        public IntentBuilder setCustomImage(Uri imageUri) {
            mIntent.putExtra(EXTRA_CUSTOM_IMAGE, imageUri);
            return this;
        }

        public Intent build() {
            return mIntent;
        }
    }
}
