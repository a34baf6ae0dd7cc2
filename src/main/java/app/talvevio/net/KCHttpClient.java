/*
 * Static helpers for the app's HTTP calls, with responses delivered to the handler or callback the
 * caller passes in. Most calls share one AsyncHttpClient, so the 20-second timeout set by the GET
 * helpers stays on that client for every later request, including POSTs. Hosts are either fixed,
 * read from the stored "srvr" preference, or built from a domain number. confirmPurchase turns
 * Play billing details into an encrypted JSON body. postAvatarData uses a separate OkHttp client
 * for a multipart upload.
 */
package app.talvevio.net;

import android.content.Context;
import android.util.Log;

import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.AppID;
import app.talvevio.tools.security.CryptUtils;
import app.talvevio.tools.security.XORencryption;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class KCHttpClient {

    /**
     * One client is shared by all callers, so setTimeout in any helper changes the timeout for
     * every request made afterwards.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

	public static void confirmPurchase(Context context, TransactionDetails transactionDetails, AsyncHttpResponseHandler res) {
		ImportTrayPreferences tray = new ImportTrayPreferences(context);

		// Despite its name, this variable holds the product id and is sent as "productid"; the
		// purchase's order id is sent separately as "orderid".
		String orderId = transactionDetails.purchaseInfo.purchaseData.productId;

		JSONObject jsonParams = new JSONObject();
		long time = transactionDetails.purchaseTime.getTime();

		// If any JSON put or the encryption throws, the exception is swallowed and entity stays
		// null. In that case no request is sent and the handler is never called.
		StringEntity entity = null;
		try {
			jsonParams.put("email", tray.getString("email", ""));
			jsonParams.put("id", AppID.getAppID(context));
			jsonParams.put("orderid", transactionDetails.purchaseInfo.purchaseData.orderId);
			jsonParams.put("purchasetime", time);
			jsonParams.put("purchasetoken", transactionDetails.purchaseInfo.purchaseData.purchaseToken);
			jsonParams.put("productid", orderId);
			jsonParams.put("payload", CryptUtils.genDevPayload(context));
			jsonParams.put("purchaseinfo", transactionDetails.purchaseInfo);

			// The JSON text is passed through XORencryption.encryptPurReqParam before being
			// wrapped, yet the body is still posted with an "application/json" content type.
			entity = new StringEntity(XORencryption.encryptPurReqParam(jsonParams.toString()));
		} catch (Exception e) {}

		if (entity != null)
			client.post(context, "http://go.tracker-host.example/purchase/add", entity, "application/json", res);
	}

    public static void get(Context c, String url, RequestParams params, AsyncHttpResponseHandler res) {
		ImportTrayPreferences tray = new ImportTrayPreferences(c);
		// When no "srvr" is stored, the default server is used. It ends with a slash, so the url
		// argument is expected to be a relative path without a leading one.
		String server = tray.getString("srvr", "http://s4.tracker-host.example/");

		client.setTimeout(1000*20);
        client.get(server + url,  params, res);
    }

	public static void get(String domain, String url, RequestParams params, AsyncHttpResponseHandler res) {
		// The host is built from a domain number with no trailing slash. For example, domain "4"
		// gives the same host as the default "srvr" value, so url must start with "/".
		String server = "http://s" + domain + ".tracker-host.example";

		client.setTimeout(1000*20);
		client.get(server + url,  params, res);
	}

	public static void getFreeGeoIp(Context c, AsyncHttpResponseHandler res) {
		client.setTimeout(1000*20);
		client.get("http://freegeoip.net/json/", null, res);
	}

	public static void firstGet(RequestParams params, AsyncHttpResponseHandler res) {
		client.setTimeout(1000*20);
		client.get("http://s.tracker-host.example/getserver", params, res);
	}

	public static void versionGet(RequestParams params, AsyncHttpResponseHandler res) {
		client.setTimeout(1000*20);
		client.get("http://s.tracker-host.example/getver", params, res);
	}

	/**
	 * Posts to the same endpoint as confirmPurchase, but with a body the caller has already built.
	 */
	public static void postPurData(Context c, HttpEntity params, AsyncHttpResponseHandler res) {
		client.post(c, "http://go.tracker-host.example/purchase/add", params, "application/json", res);
	}

    public static void postSosData(Context c, HttpEntity params, AsyncHttpResponseHandler res) {
        client.post(c, "http://go.tracker-host.example/api/cmd/sos", params, "application/json", res);
    }

	public static void postBboxData(Context c, HttpEntity params, AsyncHttpResponseHandler res) {
		ImportTrayPreferences tray = new ImportTrayPreferences(c);
		String server = tray.getString("srvr", "http://s4.tracker-host.example/");

		// Uses the same stored server as get(Context, ...) and appends "/blackbox" to it.
		client.post(c, server + "/blackbox", params, "application/json", res);
	}

    public static void postWatchData(Context c, HttpEntity params, AsyncHttpResponseHandler res) {
        client.post(c, "http://go.tracker-host.example/user/adddevice", params, "application/json", res);
    }

	/**
	 * This helper and the next one behave identically: each posts JSON to a full URL supplied by
	 * the caller.
	 */
	public static void postAddWatchData(Context c, String url, HttpEntity params, AsyncHttpResponseHandler res) {
		client.post(c, url, params, "application/json", res);
	}

	public static void postAddWatchWithImeiData(Context c, String url, HttpEntity params, AsyncHttpResponseHandler res) {
		client.post(c, url, params, "application/json", res);
	}

	public static void postWatchCmd(Context c, HttpEntity params, AsyncHttpResponseHandler res) {
		client.post(c, "http://s10.tracker-host.example:2030/api/devices/callbacks/send", params, "application/json", res);
	}

	public static void postWaitSmsLocation(Context c, HttpEntity params, AsyncHttpResponseHandler res) {
		client.post(c, "http://go.tracker-host.example/api/waitls/", params, "application/json", res);
	}

	public static void postAvatarData(File upFile, String token, int avatarObjId, int serverId, Callback res) throws IOException {

		// A fresh OkHttpClient is created for each upload, so the shared client's timeout does not
		// apply and OkHttp's defaults are used.
		OkHttpClient client = new OkHttpClient();

		RequestBody multipartReq = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("avatar", upFile.getName(),
						RequestBody.create(MediaType.parse("image/png"), upFile))
				.addFormDataPart("token", token)
				.addFormDataPart("objid", avatarObjId + "")
				.addFormDataPart("serverid", serverId + "").build();

		Request requestPost = new Request.Builder()
				.url("http://go.tracker-host.example/api/objects/avatar/saveandroid")
				.post(multipartReq)
				.build();

		// enqueue returns at once; OkHttp later calls res.onResponse or res.onFailure on one of
		// its own threads.
		client.newCall(requestPost).enqueue(res);
	}

	public static void debug(String tag, String message, String url, RequestParams params, byte[] response, Header[] headers, int statusCode, Throwable e) {
		// Nothing is logged when headers is null, even if a throwable is passed. Response bytes
		// are decoded with the platform default charset.
		if (headers != null) {
			Log.d(tag, message);
			if (e != null) Log.d(tag, "Throwable:" + e);
			Log.d(tag, "StatusCode: " + statusCode);
			if (response != null) Log.d(tag, "Response: " + new String(response));
		}
	}
}
