/*
 * Bridges script running in a web page to the app. Each annotated method can be called from that
 * page. Requests that change the screen's state are sent as broadcasts with the action
 * "kidcontrol.updatebroadcast", and each one sets a different boolean extra so the receiver can
 * tell them apart. Queries read a fresh ImportTrayPreferences on every call. Other methods start
 * activities directly from the stored Context. Apart from that Context the bridge keeps no state
 * of its own, so every value it returns comes from storage or from build constants.
 */
package app.talvevio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import app.talvevio.add.AddDeviceActivity;
import app.talvevio.kcgcm.FcmRegistrationService;
import app.talvevio.location.bysms.SmsLocationActivity;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.prefs.SharedPrefsHelper;
import app.talvevio.premium.PremiumActivity;
import app.talvevio.tools.AppID;

import java.util.Locale;

public class KCWebAppInterface
{
	private Context mContext;

	/**
	 * Instantiate the interface and set the context
	 */
	KCWebAppInterface(Context c)
	{
		mContext = c;
	}

	/**
	 * Sends a snackbar request by broadcast. The receiver picks it out by the show_snack flag and
	 * reads the text and color from the other extras.
	 */
	@JavascriptInterface
	public void showSnack(String message, int colorId)
	{
		Intent it = new Intent("kidcontrol.updatebroadcast");
		it.putExtra("show_snack", true);
		it.putExtra("mssg", message);
		it.putExtra("color", colorId);
		mContext.sendBroadcast(it);
	}

	/**
	 * Same broadcast as showSnack with an extra action_code, so the receiver can attach an action
	 * to the snackbar.
	 */
	@JavascriptInterface
	public void showSnackVsAction(String message, int colorId, int actionCode)
	{
		Intent it = new Intent("kidcontrol.updatebroadcast");
		it.putExtra("show_snack", true);
		it.putExtra("mssg", message);
		it.putExtra("color", colorId);
		it.putExtra("action_code", actionCode);
		mContext.sendBroadcast(it);
	}

	/**
	 * Defaults to true, so a device with no stored role is treated as a parent.
	 */
	@JavascriptInterface
	public boolean isParent()
	{
		ImportTrayPreferences preferences = new ImportTrayPreferences(mContext);
		return preferences.getBoolean("isParent", true);
	}

	@JavascriptInterface
	public void openSmsLocationAcivity(String name, int sid, int oid)
	{
		Intent intent = new Intent(mContext, SmsLocationActivity.class);
		intent.putExtra("extraName", name);
		intent.putExtra("sid", sid);
		intent.putExtra("oid", oid);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mContext.startActivity(intent);
	}

	/**
	 * Locale.ENGLISH keeps a decimal point in the numbers in every locale, and %f writes six
	 * decimals. For example, lat 55.75 and lon 37.6 become "geo:0,0?q=55.750000,37.600000". The
	 * exception is caught because startActivity throws when no installed app handles geo URIs.
	 */
	@JavascriptInterface
	public void navigationToLatLon(final float lat, final float lon)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri data = Uri.parse(String.format(Locale.ENGLISH, "geo:0,0?q=%f,%f", lat, lon));

		intent.setData(data);

