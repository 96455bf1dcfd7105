/*
 * Tracks rewarded ads until the server settles them, keeping each one in Storage so results
 * survive a restart. addPendingAd stores a Pending row and schedules runThreadIfNeeded. That
 * method starts checkRewarded for up to three due rows at a time and marks them Processing; when
 * no row is due, it reschedules itself for the earliest Pending row. Each callback frees a slot,
 * writes Pending, Succeeded or Failed, hands a final result to the listener, deletes the row, then
 * runs the poll again. Results that arrive with no listener stay stored until setListener delivers
 * them.
 */
package com.velneza.sdk.rewarded;

import android.content.Context;
import android.os.Handler;

import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.rest.AdApiServiceSimple;
import com.velneza.sdk.rest.ApiFactory;
import com.velneza.sdk.rewarded.AdItem.State;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

public class RewardedManager {
	public interface Listener {
		void onRewardSucceeded(String rguid, String offerCode, Integer rewardTokens, String rewardTokensName);
		void onRewardFailed(String rguid, String offerCode);
	};

	/**
	 * Replaced by every with() call; getInstance throws until the first one.
	 */
	private static RewardedManager mInstance = null;
	private static final Integer MAX_POLLING_THREADS = 3;
	private static final long DELAY_POLLING_START = 20;
	private final Storage mDbHelper;
	private Listener mListener;
	private final Object mListenerLock = new Object();
	/**
	 * Checks sent but not yet answered: raised before each checkRewarded and lowered first thing
	 * in each callback.
	 */
	private AtomicLong mPollingRequestsCount;
	/**
	 * new Handler() binds to the calling thread's Looper, so runThreadDelayed needs a thread that
	 * has one.
	 */
	private Handler mPollingDelayHandler;

	public RewardedManager(Context context){
		mDbHelper = new Storage(context);
		mPollingRequestsCount = new AtomicLong();
		// A check that was in flight when the process ended is due again.
		for (AdItem item : mDbHelper.getAdsWithState(State.Processing)) {
			mDbHelper.updateAdState(item.getRguid(), item.getOfferId(), State.Pending, null, null, null);
		}
		runThreadIfNeeded();
	}

	public static void with(Context context){
		mInstance = new RewardedManager(context);
	}

	public static RewardedManager getInstance(){
		if(mInstance == null){
			throw new NullPointerException("Initialize " + RewardedManager.class.getName() + " using " + RewardedManager.class.getSimpleName() + ".with(<context>) before usage");
		}
		return mInstance;
	}


	/**
	 * Throws if a listener is already set. Otherwise it replays every stored Succeeded result,
	 * then every Failed one, and deletes the rows it replayed.
	 */
	public void setListener(Listener listener) {
		if(mListener != null) {
			throw new IllegalStateException("Only one rewarded ads listener allowed");
		}
		mListener = listener;

		Collection<AdItem> items = mDbHelper.getAdsWithState(State.Succeeded);
		for (AdItem item : items) {
			mListener.onRewardSucceeded(item.getRguid(), item.getOfferId(), item.getRewardTokens(), item.getRewardTokensName());
		}
		Integer res = mDbHelper.removeAds(items);
		AgLog.i("Number of successful rewarded ads removed from the database: " + res.toString());

		items = mDbHelper.getAdsWithState(State.Failed);
		for (AdItem item : items) {
			mListener.onRewardFailed(item.getRguid(), item.getOfferId());
		}
		res = mDbHelper.removeAds(items);
		AgLog.i("Number of failed rewarded ads removed from the database: " + res.toString());
	}

	public void removeListener(Listener listener) {
		if (mListener != listener){
			throw new IllegalStateException("Trying to remove not owned rewarded ads listener");
		}
		mListener = null;
	}

	/**
	 * A poll is scheduled even when the insert fails; the result only reports whether the row was
	 * saved.
	 */
	public Boolean addPendingAd(String rguid, String offerId){
		AgLog.d("Adding new pending rewarded ad: " + rguid + " / " + offerId);
		Boolean rs = mDbHelper.addPendingAd(new AdItem(State.Pending, rguid, offerId, null));
		// 20 s × 1000 = 20,000 ms, while Storage marks the row due at 30 s. So this first run
		// finds it not yet due and reschedules for the remaining 10,000 ms.
		runThreadDelayed(DELAY_POLLING_START * 1000);
		return rs;
	}

