/*
 * Pauses playback while a call rings or is active, then resumes it when the call ends, but only if
 * the call caused the pause. Each broadcast registers one static listener with TelephonyManager
 * for service-state and call-state changes. The listener reaches the service through
 * PlaybackService.get. It records a call-caused pause in the outer receiver's mIsCall flag, so a
 * song the user paused before the call stays paused.
 */
package com.belnefen.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.belnefen.service.PlaybackService;

public class PhoneStateReceiver extends BroadcastReceiver {
	/**
	 * Set when a ringing or off-hook state paused playback, and cleared only after the idle state
	 * resumes it.
	 */
	boolean mIsCall = false;
	private static BelnefenPhoneStateListener mListener = null;
	@Override
	public void onReceive(Context context, Intent intent) {
		// The first broadcast creates the one listener; later ones listen with it again, which
		// replaces its registration. mIsCall belongs to the receiver instance that created it.
		if (mListener == null)
			mListener = new BelnefenPhoneStateListener(context);
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(mListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        tm.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
    private class BelnefenPhoneStateListener extends PhoneStateListener {
    	private Context mContext = null;
    	public BelnefenPhoneStateListener(Context context) {
    		mContext = context;
		}
    	
        @Override
        public void onCallStateChanged(int state, String incomingNumber){
        	PlaybackService service = PlaybackService.get(mContext);
        	if(service == null){
        		return;
        	}
        	switch(state){
        	case TelephonyManager.CALL_STATE_OFFHOOK:		// During a call
				if(service.isPlaying()){
					mIsCall = true;
					service.songPause();
				}
        		break;
        	case TelephonyManager.CALL_STATE_RINGING:		// Ringing signal on
				if(service.isPlaying()){
					mIsCall = true;
					service.songPause();
				}
        		break;
        	case TelephonyManager.CALL_STATE_IDLE:			// End of call
				// Both checks are needed. A pause made by the user before the call leaves mIsCall
				// false. A song restarted during the call is no longer paused, so it is left
				// alone.
				if(service.getIsPause()){
					if(mIsCall){
						service.songPlay();
						mIsCall = false;
					}
				}
        		break;
        	}
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            // Both service states are matched, but neither leads to any action.
            switch (serviceState.getState()) {
                case ServiceState.STATE_OUT_OF_SERVICE:
                    break;

                case ServiceState.STATE_POWER_OFF:
                    break;
            }
        }
    }
}
