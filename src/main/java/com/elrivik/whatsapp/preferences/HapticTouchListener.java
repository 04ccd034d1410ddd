/*
 * Plays the given haptic feedback constant when a touch goes down and returns false, so the view
 * still handles the touch, including clicks.
 */
package com.elrivik.whatsapp.preferences;

import android.view.MotionEvent;
import android.view.View;

public class HapticTouchListener implements View.OnTouchListener {

	private final int FEEDBACK_TYPE;
	
	public HapticTouchListener(int feedBackType){
		FEEDBACK_TYPE = feedBackType;
	}
	
	public int getFeedbackType() {
		return FEEDBACK_TYPE;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN){
			v.performHapticFeedback(getFeedbackType());
		}
		
		return false;
	}

}
