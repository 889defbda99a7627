/*
 * Lays a transparent, full-size overlay over the map fragment's view. The overlay calls the
 * registered listener on each finger-down and finger-up, then passes the event on to the map.
 * setListener must be called before the first touch, because the overlay calls the listener
 * without a null check.
 */
package com.quameto.forcustomers;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class WorkaroundMapFragment extends SupportMapFragment {
	private OnTouchListener mListener;

	public static WorkaroundMapFragment newInstance() {

		WorkaroundMapFragment f = new WorkaroundMapFragment();
		Bundle args = new Bundle();

		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The map's own view must be a ViewGroup. The overlay, added as its last child, receives
		// each touch before the map does.
		View inner = super.onCreateView(inflater, container, savedInstanceState);

		// Transparent overlay that reports touches on the map
		TouchableWrapper frameLayout = new TouchableWrapper(getActivity());

		frameLayout.setBackgroundColor(
		          getResources().getColor(android.R.color.transparent));

		((ViewGroup) inner).addView(frameLayout,
		        new ViewGroup.LayoutParams(
		                ViewGroup.LayoutParams.MATCH_PARENT,
		                ViewGroup.LayoutParams.MATCH_PARENT));

		return inner;
	}

	public void setListener(OnTouchListener listener) {

		mListener = listener;
	}

	public interface OnTouchListener {

		public abstract void onTouch();
	}

	public class TouchableWrapper extends FrameLayout {

		public TouchableWrapper(Context context) {

		  super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {

		 switch (event.getAction()) {
		     // Both down and up call onTouch, so one tap reports twice; moves and cancels do not
		     // call it.
		     case MotionEvent.ACTION_DOWN:
		         mListener.onTouch();
		         break;

		     case MotionEvent.ACTION_UP:
		    	 mListener.onTouch();
		         break;
		 }
		     // The default dispatch of this childless layout does not consume the touch, so the
		     // map below still gets it.
		     return super.dispatchTouchEvent(event);
		 }
	}
}
