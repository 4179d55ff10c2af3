/*
 * Static helpers that read device identity, display and time values from the Android framework.
 * getDeviceIDs is the main flow: it loads the stored advertising-ID and device-ID pairs from
 * UsersStorages and fetches the current advertising ID asynchronously through fetchAdvertisingId.
 * It then reports a pair of values to an OnPairCallback, storing a new "current:previous" string
 * when the ID has changed. The last fetched advertising ID and its limit-ad-tracking flag are kept
 * in static fields and reused by later fetches. The display helpers derive resolution, DPI and
 * diagonal size from DisplayMetrics.
 */
package com.eltenix.core.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.eltenix.core.identity.UuidProvider;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.UsersStorages;
import com.eltenix.core.utils.log.CoreLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Date;
import java.util.TimeZone;

public class DeviceUtils {

    public static final String TAG = "DeviceUtils";

    /**
     * Shared with fetchAdvertisingId: once set, later fetches report these values instead of
     * querying the advertising ID client again.
     */
    public static String CurrentAdId;
    public static boolean CurrentAdStatus;

    /**
     * Reports a primary ID with a paired value: either the advertising ID with its previous value
     * or the udid, or the udid with its previous value or null. The callback may run on a
     * background thread, and in resolve's all-null case it is never called.
     */
    public static void getDeviceIDs(final Context context, final OnPairCallback callback) {

        // Without a callback the result has nowhere to go, so nothing is fetched or stored.
        if (callback == null)return;

        final UsersStorages storage = SDKClient.getInstance().getUsersStorages();
        final String udid = UuidProvider.getUdid(context);

        String cachedAdId = null;
        String cachedDeviceId = null;
        String savedAdId = null;
        String savedDeviceId = null;

        // Each stored string is split into [latest, previous]; with no storage all four values
        // stay null and nothing is saved later.
        if(storage != null){
            String[] advertisingIds = getSavedAdvertisingIds(storage);
            cachedAdId = advertisingIds[0];
            savedAdId = advertisingIds[1];

            String[] deviceIds = getSavedDeviceIds(storage);
            cachedDeviceId = deviceIds[0];
            savedDeviceId = deviceIds[1];
        }

        final String finalCachedAdId = cachedAdId;
        final String finalSavedAdId = savedAdId;

        final String finalCachedDeviceId = cachedDeviceId;
        final String finalSavedDeviceId = savedDeviceId;

        getAdvertiserID(context, new OnFlagCallback() {
            @Override
            public void onCallback(String adId, boolean isLAT) {
                // A cached ad ID takes precedence: ad IDs keep being used even when the new fetch
                // failed or tracking is limited, because resolve then falls back to the stored
                // value.
                if(finalCachedAdId != null){
                    resolve(adId, finalCachedAdId, finalSavedAdId, callback, true, isLAT);
                }
                else{
                    // With no ad ID history, a fresh ad ID is used only when tracking is not
                    // limited, and it is paired with the udid.
                    if(adId != null && !isLAT){
                        if(storage != null) storage.saveAdvertisingIds(adId);
                        callback.onResult(adId, udid);
                    }
                    else {
                        // Otherwise the code falls back to the udid, which has no companion value
                        // on first use.
                        if(finalCachedDeviceId != null){
                            resolve(udid, finalCachedDeviceId, finalSavedDeviceId, callback, false, isLAT);
                        }
                        else{
                            if(storage != null) storage.saveDeviceIds(udid);
                            callback.onResult(udid, null);
                        }
                    }
                }
            }

            // Compares the freshly obtained ID with the stored one and reports (current,
            // previous). Example: cached "A", no saved value and fresh "B" with tracking allowed
            // give actual "A"; B differs, so "B:A" is stored and (B, A) is reported. On the next
            // run, cached "B", saved "A" and fresh "B" match, so (B, A) is reported without
            // writing.
            private void resolve(String currentId, String cachedId, String savedId, OnPairCallback onPairCallback, boolean isAdvertisingId, boolean isLAT){

                // With nothing to compare, the method returns without calling the callback at all.
                if(currentId == null && cachedId == null && savedId == null)return;

                String actual = cachedId != null ? cachedId : savedId;

                // A missing fresh ID, or an ad ID fetched with limit-ad-tracking on, is replaced
                // by the stored one, so the stored identity is kept.
                currentId = (currentId == null || (isAdvertisingId && isLAT)) ? actual : currentId;

                if(currentId.equals(actual)){
                    if(savedId != null){
                        onPairCallback.onResult(currentId, savedId);
                    }
                    else{
                        // With no previous value, an ad ID is paired with the udid, while a device
                        // ID is paired with null.
                        onPairCallback.onResult(currentId, isAdvertisingId ? udid : null);
                    }
                }
                else{
                    String idsStr = currentId + ":" + actual;
                    if(storage != null){
                        if(isAdvertisingId){
                            storage.saveAdvertisingIds(idsStr);
                        }
                        else{
                            storage.saveDeviceIds(idsStr);
                        }
                    }
                    onPairCallback.onResult(currentId, actual);
                }
            }
        });
    }

    /**
     * Parses the stored "latest:previous" string: "abc" gives [abc, null], "abc:xyz" gives [abc,
     * xyz], and anything after a second colon is ignored.
     */
    public static String[] getSavedAdvertisingIds(UsersStorages storage){
        String idsStr = storage.getAdvertisingIds();
        String[] ids = new String[2];
        if(idsStr != null){
            String[] strings = idsStr.split(":");
            ids[0] = strings.length > 0 ? strings[0] : null;
            ids[1] = strings.length > 1 ? strings[1] : null;
        }
        else{
            ids[0] = ids[1] = null;
        }
        return ids;
    }

