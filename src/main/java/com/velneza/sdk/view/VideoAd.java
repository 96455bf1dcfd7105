/*
 * Keeps one video ad instance per ad type, placement, device, ad unit and rewarded flag in a
 * shared static map, and moves each through DOWNLOADING, READY, RUNNING and FAILED. Caching
 * requests ad HTML from the controller, takes reward and display settings from its headers,
 * downloads the video named in the HTML to a local cache folder, and swaps the remote link for the
 * local file. It then pre-renders the HTML in a view and only then reports the ad as ready.
 * Showing hands the cached HTML to the video activity, counts the play toward a per-day limit, and
 * immediately starts caching the next ad. A static timer retries failed instances, with a growing
 * wait after no-match responses.
 */
package com.velneza.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.DeviceTilt;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.utils.GlobalSettings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Caches and shows video ads. Instances are kept per ad type, placement, device,
 * ad unit and rewarded flag; the video file is downloaded to a local cache folder
 * and the ad view is pre-rendered before the ad is reported as ready.
 */
public class VideoAd implements TaskDelegate {
	/**
	 * Files whose last-modified time is more than this many days old are deleted by the
	 * stale-cache cleanup.
	 */
	private static final long VIDEO_CACHE_EXPIRATION_DAYS = 30;
	private static final String VIDEO_CACHE_FOLDER = "VelneZaVideoCache";
	private static final String DAILY_USER_VIDEO_PLAYED = "DailyUserVideoPlayed";
	private static final String DAILY_USER_VIDEO_PLAYED_TIMESTAMP = "DailyUserVideoPlayedTimestamp";
	/**
	 * Period in milliseconds of the recovery timer, which also waits this long before its first
	 * run.
	 */
	private static final int CHECK_CACHE_PERIOD = 10000;
	private static Context mRootContext;
	/**
	 * Set at construction and again each time ad HTML arrives; the timer measures the 45-second
	 * download limit from this time.
	 */
	private Long lastHtmlSuccessTimeStamp = System.currentTimeMillis();
	private Long lastVideoDownloadSuccessTimeStamp =System.currentTimeMillis();
	/**
	 * An instance still DOWNLOADING more than this many milliseconds after its last HTML arrived
	 * is marked FAILED by the timer.
	 */
	public static final int MAX_WAIT_BEFORE_FAIL = 45000;
	/**
	 * Maps the count of consecutive no-match responses to the wait in milliseconds before the
	 * timer retries. Counts above 3 fall back to the 180-minute default in the timer task.
	 */
	private static final Map<Integer, Integer> nextNoMatchRequestMap = new HashMap<Integer, Integer>();
	static
	{
        nextNoMatchRequestMap.put(1, 1 * 60 * 1000); // 1 minute
        nextNoMatchRequestMap.put(2, 1 * 60 * 60 * 1000); // 60 minutes
        nextNoMatchRequestMap.put(3, 3 * 60 * 60 * 1000); //180 minutes		
	}
	/**
	 * Shared by the timer thread and callers. Instances are added here and never removed, so each
	 * key keeps its instance for the life of the process.
	 */
	private static Map<String, VideoAd> mVideoAdMap = new ConcurrentHashMap<String, VideoAd>();
	protected CopyOnWriteArrayList<VelneZaListener> mListeners = new CopyOnWriteArrayList<VelneZaListener>();
	/**
	 * Started once, when the class is initialized; after destroy cancels it, nothing in this class
	 * schedules it again.
	 */
	private static Timer checkCacheTimerAsync = new Timer();
	/**
	 * Each run visits every instance. It fails stuck downloads, skips instances still in no-match
	 * backoff, and re-caches those that are FAILED.
	 */
	private static TimerTask checkCacheTimerTaskAsync = new TimerTask() {
		@Override
		public void run() {
			for (String key : mVideoAdMap.keySet()) {
				VideoAd videoAd = mVideoAdMap.get(key);
				// Checked once without the lock and again inside it, so a download that finishes
				// between the two checks is not marked FAILED.
				if(videoAd.mState == VideoAd.State.DOWNLOADING && (System.currentTimeMillis() - videoAd.lastHtmlSuccessTimeStamp > MAX_WAIT_BEFORE_FAIL))
					synchronized (videoAd) {
						if(videoAd.mState == VideoAd.State.DOWNLOADING) {
							videoAd.mState = VideoAd.State.FAILED;
						} 
					}

				// Backoff example: after the second consecutive no-match, the wait is 60 minutes,
				// so the instance is skipped on every run until 60 minutes after the last
				// no-match.
				if (videoAd != null && videoAd.numOfNoMatch > 0)
				{
					Integer nextCheckTimestamp = nextNoMatchRequestMap.get(videoAd.numOfNoMatch);
					if (nextCheckTimestamp == null)
					{
						nextCheckTimestamp = 3*60*60*1000; // 180 minutes
					}
					long nowTimestamp  = new Date().getTime();
					if (videoAd.lastNoMatchTimestamp.getTime() + nextCheckTimestamp > nowTimestamp) // check if it not time to retry
					{
						continue;
					}
				}
			
				// Re-caching with the controller's own platform and ad unit rebuilds the same key,
				// so the existing instance is reused rather than a new one being created.
				if (videoAd.mState == VideoAd.State.FAILED) {
					AgLog.d("(" + videoAd.mAdType + "|" + videoAd.mIsRewarded + "|" + videoAd.mPlacementName +
							") Video ad Failed - Recover it !!!");
					VideoAd.cache(videoAd.mAdController.getPlatform(), videoAd.mAdController.getAdUnitId(),
							videoAd.mAdType, videoAd.mPlacementName, videoAd.mIsRewarded);
				}
			}
		}
	};
	
