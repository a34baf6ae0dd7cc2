/*
 * Collects app-wide constants in one class with no behavior: preference keys with some of their
 * defaults, relative request paths and absolute service addresses, request codes, a notification
 * group key, a user-agent value and store product identifiers. Other classes read these by name.
 * Values already saved under a key are found only while the key string stays the same, so renaming
 * a key string leaves earlier data unread.
 */
package app.talvevio;

public class KCPreferences
{
	/**
	 * Name of the preferences store; as with the keys below, changing it separates the app from
	 * data already saved under the old name.
	 */
	public static final String APP_PREFS_NAME = "ru.kidcontrol.gpstracker.prefs";

	public static final int REQUEST_CHECK_SETTINGS_RESULTCODE = 2;

	/**
	 * Relative request paths, each starting with a slash.
	 */
	public static final String CHECK = "/check";
	public static final String BLACKBOX = "/blackbox";

	public static final String CHECK_HEALTH = "/check_health";
	public static final String CHECKUSER_URL = "/login/";
	public static final String REGISTER_GCM_URL = "/gcm/register/";
	public static final String RECEIVER_URL = "/receiver";
	public static final String REGISTRATION_URL = "/register";
	public static final String INVITE_URL = "/invite";
	public static final Integer PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public static final String NOTIFICATIONS_GROUP_KEY = "group_key_kidcontrol";

	/**
	 * Preference keys: the string is what is written to storage, so each one must stay unchanged
	 * and distinct from every other key in this list.
	 */
	public static final String DONT_SEND_LCTN_PREF = "offMode";
	public static final String SHOW_MAP4CHILD_PREF = "map4child";
	public static final String CURR_INTERVAL_PREF = "intervalInMinutes";
	public static final String DONT_SHOW_STAR_PREF = "dnt_show_star";
	public static final String DONT_SHOW_SHARE_PREF = "dnt_show_share";
	public static final String IS_ADD_USER_SHOWED = "addUsrShowed";
	public static final String IS_ADD_GEOF_SHOWED = "addGfncShowed";
	public static final String GO_GO2_PREF = "gogo2";
	public static final String IS_BBOX_SHOWED = "useBboxShowed";
	public static final String RECEIVE_NTFCTN_PREF = "receiveNotification";
	public static final String NTFCTN_SOUND_PREF = "ntf_sound";
	public static final String NTFCTN_VIBRT_PREF = "ntf_vibro";
	public static final String CURR_GPS_STATUS_PREF = "currGpsStatus";
	public static final String CURR_NETWORK_PREF = "currNtwrkIs";
	public static final String CURR_CHRGNG_ST_PREF = "currChrgStatus";
	public static final String LAST_UPDATE_CHECK_PREF = "lstUpdtCheck";
	public static final String USE_LBS_PREF = "useLbs";
	public static final String UPDATE_LATER_PREF = "updateLater";
	public static final String KC_RMADS_INFO_PREF = "kcRmAdsPref";
	public static final String KC_CNFRM_INFO_PREF = "kcConfPref";
	/**
	 * Default text for the value under KC_CNFRM_INFO_PREF, stored as two colon-separated fields.
	 */
	public static final String KC_CNFRM_INFO_DFLT = "404:0";
	public static final String KC_TOKEN_PREF = "token";
	public static final String KC_SOSTIME_PREF = "sosTmstmp";
	/**
	 * Written by KCWebAppInterface.onDataZones: the amount is the parsed zone count, or -1 when
	 * parsing fails, and both shown flags are set to true for -1 or any positive count.
	 */
	public static final String KC_GFENCES_AMOUNT = "kcGfncsAmnt";
	public static final String KC_GFENCES_NTFCTN_SHOWED1 = "kcGfNtfShwd1";
	public static final String KC_GFENCES_NTFCTN_SHOWED2 = "kcGfNtfShwd2";
	public static final String ACC_STATUS_INFO = "accStatInfo";
	/**
	 * Default for ACC_STATUS_INFO, kept as one string with three colon-separated fields.
	 */
	public static final String ACC_STATUS_INFO_DFLT = "0:null:null";
	public static final String KC_BBOX_IS_ENABLED = "kcBboxIsOn";
	public static final String KC_BBOX_LAST_TIME = "bboxLastTs";
	/**
	 * Read by LockActivity: when true for a parent, returning after more than 5 seconds away asks
	 * for device credentials. LockActivity resets it to false if the device has no secure lock
	 * screen.
	 */
	public static final String PROTECT_FLAG_PREF = "pflag";
	public static final String FORCE_RELOAD_WEBVIEW_PREF = "forcereloadwv";
	public static final String READY_4_SEND_PREF = "readyforsend";
	public static final String SERVER4APP_PREF = "srvr";

	public static final String PREF_RCGNTN_ACTVTY = "rcgntn_actvty";
	public static final String PREF_RCGNTN_TMSTMP = "rcgntn_tmstmp";
	public static final String PREF_ASK_LCTN_STTNGS = "askLctnSttngs";

	public static final String WHATS_NEW_SHOWED_PREF = "whatsNewShow";

	public static final String USER_AGENT_STRING = "kc_android";

	public static final String CUSTOM_HEADER = "rblrjynhjk";
	public static final String SOS_SENDING_ADDR = "http://go.appservice.example/api/cmd/sos";
	public static final String ADDWATCH_ADDR = "http://go.appservice.example/user/adddevice";
	public static final String FIRST_REQUEST_ADDRESS = "http://s.appservice.example/getserver";
	public static final String CHECK_VERSION_URL = "http://s.appservice.example/getver";
	public static final String ADD_PURCHASE_ADDR = "http://go.appservice.example/purchase/add";
	public static final String SERVER4APP_DFLT = "http://s4.appservice.example/";

	/**
	 * These are boxed Integer and Boolean values rather than primitives, so compare them with
	 * equals or after unboxing, not with ==.
	 */
	public static final Integer DEFAULT_INTERVAL = 5;
	public static final Integer DEFAULT_MAIN_ACTIVE_INTERVAL = 1;

	public static final Boolean DEFAULT_RECEIVENOTIFICATION = true;
	public static final int NTFCTN_VIBRATE_DEFAULT = 1;

	/**
	 * Account type values; KCWebAppInterface treats a status of 0 as not premium and any status
	 * above 0 as premium.
	 */
	public static final int ACC_TYPE_DEFAULT = 0;
	public static final int ACC_TYPE_UNLIMIT = 1;

	public static final boolean USE_LBS_DEFAULT = false;

	public static final String REGISTRATION_COMPLETE = "registrationComplete";
	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

	public static final String SKU_PRODUCT_LIFETIME = "kc.android.lifetime";
	public static final String RM_ADS_PRODUCT_ID = "mpm.remove.ads";
}
