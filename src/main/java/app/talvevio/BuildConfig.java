package app.talvevio;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "talvevio.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "talvevio";
  public static final int VERSION_CODE = 170;
  public static final String VERSION_NAME = "g3.7.10";
  // Fields from product flavor: talvevio
  public static final String FORGOT_PASSWORD_URL = "https://webapp.example/#/forgotpassword";
  public static final String WEBAPP_DOMAIN = "webapp.example";
  public static final String WEBAPP_LOGIN_URL = "https://webapp.example/user/loginandroid/%s/";
  public static final String WEBAPP_URL = "https://webapp.example/";
  public static final boolean FLAVOR_TALVEVIO = true;
  public static final boolean FLAVOR_KIDSCONTROL = false;
  public static final boolean FLAVOR_KK = false;
  public static final String FORGOT_PASSWORD_URL_2 = "https://webapp.example/#/forgotpassword";
  public static final String WEBAPP_DOMAIN_2 = "webapp.example";
  public static final String WEBAPP_LOGIN_URL_2 = "https://webapp.example/user/loginandroid/%s/";
  public static final String WEBAPP_URL_2 = "https://webapp.example/";
  public static final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
  public static final String SKU_PRODUCT_ANNUAL_SUB = "talvevio.android.annual";
  public static final String SKU_PRODUCT_ANNUAL_SUB_DISCOUNT = "talvevio.android.annual.20discount";
  public static final String SKU_PRODUCT_LIFETIME = "talvevio.android.lifetime2";
  public static final String SKU_PRODUCT_LIFETIME_BACK_2_SCHOOL = "talvevio.lifetime.school.sale";
  public static final String SKU_PRODUCT_LIFETIME_BLACKFRIDAY = "talvevio.lifetime.blackfriday";
  public static final String SKU_PRODUCT_LIFETIME_CHRISTMAS = "talvevio.lifetime.christmas.sale";
  public static final String SKU_PRODUCT_LIFETIME_DISCOUNT = "talvevio.android.lifetime1";
  public static final String SKU_PRODUCT_LIFETIME_PARTNER_0 = "null";
  public static final String SKU_PRODUCT_LIFETIME_PARTNER_1 = "null";
  public static final String SKU_PRODUCT_LIFETIME_PARTNER_2 = "null";
  public static final String SKU_PRODUCT_LIFETIME_PARTNER_3 = "null";
  public static final String SKU_PRODUCT_LIFETIME_PARTNER_4 = "null";
  public static final String SKU_PRODUCT_LIFETIME_PARTNER_5 = "null";
  public static final String SKU_PRODUCT_LIFETIME_SPRING_SALE = "talvevio.lifetime.spring.sale";
  public static final String SKU_PRODUCT_MONTHLY_SUB = "talvevio.android.monthly";
  public static final String RM_ADS_PRODUCT_ID = "talvevio.remove.ads";
  public static final String RSA = "MIIBIjYBKalbnRyQmiibiJanbGKQHKIg9W0baqefaaocaq8amiibcGkcaqea3OS4OJ1YHd8NbUyuQRFiAJq6M54R7sIsL37OAe5Vt09vVpgAHDY3RxDmLvN2oq0Lfs4iJPHrxFXp7IBM9oLK413bKmGeRxUcypo7RlklRts84jx7MfhLb9O+MB8/S8ccuJdlL1wFv6B1UQ4Iks3nW5+C9LIgdyFwR5HNpjAGXlxJvYGPhCksb9U7XWTke3zlBHraiMiONnDYdU/f+p7p/3ylCCnt+qqC+7pMIvr9HIaeLeLfdq75QZNT1/xnKJ/XcvdeXBTGnKC21iLwN8E/luk/NozAtP2vpFAKt2759s/SJKxPB3LO5oEEXObjfwB+cJ+jjvKwNjnciA2ubZ6kEqidaqab";
  public static final String APP_METRICA_API_KEY = "YOUR_APP_METRICA_API_KEY";
  public static final String BACK_2_SCHOOL = "back_to_school";
  public static final String BLACK_FRIDAY = "black_friday";
  public static final String CHRISTMAS = "christmas_sale";
  public static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
  public static final String INVITE = "invite";
  public static final String PARTNER_0 = "partner0";
  public static final String PARTNER_1 = "partner1";
  public static final String PARTNER_2 = "partner2";
  public static final String PARTNER_3 = "partner3";
  public static final String PARTNER_4 = "partner4";
  public static final String PARTNER_5 = "partner5";
  public static final String SPRING_SALE = "spring_sale";

  public static final String BUILD_TIME = new SimpleDateFormat("yyMMddHHmm", Locale.US)
          .format(new Date(1585386831725L));
}