	static {
		// Runs after the static fields above are initialized, so the map and task exist when the
		// schedule starts.
		checkCacheTimerAsync.schedule(checkCacheTimerTaskAsync, CHECK_CACHE_PERIOD, CHECK_CACHE_PERIOD);
	}

	enum State {
		READY,
		DOWNLOADING,
		RUNNING,
		FAILED
	}
	/**
	 * Read and written by the timer thread, callers and the main thread. Transitions that depend
	 * on the current value are done inside synchronized blocks on the instance.
	 */
	protected State mState;
	@NonNull private final Context mApplicationContext;
	private AdController mAdController;
	@Nullable protected String mCachedHtml;
	private Integer mRetryCount;
	private int mRewardedUnitsAmount;
	@Nullable private String mRewardedUnitsName;
	@Nullable DeviceTilt mVideoFileTilt;
	private int mVideoUserDailyLimit;
	String mForceOrientation;
	String mKey;
	/**
	 * Null until the first no-match response. It is set together with numOfNoMatch and cleared on
	 * a successful load.
	 */
	private Date lastNoMatchTimestamp;

	/**
	 * Holds the ad HTML for each download in progress, keyed by the hash of its video URL, until
	 * the download result arrives.
	 */
	@NonNull private Map<Integer, String> mVideoHtmlMap = new HashMap<Integer, String>();

	private Boolean mIsRewarded = true;
	private AdType mAdType;
	private String mPlacementName;
	/**
	 * Counts consecutive no-match responses. It grows with each one and is reset to 0 only when an
	 * ad loads successfully.
	 */
	private int numOfNoMatch = 0;

	/**
	 * Receives controller results. HTML moves on to the download step, while any loading failure
	 * marks the instance FAILED.
	 */
	private AdController.Listener mAdLoadingListener = new AdController.Listener() {
		@Override
		public void onAdLoadingComplete(AdController sender, String html, Map<String, Object> headersMap, long loadingTime) {
			AgLog.d("(" + mIsRewarded + "|" + mPlacementName + ") Video ad onAdLoadingComplete");
			handleHtmlReady(html, headersMap);
		}

		@Override
		public void onAdLoadingFailed(AdController sender, ErrorCode errorCode) {
			AgLog.d("(" + mIsRewarded + "|" + mPlacementName + ") Video ad onAdLoadingFailed");
			// Only a no-match response advances the backoff. Other errors leave the count as it
			// is, so the timer retries them on its next run.
			if (ErrorCode.RESPONSE_NO_MATCH_ERROR.equals(errorCode))
			{
				numOfNoMatch++;
				lastNoMatchTimestamp = new Date();
			}
			fireAdLoadingFailedEvent();
		}
	};
	/**
	 * Counts rewards earned while no listener was attached; addLoadingListener delivers them
	 * later.
	 */
	private AtomicInteger mPendingRewards = new AtomicInteger(0);

	/**
	 * isRewarded is unboxed when the cache key is built, so it must not be null.
	 */
	private VideoAd(@NonNull Context context, @NonNull AdType adType, @Nullable String placementName, Boolean isRewarded) {
		mAdType = adType;
		mPlacementName = placementName;
		mIsRewarded = isRewarded;
		mApplicationContext = context.getApplicationContext();
		mAdController = AdControllerFactory.getInstance().createController(adType, placementName, null,null, context, isRewarded);
		mAdController.setListener(mAdLoadingListener);
		mRetryCount = 0;
		// Each new instance starts a background cleanup of the shared cache folder.
		new CleanupTask().execute();
	}

	/**
	 * Must be called before the first cache call. The constructor calls getApplicationContext on
	 * this context, so it must not be null there.
	 */
	static void with(@NonNull Context context) {
		mRootContext = context.getApplicationContext();
	}
	
	static void cache(AdType adType, Boolean isRewarded, String placementName) {
		cache(null, null, adType, placementName, isRewarded);
	}

