/*
 * Builds an app-invite Intent whose title is the app's label and whose message, deep link and
 * custom image are fixed values, and returns it without starting it.
 */
package app.talvevio.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.talvevio.R;

import com.google.android.gms.appinvite.AppInviteInvitation;

public class DynamicLinksTools {

    public static Intent getInviteIntent(Context context){
        // loadLabel reads the application label through the PackageManager, so the title follows
        // the installed app's name.
        return new AppInviteInvitation.IntentBuilder(context.getApplicationInfo()
                .loadLabel(context.getPackageManager()).toString())
                .setMessage(context.getString(R.string.firebase_invitation_message))
                .setDeepLink(Uri.parse("https://app-links.example/invite"))
                .setCustomImage(Uri.parse("https://lh3.googleusercontent.com/"+
                        "oCTzVHp_7ZEZWGaqgmBnCgPQeFfDHtVEdQnoZGb8SA-D7WyeNJSIJ9hAqEPuAU2vsw=s360-rw"))
                .build();
    }
}
