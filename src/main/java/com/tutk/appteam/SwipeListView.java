package com.tutk.appteam;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView whose rows hide a pane of getRightViewWidth() pixels past their right edge (the
 * adapter lays each row out as a horizontal LinearLayout: body at full width, then the pane). A
 * horizontal swipe left on a row scrolls the row to show the pane, a swipe right scrolls it back.
 * Only a move that is clearly horizontal is taken from the row's views; taps and vertical moves
 * reach them and the list as usual. At most one row shows its pane; a touch on another row, or the
 * row being recycled (scrolled out, or the data changed), hides it.
 */
public class SwipeListView extends ListView {
	
	/** Width of each row's right pane (item_right), in dp. */
	private static final int RIGHT_VIEW_WIDTH_DP = 80;
	
	private int mRightViewWidth;
	private int mTouchSlop;
	
	private float mDownX;
	private float mDownY;
	private int mDownScrollX;
	/** Row under the current touch, or null. */
	private View mTouchView;
	/** Row whose pane is shown, or null. */
	private View mShownView;
	/** null until the move passes the touch slop, then whether it is a horizontal swipe. */
	private Boolean mIsHorizontal;
	
	public SwipeListView(Context context) {
		super(context);
		init(context);
	}
	
	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		mRightViewWidth = (int) (RIGHT_VIEW_WIDTH_DP * context.getResources().getDisplayMetrics().density + 0.5f);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		
		setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				view.scrollTo(0, 0);
				if (view == mShownView)
					mShownView = null;
			}
		});
	}
	
	/**
	 * Width in pixels of each row's right pane; the adapter gives item_right this width.
	 */
	public int getRightViewWidth() {
		return mRightViewWidth;
	}
	
	/**
	 * Sees every gesture's ACTION_DOWN (a ViewGroup always asks on down), also when a row's view
	 * takes the touch, so the swipe is tracked here and taken over once it is horizontal.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				onDown(ev);
				break;
			
			case MotionEvent.ACTION_MOVE:
				if (isHorizontalMove(ev))
					return true;
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				if (isHorizontalMove(ev)) {
					int nScrollX = mDownScrollX - (int) (ev.getX() - mDownX);
					nScrollX = Math.max(0, Math.min(mRightViewWidth, nScrollX));
					mTouchView.scrollTo(nScrollX, 0);
					return true;
				}
				break;
			
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (Boolean.TRUE.equals(mIsHorizontal) && mTouchView != null) {
					// Settle on whichever side the row is nearer to.
					if (mTouchView.getScrollX() > mRightViewWidth / 2) {
						mTouchView.scrollTo(mRightViewWidth, 0);
						mShownView = mTouchView;
					} else {
						mTouchView.scrollTo(0, 0);
						if (mShownView == mTouchView)
							mShownView = null;
					}
					mTouchView = null;
					mIsHorizontal = null;
					return true;
				}
				mTouchView = null;
				mIsHorizontal = null;
				break;
		}
		return super.onTouchEvent(ev);
	}
	
	private void onDown(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mIsHorizontal = null;
		
		int nPos = pointToPosition((int) mDownX, (int) mDownY);
		mTouchView = (nPos == INVALID_POSITION) ? null : getChildAt(nPos - getFirstVisiblePosition());
		mDownScrollX = (mTouchView == null) ? 0 : mTouchView.getScrollX();
		
		if (mShownView != null && mShownView != mTouchView) {
			mShownView.scrollTo(0, 0);
			mShownView = null;
		}
	}
	
	/**
	 * Decides once per gesture, when the move first passes the touch slop: horizontal when the
	 * sideways distance is more than twice the vertical one. When it turns horizontal the list's own
	 * handling of the gesture (press, vertical scroll) is cancelled.
	 */
	private boolean isHorizontalMove(MotionEvent ev) {
		if (mTouchView == null)
			return false;
		
		if (mIsHorizontal == null) {
			float dx = Math.abs(ev.getX() - mDownX);
			float dy = Math.abs(ev.getY() - mDownY);
			if (dx <= mTouchSlop && dy <= mTouchSlop)
				return false;
			
			mIsHorizontal = (dx > 2 * dy);
			if (mIsHorizontal) {
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
		}
		return mIsHorizontal;
	}
}