	/**
	 * Only the first caller to move an instance into DOWNLOADING requests an ad. Concurrent
	 * callers see DOWNLOADING or lose the locked re-check and return.
	 */
	static void cache(@Nullable DeviceInfo device, @Nullable String adUnitId, AdType adType, 
				String placementName, Boolean isRewarded) {
		String key = VideoAd.cacheKey(adType, placementName, device, adUnitId, isRewarded);
		VideoAd videoAd = mVideoAdMap.get(key);
		// The instance goes into the map before its state is set, so the timer and other callers
		// can see it from this point.
		if (videoAd == null) {
			videoAd = new VideoAd(mRootContext, adType, placementName, isRewarded);
			videoAd.mKey = key;
			mVideoAdMap.put(key, videoAd);
			videoAd.mState = State.DOWNLOADING;
			videoAd.mAdController.setPlatform(device);
			videoAd.mAdController.setAdUnitId(adUnitId);
		} else if (videoAd.mState == State.DOWNLOADING || videoAd.mState == State.READY) {
			return; // No need to retry, cache is still in progress or ready to display
		}else if (videoAd.mState == State.RUNNING) {
			// RUNNING means the ad was just shown. Moving it to DOWNLOADING lets show prefetch the
			// next ad.
			synchronized (videoAd) {
				if(videoAd.mState == State.RUNNING){
					videoAd.mState = State.DOWNLOADING;
				}else {
					return;
				}
			}
		} else if (videoAd.mState == State.FAILED) {
			synchronized (videoAd) {
				if(videoAd.mState == State.FAILED)
					videoAd.mState = State.DOWNLOADING;
				else
					return;
			}
		}

		AgLog.d("(" + videoAd.mIsRewarded + "|" + videoAd.mPlacementName + ") Calling to videoAd.mAdController.requestAd()");
		videoAd.mAdController.requestAd();
	}

	/**
	 * Looks up only the instance with no device and no ad unit. A listener added a second time is
	 * ignored.
	 */
	static void addLoadingListener(@NonNull VelneZaListener listener, AdType adType, String placementName, Boolean isRewarded){
		VideoAd videoAd = getVideoAdInstance(null, null, adType, placementName, isRewarded);
		if (videoAd != null) {
			if (!videoAd.mListeners.contains(listener)) {
				videoAd.mListeners.add(listener);
			}
			// Now that a listener is attached, each buffered reward is replayed through
			// fireRewardReceived, which delivers it instead of buffering it again.
			while (videoAd.mPendingRewards.get() > 0){
				if (videoAd.mPendingRewards.getAndDecrement() >= 0) {
					videoAd.fireRewardReceived();
				} else {
					videoAd.mPendingRewards.incrementAndGet();
				}
			}
		} else {
			AgLog.e("Instance not exists - please call VelneZa.cache... Before !!!");
		}
	}

	static void removeLoadingListener(@NonNull VelneZaListener listener, AdType adType, String placementName, Boolean isRewarded){
		VideoAd videoAd = getVideoAdInstance(null, null, adType, placementName, isRewarded);
		if (!checkIfIsNullInstance(videoAd)) {
			videoAd.mListeners.remove(listener);
		}
	}

	static Boolean show(@NonNull Activity activity, String placementName, Boolean isRewarded) {
		return show(activity, placementName, isRewarded, null, null, false);
	}

	/**
	 * The instance must pass isReady, so it is present, its HTML is cached, the daily limit is not
	 * reached, the network is up and the state is READY.
	 */
	static Boolean show(@NonNull Activity activity, String placementName, Boolean isRewarded, 
					@Nullable DeviceInfo device, @Nullable String adUnitId, Boolean enableDebug) {
		if (isReady(device, adUnitId, AdType.VIDEO, placementName, isRewarded) == false) {
			return false;
		}

		VideoAd videoAd = getVideoAdInstance(device, adUnitId, AdType.VIDEO, placementName, isRewarded);
		AgLog.d("(" + videoAd.mIsRewarded + "|" + videoAd.mPlacementName + ") Show Video !!! ############");
		VideoAdActivity.show(activity, videoAd.mCachedHtml, device, adUnitId, videoAd.mVideoFileTilt,
				videoAd.mForceOrientation, videoAd.mKey, enableDebug);
		// RUNNING must be set before the cache call below. Otherwise cache would see READY and
		// return without requesting the next ad.
		synchronized (videoAd) {
			videoAd.mState = State.RUNNING;
		}
		// Counts this play toward the daily limit that isReady checks.
		updateDailyUserVideoPlayedProperty();
		
		// Starts prefetching a replacement ad while this one plays.
		cache(device, adUnitId, AdType.VIDEO, placementName, isRewarded);
		return true;
	}

	static Boolean show(@NonNull Fragment fragment, @Nullable String placementName, Boolean isRewarded) {
		return show(fragment, placementName, isRewarded, null, null, false);
	}

	/**
	 * Same flow as the Activity version, presenting from a Fragment.
	 */
	static Boolean show(@NonNull Fragment fragment, @Nullable String placementName, @NonNull Boolean isRewarded, 
				@Nullable DeviceInfo device, @Nullable String adUnitId, Boolean enableDebug) {
		if (isReady(device, adUnitId, AdType.VIDEO, placementName, isRewarded) == false) {
			return false;
		}

		VideoAd videoAd = getVideoAdInstance(device, adUnitId, AdType.VIDEO, placementName, isRewarded);
		AgLog.i("Triggering video ad presentation");
		VideoAdActivity.show(fragment, videoAd.mCachedHtml, device, adUnitId, 
				videoAd.mVideoFileTilt, videoAd.mForceOrientation, videoAd.mKey,enableDebug);
		synchronized (videoAd) {
			videoAd.mState = State.RUNNING;
		}
		updateDailyUserVideoPlayedProperty();

		cache(device, adUnitId, AdType.VIDEO, placementName, isRewarded);

		return true;
	}	

