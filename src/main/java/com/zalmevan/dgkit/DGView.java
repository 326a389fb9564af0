/*
 * Forwards touchscreen pointer events to native code as a position and a down/up state for each
 * finger, keyed by the stable pointer ID rather than by the pointer's index in the event. For each
 * press or release, the position is sent before the down/up state, so native code sees the
 * finger's final coordinates with the state change. The view also records its measured size, but
 * only when the device is in landscape.
 */
package com.zalmevan.dgkit;

import android.content.Context;
import android.content.res.Configuration;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceView;

public class DGView extends SurfaceView 
{
	public DGView(Context context) 
	{
		super(context);
	}	
	
	/**
	 * These are assigned only in landscape measurement. Otherwise they keep their last values,
	 * which start at zero.
	 */
	public int nViewWidth, nViewHeight;

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			nViewWidth = MeasureSpec.getSize(widthMeasureSpec);
			nViewHeight = MeasureSpec.getSize(heightMeasureSpec);
			this.getLayoutParams().width = nViewWidth;
			this.getLayoutParams().height = nViewHeight;			
		}
	}
	
	public native void NativeSetFingerPosition(int nFingerID, float X, float Y);
	public native void NativeSetFingerDown(int nFingerID, boolean bDown);	
	
	@Override
    public boolean onTouchEvent(MotionEvent event) 
	{
		// This is an exact equality test, so events from any other source are ignored, though they
		// are still consumed.
		if (event.getSource() == InputDevice.SOURCE_TOUCHSCREEN)
		{
			switch (event.getActionMasked()) 
			{
		    case MotionEvent.ACTION_DOWN:
		    case MotionEvent.ACTION_POINTER_DOWN:
		    {
		    	// The action index picks the pointer that changed. For example, with two fingers
		    	// down, lifting the first gives ACTION_POINTER_UP at index 0, and only that
		    	// finger's ID is released.
		    	int nFingerID = event.getPointerId(event.getActionIndex());
		    	
		    	NativeSetFingerPosition(
		    			nFingerID, 
						event.getX(event.getActionIndex()), 
						event.getY(event.getActionIndex()));
		    	
		    	NativeSetFingerDown(nFingerID, true);
				break;		    	
		    }
		    case MotionEvent.ACTION_POINTER_UP:
		    case MotionEvent.ACTION_UP:
		    {
		    	int nFingerID = event.getPointerId(event.getActionIndex());
		    	
		    	NativeSetFingerPosition(
		    			nFingerID, 
						event.getX(event.getActionIndex()), 
						event.getY(event.getActionIndex()));
		    	
		    	NativeSetFingerDown(nFingerID, false);
		    	break;
		    }
		    case MotionEvent.ACTION_CANCEL:
		    {
		    	// A cancelled gesture releases every finger still down, not just the action index.
		    	for (int i = 0; i < event.getPointerCount(); i++) 
		    	{
		    		NativeSetFingerPosition(event.getPointerId(i), event.getX(i), event.getY(i));
		    		NativeSetFingerDown(event.getPointerId(i), false);
		    	}
		    	break;
		    }
		    // Move events carry every active pointer, so all fingers are updated, not just the one
		    // at the action index.
		    case MotionEvent.ACTION_MOVE:
		    {
		    	int nPointerCount = event.getPointerCount();
		    	
		    	for (int i = 0; i < nPointerCount; i++) 
		    	{
		    		int nFingerID = event.getPointerId(i);

		    		if (nFingerID != MotionEvent.INVALID_POINTER_ID) 
		    		{
						NativeSetFingerPosition(nFingerID, event.getX(i), event.getY(i));
		    		}
		    	}
				break;		    	
		    }
		    default:
		    {
		    	// other actions only update the position of the acting finger
		    	int nFingerID = event.getPointerId(event.getActionIndex());
		    	
		    	NativeSetFingerPosition(
		    			nFingerID, 
						event.getX(event.getActionIndex()), 
						event.getY(event.getActionIndex()));
		    	break;
		    }
		    }			
		}	    
		// Returning true claims the gesture, so the later events of the same stream keep arriving
		// here.
		return true;
    }	
}