	private void runThreadDelayed(long delay) {
		mPollingDelayHandler = new Handler();
		mPollingDelayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				runThreadIfNeeded();
			}
		}, delay);
	}

	private void runThreadIfNeeded(){
		Collection<AdItem> items = mDbHelper.getExpiredPendingAds();

		if(items.isEmpty()) {
			AgLog.d("No rewarded ads pending");
			items = mDbHelper.getAdsWithState(State.Pending);
			if (!items.isEmpty()) {
				// Rows come ordered by next update time, so this is the earliest one. A stored
				// time of now + 10,000 ms gives a delay of 10,000.
				Long delay = items.iterator().next().getNextUpdateTime();
				delay = (delay == null)
						? 0
						: delay - new Date().getTime();

				AgLog.i("Scheduling rewarded manager in " + Long.toString(delay / 1000) + " seconds");
				runThreadDelayed(delay);
			}
			return;
		}

		AgLog.d("Number of pending rewarded ads: " + Integer.toString(items.size()));
		Iterator<AdItem> itemsIt = items.iterator();
		// With five due rows and none in flight, three checks start and two stay Pending until a
		// callback runs this again.
		while(mPollingRequestsCount.get() < MAX_POLLING_THREADS &&  itemsIt.hasNext()){
			final AdItem item = itemsIt.next();
			mPollingRequestsCount.incrementAndGet();
			// Processing keeps the row out of getExpiredPendingAds, so a later run cannot start a
			// second check for it.
			mDbHelper.updateAdState(item.getRguid(), item.getOfferId(), State.Processing, null, null, null);

			AdApiServiceSimple api = ApiFactory.getInstance().createAdApiService();
			api.checkRewarded(item.getRguid(), item.getOfferId(), new AdApiServiceSimple.CheckRewardedListener() {
				@Override
				public void onRewardedCompleted(Integer rewardedTokens, String rewardedTokensName) {
					rewardSucceeded(rewardedTokens, rewardedTokensName, item);
				}

				@Override
				public void onRewardedPending(Integer nextPollingDelay) {
					rewardPending(nextPollingDelay, item);
				}

				@Override
				public void onRewardedFailed(ErrorCode errorCode) {
					rewardFailed(errorCode, item);
				}
			});
		}
	}

	/**
	 * A null or non-positive delay keeps the row's old time, which was already due, so the
	 * runThreadIfNeeded below checks it again at once.
	 */
	private void rewardPending(Integer nextPollingInSeconds, AdItem item){
		mPollingRequestsCount.decrementAndGet();
		if (item == null){
			AgLog.e("Invalid null reward item");
			return;
		}

		AgLog.i("Rewarded ad received pending status: " + item.toString());
		mDbHelper.updateAdState(item.getRguid(), item.getOfferId(), State.Pending, nextPollingInSeconds, null, null);
		runThreadIfNeeded();
	}

	private void rewardSucceeded(Integer tokensEarned, String tokensName, AdItem item){
		mPollingRequestsCount.decrementAndGet();
		if (item == null){
			AgLog.e("Invalid null reward item");
			return;
		}

		AgLog.i("Rewarded ad completed: " + item.toString());
		// The row is deleted only after a listener has received the result. Otherwise it stays
		// Succeeded, with the tokens and their name, for setListener.
		mDbHelper.updateAdState(item.getRguid(), item.getOfferId(), State.Succeeded, null, tokensEarned, tokensName);

		// Delivery and deletion happen under one lock, so a row is removed only once its result
		// has been handed to a listener.
		synchronized (mListenerLock){
			if (mListener != null) {
				mListener.onRewardSucceeded(item.getRguid(), item.getOfferId(), tokensEarned, tokensName);
				mDbHelper.removeAd(item);
			}
		}
		runThreadIfNeeded();
	}

	private void rewardFailed(ErrorCode errorCode, AdItem item){
		mPollingRequestsCount.decrementAndGet();
		AgLog.e("Failed to retrieve rewarded ad " + errorCode);

		// With no listener, the Failed row stays for setListener to report.
		mDbHelper.updateAdState(item.getRguid(), item.getOfferId(), State.Failed, null, null, null);
		synchronized (mListenerLock) {
			if (mListener != null) {
				mListener.onRewardFailed(item.getRguid(), item.getOfferId());
				mDbHelper.removeAd(item);
			}
		}
		runThreadIfNeeded();
	}
}
