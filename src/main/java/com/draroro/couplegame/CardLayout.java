package com.draroro.couplegame;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Card view that stacks the back image, the front image, the frame and the index label. A click
 * flips between front and back using two shared animator sets.
 */
public class CardLayout extends FrameLayout implements View.OnClickListener, View.OnLongClickListener,
		Animator.AnimatorListener {
	public final static int FRAME_TRANSPARENT = 100001;
	public final static int FRAME_PLAYER1 = 100002;
	public final static int FRAME_PLAYER2 = 100003;

	final AnimatorSet setRightOut;
	final AnimatorSet setLeftIn;
	long time;
	/**
	 * roLock and liLock are true while the right-out and left-in animators are running.
	 */
	private boolean roLock = false;
	private boolean liLock = false;
	private boolean rotLock = false;
	private boolean litLock = false;

	FrameLayout.LayoutParams params;
	ImageView imgFront;
	ImageView imgBack;
	ImageView imgFrame;
	TextView logView;
	ClickCallback callback;
	private int index;
	private int resId;
	private int resId1;
	private int photoIndex;
	private boolean isBackVisible;
	private boolean isLock;

	/**
	 * Callback for ClickEvent
	 * 
	 */
	public interface ClickCallback {
		/**
		 * If return TRUE it should be block.
		 * 
		 * @param isBackVisible
		 *            , if card is open, it will be true, or false.
		 * @param index
		 *            photo index
		 * @return If return TRUE, it will be block click event. Otherwise,
		 *         return FALSE.
		 */
		public boolean beforeClickCallback(CardLayout view, int index,
				boolean isBackVisible);

		/**
		 * Called after the click has been handled.
		 * 
		 * @param isBackVisible
		 *            if card is open, it will be true, or false.
		 * @param index
		 *            photo index
		 */
		public void afterClickCallback(CardLayout view, int index,
				boolean isBackVisible);

		public void longClickCallback(int index);
	}

	// Constructor section
	/**
	 * 
	 * @param context
	 *            Context
	 */
	public CardLayout(Context context) {
		super(context);

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);

		// Margin of 1 dp, converted to pixels and applied on every side of each child.
		int margin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, dm);

		resId = R.drawable.card_front2_1;
		resId1 = R.drawable.card_front1_1;
		photoIndex = 0;
		isBackVisible = false;
		isLock = false;

		// Both sets are loaded once and retargeted on every flip, so one card runs one flip at a
		// time.
		setRightOut = (AnimatorSet) AnimatorInflater.loadAnimator(
				context.getApplicationContext(), R.animator.flip_right_out);
		setLeftIn = (AnimatorSet) AnimatorInflater.loadAnimator(
				context.getApplicationContext(), R.animator.flip_left_in);

		setRightOut.addListener(this);
		setLeftIn.addListener(this);

		params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		params.bottomMargin = margin;
		params.leftMargin = margin;
		params.rightMargin = margin;
		params.topMargin = margin;
		params.gravity = Gravity.CENTER;

		imgFront = new ImageView(context);
		imgBack = new ImageView(context);
		imgFrame = new ImageView(context);

		imgFront.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imgBack.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The back starts transparent, so a new card shows its front.
		imgBack.setAlpha(0f);
		imgFrame.setScaleType(ImageView.ScaleType.FIT_XY);
		imgFrame.setVisibility(View.GONE);

		// Add order is draw order: the back is below the front, and the frame and label are on
		// top.
		addView(imgBack, params);
		addView(imgFront, params);
		addView(imgFrame, params);

		logView = new TextView(context);
		logView.setTextColor(Color.WHITE);
		logView.setTextSize(25);
		logView.setGravity(Gravity.CENTER);
		addView(logView, params);

		logView.setVisibility(View.GONE);
		setOnClickListener(this);
		setOnLongClickListener(this);
	}

	/**
	 * Set null image
	 */
	public void setNullImage() {
		imgBack.setImageBitmap(null);
	}

	/**
	 * Set image index for constants image list in constants class
	 * 
	 * @param index
	 *            set index image index
	 */
	public void setPhotoIndex(int index) {
		photoIndex = index;
		// When the list is non-empty, index must be within its range. When the list is null or
		// empty, only photoIndex is stored and the back image stays as it is.
		if (Constants.imgList != null && Constants.imgList.size() > 0) {
			imgBack.setImageBitmap(Constants.imgList.get(index));
		}
	}

	/**
	 * Set card index
	 * 
	 * @param index
	 *            card index
	 * @param reverse
	 *            if it is true, cards are arranged from the back, if set to
	 *            false, cards are arranged from the front.
	 */
	public void setIndex(int index, boolean reverse) {
		this.index = index;
		logView.setText(Integer.toString(index));
		// Even and odd indices alternate between the two fronts, and reverse swaps them. For
		// example, index 4 with reverse false uses resId1.
		if (reverse) {
			if (index % 2 == 0)
				// 짝수
				imgFront.setImageResource(resId);
			else
				// 홀수
				imgFront.setImageResource(resId1);
		} else {
			if (index % 2 == 0)
				// 짝수
				imgFront.setImageResource(resId1);
			else
				// 홀수
				imgFront.setImageResource(resId);
		}
	}

	/**
	 * Returns card index
	 * 
	 * @return index of Card
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Return index for constants image list in constants class
	 * 
	 * @return index for constants image list in constants class
	 */
	public int getPhotoIndex() {
		return photoIndex;
	}

	/**
	 * Set front resource ids for even and odd cards
	 * 
	 * @param resId
	 *            first front resource id
	 * @param resId1
	 *            second front resource id
	 */
	public void setResourceId(int resId, int resId1) {
		this.resId = resId;
		this.resId1 = resId1;
	}

	/**
	 * Set card's animation duration
	 * 
	 * @param duration
	 *            animation duration(type : int)
	 */
	public void setAnimationDuration(int duration) {

		// Each set needs at least two children. The first takes the duration and the second starts
		// halfway, so 600 gives a 300 ms delay.
		ArrayList<Animator> animators = setLeftIn.getChildAnimations();
		animators.get(0).setDuration(duration);
		animators.get(1).setStartDelay(duration / 2);
		animators.clear();

		animators = setRightOut.getChildAnimations();
		animators.get(0).setDuration(duration);
		animators.get(1).setStartDelay(duration / 2);
		animators.clear();
	}

	public long getAnimationDuration() {
		// Reports the duration of the first left-in child, which setAnimationDuration sets.
		return setLeftIn.getChildAnimations().get(0).getDuration();
	}

	/**
	 * Get resource id
	 * 
	 * @return resource id
	 */
	public int getResourceId() {
		// Returns resId1, the second argument given to setResourceId.
		return resId1;
	}

	/**
	 * Set card frame. FRAME_TRANSPARENT : Frame is not visible, FRAME_PLAYER1 :
	 * player 1 frame, FRAME_PLAYER2 : player 2 frame
	 * 
	 * @param which
	 *            set card's frame. FRAME_TRANSPARENT, FRAME_PLAYER1,
	 *            FRAME_PLAYER2 are possible.
	 */
	public void setFrame(int which) {
		// Any other value leaves the frame as it is.
		switch (which) {
		case FRAME_TRANSPARENT:
			imgFrame.setVisibility(View.GONE);
			break;

		case FRAME_PLAYER1:
			imgFrame.setImageResource(R.drawable.frame_player1);
			imgFrame.setVisibility(View.VISIBLE);
			break;

		case FRAME_PLAYER2:
			imgFrame.setImageResource(R.drawable.frame_player2);
			imgFrame.setVisibility(View.VISIBLE);
			break;

		}
	}

	/**
	 * @param cb
	 *            callback interface
	 */
	public void setLongClickCallback(ClickCallback cb) {
		// The same callback also receives the before-click and after-click calls.
		callback = cb;
	}

	/**
	 * Stop flipping the card on click
	 */
	public void lock() {
		isLock = true;
	}

	/**
	 * Allow flipping the card on click
	 */
	public void unlock() {
		isLock = false;
	}

	/**
	 * show front side
	 * 
	 * @param isAnim
	 *            if it is true, animation will be on
	 */
	public void showFront(boolean isAnim) {
		if (isAnim) {
			// Right-out hides the side being left and left-in reveals the side being shown.
			// isBackVisible changes at once, before the animation ends.
			setRightOut.setTarget(imgBack);
			setLeftIn.setTarget(imgFront);

			setRightOut.start();
			setLeftIn.start();
		} else {
			// Without animation, rotation and alpha jump to the state a finished flip would leave.
			imgFront.setRotationY(0);
			imgBack.setRotationY(180);

			imgBack.setAlpha(0f);
			imgFront.setAlpha(1f);
			logView.setAlpha(1);
		}
		isBackVisible = false;
	}

	/**
	 * show back side
	 * 
	 * @param isAnim
	 *            if it is true, animation will be on
	 */
	public void showBack(boolean isAnim) {
		if (isAnim) {
			setRightOut.setTarget(imgFront);
			setLeftIn.setTarget(imgBack);

			setRightOut.start();
			setLeftIn.start();
		} else {
			imgFront.setRotationY(180);
			imgBack.setRotationY(0);

			imgBack.setAlpha(1f);
			imgFront.setAlpha(0f);
			logView.setAlpha(0);
		}

		isBackVisible = true;
	}

	/**
	 * 
	 * @return if back side is visible, it will be true, otherwise, it will be
	 *         false
	 */
	public boolean isBackVisible() {
		return isBackVisible;
	}

	/**
	 * True while any flip animator is running.
	 */
	public boolean isAnimationLock() {
		if (roLock || liLock || rotLock || litLock)
			return true;
		return false;
	}

	@Override
	public void onClick(View v) {
		// beforeClickCallback can veto the flip. afterClickCallback still runs when the flip is
		// blocked or locked, and it reports the resulting state.
		boolean isBlock = false;
		if (callback != null)
			isBlock = callback
					.beforeClickCallback(this, photoIndex, isBackVisible);
		if (!isBlock && !isLock) {
			if (!isBackVisible) {
				showBack(true);
			} else {
				showFront(true);
			}
		}
		if (callback != null) {
			callback.afterClickCallback(this, photoIndex, isBackVisible);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		boolean result = false;

		// The long click is consumed only when the back is visible and a callback is set.
		// Otherwise returning false lets it pass on.
		if (callback != null && isBackVisible) {
			callback.longClickCallback(photoIndex);
			result = true;
		}

		return result;
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		// Any animator other than setRightOut is treated as setLeftIn.
		if (animation.equals(setRightOut))
			roLock = false;
		else
			liLock = false;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		if (animation.equals(setRightOut))
			roLock = false;
		else
			liLock = false;
	}

	@Override
	public void onAnimationRepeat(Animator animation) {

	}

	@Override
	public void onAnimationStart(Animator animation) {
		// Records when the most recent flip animator started.
		time = System.currentTimeMillis();
		if (animation.equals(setRightOut))
			roLock = true;
		else
			liLock = true;
	}
}