    /**
     * Same parsing as getSavedAdvertisingIds, applied to the stored device IDs.
     */
    public static String[] getSavedDeviceIds(UsersStorages storage){
        String idsStr = storage.getDeviceIds();
        String[] ids = new String[2];
        if(idsStr != null){
            String[] strings = idsStr.split(":");
            ids[0] = strings.length > 0 ? strings[0] : null;
            ids[1] = strings.length > 1 ? strings[1] : null;
        }
        else{
            ids[0] = ids[1] = null;
        }
        return ids;
    }

    public static String getAndroidID(Context context){
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void getAdvertiserID(final Context context, OnFlagCallback callback) {
        fetchAdvertisingId(context, callback);
    }

    /**
     * Returns only the value cached by an earlier fetch; it is null until one has succeeded.
     */
    public static String getAdvertiserID() {
        return CurrentAdId;
    }

    /**
     * Reports through the callback from a background AsyncTask when the advertising ID client
     * class is present on API 14 or later; otherwise it reports (null, false) synchronously on the
     * caller's thread.
     */
    private static void fetchAdvertisingId(final Context context, final OnFlagCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { //14
            try {
                // Probes for the advertising ID client class by name, so an absent library goes to
                // the ClassNotFoundException branch, which reports (null, false).
                Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void[] params) {
                        // Reuses the ID from an earlier successful fetch without calling the
                        // client again.
                        if(CurrentAdId != null && callback != null){
                            callback.onCallback(CurrentAdId, CurrentAdStatus);
                            return null;
                        }

                        AdvertisingIdClient.Info adInfo = null;
                        String id = null;
                        try {
                            // A blocking call, which is why it runs inside doInBackground; the
                            // static fields are updated before the callback, so later fetches see
                            // this result.
                            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                            boolean isLAT = adInfo.isLimitAdTrackingEnabled();
                            id = adInfo.getId();
                            CurrentAdId = id;
                            CurrentAdStatus = isLAT;

                            if(callback != null){
                                callback.onCallback(id, isLAT);
                            }
                        }  catch (Exception e) {
                            CoreLog.e("ElteNix", "Error while get AdvertiserID : " + e.getMessage());
                            if(callback != null){
                                callback.onCallback(null, false);
                            }
                        } catch (Error e){
                            CoreLog.e("ElteNix", "Error while get AdvertiserID");
                            if(callback != null){
                                callback.onCallback(null, false);
                            }
                        }

                        return id;
                    }
                }.execute();
            } catch(ClassNotFoundException e) {
                CoreLog.e("ElteNix", "AdvertisingIdClient class not found. Please connect Google Play Services to your project.");
                if(callback != null){
                    callback.onCallback(null, false);
                }
            }
        } else {
            if(callback != null){
                callback.onCallback(null, false);
            }
        }
    }

    public static int getDeviceOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * Milliseconds are truncated to whole seconds since the epoch.
     */
    public static long getCurrentUnixTime() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Converts the density scale to dots per inch using the 160 dpi baseline; density 2.0 gives
     * 320.
     */
    public static int getScreenDpi(Context context){
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return (int)(dm.density * 160f);
    }

    /**
     * Orders the resolution as (long side, short side) so it does not depend on orientation;
     * 1080x1920 becomes (1920, 1080).
     */
    public static Point getScreenResolutionSorted(Context context){
        Point point = getScreenResolution(context);
        return new Point(Math.max(point.x, point.y), Math.min(point.x, point.y));
    }

    public static Point getScreenResolution(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Display.getRealSize needs API 17; earlier versions use the display metrics size from
        // getRealScreenResolution.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point realSize = new Point();
            display.getRealSize(realSize);
            return realSize;
        } else {
            return getRealScreenResolution(context);
        }
    }

    public static Point getRealScreenResolution(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static float getScaledDensity(final Context context) {
        return context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Computes the diagonal from pixel counts and per-axis physical dpi: 1080x1920 at 480 dpi on
     * both axes gives sqrt(2.25² + 4²), about 4.59 inches, which is then passed to
     * NumberUtils.roundTo with 2.
     */
    public static double getScreenInches(Context context) {
        Point point = getScreenResolution(context);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        double x = Math.pow((double) point.x / dm.xdpi, 2);
        double y = Math.pow((double) point.y / dm.ydpi, 2);
        double screenInches = Math.sqrt(x+y);
        return NumberUtils.roundTo(screenInches, 2);
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getDeviceName() {
        String manufacturer = getManufacturer();
        String modelNumber = getModel();
        // The manufacturer prefix is added only when the model does not already start with it,
        // compared case-sensitively: "samsung" with "SM-G900" gives "Samsung SM-G900", while "HTC"
        // with "HTC One" gives "HTC One".
        if (modelNumber.startsWith(manufacturer)) {
            return capitalizeFirst(modelNumber);
        } else {
            return capitalizeFirst(manufacturer) + " " + modelNumber;
        }
    }

    /**
     * Null or empty input yields an empty string; otherwise only the first character is
     * upper-cased.
     */
    private static String capitalizeFirst(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String getSerialId(){
        return Build.SERIAL;
    }

    public static String getDeviceId(Context context) {
        return UuidProvider.getUdid(context);
    }

    /**
     * Offset from UTC in seconds at the current instant, so daylight saving time is included;
     * UTC+3 yields 10800.
     */
    public static int getTimeZoneOffset(){
        return TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
    }
}
