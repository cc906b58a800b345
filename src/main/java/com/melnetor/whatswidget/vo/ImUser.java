/*
 * Holds a chat contact or group as plain values: jabber id, display name, status text and a group
 * flag, all set in the constructor. Only mDisplayName is public and can change afterwards.
 */
package com.melnetor.whatswidget.vo;

public class ImUser {
	
	String mJabberId;
	public String mDisplayName;
	
	String mStatus;
	
	public ImUser(String jabberId, String displayName, String status, boolean isGroup) {
		super();
		mJabberId = jabberId;
		mDisplayName = displayName;
		mStatus = status;
		mIsGroup = isGroup;
	}
	public String getDisplayName() {
		return mDisplayName;
	}
	public String getStatus() {
		return mStatus;
	}
	public String getJabberId() {
		return mJabberId;
	}
	
	/**
	 * Starts as false but is always overwritten by the constructor's isGroup argument.
	 */
	private boolean mIsGroup=false; 
	
	public boolean isGroup(){
		return mIsGroup;
	}
	@Override
	public String toString() {
		return "ImUser [, mDisplayName=" + mDisplayName
				+ ", mStatus=" + mStatus + ", mJabberId=" + mJabberId
				+ " ,isGroup=" + mIsGroup+"]";
	}


	
	
}