	/**
	 * Listeners are cleared, but instances stay in the map.
	 */
	static void destroy() {
		checkCacheTimerAsync.cancel();
		for (String key : mVideoAdMap.keySet()) {
			VideoAd videoAd = mVideoAdMap.get(key);
			videoAd.mListeners.clear();
		}
	}

	public static Boolean isReady(AdType adType, String placementName, Boolean isRewarded) {
		return isReady(null, null, adType, placementName, isRewarded);
	}

	/**
	 * Returns false at the first failed check, in this order: instance, cached HTML, daily limit,
	 * network, then state.
	 */
	static Boolean isReady(@Nullable DeviceInfo device, @Nullable String adUnitId, AdType adType, String placementName, Boolean isRewarded) {
		VideoAd videoAd = getVideoAdInstance(device, adUnitId, adType, placementName, isRewarded);
		if (checkIfIsNullInstance(videoAd) || videoAd.mCachedHtml == null) {
			return false;
		}
		else {
			// The count is compared only while the last play was today. Example: with a limit of 3
			// and 3 plays today it returns false; if the last play was yesterday, the stored count
			// is ignored.
			if (videoAd.mVideoUserDailyLimit > 0  && isVideoPlayedThisDay()) { // Daily limitation enabled
				Integer dailyUserVideoPlayed = getDailyUserVideoPlayed();
				if (dailyUserVideoPlayed != null && dailyUserVideoPlayed >= videoAd.mVideoUserDailyLimit) {
					return false; // user reached viewed videos per today limit
				}
			}

			if (!isNetworkAvailable(videoAd)) {
				return false; // no network
			}
		}

		// Cached HTML alone is not enough, because mCachedHtml is set before the download and
		// pre-render finish.
		return (videoAd.mState == State.READY);
	}

	/**
	 * Shows whether a video is currently being downloaded, for the specified ad type
	 * 
	 * @param adType	Ad type
	 * @return	true if the specified ad type is currently being downloaded, else false
	 */
	public static Boolean isDownloading(AdType adType, Boolean isRewarded) {
		return isDownloading(adType, null, isRewarded);
	}

	/**
	 * Shows whether a video is currently being downloaded, for the specified ad type and 
	 * placement
	 * 
	 * @param adType	Ad type
	 * @param placementName Placement spec
	 * @return	true if the specified ad type and placement are currently being downloaded, else false
	 */
	public static Boolean isDownloading(AdType adType, String placementName, Boolean isRewarded) {
		VideoAd videoAd = getVideoAdInstance(null, null, adType, placementName, isRewarded);
		return ( checkIfIsNullInstance(videoAd) ? 
						false : (videoAd.mState == State.DOWNLOADING) );
	}

	/**
	 * Also logs an error whenever the instance is missing, so every lookup that finds nothing is
	 * reported.
	 */
	private static Boolean checkIfIsNullInstance(@Nullable VideoAd instance) {
		if ( instance == null ) {
			AgLog.e("Instance not exists - please call VelneZa.cache... Before !!!");
			return true;
		} else {
			return false;
		}
	}

	static Boolean checkIfIsNullInstance(AdType adType, String placementName, Boolean isRewarded) {
		VideoAd videoAd = getVideoAdInstance(null, null, adType, placementName, isRewarded);
		return checkIfIsNullInstance(videoAd);
	}

	/**
	 * Handles the result of the video ad activity and fires the reward, click and close events
	 * 
	 * @param requestCode	VideoAdActivity.ACTIVITY_REQUEST_CODE is required for handling the result
	 * @param resultCode	VideoAdActivity.RESULT_CLICKED fires the ad click event, RESULT_CLOSED the ad closure event
	 * @param data	Intent
	 */
	static void onActivityResult(int requestCode, int resultCode, Intent data, String placementName, Boolean isRewarded) {

		// Results are always matched to the instance with no device and no ad unit.
		AdType adType = AdType.VIDEO;
		VideoAd videoAd = getVideoAdInstance(null, null, adType, placementName, isRewarded);
		if (checkIfIsNullInstance(videoAd)) {
			return;
		}

		if (requestCode == VideoAdActivity.ACTIVITY_REQUEST_CODE) {
			// The reward is checked before the result code, so it fires even when the code is
			// neither clicked nor closed.
			if (VideoAdActivity.isRewardCompleted(data)) {
				videoAd.fireRewardReceived();
			}
			switch (resultCode) {
			case VideoAdActivity.RESULT_CLICKED:
				videoAd.fireAdClickedEvent();
				break;
			case VideoAdActivity.RESULT_CLOSED:
				videoAd.fireAdClosedEvent();
				break;
			default:
				AgLog.w(String.format("Invalid video ad activity result code: %d", resultCode));
				break;
			}
		}
		return;
	}

	/**
	 * Reads the rewarded instance with no placement, device or ad unit, and returns 0 when it has
	 * not been cached.
	 */
	public static int getRewardedUnitsAmount() {
		VideoAd videoAd = getVideoAdInstance(null, null, AdType.VIDEO, null, true);
		return checkIfIsNullInstance(videoAd) ? 0 : videoAd.mRewardedUnitsAmount;
	}

