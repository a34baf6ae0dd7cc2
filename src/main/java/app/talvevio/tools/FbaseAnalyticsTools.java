/*
 * Builds the parameter Bundles passed with analytics events: four fixed ITEM_ID and CONTENT_TYPE
 * pairs for taps, and a level-up Bundle that sets LEVEL and a short CHARACTER tag chosen from the
 * level. Each call returns a fresh Bundle, so a caller can add to it without affecting later
 * calls.
 */
package app.talvevio.tools;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FbaseAnalyticsTools {

    //selectContent bundles
    public static Bundle getAddUserClickBundle(){
        Bundle actionInvite = new Bundle();
        actionInvite.putString(FirebaseAnalytics.Param.ITEM_ID, "action_invite");
        actionInvite.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "toolbar add user");
        return actionInvite;
    }

    public static Bundle getSettingsClickBundle(){
        Bundle actionSettings = new Bundle();
        actionSettings.putString(FirebaseAnalytics.Param.ITEM_ID, "settings");
        actionSettings.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "toolbar button");
        return actionSettings;
    }

    public static Bundle getRegDefaultBundle(){
        Bundle showDefReg = new Bundle();
        // The two registration Bundles share CONTENT_TYPE and differ only in ITEM_ID.
        showDefReg.putString(FirebaseAnalytics.Param.ITEM_ID, "show DEFreg");
        showDefReg.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button regActivity");
        return showDefReg;
    }

    public static Bundle getRegByCodeBundle(){
        Bundle showCodeReg = new Bundle();
        showCodeReg.putString(FirebaseAnalytics.Param.ITEM_ID, "show CODEreg");
        showCodeReg.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button regActivity");
        return showCodeReg;
    }

    public static Bundle getLevelUpBundle(int level){

        Bundle levelUp = new Bundle();
        // LEVEL is stored as text, not as a number.
        levelUp.putString(FirebaseAnalytics.Param.LEVEL, String.valueOf(level));
        String character;
        // Levels 1 through 6 each map to their own tag, and any other value, including 0 or
        // negatives, falls to "def". For level 3 the Bundle holds LEVEL "3" and CHARACTER
        // "places".
        switch (level){
            case 1:
                character = "hist";
                break;
            case 2:
                character = "bat";
                break;
            case 3:
                character = "places";
                break;
            case 4:
                character = "rmads";
                break;
            case 5:
                character = "bbox";
                break;
            case 6:
                character = "smsl";
                break;
            default: character = "def";
                break;
        }
        levelUp.putString(FirebaseAnalytics.Param.CHARACTER, character);
        return levelUp;
    }

}
