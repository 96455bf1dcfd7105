/*
 * Holds one rewarded ad's state, its rguid and offer id pair, the epoch-millisecond time of its
 * next check and its reward. Storage builds these from table rows, and RewardedManager reads them
 * to poll the server and report results. Each State is saved as its number in the state column,
 * and Storage maps a stored number back by its position in State.values(), so every number must
 * equal the constant's ordinal.
 */
package com.velneza.sdk.rewarded;

import java.io.Serializable;

/**
 * Snapshot of one row of the rewarded ads table, keyed by rguid and offer id. Tokens and token
 * name stay null until setReward gives them the row's values.
 */
class AdItem implements Serializable {
	private Long mNextUpdateTime;
	private State mState;
	private String mRguid;
	private String mOfferId;
	private Integer mRewardTokens;
	private String mRewardTokensName;

	/**
	 * Starts in Unknown so that toString, which calls getState().getName(), has a state to name.
	 */
	AdItem(){
		mState = State.Unknown;
	}

	AdItem(State state, String rguid, String offerId, Long nextUpdateTime){
		this.mState = state;
		this.mRguid = rguid;
		this.mOfferId = offerId;
		this.mNextUpdateTime = nextUpdateTime;
	}

	public Long getNextUpdateTime() {
		return mNextUpdateTime;
	}

	public void setNextUpdateTime(Long nextUpdateTime) {
		this.mNextUpdateTime = nextUpdateTime;
	}

	public State getState() {
		return mState;
	}

	public String getRguid() {
		return mRguid;
	}

	public String getOfferId() {
		return mOfferId;
	}

	void setReward(Integer rewardTokens, String rewardTokensName) {
		this.mRewardTokens = rewardTokens;
		this.mRewardTokensName = rewardTokensName;
	}

	public Integer getRewardTokens() {
		return mRewardTokens;
	}

	public String getRewardTokensName(){
		return mRewardTokensName;
	}

	@Override
	public String toString(){
		return "AdItem(state=" + getState().getName() + ", rguid=" + getRguid() + ", offerId=" + getOfferId() + ", tokens=" + getRewardTokens() + ", nextUpdate=" + getNextUpdateTime() + ")";
	}

	/**
	 * Reordering or renumbering these constants changes which state every stored row reads back
	 * as.
	 */
	public enum State {
		Unknown (0),
		Pending (1),
		Processing (2),
		Failed (3),
		Succeeded (4),
		Notified (5);

		private final int mValue;
		State(int i) {
			this.mValue = i;
		}
		public int getValue(){
			return this.mValue;
		}

		public String getName(){
			String result;
			switch (this) {
				case Unknown:    result="Unknown";    break;
				case Pending:    result="Pending";    break;
				case Processing: result="Processing"; break;
				case Failed:     result="Failed";     break;
				case Succeeded:  result="Succeeded";  break;
				case Notified:   result="Notified";   break;
				default:         result="Invalid";
				}
			return result;
		}
	}
}
