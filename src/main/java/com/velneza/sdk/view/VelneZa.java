/*
 * Holds the SDK's process-wide state in one instance created with the class and offers static
 * entry points to cache, check and show ads. with() must run first: it sets up the helper
 * managers, records the application context, publisher id and device details, loads a properties
 * file from external cache storage, and then starts a background thread that fills in the
 * advertising ID and the installation id. The cache, show and destroy methods go through
 * checkWithCalled(), which treats a null context as not initialized. Rewarded offerwall rewards
 * reach the single registered listener through an internal RewardedManager listener guarded by a
 * lock.
 */
package com.velneza.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.DeviceScreenSize;
import com.velneza.sdk.rest.ApiFactory;
import com.velneza.sdk.rewarded.RewardedManager;
import com.velneza.sdk.utils.AdManager;
import com.velneza.sdk.utils.Connectivity;
import com.velneza.sdk.utils.GlobalSettings;
import com.velneza.sdk.utils.LocationManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

public class VelneZa {

    // Allow only one call of VelneZa.with()
    private static AtomicBoolean mIsInitialzed;

    // Accepts only .mp4 files
    private static FilenameFilter mp4FileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(".mp4");
        }
    };

    /**
     * The static flag has no initializer of its own, so this instance's constructor is what
     * creates it. This runs during class initialization, so the flag exists before any static
     * method can use it.
     */
    private static final VelneZa mInstance = new VelneZa();

    /**
     * Instance of Context
     */
    private Context mContext;

    /**
     * The PublisherId has to match the PublisherId you can find on your SSPs dashboard
     */
    private String mPublisherId;

    /**
     * Set once in with() to the tablet or phone value, depending on isTablet().
     */
    private DeviceInfo mDeviceInfo;

    private DeviceScreenSize mDeviceScreenSize;

    private String mDeviceBrand;

    private String mDeviceModel;

    private String mOsVersion;

    /**
     * Volatile because the background thread started by with() writes it while other threads may
     * read it. It stays null until that thread finishes, and it stays null for good if the lookup
     * throws.
     */
    private volatile String mGoogleAdvertisingId;

    /**
     * SDK Version of the library : ex: 1.0.0, 1.2.1, 1.4.2
     */
    private String mSdkVersion;

    // Constants
    private static final String PREFS_PATH = "com.velneza.sdk.VelneZa";

    /**
     * Key in the private preferences file named by PREFS_PATH that holds the installation id.
     */
    private static final String PREFS_INSTALLATION_UUID = "PREFS_INSTALLATION_UUID";

    /**
     * Key for the flag that isFirstRun() flips to false after its first read.
     */
    private static final String PREFS_FIRST_RUN = "PREFS_FIRST_RUN";

    private static final String SDK_VERSION = "2.1.9";

    /**
     * Volatile for the same reason as the advertising ID: delayedInit writes it on another thread,
     * so it reads as null until then.
     */
    private volatile String mInstallationUuid;

    /**
     * Fichier de configuration
     */
    private static final String CONF_FILENAME = "config.properties";
    private static final String CONF_FOLDER = "VelneZaConf";
    /**
     * In-memory copy of the config file. loadProperties fills it once, and putProperty updates it
     * and writes it back to the file.
     */
    private Properties prop = new Properties();

    /**
     * Guards mRewardedListener, so adding or removing it cannot interleave with a reward callback.
     */
    private final Object mRewardedListenerLock = new Object();
    /**
     * Internal listener
     */
    private RewardedManager.Listener mRewardedInternalListener = new RewardedManager.Listener() {
        @Override
        public void onRewardSucceeded(String rguid, String offer_id, Integer tokensEarned, String tokenName) {
            synchronized (mRewardedListenerLock) {
                // A missing token count is reported as 0. The listener may have been removed while
                // this callback waited for the lock.
                if (mRewardedListener != null) {
                    mRewardedListener.onRewardedSucceeded(tokensEarned != null ? tokensEarned : 0, tokenName);
                }
            }
        }

        @Override
        public void onRewardFailed(String rguid, String offer_id) {};
    };

    /**
     * Optional VelneZaRewardedListener Moreover, cn be used as a {@link VelneZaListener} for {@link Interstitial} module
     */
    private VelneZaRewardedListener mRewardedListener;

    /**
     * Called once, during class initialization, to create mInstance.
     */
    private VelneZa() {
        mIsInitialzed = new AtomicBoolean(false);
        mRewardedListener = null;
    }

    public static VelneZa getInstance(){
        return mInstance;
    }

    /**
     * The Context representing the activity
     *
     * @param context
     */
    public static void with(@NonNull Context context, String publisherId) {
        // Same as the three-argument form, with no prefetch configuration.
        with(context, publisherId, null);
    }

    /**
     * The Context representing the activity
     *
     * @param context
     * @param prefetchConfig
     */
    public static void with(@NonNull Context context, String publisherId, @Nullable InputStream prefetchConfig) {
        // getAndSet lets exactly one call through, even when calls race. Later calls only log a
        // warning, so the first publisher id and context remain in use.
        if(mIsInitialzed.getAndSet(true)){
            AgLog.w("Double initialization of VelneZa SDK");
        } else {

            // Location manager
            LocationManager.with(context);

            // Connectivity manager
            Connectivity.with(context);

            // Interstitial
            Interstitial.with(context);
            VideoAd.with(context);

            // Global app settings
            GlobalSettings.with(context);

            // Stores the application context rather than the one passed in, so a passed Activity
            // is not retained. checkWithCalled() tests this field, so the static ad methods report
            // "not initialized" until this point; the managers above receive the original context.
            mInstance.mContext = context.getApplicationContext();
            mInstance.mPublisherId = publisherId;

            mInstance.mDeviceBrand = Build.BRAND;
            mInstance.mDeviceModel = Build.MODEL;
            // For example, a large or xlarge screen layout gives ANDROID_TABLET and a normal one
            // gives ANDROID_PHONE.
            mInstance.mDeviceInfo = isTablet(context) ? DeviceInfo.ANDROID_TABLET : DeviceInfo.ANDROID_PHONE;

            // Must come after GlobalSettings.with(), because enableDebug() reads the debug flag
            // from it.
            mInstance.enableDebug();

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics ();
            display.getMetrics(outMetrics);
            // Raw pixel size of the default display at init time, such as 1080 x 1920 on a
            // portrait phone. Nothing here updates it later, so it does not follow rotation.
            mInstance.mDeviceScreenSize = new DeviceScreenSize(outMetrics.widthPixels, outMetrics.heightPixels);
            // Formatted as "API level,release name", for example "28,9".
            mInstance.mOsVersion = Integer.toString(android.os.Build.VERSION.SDK_INT) + "," + android.os.Build.VERSION.RELEASE;
            mInstance.mSdkVersion = SDK_VERSION;

            ApiFactory.with(context);

            // Init rewarded manager and manage rewards for VelneZa ads
            RewardedManager.with(context);

            // Ad manager
            AdManager.with(mInstance.mContext, prefetchConfig);

            // Load stored properties
            mInstance.loadProperties();

            (new Thread(new Runnable() {
                @Override
                public void run() {
                    mInstance.delayedInit();
                }
            })).start();
        }
    }

    public static void setLogLevel(Level level){
        AgLog.setLogLevel(level);
    }

    /**
     * Cache an offerwall so that it can be shown later
     */
    public static void cacheRewardedOfferwall() {
        // An offerwall is cached as an INTERSTITIAL whose rewarded flag is true. cacheInterstitial
        // uses the same type with the flag false.
        cachedAd(AdType.INTERSTITIAL, null, true);
    }
    public static void cacheRewardedOfferwall(String placementName) {
        cachedAd(AdType.INTERSTITIAL, placementName, true);
    }

    /**
     * Cache an interstitial so that it can be shown later
     */
    public static void cacheInterstitial() {
        cachedAd(AdType.INTERSTITIAL, null, false);
    }
    public static void cacheInterstitial(String placementName) {
        cachedAd(AdType.INTERSTITIAL, placementName, false);
    }

    /**
     * Cache a rewarded video so that it can be shown later
     */
    public static void cacheRewardedVideo() {
        cacheRewardedVideo(null);
    }
    public static void cacheRewardedVideo(String placementName) {
        if(checkWithCalled()) {
            // Rewarded and interstitial videos share AdType.VIDEO and differ only in the boolean
            // passed here.
            VideoAd.cache(AdType.VIDEO, true, placementName);
        }
    }

    /**
     * Cache an interstitial video so that it can be shown later
     */
    public static void cacheInterstitialVideo() {
        cacheInterstitialVideo(null);
    }

    public static void cacheMpuVideo() {
        cacheMpuVideo(null);
    }
    public static void cacheMpuVideo(String placementName) {
        if(checkWithCalled()) {
            VideoAd.cache(AdType.VIDEO_MPU, false, placementName);
        }
    }

    public static void cacheIcon() {
        cacheIcon(null);
    }
    public static void cacheIcon(String placementName) {
        if(checkWithCalled()) {
            VideoAd.cache(AdType.VIDEO_ICON, false, placementName);
            // Caches two ads for the same placement: a video icon through VideoAd and a regular
            // icon through AdManager.
            cachedAd(AdType.ICON, placementName, false);
        }
    }

    public static void cacheInterstitialVideo(String placementName) {
        if(checkWithCalled()) {
            VideoAd.cache(AdType.VIDEO, false, placementName);
        }
    }

    /**
     * Cache a banner so that it can be shown later
     */
    public static void cacheBanner() {
        // cachedAd performs the with() check, so this does nothing before initialization.
        cachedAd(AdType.BANNER, null, false);
    }
    public static void cacheBanner(String placementName) {
        cachedAd(AdType.BANNER, placementName, false);
    }

    /**
     * Cache an MPU so that it can be shown later
     */
    public static void cacheMpu() {
        cachedAd(AdType.MPU, null, false);
    }
    public static void cacheMpu(String placementName) {
        cachedAd(AdType.MPU, placementName, false);
    }

    /**
     * Return true if a rewarded video is ready to be displayed, false otherwise
     *
     * @return true if a rewarded video is ready to be displayed, false otherwise
     */
    public static Boolean isRewardedVideoReady() {
        // Unlike the cache and show methods, this does not call checkWithCalled() first.
        return VideoAd.isReady(AdType.VIDEO, null, true);
    }
    public static Boolean isRewardedVideoReady(String placementName) {
        return VideoAd.isReady(AdType.VIDEO, placementName, true);
    }

    /**
     * Return true if an interstitial video is ready to be displayed, false otherwise
     *
     * @return true if an interstitial video is ready to be displayed, false otherwise
     */
    public static Boolean isInterstitialVideoReady() {
        return VideoAd.isReady(AdType.VIDEO, null, false);
    }
    public static Boolean isInterstitialVideoReady(String placementName) {
        return VideoAd.isReady(AdType.VIDEO, placementName, false);
    }

    /**
     * Display a rewarded video if it is ready, otherwise it does nothing
     *
     * @param activity
     */
    public static Boolean showRewardedVideo(@NonNull Activity activity) {
        return showRewardedVideo(activity, null);
    }
    public static Boolean showRewardedVideo(@NonNull Activity activity, String placementName) {
        // Without with() this returns false and VideoAd is never called. Otherwise the result
        // comes from VideoAd.show.
        return checkWithCalled() ? VideoAd.show(activity, placementName, true) : Boolean.valueOf(false);
    }

    // Display a rewarded video if it is ready, otherwise it does nothing
    public static Boolean showRewardedVideo(@NonNull Fragment fragment) {
        return showRewardedVideo(fragment, null);
    }
    public static Boolean showRewardedVideo(@NonNull Fragment fragment, String placementName) {
        return checkWithCalled() ? VideoAd.show(fragment, placementName, true) : Boolean.valueOf(false);
    }

    /**
     * Display an interstitial video if it is ready, otherwise it does nothing
     *
     * @param activity
     */
    public static Boolean showInterstitialVideo(@NonNull Activity activity) {
        return showInterstitialVideo(activity, null);
    }
    public static Boolean showInterstitialVideo(@NonNull Activity activity, String placementName) {
        return checkWithCalled() ? VideoAd.show(activity, placementName, false) : Boolean.valueOf(false);
    }

    // Display an interstitial video if it is ready, otherwise it does nothing
    public static Boolean showInterstitialVideo(@NonNull Fragment fragment) {
        return showInterstitialVideo(fragment, null);
    }
    public static Boolean showInterstitialVideo(@NonNull Fragment fragment, String placementName) {
        return checkWithCalled() ? VideoAd.show(fragment, placementName, false) : Boolean.valueOf(false);
    }

    /**
     * Display an interstitial if it is ready, otherwise it does nothing
     */
    public static Boolean showInterstitial(Activity activity) {
        return showInterstitial(activity, null);
    }
    public static Boolean showInterstitial(Activity activity, String placementName) {
        // The same Interstitial.show handles both interstitials and offerwalls; the last argument
        // selects the rewarded offerwall.
        return checkWithCalled() ? Interstitial.show(activity, placementName, false) : Boolean.valueOf(false);
    }

    /**
     * Display an offerwall if it is ready, otherwise it does nothing
     */
    public static Boolean showRewardedOfferwall(Activity activity) {
        return showRewardedOfferwall(activity, null);
    }
    public static Boolean showRewardedOfferwall(Activity activity, String placementName) {
        return checkWithCalled() ? Interstitial.show(activity, placementName, true) : Boolean.valueOf(false);
    }

    /**
     * Display an interstitial if it is ready, otherwise it does nothing
     */
    public static Boolean showInterstitial(Fragment fragment) {
        return showInterstitial(fragment, null);
    }
    public static Boolean showInterstitial(Fragment fragment, String placementName) {
        return checkWithCalled() ? Interstitial.show(fragment, placementName, false) : Boolean.valueOf(false);
    }

    /**
     * Display an offerwall if it is ready, otherwise it does nothing
     */
    public static Boolean showRewardedOfferwall(Fragment fragment) {
        return showRewardedOfferwall(fragment, null);
    }
    public static Boolean showRewardedOfferwall(Fragment fragment, String placementName) {
        return checkWithCalled() ? Interstitial.show(fragment, placementName, true) : Boolean.valueOf(false);
    }


    private static void cachedAd(AdType adType, String placementName, Boolean isRewarded) {
        if(checkWithCalled()) {
            // Prefetches through AdManager with the stored application context, passing null for
            // every optional argument except the rewarded flag.
            AdManager.getInstance().prefetchAd(mInstance.mContext, adType, placementName, null, null, isRewarded, null);
        }
    }

    public static void destroy() {
        if(checkWithCalled()) {
            // Tears down AdManager, VideoAd and Interstitial in turn, and only after with() has
            // been called.
            AdManager.getInstance().destroy();
            VideoAd.destroy();
            Interstitial.destroy();
        }
    }

    public static Boolean checkWithCalled() {

        // Only the context is checked. with() sets it part way through, after several managers are
        // already set up but before AdManager.
        if(mInstance.mContext == null){
            AgLog.e("VelneZa.with() not called (please look documentation for more details) - Ads can't displayed !!!");
            return false;
        }

        return true;
    }

    public static void addInterstitialListener(VelneZaListener listener) {
        Interstitial.addLoadingListener(listener);
    }

    public static void removeInterstitialListener(VelneZaListener listener) {
        Interstitial.removeLoadingListener(listener);
    }

    /**
     * Only one rewarded listener may be registered at a time; a second add throws until the first
     * is removed. Registering also wires the internal RewardedManager listener, which forwards
     * rewards, and adds the listener to Interstitial's loading events.
     */
    public static void addRewardedOfferwallListener(VelneZaRewardedListener listener) throws VelneZaException {
        synchronized (getInstance().mRewardedListenerLock) {
            if (getInstance().mRewardedListener != null) {
                throw new VelneZaException("Only one rewarded ads listener allowed");
            }
            getInstance().mRewardedListener = listener;
            RewardedManager.getInstance().setListener(getInstance().mRewardedInternalListener);
            Interstitial.addLoadingListener(listener);
        }
    }

    public static void removeRewardedOfferwallListener(VelneZaRewardedListener listener) throws VelneZaException {
        synchronized (getInstance().mRewardedListenerLock) {
            // Compares by identity, so passing a different instance throws and leaves the current
            // listener registered.
            if (getInstance().mRewardedListener != listener) {
                throw new VelneZaException("Cannot remove listener not owned by caller");
            }
            getInstance().mRewardedListener = null;
            RewardedManager.getInstance().removeListener(getInstance().mRewardedInternalListener);
            Interstitial.removeLoadingListener(listener);
        }
    }

    public static void addInterstitialVideoListener(VelneZaListener listener) {
        addVideoListener(listener, null, false);
    }
    public static void addInterstitialVideoListener(VelneZaListener listener, String placementName) {
        addVideoListener(listener, placementName, false);
    }
    public static void removeInterstitialVideoListener(VelneZaListener listener) {
        removeVideoListener(listener, null, false);
    }
    public static void removeInterstitialVideoListener(VelneZaListener listener, String placementName) {
        removeVideoListener(listener, placementName, false);
    }
    public static void addRewardedVideoListener(VelneZaRewardedListener listener) {
        addVideoListener(listener, null, true);
    }
    public static void addRewardedVideoListener(VelneZaRewardedListener listener, String placementName) {
        addVideoListener(listener, placementName, true);
    }

    public static void removeRewardedVideoListener(VelneZaRewardedListener listener) {
        removeVideoListener(listener, null, true);
    }
    public static void removeRewardedVideoListener(VelneZaRewardedListener listener, String placementName) {
        removeVideoListener(listener, placementName, true);
    }

    private static void addVideoListener(VelneZaListener listener, String placementName, Boolean isRewarded) {
        // Both rewarded and interstitial video listeners are registered under AdType.VIDEO. The
        // isRewarded flag and the placement keep them apart.
        VideoAd.addLoadingListener(listener, AdType.VIDEO, placementName, isRewarded);
    }
    private static void removeVideoListener(VelneZaListener listener, String placementName, Boolean isRewarded) {
        VideoAd.removeLoadingListener(listener, AdType.VIDEO, placementName, isRewarded);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent intent, String placementName, Boolean isRewarded) {
        // Forwards the same result to both the video and the interstitial handlers; only the video
        // handler receives the placement and rewarded flag.
        VideoAd.onActivityResult(requestCode, resultCode, intent, placementName, isRewarded);
        Interstitial.onActivityResult(requestCode, resultCode, intent);
    }

    @Deprecated
    public static void debugSetAdServerUrl(String adServer) {
        // Uses mContext, so with() must have run first. commit() writes the setting synchronously
        // before the AdManager cache is reset.
        PreferenceManager.getDefaultSharedPreferences(mInstance.mContext).edit().putString("ad_server", adServer).commit();
        AdManager.getInstance().resetCache();
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Internal methods
    public void enableDebug() {
        if(GlobalSettings.getInstance().isDebug()) {
            // WebView content debugging exists only from API level 19 (KITKAT), so older devices
            // just log an error.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                AgLog.i("Enabling WebView debug");
                WebView.setWebContentsDebuggingEnabled(true);
            } else {
                AgLog.e(String.format("WebView debug mode cannot be enabled below SDK %d", Build.VERSION_CODES.KITKAT));
            }
        }
    }

    private void delayedInit() {
        try {
            // If one of the three exceptions caught below is thrown, the advertising ID stays
            // null.
            mInstance.mGoogleAdvertisingId = AdvertisingIdClient.getAdvertisingIdInfo(mContext).getId();
            AgLog.i(String.format("Google advertising ID is %s", mInstance.mGoogleAdvertisingId));
        } catch (GooglePlayServicesNotAvailableException | IOException | GooglePlayServicesRepairableException e) {
            AgLog.e("Cannot read client advertising ID", e);
        }

        // The first run creates and stores a new id. Later runs read the stored id back into
        // memory.
        if(isFirstRun(mContext)) {
            AgLog.i("First application run");
            generateInstallationId();
        } else {
            cacheInstallationId();
        }
    }

    private void generateInstallationId() {
        // Uses ANDROID_ID when it is available; a null or empty value falls back to a random UUID.
        mInstallationUuid = Secure.getString(mContext.getContentResolver(), Secure.ANDROID_ID);

        if(TextUtils.isEmpty(mInstallationUuid)) {
            // Fallback in case of unavailability
            mInstallationUuid = UUID.randomUUID().toString();
        }

        // Store generated Uuid in shared prefs
        getMyPrefs().edit().putString(PREFS_INSTALLATION_UUID, mInstallationUuid).apply();
    }

    private void cacheInstallationId() {
        // Retrieve Uuid
        mInstallationUuid = getMyPrefs().getString(PREFS_INSTALLATION_UUID, null);
    }

    private SharedPreferences getMyPrefs() {
        return mContext.getSharedPreferences(PREFS_PATH, Context.MODE_PRIVATE);
    }

    static boolean isTablet(Context context) {
        // Masks out the size bits: for example, SIZE_NORMAL (2) is below SIZE_LARGE (3), while
        // LARGE and XLARGE (4) count as tablets.
        int screenLong = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenLong >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private boolean isFirstRun(Context context) {
        boolean firstRun = false;

        SharedPreferences prefs = getMyPrefs();
        // A missing key means first run. Writing false right away makes every later call return
        // false.
        firstRun = prefs.getBoolean(PREFS_FIRST_RUN, true);
        if (firstRun) {
            prefs.edit().putBoolean(PREFS_FIRST_RUN, false).apply();
        }

        return firstRun;
    }


    /**
     * Any failure is ignored and leaves prop as it was, so lookups then return null.
     */
    private void loadProperties() {
        FileInputStream fis = null;
        try {
            // Chargement du fichier de configuration
            File confFile = getConfFile();
            if(confFile != null) {
                // getConfFile creates the file empty if it is missing, so the first load reads no
                // properties.
                fis = new FileInputStream(confFile);
                prop.load(fis);
            }
        } catch (Exception e) {
            // ignore exception
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // Ignore exception
                }
            }
        }
    }

    Integer getIntProperty(String key) {
        // Recherche de la propriété si déjà stockée
        String value = prop.getProperty(key);
        Integer i = null;
        if(value != null) {
            try {
                // "42" gives 42. Text such as "12a", or a value outside int range, gives null, the
                // same result as a missing key.
                i = Integer.parseInt(value);
            } catch (Exception e) {
            }
        }
        return i;
    }

    Long getLongProperty(String key) {
        // Recherche de la propriété si déjà stockée
        String value = prop.getProperty(key);
        Long l = null;
        if(value != null) {
            try {
                // Same as getIntProperty but parsed as a long, so values beyond int range such as
                // "3000000000" still parse.
                l = Long.parseLong(value);
            } catch (Exception e) {
            }
        }
        return l;
    }

    String getProperty(String key) {
        // Recherche de la propriété si déjà stockée
        return prop.getProperty(key);
    }

    void putIntProperty(String key, Integer value) {
        // A null value is skipped, so an existing stored value is neither cleared nor overwritten.
        if(value != null) {
            putProperty(key, value.toString());
        }
    }

    void putLongProperty(String key, Long value) {
        if(value != null) {
            putProperty(key, value.toString());
        }
    }

    void putProperty(String key, String value) {
        FileOutputStream fos = null;
        try {
            if(key != null && value != null) {
                // Mise à jour de la propriété
                prop.setProperty(key, value);

                File confFile = getConfFile();
                if(confFile != null) {
                    // Opening the stream truncates the file, and store() then rewrites every
                    // property, not just this one.
                    fos = new FileOutputStream(confFile);
                    prop.store(fos, null);
                }
            }
        } catch (Exception e) {
        } finally {
            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // Ignore exception
                }
            }
        }
    }

    private File getConfFile() {
        try {
            String confFolderName = getConfFolderName();
            if(confFolderName == null) {
                return null;
            }
            // The file lives in the conf folder under the external cache directory. Any exception
            // during lookup or creation gives null, which callers treat as "no file".
            File file = new File(confFolderName, CONF_FILENAME);
            if(!file.exists()) {
                file.createNewFile();
            }
            return file;
        } catch (Exception e) {
            return null;
        }
    }

    private String getConfFolderName() {
        try {
            // Null when external storage is not available; properties then live only in memory.
            File storageFolder = mContext.getExternalCacheDir();
            if(storageFolder == null) {
                AgLog.e("Cannot use conf file without external storage device !!!");
                return null;
            }

            File confFolder = new File(storageFolder, CONF_FOLDER);

            // Three cases: an existing directory is used; a plain file with that name blocks it;
            // otherwise mkdir() creates the folder, and null is returned if that fails.
            if(confFolder.exists() && confFolder.isDirectory()) {
                // O.K
                return confFolder.getPath();
            } else if(confFolder.exists() && !confFolder.isDirectory()) {
                AgLog.e("Cannot create conf folder : '" + confFolder.getAbsolutePath() + "' - File with the same name exists !");
                return null;
            } else {
                if(!confFolder.mkdir()) {
                    AgLog.e("Cannot not conf folder : '" + confFolder.getAbsolutePath() + "'");
                    return null;
                } else {
                    return confFolder.getPath();
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    public String getPublisherId() {
        return mPublisherId;
    }

    public String getDeviceBrand() {
        return mDeviceBrand;
    }

    public String getDeviceModel() {
        return mDeviceModel;
    }

    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public DeviceScreenSize getDeviceScreenSize() {
        return mDeviceScreenSize;
    }

    public String getOsVersion() {
        return mOsVersion;
    }

    /**
     * Null until the background lookup started by with() finishes, or for good if the lookup
     * fails.
     */
    public String getGoogleAdvertisingId() {
        return mGoogleAdvertisingId;
    }

    public static String getSdkVersion() {
        // Returns an empty string until with() has been called.
        return checkWithCalled() ? mInstance.mSdkVersion : "";
    }

    public String getInstallationUuid() {
        // Null until delayedInit has stored or read the id.
        return mInstallationUuid;
    }

    public Context getContext() {
        return mContext;
    }
}
