/*
 * Runs the screen that sells the remove-ads product through the anjlab BillingProcessor and keeps
 * the result in preferences. onCreate builds a developer payload and the processor. The
 * processor's onBillingInitialized callback then loads owned purchases, marks the activity ready,
 * sets RM_ADS_PURCHASED_FLAG and appends store prices to the two offer texts. Taps go through
 * onClick, and a purchase starts only after initialization and with a non-empty payload. A
 * completed purchase posts a confirmation request to the server. Both a completed purchase and a
 * restored history refresh the purchased badge and the kcRmAdsPref preference.
 */
package app.talvevio;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.premium.PremiumActivity;
import app.talvevio.tools.AppID;
import app.talvevio.tools.ColorUtils;
import app.talvevio.tools.security.CryptUtils;
import app.talvevio.tools.security.XORencryption;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingActivity extends LockActivity
        implements BillingProcessor.IBillingHandler {

    /**
     * Whether the remove-ads product is owned. The billing callbacks write it, and
     * updateActivityUI copies it to the badge view and to preferences.
     */
    private boolean RM_ADS_PURCHASED_FLAG = false;
    private BillingProcessor billingP;
    private ImportTrayPreferences mAppPrefs;
    private String developerPayload = "";
    private View rmAdsPurchasedView;
    private TextView removeAdsText, premiumText;
    /**
     * Stays false until onBillingInitialized runs, so taps on the buy button before then only show
     * a toast.
     */
    private boolean readyToPurchase = false;


    // Restores the billing key by swapping the case of every latin letter
    private String decodeK(){
        String tmpKA2 = "miibiJanbGKQHKIg9W0baqefaaocaq8amiibcGkcaqea3OS4OJ1YHd8NbUyuQRFiAJq6M54R7sIsL37OAe5Vt09vVpgAHDY3RxDmLvN2oq0Lfs4iJPHrxFXp7IBM9oLK413bKmGeRxUcypo7RlklRts84jx7MfhLb9O+MB8/S8ccuJdlL1wFv6B1UQ4Iks3nW5+C9LIgdyFwR5HNpjAGXlxJvYGPhCksb9U7XWTke3zlBHraiMiONnDYdU/f+p7p/3ylCCnt+qqC+7pMIvr9HIaeLeLfdq75QZNT1/xnKJ/XcvdeXBTGnKC21iLwN8E/luk/NozAtP2vpFAKt2759s/SJKxPB3LO5oEEXObjfwB+cJ+jjvKwNjnciA2ubZ6kEqidaqab";
        // Each character of the literal is single-byte ASCII, so byte positions match characters
        // and the case shift can work on the byte array.
        byte[] byteK = tmpKA2.getBytes();

        // Bytes 65–90 get +32 and bytes 97–122 get −32, so 'A' (65) becomes 'a' (97) and 'a'
        // becomes 'A'. Digits, '+' and '/' pass through unchanged.
        for(int i = 0; i<byteK.length; i++){
            if((byteK[i]>=65)&&(byteK[i]<=90)){
                byteK[i] += 97-65;
            }   else
            if((byteK[i]>=97)&&(byteK[i]<=122)){
                byteK[i] += 65-97;
            }
        }

        return new String(byteK);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);

        mAppPrefs = new ImportTrayPreferences(BillingActivity.this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorUtils.getThemePrimaryDarkColor(this));
        }

        // Computed once here; onClick refuses to start a purchase when this is null or empty.
        developerPayload = CryptUtils.genDevPayload(BillingActivity.this);

        //---------------------------------------------------------------------------------------- Setting Purchases Processor UP
        billingP = new BillingProcessor(BillingActivity.this, decodeK(), BillingActivity.this);
        // Starts the connection; the IBillingHandler callbacks on this activity, starting with
        // onBillingInitialized, arrive later.
        billingP.initialize();

        removeAdsText = findViewById(R.id.removeAds);
        premiumText = findViewById(R.id.upgrade2Prem);

        rmAdsPurchasedView = findViewById(R.id.brnz_done);


    }

    public void onClick(View view) {

        switch (view.getId()){

            case R.id.btn_go_to_prem:
                finish();
                Intent intent = new Intent(BillingActivity.this, PremiumActivity.class);
                // Passes Constants.EXTRA_FROM_RMADS under "iAmFrom" so the receiving activity can
                // see where it was opened from.
                intent.putExtra("iAmFrom", Constants.EXTRA_FROM_RMADS);
                startActivity(intent);
                break;


            case R.id.btn_brnz:

                // Start payment Service only if it is ready to do it
                if(!readyToPurchase){
                    Toast.makeText(BillingActivity.this, "Purchasing Service is not ready ...", Toast.LENGTH_SHORT).show();
                    break;
                }
                // If Payload is empty just show message "Payload generation error"
                if(developerPayload!=null&&!developerPayload.equals("")){
                    // The purchase result returns through onActivityResult, which hands it to the
                    // processor, and then arrives at onProductPurchased.
                    billingP.purchase(BillingActivity.this, BuildConfig.RM_ADS_PRODUCT_ID);
                }   else {
                    Toast.makeText(BillingActivity.this, "PayLoad generation error...", Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.btn_close_billing:

                finish();

                break;

            default:




        }

    }



    private void updateActivityUI(){
        // Also called with false, so an initialization that finds no purchase writes false to
        // kcRmAdsPref.
        rmAdsPurchasedView.setVisibility(RM_ADS_PURCHASED_FLAG?View.VISIBLE:View.GONE);
        mAppPrefs.put("kcRmAdsPref", RM_ADS_PURCHASED_FLAG);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The processor takes the results of its own purchase flow; any other result goes to the
        // base class.
        if (!billingP.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);


    }

    /**
     * Builds a JSON body describing the transaction, passes its text through
     * XORencryption.encryptPurReqParam and posts it with KCHttpClient.postPurData. If building the
     * JSON or the StringEntity throws, jen stays null and no request is sent. The handlers change
     * no activity state, so the request's outcome does not affect the UI.
     */
    private void makeKcConfirm(TransactionDetails txdt){
        String productId = txdt.purchaseInfo.purchaseData.productId;
        // Milliseconds since the epoch, taken from the transaction's Date.
        Long purchaseTime = txdt.purchaseTime.getTime();
        JSONObject job = new JSONObject();
        StringEntity jen = null;
        try {

            job.put("email", mAppPrefs.getString("email", ""));
            job.put("id", AppID.getAppID(BillingActivity.this));
            job.put("orderid", txdt.purchaseInfo.purchaseData.orderId);
            job.put("purchasetime", purchaseTime);
            job.put("purchasetoken", txdt.purchaseInfo.purchaseData.purchaseToken);
            job.put("productid", productId);
            job.put("payload", "");
            job.put("purchaseinfo", txdt.purchaseInfo);

            jen = new StringEntity(XORencryption.encryptPurReqParam(job.toString()));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if(jen!=null)
        KCHttpClient.postPurData(BillingActivity.this, jen, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    response.getInt("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }
        });
    }

    @Override
    public void onDestroy() {
        if (billingP != null)
            billingP.release();

        super.onDestroy();
    }




    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {

        // Any other product id leaves the flag false and skips both the confirmation and the UI
        // update.
        RM_ADS_PURCHASED_FLAG = productId.equals(BuildConfig.RM_ADS_PRODUCT_ID);

        if(productId.equals(BuildConfig.RM_ADS_PRODUCT_ID)){
            RM_ADS_PURCHASED_FLAG = true;

            makeKcConfirm(details);

            updateActivityUI();
        }

    }

    @Override
    public void onPurchaseHistoryRestored() {
        // When the product is not owned, the flag and UI are left unchanged.
        if(billingP.isPurchased(BuildConfig.RM_ADS_PRODUCT_ID)){
            RM_ADS_PURCHASED_FLAG = true;
            updateActivityUI();
        }
    }

    @Override
    public void onBillingInitialized() {

        // Refreshes owned purchases before the isPurchased check below.
        billingP.loadOwnedPurchasesFromGoogle();

        readyToPurchase = true;

        RM_ADS_PURCHASED_FLAG = billingP.isPurchased(BuildConfig.RM_ADS_PRODUCT_ID);

        updateActivityUI();

        // Prices are shown only when the product is not yet owned. Each price found is added as a
        // new line under the existing text: a label "Remove ads" with priceText "$1.99" becomes
        // "Remove ads\n$1.99". A null SkuDetails leaves its text unchanged.
        if(!RM_ADS_PURCHASED_FLAG){
            SkuDetails removeAds_details = billingP.getPurchaseListingDetails(BuildConfig.RM_ADS_PRODUCT_ID);
            SkuDetails prem_details = billingP.getPurchaseListingDetails(BuildConfig.SKU_PRODUCT_LIFETIME);
            String removeAds_price = removeAds_details != null ? removeAds_details.priceText : null;
            String prem_price = prem_details != null ? prem_details.priceText : null;
            if(removeAds_price!=null) {
                String rmTxt = removeAdsText.getText().toString();
                rmTxt += "\n" + removeAds_price;
                removeAdsText.setText(rmTxt);
            }

            if(prem_price!=null) {
                String primTxt = premiumText.getText().toString();
                primTxt += "\n" + prem_price;
                premiumText.setText(primTxt);
            }
        }



    }

    /**
     * Consumes both the lifetime and remove-ads products, then hides the badge. It also resets
     * kcRmAdsPref to false and accStatInfo to "0:null:null", which returns the local state to
     * not-purchased.
     */
    private void onRemoveAdsReset(View view) {

        billingP.consumePurchase(BuildConfig.SKU_PRODUCT_LIFETIME);
        billingP.consumePurchase(BuildConfig.RM_ADS_PRODUCT_ID);

        rmAdsPurchasedView.setVisibility(View.GONE);

        mAppPrefs.put("kcRmAdsPref", false);
        mAppPrefs.put("accStatInfo", "0:null:null");

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

    }


}
