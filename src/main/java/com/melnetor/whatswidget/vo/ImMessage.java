/*
 * Holds one chat message as plain values: its remote user, text, direction, status, media type and
 * thumbnail, plus up to three optional receipt times. Avatar lookup starts in getAvatarFileUri,
 * which keeps one Uri per requested pixel size. It calls the static getAvatarFile, which finds a
 * png in the app files directory and falls back to a shared placeholder image.
 */
package com.melnetor.whatswidget.vo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.melnetor.whatswidget.R;
import com.melnetor.whatswidget.db.WhatsAppDb;

import java.io.File;
import java.util.Date;

public class ImMessage {
	long mId;
	Date 	mTimestamp;
	Date mTimestamp_received;
	Date mTimestamp_received_server;
	Date mTimestamp_received_device;
	ImUser 	mRemoteUser;
	private String mRemoteDisplayName;
	String  	mText;
	int 	mDirection;
	int mStatus;
	Bitmap mMediaThumb;
	int mMediaWaType=0;
	
	public ImMessage(long id, int direction, long timestamp,  ImUser remoteUser, 
			String remoteDisplayName, String text, int status, 
			long timestamp_received, long timestamp_received_server, long timestamp_received_device, int mediaWaType, Bitmap mediaThumb) {
		super();
		
		mId = id;
		mTimestamp = new Date(timestamp);
		// A value of -1 marks a missing receipt time and is stored as null, so callers of the
		// three received getters must handle null; for example, timestamp_received -1 makes
		// getTimestamp_received return null.
		mTimestamp_received = timestamp_received==-1?null:new Date(timestamp_received);
		mTimestamp_received_server = timestamp_received_server==-1?null:new Date(timestamp_received_server);
		mTimestamp_received_device = timestamp_received_device==-1?null:new Date(timestamp_received_device);
		mRemoteUser = remoteUser;
		// When no display name is passed, the user's own name is used, so remoteUser must then be
		// non-null.
		mRemoteDisplayName=remoteDisplayName==null?remoteUser.getDisplayName():remoteDisplayName;
		mText=text;
		mDirection=direction;
		mStatus=status;
		mMediaThumb=mediaThumb;
		mMediaWaType=mediaWaType;
	}
	public long getId() {
		return mId;
	}
	public Date getTimestamp() {
		return mTimestamp;
	}
	public ImUser getRemoteUser() {
		return mRemoteUser;
	}
	public String getText() {
		return mText;
	}
	public int getDirection() {
		return mDirection;
	}
	public int getStatus() {
		return mStatus;
	}
	public Date getTimestamp_received() {
		return mTimestamp_received;}
	public Date getTimestamp_received_server() {
	
		return mTimestamp_received_server;}
	public Date getTimestamp_received_device() {
		
		return mTimestamp_received_device;}
	public Bitmap getMediaThumb() {
		return mMediaThumb;
	}
	public int getMediaWaType() {
		return mMediaWaType;
	}
	@Override
	public String toString() {
		// Leaves out the thumbnail bitmap and the remote display name.
		return "ImMessage [mId=" + mId + ", mTimestamp=" + mTimestamp
				+ ", mTimestamp_received=" + mTimestamp_received
				+ ", mTimestamp_received_server=" + mTimestamp_received_server
				+ ", mTimestamp_received_device=" + mTimestamp_received_device
				+ ", mRemoteUser=" + mRemoteUser + ", mText=" + mText
				+ ", mDirection=" + mDirection + ", mStatus=" + mStatus
				+ ", mMediaWaType=" + mMediaWaType + "]";
	}
	
	public String getRemoteDisplayName() {
		return mRemoteDisplayName;
	}
	
	public Uri getAvatarFileUri(Context ctx, int size){
		// The cached Uri is reused only when the size matches and a Uri was found; a null result
		// is not reused, so the next call looks up the file again.
		if (mCurrentAvatarFileUriSize==size && mCurrentAvatarFileUri!=null) return mCurrentAvatarFileUri;
		
		File f = getAvatarFile(ctx, getRemoteUser().mJabberId, size);
		
		mCurrentAvatarFileUriSize=size;

        mCurrentAvatarFileUri = f==null?null:Uri.fromFile(f);
        return mCurrentAvatarFileUri;
	}

	// cached avatar uri and the size it was resolved for
	private Uri mCurrentAvatarFileUri;
	/**
	 * Starts at 0, but a first call with size 0 still misses the cache because the Uri is still
	 * null.
	 */
	private int mCurrentAvatarFileUriSize;
	
	
	public static File getAvatarFile(Context context, String jabberId, int pixelSize){
		try{
			// Per-user avatars are named by jabber id and pixel size, so id abc at size 96 gives
			// abc_96.png.
			File f = new File(context.getFilesDir(), jabberId +"_" + pixelSize+ ".png");
			if (!f.exists()){
				 f = new File(context.getFilesDir(), "placeholder"  +"_" + pixelSize+ ".png");
				 if (!f.exists()){
					 Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar);
					 // After the placeholder is generated, the path is returned without checking
					 // again that the file now exists.
					 WhatsAppDb.scaleAndSaveBitmaps(context, bm, "placeholder");
				 }
			}
			 
			 return f;
		} catch (Exception e){
			// Any failure, such as a missing resource, is printed and makes the method return
			// null.
			e.printStackTrace();
		}
		return null;
	}
	
	
}
