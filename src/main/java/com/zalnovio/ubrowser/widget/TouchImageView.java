package com.zalnovio.ubrowser.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.zalnovio.echo.drawable.ProcessImageView;

/**
 * In-app image Viewer
 * 
 */
public class TouchImageView extends ProcessImageView {
	private static final String TAG = "GalleryImageView";
	
	private float mMinScaleFactor = 0.5f;
	private float mMaxScaleFactor = 2f;
	private static final float MAX_SCALE_TO_SCREEN = 2f; 
	private static final float MIN_SCALE_TO_SCREEN = 1.0f;
    private static final float MIN_SCALE_SPAN = 10f;
    private static final long DOUBLE_TAP_MARGIN_TIME = ViewConfiguration.getDoubleTapTimeout();
    
    private int mImageWidth;
    private int mImageHeight;
    
	private boolean mIsFirstDraw = true;
    
    protected static final int PZS_ACTION_CANCEL = -1;
    protected static final int PZS_ACTION_INIT = 100;
    protected static final int PZS_ACTION_SCALE = 1001;
    protected static final int PZS_ACTION_TRANSLATE = 1002;
    protected static final int PZS_ACTION_SCALE_TO_TRANSLATE = 1003;
    protected static final int PZS_ACTION_TRANSLATE_TO_SCALE = 1004;
    protected static final int PZS_ACTION_FIT_CENTER = 1005;
    
    private Matrix mCurrentMatrix = new Matrix();
    private Matrix mSavedMatrix = new Matrix();

    private PointF mStartPoint = new PointF();
    private PointF mMidPoint = new PointF();
    private float mInitScaleSpan = 1f;
    
    private long mLastTocuhDownTime = 0;    
    private RectF mTraslateLimitRect = new RectF();
	/**
	 * Constructor
	 * @param context The application's interface for global resources
	 */
	public TouchImageView(Context context) {
		super(context);
		init();
	}

	/**
	 * Constructor
	 * @param context The application's interface for global resources
	 * @param attrs Attribute assigned on this page
	 */
	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Constructor
	 * @param context The application's interface for global resources
	 * @param attrs Attribute assigned on this page
	 * @param defStyleAttr Define style 
	 */
	public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
	    // MATRIX scale type is needed for setImageMatrix to take effect.
	    setScaleType(ImageView.ScaleType.MATRIX);