		try
		{
			mContext.startActivity(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void changeAccountType(String acc)
	{
		SharedPrefsHelper.putAccInfoPref(mContext, acc);
	}

	/**
	 * Opens the purchase screen only while the stored status is exactly 0. A negative status
	 * neither opens it nor counts as premium in isPremium.
	 */
	@JavascriptInterface
	public void startBuyPremium()
	{
		if (SharedPrefsHelper.getAccInfoPref(mContext).accStatus == 0)
		{
			Intent intent = new Intent(mContext, PremiumActivity.class);
			mContext.startActivity(intent);
		}
	}

	@JavascriptInterface
	public void startBuyPremiumWithFlag(String discountFlag)
	{
		if (SharedPrefsHelper.getAccInfoPref(mContext).accStatus == 0)
		{
			Intent intent = new Intent(mContext, PremiumActivity.class);
			intent.putExtra("discountFlag", discountFlag);
			mContext.startActivity(intent);
		}
	}

	@JavascriptInterface
	public boolean isPremium()
	{
		return SharedPrefsHelper.getAccInfoPref(mContext).accStatus > 0;
	}

	@JavascriptInterface
	public void startBuyPremium(int from)
	{
		if (SharedPrefsHelper.getAccInfoPref(mContext).accStatus == 0)
		{
			Intent intent = new Intent(mContext, PremiumActivity.class);
			intent.putExtra("iAmFrom", from);
			mContext.startActivity(intent);
		}
	}

	/**
	 * NEW_TASK together with CLEAR_TASK removes the existing task, so the add-device screen
	 * becomes the only activity in it.
	 */
	@JavascriptInterface
	public void startAddDeviceActivity()
	{
		final Intent intent = new Intent(mContext, AddDeviceActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		mContext.startActivity(intent);
	}

	@JavascriptInterface
	public boolean isBannerVisible()
	{
		return false;
	}

	/**
	 * Builds a single line of text for support use. An account with no stored email shows empty
	 * parentheses.
	 */
	@JavascriptInterface
	public String getPhoneInfo()
	{
		ImportTrayPreferences preferences = new ImportTrayPreferences(mContext);
		return "App (" + mContext.getPackageName() + "), App ver (g3.7.10), Acc (" +
				preferences.getString("email", "") + "), Device (" + AppID.getDeviceName() +
				"), Android ver (" + AppID.getAndroidVersion() + ")";
	}

	/**
	 * Returns -1 when no id has been stored.
	 */
	@JavascriptInterface
	public int getSid()
	{
		ImportTrayPreferences preferences = new ImportTrayPreferences(mContext);
		return preferences.getInt("sid", -1);
	}

	@JavascriptInterface
	public int getOid()
	{
		ImportTrayPreferences preferences = new ImportTrayPreferences(mContext);
		return preferences.getInt("oid", -1);
	}

	/**
	 * Input that does not parse, including null, leaves the count at -1. For example, "3" stores 3
	 * and sets both flags, "abc" stores -1 and sets both flags, and "0" stores 0 and leaves the
	 * flags as they were.
	 */
	@JavascriptInterface
	public void onDataZones(String info)
	{
		ImportTrayPreferences preferences = new ImportTrayPreferences(mContext);
		int zonesAmount = -1;
		try
		{
			zonesAmount = Integer.parseInt(info);
		}
		catch (NumberFormatException ignored)
		{
		}
		preferences.put(KCPreferences.KC_GFENCES_AMOUNT, zonesAmount);
		if (zonesAmount == -1 || zonesAmount > 0)
		{
			preferences.put(KCPreferences.KC_GFENCES_NTFCTN_SHOWED1, true);
			preferences.put(KCPreferences.KC_GFENCES_NTFCTN_SHOWED2, true);
		}
	}

	/**
	 * NO_HISTORY, MULTIPLE_TASK and NEW_DOCUMENT open the link in its own document task that is
	 * not kept on the back stack.
	 */
	@JavascriptInterface
	public void openLink(String url)
	{
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		mContext.startActivity(intent);
	}

	@JavascriptInterface
	public int getVersionCode()
	{
		return BuildConfig.VERSION_CODE;
	}

	@JavascriptInterface
	public String getVersionName()
	{
		return BuildConfig.VERSION_NAME;
	}

	@JavascriptInterface
	public void changeAvatar(int oid, int sid)
	{
		Intent it = new Intent("kidcontrol.updatebroadcast");
		it.putExtra("change_avatar", true);
		it.putExtra("oid", oid);
		it.putExtra("sid", sid);
		mContext.sendBroadcast(it);
	}

	@JavascriptInterface
	public void showAd()
	{
		Intent it = new Intent("kidcontrol.updatebroadcast");
		it.putExtra("show_ad", true);
		mContext.sendBroadcast(it);
	}

	/**
	 * ACTION_DIAL only opens the dialer with the number filled in; the user still has to place the
	 * call. Uri.fromParts encodes the number as the scheme-specific part.
	 */
	@JavascriptInterface
	public void makeCall(String number)
	{
		final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
		mContext.startActivity(intent);
	}

	/**
	 * Limits token re-registration to one request per hour, which is 3,600,000 ms. The first call
	 * sees lastCall as 0 and always passes. A call 30 minutes after the last accepted one is
	 * ignored. The timestamp is saved only after work is queued.
	 */
	@JavascriptInterface
	public void resendToken()
	{
		ImportTrayPreferences preferences = new ImportTrayPreferences(mContext);
		long lastCall = preferences.getLong("lastResendTokenCall", 0);
		long now = System.currentTimeMillis();
		if (now - lastCall > 1000 * 60 * 60)
		{
			FcmRegistrationService.enqueueWork(mContext);
			preferences.put("lastResendTokenCall", System.currentTimeMillis());
		}
	}

	/**
	 * Only one of the two extras is set, chosen by the status argument.
	 */
	@JavascriptInterface
	public void onOffTrackerNotification(boolean status)
	{
		Intent it = new Intent("kidcontrol.updatebroadcast");
		it.putExtra(status ? "onTrackerNotify" : "offTrackerNotify", true);
		mContext.sendBroadcast(it);
	}
}