	@Nullable
	public static String getRewardedUnitsName() {
		VideoAd videoAd = getVideoAdInstance(null, null, AdType.VIDEO, null, true);
		return checkIfIsNullInstance(videoAd) ? 
					null : videoAd.mRewardedUnitsName;
	}

	/**
	 * Returns null when no instance was cached under the key built from these arguments.
	 */
	protected static VideoAd getVideoAdInstance(@Nullable DeviceInfo device, @Nullable String adUnitId, 
					AdType adType, String placementName, Boolean isRewarded) {
		String key = cacheKey(adType, placementName, device, adUnitId, isRewarded);
		return mVideoAdMap.get(key);
	}

	/**
	 * Null parts become "NULL", and a null device becomes DeviceInfo.UNKNOWN. Example: a rewarded
	 * instance with no placement, device or ad unit gets the key made of the ad type, "-NULL-",
	 * the unknown-device text, "-NULL-1".
	 */
	private static String cacheKey(@NonNull AdType adType, @Nullable String placementName, 
			@Nullable DeviceInfo device, @Nullable String adUnitId, Boolean isRewarded) {
		return String.format("%s-%s-%s-%s-%d", adType, placementName == null ? "NULL" : placementName, 
				device != null ? device.toString() : DeviceInfo.UNKNOWN, 
				adUnitId == null ? "NULL" : adUnitId, isRewarded ? 1 : 0);
	}
	
