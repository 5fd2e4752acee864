/*
 * Draws a circular gauge made of a ring of short arc ticks. Ticks are bright up to mProgress
 * percent and dim up to mProgressScale percent. A filled centre circle is sized by
 * mProgressCircle, a bitmap is drawn rotated, and the percentage text is centred. Each setter
 * calls postInvalidate, so the Timer thread can update the view. runStartAnimation plays a 1.5 s
 * animation that grows the circle and then fills the dim scale, and it starts a timer task that
 * spins the bitmap every mPeriod ms; detaching cancels both.
 */
package com.elmeza.antivirus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressView extends View {
	private long 				mProgress			= 0;
	private long 				mProgressScale 		= 0;
	private long 				mProgressCircle 	= 0;
	/**
	 * Timer period in milliseconds; the spin speeds in the timer task are also derived from it.
	 */
	private long				mPeriod				= 20;
	private float				mRotation			= 0;
	
	/**
	 * Used both as the ring's stroke width and as its inset from the view edges.
	 */
	private float				mLen				= 30;
	private Paint				mWhitePaint			= new Paint();
	private Paint 				mGrayPaint			= new Paint();
	private Paint 				mWhiteFillPaint		= new Paint();
	private Paint				mBitmapPaint		= new Paint();
	private Paint				mTextPaint			= new Paint();
	private Paint				mPercentPaint		= new Paint();
	private Rect				mTextBounds			= new Rect();
	private Rect				mPercentBounds		= new Rect();
	private Bitmap				mBitmap				= null;
	private Matrix				mMatrix				= new Matrix();
	
	private Runnable			mRunnable			= null;
	private Timer				mTimer				= new Timer();
	
	public ProgressView(Context context) {
		super(context);
		
	}
	
	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// onDraw scales and rotates this bitmap inside the ring.
		mBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.turn_around);
		mWhitePaint.setColor(Color.WHITE);
		mWhitePaint.setAntiAlias(true);
		mWhitePaint.setStrokeWidth(mLen);
		mWhitePaint.setStyle(Style.STROKE);
		
		mGrayPaint.setColor(Color.WHITE);
		// An alpha of 64 out of 255 makes the ticks that are only within the scale a translucent
		// white.
		mGrayPaint.setAlpha(64);
		mGrayPaint.setAntiAlias(true);
		mGrayPaint.setStrokeWidth(mLen);
		mGrayPaint.setStyle(Style.STROKE);
		
		mWhiteFillPaint.setColor(Color.WHITE);
		mWhiteFillPaint.setAntiAlias(true);
		mWhiteFillPaint.setStyle(Style.FILL);
		
		mBitmapPaint.setFilterBitmap(true);
		
		mTextPaint.setAntiAlias(true);
	}
	
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mStartAnimation.cancel();
		mTimer.cancel();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		float deltAngle = 4;
		float sweepAngle = 0.8f;
		// The radius and the centre (cx and cy) are all taken from the width, so the drawing fits
		// a square view; for example, w=300 and mLen=30 give r=120 and a bound from 30 to 270.
		float r = (w - mLen * 2) / 2;
		RectF bound = new RectF(0 + mLen, 0 + mLen, 
				2 * r + mLen, 2 *r + mLen);
		// There are 90 ticks, one every 4 degrees and each 0.8 degrees wide, starting at the top
		// (-90) and running clockwise. Multiplying a percent by 3.6 turns it into degrees, so
		// mProgress=50 lights the ticks with i<180.
		for (float i = 0; i < 360; i += deltAngle) {
			if (i < 3.6f * mProgress) {
				canvas.drawArc(bound, i - 90, sweepAngle, false, mWhitePaint);
			}else if (i < 3.6f * mProgressScale) {
				canvas.drawArc(bound, i - 90, sweepAngle, false, mGrayPaint);
				
			}
		}
		
		// The bitmap rotates about its own centre, is then scaled to the 2r square, and is shifted
		// by mLen to sit inside the ring.
		mMatrix.setRotate(mRotation, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);
		mMatrix.postScale(2 * r / mBitmap.getWidth(), 2 * r / mBitmap.getHeight());
		mMatrix.postTranslate(mLen, mLen);
		
		float cx = w / 2;
		float cy = w / 2;
		// At mProgressCircle=100 the radius is 0.45r; the start animation briefly pushes it to
		// 120, which gives 0.54r.
		canvas.drawCircle(cx, cy, 0.45f * 
				r * mProgressCircle / 100, mWhiteFillPaint);
		
		canvas.drawBitmap(mBitmap, mMatrix, mBitmapPaint);
		
		// measure at size 50 first, then scale so the digits are a quarter of the radius high
		String text = String.valueOf(mProgress);
		mTextPaint.setTextSize(50);
		mTextPaint.getTextBounds(text, 0, text.length(), mTextBounds);
		// For example, if the digits are 36 px high at size 50 and r=120, the text size becomes
		// 50/36*30, about 41.7.
		float textSize = 50f / mTextBounds.height() * (0.25f * r);
		mTextPaint.setTextSize(textSize);
		mTextPaint.getTextBounds(text, 0, text.length(), mTextBounds);
		mPercentPaint.setTextSize(textSize / 2);
		mPercentPaint.getTextBounds("%", 0, 1, mPercentBounds);
		
		// The digits and "%" are centred as a pair: the 1.3 factor reserves the percent sign's
		// width plus a 0.3 gap, and the baseline at (height+w)/2 centres the digits vertically.
		canvas.drawText(text, (w - mTextBounds.width() - 1.3f * mPercentBounds.width()) / 2
				, (mTextBounds.height() + w) / 2, mTextPaint);
		canvas.drawText("%", (w - mTextBounds.width() - mPercentBounds.width()) / 2 
				+ mTextBounds.width() + 0.3f * mPercentBounds.width(), (mTextBounds.height() + w) / 2, mPercentPaint);
	}
	
	public void runStartAnimation(Animation.AnimationListener listener) {
		mStartAnimation.reset();
		mStartAnimation.setDuration(1500);
		if (listener != null) {
			mStartAnimation.setAnimationListener(listener);
		}
		startAnimation(mStartAnimation);
		// The task runs on the Timer's own thread and updates the view only through setRotation,
		// which calls postInvalidate.
		mTimer.schedule(mTimerTask, 0, mPeriod);
	}
	
	public void cancelStartAnimation() {
		// Jumps straight to the values the animation would end on.
		setProgressCircle(100);
		setProgressScale(100);
		mStartAnimation.cancel();
	}
	
	public void setProgress(long progress) {
		mProgress = progress;
		postInvalidate();
	}
	
	public void setProgressScale(long progress) {
		mProgressScale = progress;
		postInvalidate();
	}
	
	public void setProgressCircle(long progress) {
		mProgressCircle = progress;
		postInvalidate();
	}
	
	@Override
	public void setRotation(float rotation) {
		mRotation = rotation;
		postInvalidate();
	}
	
	@Override
	public float getRotation() {
		return mRotation;
	}
	
	/**
	 * The first 20% of the time grows the circle from 0 to 120, the next 10% shrinks it back to
	 * 100, and the rest fills the scale; at time 0.65 the scale is 100*0.35/0.7 = 50.
	 */
	private Animation mStartAnimation = new Animation() {
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			if (!hasEnded()) {
				if (interpolatedTime < 0.3) {
					if (interpolatedTime < 0.2) {
						setProgressCircle((long)(120 * (float)(interpolatedTime / 0.2)));
					}else {
						setProgressCircle(120 - (long)(20 * (float)((interpolatedTime - 0.2) / 0.1)));
					}
				}else {
					setProgressScale((long)(100 * (float)((interpolatedTime - 0.3) / 0.7)));
				}
			}
		}
	};

	private TimerTask mTimerTask = new TimerTask() {
		private float speed = 0;
		// With a 20 ms period, maxSpeed is 14.4 degrees per tick (two turns a second) and
		// deltSpeed is 0.0576, so it takes 250 ticks, about 5 s, to reach full speed.
		private float maxSpeed = (float)mPeriod / 1000 * 360 * 2;
		private float deltSpeed = maxSpeed / (5.0f * 1000) * mPeriod;
		private float deltSpeedDown = 0;
		@Override
		public void run() {
			float rotation = getRotation();
			
			if (mProgress == 100) {
				if (deltSpeedDown == 0) {
					// This is set once, when progress first reaches 100, to speed/50 per tick, so
					// the spin would reach zero in about 50 ticks.
					deltSpeedDown = (speed / 1000) * mPeriod;
				}
				float nextSpeed = speed - deltSpeedDown;
				// If slowing down would stop the spin, or if more than about 33 ticks would remain
				// before 360, the speed is held. In that case the rotation clamps at 360 and
				// stops; otherwise the spin keeps slowing and wraps past 360.
				if (nextSpeed <= 0 || ((360 - rotation) / nextSpeed * 30) > 1000) {
					if (speed + rotation > 360) {
						setRotation(360);
						speed = 0;
					}else {
						setRotation(speed + rotation);
					}
				}else {
					if (nextSpeed < 0) {
						nextSpeed = 0;
					}
					speed = nextSpeed;
					rotation += speed;
					if (rotation > 360) {
						rotation -= 360;
					}
					setRotation(rotation);
				}
			}else {
				// Below 100 percent the spin speeds up until it reaches maxSpeed.
				if (speed < maxSpeed) {
					speed += deltSpeed;
				}
				rotation += speed;
			
				if (rotation > 360) {
					rotation -= 360;
				}
				setRotation(rotation);
			}
		}
	};
	
	
}