	    Matrix mat = getImageMatrix();
	    mat.reset();
	    setImageMatrix(mat);
	}
	
	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		// A null drawable leaves the previous image and its size in place, but it is still fitted
		// again at the next draw.
		mIsFirstDraw = true;
		if (null == drawable) {
			return;
		}
		mImageWidth = drawable.getIntrinsicWidth();
		mImageHeight = drawable.getIntrinsicHeight();
		super.setImageDrawable(drawable);
	}

	/* (non-Javadoc)
	 * @see android.widget.ImageView#onDraw(android.graphics.Canvas)
	 */
    @Override
	protected void onDraw(Canvas canvas) {
    	// The view size is only known once it has been laid out, so the fit and the limits wait
    	// for the first draw after each new drawable.
    	if(mIsFirstDraw) {
    		mIsFirstDraw = false;
    		fitCenter();
    		calculateScaleFactorLimit();
    	}
    	
    	setImageMatrix(mCurrentMatrix);
		super.onDraw(canvas);
	}
    
    private void calculateScaleFactorLimit() {
    	// The limits are derived from the view size. Example: view 1000x2000, image 500x500 gives
    	// max = max(8, 4) = 8 and min = min(4, 2) = 2. The drawable needs a positive intrinsic
    	// size.
    	mMaxScaleFactor = Math.max(getHeight() * MAX_SCALE_TO_SCREEN/mImageHeight,
    			getWidth() * MAX_SCALE_TO_SCREEN/mImageWidth);
    	mMinScaleFactor = Math.min(getHeight() * MIN_SCALE_TO_SCREEN/mImageHeight,
    			getWidth() * MIN_SCALE_TO_SCREEN/mImageWidth);
    }
	/* (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	switch(parseMotionEvent(event)) {
    	case PZS_ACTION_INIT:
    		initGestureAction(event.getX(), event.getY());
    		break;
    	case PZS_ACTION_TRANSLATE:
    		handleTranslate(event);
    		break;
    	case PZS_ACTION_SCALE:
    		handleScale(event);
    		break;
   
    	case PZS_ACTION_SCALE_TO_TRANSLATE: {
    		// getActionIndex is the finger being lifted. The gesture restarts from the finger that
    		// stays, so the drag doesn't jump. This relies on exactly two pointers, which
    		// parseMotionEvent checks.
    		int secondPointIndex = 0;
    		if (event.getActionIndex() == 0) {
    			secondPointIndex = 1;
    		}
    		initGestureAction(event.getX(secondPointIndex),
    				event.getY(secondPointIndex));
    	 	break;
    	} 		
    	case PZS_ACTION_TRANSLATE_TO_SCALE:
    		initGestureAction(event.getX(), event.getY());
    		break;
    	  
    	case PZS_ACTION_FIT_CENTER:
    		fitCenter();
    		initGestureAction(event.getX(), event.getY());
    		break;
    	}
    	
    	validateMatrix();
    	updateMatrix();
    	// Returning true, even for unhandled events, keeps the rest of the gesture coming to this
    	// view.
    	return true;
    }
    /**
     * Parse the MotionEvent and translate the event to the action to execute.
     * @param event The raw event from OS
     * @return The action
     */
    private int parseMotionEvent(MotionEvent event) {

    	// Unhandled events keep 0, for example a move with three fingers or ACTION_CANCEL. Then
    	// only the clamp in onTouchEvent runs.
    	int action = 0;
    	switch (event.getAction() & MotionEvent.ACTION_MASK) {
    	case MotionEvent.ACTION_DOWN:
    		if (isDoubleTap(event)) {
    			action = PZS_ACTION_FIT_CENTER;
    		} else {
    			action = PZS_ACTION_INIT;
    		}
    		break;
    	case MotionEvent.ACTION_POINTER_DOWN:
    		action = PZS_ACTION_TRANSLATE_TO_SCALE;
    		break;
    	case MotionEvent.ACTION_MOVE:
    		if (event.getPointerCount() == 1) {
    			action = PZS_ACTION_TRANSLATE;
    		}
    		else if (event.getPointerCount() == 2){
    			action = PZS_ACTION_SCALE;
    		}
    		break;
    	case MotionEvent.ACTION_UP:
    		if (event.getPointerCount() == 2) {
    			action = PZS_ACTION_SCALE_TO_TRANSLATE;
    		} else {
    			action = PZS_ACTION_CANCEL;
    		}
    		break;
    	// if the user lift one of the fingers when two fingers is down.
    	case MotionEvent.ACTION_POINTER_UP:
    		if (event.getPointerCount() == 2) {
    			action = PZS_ACTION_SCALE_TO_TRANSLATE;
    		} else {
    			action = PZS_ACTION_CANCEL;
    		}
    		break;
    	}

    	return action;
    }
    /**Remember the initial event for move and end. Those events
     * are used to decide the offset and scale factor of the image.
     * @param x The screen coordinate X of the event
     * @param y The screen coordinate y of the event
     */
    protected void initGestureAction(float x, float y) {
    	mSavedMatrix.set(mCurrentMatrix);
    	mStartPoint.set(x, y);
    	mInitScaleSpan = 0;
    }
    /**Detect if the coming event is a double-tap event.
     * Use the down time to calculate.
     * @param event The coming event
     * @return True for double-tap detected
     */
    protected boolean isDoubleTap(MotionEvent event) {
    	boolean result = false;
    	
    	// Multi-touch is not double-tap
    	if (event.getPointerCount() > 1) {
    		mLastTocuhDownTime = 0;
    		return false;
    	}
    	
    	long downTime = event.getDownTime();
    	// Only down times are compared, so two quick taps count even if the first one was held. A
    	// multi-touch down resets the timer.
    	result = (downTime - mLastTocuhDownTime) < DOUBLE_TAP_MARGIN_TIME;
        mLastTocuhDownTime = downTime; 

    	return result;
    }
    /**Handle the scale action using the the with-scale image matrix.
     * @param event The coming event
     */
    protected void handleScale(MotionEvent event) {
    	
    	float spacing = spacing(event);
    	
    	//If the scale span is too little, ignore it
    	if (spacing < MIN_SCALE_SPAN) {
    		return;
    	}
    	
    	// If the scale begins, initialize the scale span  
    	if (mInitScaleSpan == 0) {
    		mInitScaleSpan = spacing;
    		midPoint(mMidPoint, event);
    	} else {
    	// Let the saved matrix post a scale offset 

        	float scaleTo = normalizeScaleFactor(mSavedMatrix, spacing, mInitScaleSpan);
    		// Start again from the saved matrix each time, so successive moves don't compound the
    		// scale.
    		mCurrentMatrix.set(mSavedMatrix);
    		mCurrentMatrix.postScale(scaleTo,scaleTo,mMidPoint.x,mMidPoint.y);
    	}
    }
    private float normalizeScaleFactor(Matrix matrix, float spacing, float initScaleSpan) {
    	// An unchanged span means no scaling
    	if (spacing == initScaleSpan) {
    		return 1f;
    	}
    	float result = spacing/initScaleSpan;
    	float currentScale;
    	float[] value = new float[9];
    	matrix.getValues(value);
    	// Clamp against the scale held at the start of the pinch. Example: saved scale 1.5, max 2,
    	// span ratio 2 gives 3, so the result becomes 2 / 1.5, about 1.33.
    	currentScale = value[Matrix.MSCALE_X]* result;
    	if (currentScale > mMaxScaleFactor) {
    		result = mMaxScaleFactor / value[Matrix.MSCALE_X];
    	} else if (currentScale < mMinScaleFactor) {
    		result = mMinScaleFactor / value[Matrix.MSCALE_X];
    	}
    	return result;
    }
      
    /**Handle the tranlate action using the translated image matrix.
     * Clip the action only when the image is still on the screen. That's 
     * limited in the matrix. See validateMatrix. <br>
     * This method will be called when user's one finger move.
     * @param event The coming event
     */
    protected void handleTranslate(MotionEvent event) {
		 mCurrentMatrix.set(mSavedMatrix);
         mCurrentMatrix.postTranslate(event.getX() - mStartPoint.x,
                 event.getY() - mStartPoint.y);
   
    }
    /**
     * Limit the traslation action to let the image still on the screen.
     */
    private void validateMatrix() {
		
		float[] values = new float[9];
        mCurrentMatrix.getValues(values);
        // Only MSCALE_X is read, so this relies on the matrix holding a uniform scale and no
        // rotation.
        float scale = values[Matrix.MSCALE_X];
		float x = values[Matrix.MTRANS_X];
		float y = values[Matrix.MTRANS_Y];
		int scaledImageHeight = (int) (mImageHeight * scale);
		int scaledImageWidth = (int) (mImageWidth * scale);

		mTraslateLimitRect.setEmpty();
		// An image taller than the view may only slide between its bottom edge and its top edge.
		// Example: view height 1000, scaled height 1500, no padding gives a range from -500 to 0.
		if (scaledImageHeight > getHeight()) {
			mTraslateLimitRect.top = getHeight() - scaledImageHeight - getPaddingTop()
					- getPaddingBottom();
			mTraslateLimitRect.bottom = 0;
		} else {
			mTraslateLimitRect.top = (getHeight() - scaledImageHeight - getPaddingTop()
					- getPaddingBottom()) / 2.0f;
			mTraslateLimitRect.bottom = mTraslateLimitRect.top;
		}

		if (scaledImageWidth > getWidth()) {
			mTraslateLimitRect.left = getWidth() - scaledImageWidth - getPaddingRight()
					- getPaddingLeft();
			mTraslateLimitRect.right = 0;
		} else {
			mTraslateLimitRect.left = (getWidth() - scaledImageWidth - getPaddingLeft()
					- getPaddingRight()) / 2.0f;
			mTraslateLimitRect.right = mTraslateLimitRect.left;
		}
		
        // Clamp the translation into the limit rectangle. When an axis is centred its limits are
        // equal, so that offset is fixed and the image can't be dragged along it.
        float newX = Math.min(Math.max(x, mTraslateLimitRect.left), mTraslateLimitRect.right);
        float newY = Math.min(Math.max(y, mTraslateLimitRect.top), mTraslateLimitRect.bottom);
        
		values[Matrix.MTRANS_X] = newX;
		values[Matrix.MTRANS_Y] = newY;
		mCurrentMatrix.setValues(values);
		
		// When we set limitation to the translation, the end point will be 
		// out of limitation. To let the translation can continue from the limitation,
		// we need offset the start point with position offset.
		if (!mTraslateLimitRect.contains(x, y)) {
	    	// Shift the start point by the clamped amount, so the next move continues from the
	    	// edge the image stopped at instead of first undoing the overshoot. Example: a drag
	    	// that puts x at 50 with a right limit of 0 moves the start point by 50.
	    	mStartPoint.offset(x - newX, y - newY);
		}
    }
    /**
     * Handle the action result to update the matrix.
     */
    protected void updateMatrix() {
    	setImageMatrix(mCurrentMatrix);
    }
    
    /**
     * Let the current image content fill the whole screen as possible.
     */
    public void fitCenter() {
      	
    	mCurrentMatrix.reset();
		
    	int width = getWidth() - getPaddingLeft() - getPaddingRight();
    	int height = getHeight() - getPaddingTop() - getPaddingBottom();
    	float scaleXToFit = ((float) width) / mImageWidth;
    	float scaleYToFit = ((float) height) / mImageHeight;
    	float centerOffsetx = 0;
    	float centerOffsety = 0;
    	
    	// The smaller ratio fits the whole image. Example: area 1000x2000, image 500x500 gives
    	// scale 2 and offsets 0 and 500.
    	float scaleFactor = Math.min(scaleXToFit, scaleYToFit);
    	centerOffsetx = (width - mImageWidth * scaleFactor)/2;
    	centerOffsety = (height - mImageHeight * scaleFactor)/2;
    	 
    	mCurrentMatrix.postScale(scaleFactor, scaleFactor);
    	mCurrentMatrix.postTranslate(centerOffsetx, centerOffsety);

    	setImageMatrix(mCurrentMatrix);
    }
    
    //Determine the space between the first two fingers
    private float spacing(MotionEvent event) {
    	float x = event.getX(0) - event.getX(1);
    	float y = event.getY(0) - event.getY(1);
    	// Both helpers read pointers 0 and 1, so the event must hold at least two pointers.
    	return FloatMath.sqrt(x * x + y * y);
    }

    //Calculate the mid point of the first two fingers
    private void midPoint(PointF point, MotionEvent event) {
    	float x = event.getX(0) + event.getX(1);
    	float y = event.getY(0) + event.getY(1);
    	point.set(x / 2, y / 2);
    }
}