	/**
	 * Any exception while querying connectivity is swallowed, and the result counts as no network.
	 */
	private static boolean isNetworkAvailable(VideoAd videoAd) {
		boolean isNetworkAvailable = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) videoAd.
					mApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			if ((activeNetworkInfo != null) && activeNetworkInfo.isConnected())
				isNetworkAvailable = true;
		} catch (Exception e) {}
		
		return isNetworkAvailable;
	}

	/**
	 * Example: with a stored count of 2 and a timestamp from today, it stores 3; if the timestamp
	 * is from an earlier day, it stores 1. The timestamp is then set to now in both cases.
	 */
	private static void updateDailyUserVideoPlayedProperty() {
		VelneZa velneZa = VelneZa.getInstance();
		Integer dailyUserVideoPlayed = getDailyUserVideoPlayed();

		if (isVideoPlayedThisDay()) { // Same day as the last played video
			velneZa.putIntProperty(DAILY_USER_VIDEO_PLAYED, (dailyUserVideoPlayed != null) ? (dailyUserVideoPlayed+1) : 1); // incr
		} else {
			velneZa.putIntProperty(DAILY_USER_VIDEO_PLAYED, 1); // Avoid incrementing. Start new date span
		}

		velneZa.putLongProperty(DAILY_USER_VIDEO_PLAYED_TIMESTAMP, Calendar.getInstance().getTimeInMillis());
	}

	private static Integer getDailyUserVideoPlayed() {
		return VelneZa.getInstance().getIntProperty(DAILY_USER_VIDEO_PLAYED);
	}

	/**
	 * Compares the year and day of year of the stored timestamp with the current time in the
	 * default time zone. It returns false when no play has been recorded.
	 */
	private static boolean isVideoPlayedThisDay() {
		boolean isVideoPlayedThisDay = false;
		Long dailyUserVideoPlayedTimestamp = VelneZa.getInstance().getLongProperty(DAILY_USER_VIDEO_PLAYED_TIMESTAMP);
		if (dailyUserVideoPlayedTimestamp != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(dailyUserVideoPlayedTimestamp);
			Calendar now = Calendar.getInstance();
			if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)
					&& cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
				isVideoPlayedThisDay = true;
			}
		}
		
		return isVideoPlayedThisDay;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Clearing the no-match count and timestamp takes this instance out of timer backoff.
	 */
	private void fireAdLoadingSucceededEvent(){
		synchronized (this) {
			mState = State.READY;
		}
		numOfNoMatch = 0;
		lastNoMatchTimestamp = null;
		for (VelneZaListener listener : mListeners) {
			listener.onAdLoadingSucceeded();
		}
	}

	/**
	 * After this the timer re-caches the instance on a later run, once any no-match backoff has
	 * passed.
	 */
	private void fireAdLoadingFailedEvent(){
		synchronized (this) {
			mState = State.FAILED;
			mRetryCount = 0;
		}
		for (VelneZaListener listener : mListeners){
			listener.onAdLoadingFailed();
		}
	}

	private void fireAdClickedEvent() {
		for (VelneZaListener listener : mListeners){
			listener.onAdClicked();
		}
	}

	private void fireAdClosedEvent() {
		for (VelneZaListener listener : mListeners){
			listener.onAdClosed();
		}
	}

	private void fireRewardReceived() {
		// With no listeners the reward is buffered. With listeners, it reaches only
		// VelneZaRewardedListener instances, and only for a rewarded instance; otherwise it is
		// dropped.
		if (mListeners.size() > 0) {
			for (VelneZaListener listener : mListeners) {
				if (listener instanceof VelneZaRewardedListener && mIsRewarded) {
					((VelneZaRewardedListener) listener).onRewardedSucceeded(mRewardedUnitsAmount, mRewardedUnitsName);
				}
			}
		} else {
			mPendingRewards.incrementAndGet();
		}
	}
	
	private String invalidFileNameCleanup(String input) {
		int lastSlash = input.lastIndexOf('/');
		// Only the part after the last '/' is URL-encoded. A name already containing '%' is left
		// as is so that it is not encoded twice. Example: "my video.mp4" becomes "my%20video.mp4",
		// since a '+' in a path is no space.
		if (lastSlash < 0 && lastSlash < input.length() - 1) {
			AgLog.w("Invalid video file URL: " + input);
		} else {
			String url = input.substring(0, lastSlash + 1);
			String filename = input.substring(lastSlash + 1, input.length());
			if (!filename.contains("%")) { // avoid encoding already encoded filename
				String encodedFilename;
				try {
					encodedFilename = URLEncoder.encode(filename, "UTF-8").replace("+", "%20");
					input = url + encodedFilename;
				} catch (UnsupportedEncodingException e) {
					AgLog.w("Could not encode URL \"" + input + "\": " + e.getMessage());
				}
			}
		}
		return input;
	}
	
	/**
	 * Header values must have the cast types: an Integer amount and limit, a String name and
	 * orientation, and a DeviceTilt for the tilt. A missing header keeps the value from the
	 * previous load.
	 */
	private void handleHtmlReady(String html, Map<String, Object> headersMap) {
		// store last html til download
		lastHtmlSuccessTimeStamp = System.currentTimeMillis();
		mCachedHtml = html;

		// mCachedHtml above still points at the remote video. It is replaced with the local-file
		// version once the file is available.
		Object unitsAmount = headersMap.get("RewardedVideoCurrencyAmount");
		if (unitsAmount != null) {
			mRewardedUnitsAmount = (Integer)unitsAmount;
		}

		Object unitsName = headersMap.get("RewardedVideoCurrencyName");
		if (unitsName != null) {
			mRewardedUnitsName = (String)unitsName;
		}

		Object tilt = headersMap.get("VideoTilt");
		if (tilt != null) {
			mVideoFileTilt = (DeviceTilt) tilt;

		}

		Object dailyLimit = headersMap.get("VideoUserDailyLimit");
		if (dailyLimit != null) {
			mVideoUserDailyLimit = (Integer) dailyLimit;
		}
		
		Object forceOrientation = headersMap.get("VideoForceOrientation");
		if (forceOrientation != null) {
			mForceOrientation = (String) forceOrientation;
		}

		// Only the first video link in the HTML is downloaded and replaced.
		String remoteUrl = extractVideoRemoteUrl(html);
		if (remoteUrl != null) {
			// DOWNLOADING THE VIDEO FILE 
			downloadingVideoFile(html, remoteUrl);
		} else {
			AgLog.w("Could not find video link in video HTML");
			fireAdLoadingFailedEvent();
		}
	}

	/**
	 * When the folder cannot be made but external storage exists, nothing fires here. The instance
	 * stays DOWNLOADING until the timer's 45-second check marks it FAILED.
	 */
	private void downloadingVideoFile(String html, String videoRemoteUrl) {
		AgLog.d("(" + mIsRewarded + "|" + mPlacementName + ") Found video url: " + videoRemoteUrl);
		File cacheFolder = createCacheFolder();
		if (cacheFolder != null) {
			String fileExtension = "";
			// The extracted URL always ends with one of the regex's video extensions, so this
			// substring is that extension, for example ".webm".
			if (videoRemoteUrl.contains(".")) { // preserve file extension to make sure the player can read it
				fileExtension = videoRemoteUrl.substring(videoRemoteUrl.lastIndexOf("."));
			}
			int hashCode = videoRemoteUrl.hashCode();
			
			// The file name is the URL's hash code plus the extension, for example "-1234567.mp4"
			// when the hash is negative. The same URL always maps to the same file.
			File videoFile = new File(cacheFolder.getPath(), Integer.toString(hashCode) + fileExtension);
			// A file already on disk is reused without downloading it again; failed downloads
			// delete their partial file.
			if (videoFile.exists()) {
				AgLog.i("(" + mIsRewarded + "|" + mPlacementName + ") Video file already exists in local storage - uri = " + videoFile.getAbsolutePath());
				mCachedHtml = html.replace(videoRemoteUrl, Uri.fromFile(videoFile).toString());
				// Call the renderer with the local file
				preRenderVideoAdView();
			} else {

				String fileUrl = invalidFileNameCleanup(videoRemoteUrl);
				AgLog.i("(" + mIsRewarded + "|" + mPlacementName + ") Downloading video file from " + fileUrl + " to file " + videoFile.getAbsolutePath());
				AgLog.d("(" + mIsRewarded + "|" + mPlacementName + "|" + mVideoHtmlMap.size() + ") Start Downloading video file : " + fileUrl);
				DownloadVideoFileTask downloadVideoFile = new DownloadVideoFileTask(hashCode, this);
				downloadVideoFile.execute(fileUrl, videoFile.getAbsolutePath());

				// onPostExecute is delivered on the main thread, so when this runs on the main
				// thread the entry is stored before the result arrives.
				mVideoHtmlMap.put(hashCode, html);
			}
		}
	}

	/**
	 * Called by the download task on the main thread. It finds the HTML by hash, points its video
	 * link at the local file, and starts pre-rendering.
	 */
	@Override
	public void taskCompletionResult(Boolean result, Integer hashCode, String localUri) {
		if (result) {
			AgLog.d ("Completed download of hashCode = " + hashCode); 
			String html = mVideoHtmlMap.get(hashCode);
			
			// The HTML stored for this download gets its file, even when a newer HTML arrived
			// meanwhile; that one gets its own file when its download completes.
			String remoteUrl = (html != null) ? extractVideoRemoteUrl(html) : null;
			if (remoteUrl != null && localUri != null) {
				AgLog.d("(" + mIsRewarded + "|" + mPlacementName + "|" + mVideoHtmlMap.size() +
						") Video download finish remove downloadReferenceId=" + hashCode);
				mVideoHtmlMap.remove(hashCode);
				Uri uri = Uri.fromFile(new File(localUri));
				// Only the first video link was downloaded, and this replace swaps every
				// occurrence of that same URL in the HTML.
				mCachedHtml = html.replace(remoteUrl, uri.toString());
				
				// Call the renderer with the local file
				preRenderVideoAdView();
				// Set after pre-rendering starts; the load callback reads it to shorten its
				// readiness delay.
				lastVideoDownloadSuccessTimeStamp = System.currentTimeMillis(); // video downloaded
			} else {
				AgLog.d ( "Download Failed");
				fireAdLoadingFailedEvent();
			}
		} else {
			AgLog.d("Download Failed");
			fireAdLoadingFailedEvent();
		}
	}
	
	/**
	 * The instance becomes READY only after the HTML has loaded in a view and that view has been
	 * stored under mKey, the key that show passes to the activity.
	 */
	private void preRenderVideoAdView(){
		VideoAdView videoAdView = new VideoAdView(mApplicationContext, null, mAdType, mPlacementName, mIsRewarded);
		videoAdView.setPlatform(mAdController.getPlatform());

		VideoAdView.VideoListener listener = new VideoAdView.VideoListener() {

			@Override
			public void onAdLoaded(AdView ad) {
				// The listener removes itself so each pre-render reports only one load or failure.
				videoAdView.removeVideoAdListener(this);
				
				AgLog.d("##### Called onAdLoaded for key="+mKey);
				// Make sure we have a valid AdView instance
				if (ad instanceof VideoAdView) {
					// Registered under the same key that show passes to VideoAdActivity.
					VideoAdViewManager.getInstance().setView(mKey,(VideoAdView)ad);
					// DELAY FOR HAVING Video view READY AFTER DOWNLOAD FINISHED but we started
					int delayFromVideoDownloadFinish = 100;
					// Example: if the download finished 30 ms ago, the delay becomes 30 ms; if it
					// finished 2 seconds ago, it stays 100 ms.
					if (System.currentTimeMillis() - lastVideoDownloadSuccessTimeStamp < delayFromVideoDownloadFinish) //decrease wasted time untill video ad view ready
						delayFromVideoDownloadFinish = (int)(System.currentTimeMillis() - lastVideoDownloadSuccessTimeStamp);
					// Creating a Handler binds it to the current thread's Looper, so this callback
					// must run on a thread that has one, such as the main thread.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							fireAdLoadingSucceededEvent();
						}
					}, delayFromVideoDownloadFinish);
					// END DELAY FOR HAVING Video view READY AFTER DOWNLOAD FINISHED BUT WE STARTED
				} else {
					AgLog.c("Invalid AdView type + " + Log.getStackTraceString(new VelneZaException("")));
					fireAdLoadingFailedEvent();
				}
			}

			@Override
			public void onEndVideo(VideoAdView adView) {}
			@Override
			public void onReplayVideoPress(VideoAdView adView) {}

			@Override
			public void onAdFailed(AdView banner, ErrorCode error) {
				videoAdView.removeVideoAdListener(this);
				fireAdLoadingFailedEvent();
			}

			@Override
			public void onAdClicked(AdView banner) {}
			@Override
			public void onAdClose(AdView banner) {}
		};

		videoAdView.addAdViewListener(listener);
		AgLog.d("Pre-Rendering Video Ad View HTML with key="+mKey);
		videoAdView.setContent(mCachedHtml);		
	}

	/**
	 * Returns the first http, https, ftp or file URL ending in a known video extension, or null if
	 * there is none.
	 */
	@Nullable
	private String extractVideoRemoteUrl(String html) {
		String regex = "(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;\\(\\)]*[^\\.]+\\.(mp4|mkv|flv|webm|avi|wmv)";
		Pattern pattern = Pattern.compile(regex);
		Matcher match = pattern.matcher(html);
		return (!match.find()) ? null : match.group();
	}

	/**
	 * Deletes files from the video cache that are older than a configurable period (VIDEO_CACHE_EXPIRATION_DAYS)
	 */
	private void cleanupCacheStale() {
		// Example: a file last modified 31 days ago is deleted; one modified 10 days ago stays,
		// logged with a TTL of 20 days.
		File cacheFolder = createCacheFolder();
		if (cacheFolder != null) {
			File[] allVideos = cacheFolder.listFiles();
			AgLog.d("Starting video cache cleanup with " + allVideos.length + " files");
			long now = new Date().getTime();
			for (File file: allVideos) {
				long expiration = file.lastModified() + TimeUnit.DAYS.toMillis(VIDEO_CACHE_EXPIRATION_DAYS);
				if (expiration < now) {
					if (file.delete()){
						AgLog.d("Deleted file " + file.getAbsolutePath() + " from video cache folder");
					} else {
						AgLog.d("Could not delete " + file.getAbsolutePath() + " from video cache folder");
					}
				} else {
					AgLog.d("File " + file.getAbsolutePath() + " has not yet expired. TTL=" + TimeUnit.MILLISECONDS.toDays(expiration - now));
				}
			}
			AgLog.d("Completed video cache cleanup");
		}
	}

	/**
	 * Deletes files from the video cache in excess of a configurable limit (cachedVideoFiles attribute)
	 */
	private void cleanupCacheLimitFilesCount() {
		// Keeps the newest files up to the configured count. Example: with a limit of 5 and 8
		// files, the 3 least recently modified are deleted.
		File cacheFolder = createCacheFolder();
		if (cacheFolder != null) {
			File[] allVideos = cacheFolder.listFiles();
			if (allVideos.length < GlobalSettings.getInstance().cachedVideoFiles()) {
				AgLog.d("All " + allVideos.length + " cached video files will be kept (below file count limit)");
			} else {
				// Sorts newest first, so the indexes from the limit onward are the oldest files.
				Arrays.sort(allVideos, new Comparator<File>() {
					@Override
					public int compare(File file1, File file2) {
						return Long.valueOf(file2.lastModified()).compareTo(Long.valueOf(file1.lastModified()));
					}
				});
				for (int i = GlobalSettings.getInstance().cachedVideoFiles(); i < allVideos.length; i++) {
					AgLog.d("Deleting cached video file \"" + allVideos[i].getAbsolutePath() + "\"");
					if (!allVideos[i].delete()) {
						AgLog.i("Failed to delete cached video file \"" + allVideos[i].getAbsolutePath() + "\"");
					}
				}
			}
		}
	}
	
	/**
	 * Returns null when there is no external cache directory, which also marks the instance
	 * FAILED, or when the folder cannot be made or a plain file has its name.
	 */
	private File createCacheFolder() {
		File folder = null;

		File storageFolder = mApplicationContext.getExternalCacheDir();
		if (storageFolder == null) {
			AgLog.e("Cannot use video without external storage device !!!");
			fireAdLoadingFailedEvent(); // Close - No external storage
		} else {

			folder = new File(storageFolder, VIDEO_CACHE_FOLDER);
			if (!folder.exists() || !folder.isDirectory()) {
				if (folder.exists() && !folder.isDirectory()) {
					AgLog.e("Cannot create video cache folder : '" + folder.getAbsolutePath() + "' - File with the same name exists !");
					folder = null;
				} else if (!folder.mkdir()) {
					AgLog.e("Cannot not create video cache folder : '" + folder.getAbsolutePath() + "'");
					folder = null;
				}
			}
		}

		return folder;
	}
	
	/**
	 * Runs one download on a background thread and passes the outcome, hash and local path to the
	 * delegate.
	 */
	private class DownloadVideoFileTask extends AsyncTask<String, Integer, Boolean> {
		private Integer hashCode;
		private Boolean result;
		private String localUri;
		private TaskDelegate delegate;

		public DownloadVideoFileTask(Integer hashCode, TaskDelegate delegate) {
			this.hashCode = hashCode;
			this.delegate = delegate;
		}
		@Override
		protected Boolean doInBackground(String... args) {

			Boolean result;
			try {
				String videoURL = args[0];
				String fileName = args[1];
				// localUri is set before the connection opens, so the failure path can delete a
				// partial file.
				localUri = fileName;
				long startTime = System.currentTimeMillis();
				AgLog.d("video download beginning: " + videoURL);

				URL url = new URL(videoURL);
				// The download blocks the AsyncTask worker thread. The result reaches the delegate
				// through onPostExecute on the main thread. Both streams are closed on every path.
				try (BufferedInputStream  in = new BufferedInputStream(url.openStream());
						FileOutputStream fout = new FileOutputStream(fileName)) {

					// Copies the stream in chunks of up to 1024 bytes until read returns -1 at end
					// of stream.
					final byte data[] = new byte[1024];
					int count;
					while ((count = in.read(data, 0, 1024)) != -1) {
						fout.write(data, 0, count);
					}

					fout.flush();
				}

				AgLog.d("download ready in" + ((System.currentTimeMillis() - startTime) / 1000) + " sec");
				result = true;

			} catch( Exception e ) {
				AgLog.d("Error: " + e);
				result = false;
				// A partial file would be taken for the cached video by the next load.
				if (localUri != null) {
					new File(localUri).delete();
				}
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * Runs on the main thread after doInBackground returns.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			delegate.taskCompletionResult(result, hashCode, localUri);
		}
	}

	/**
	 * Runs the two cleanups one after the other off the main thread.
	 */
	private class CleanupTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Stale files are removed first, so expired files do not count toward the file-count
			// limit.
			cleanupCacheStale();
			cleanupCacheLimitFilesCount();
			return null;
		}
	}
}
