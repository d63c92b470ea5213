/*
 * EditText that applies a font through TypefaceManager and paints a border whose colour and stroke
 * width can be changed at runtime. The default is a one-pixel darker_gray line. onDraw lets
 * TypefaceManager call EditText's own drawing through the callback, then draws the text normally
 * and adds four border lines inset by half the stroke width.
 */
package nl.norrotor.jobtease.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

import nl.norrotor.jobtease.util.TypefaceManager;

public class CustomEditText extends EditText {

	private int mColor = getResources().getColor(android.R.color.darker_gray);
	private float mStrokeWidth = 1;

	private final Paint mPaint = new Paint();

	private final TypefaceManager.DrawCallback drawCallback = new TypefaceManager.DrawCallback() {
		@SuppressLint("WrongCall")
		@Override
		public void onDraw(final Canvas canvas) {
			CustomEditText.super.onDraw(canvas);
		}
	};

	/**
	 * Changes the border and redraws. The int width becomes a float stroke width in pixels.
	 */
	public void setColor(int color, int width)
	{
		mColor = color;
		mStrokeWidth = width;
		invalidate();
	}

	public CustomEditText(Context context) {
		this(context, null);
	}


	public CustomEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}



	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The font is skipped in the layout editor preview.
		if (!isInEditMode()) {
			TypefaceManager.applyFont(this, attrs, defStyle);
		}
	}

	@Override
	 protected void onDraw(final Canvas canvas) {
		TypefaceManager.onDrawHelper(canvas, this, drawCallback);

		super.onDraw(canvas);

		// Draw a simple colored border around this view.
		mPaint.setColor(mColor);
		mPaint.setStrokeWidth(mStrokeWidth);
		// Lines sit half a stroke in from each edge so the whole stroke lands inside the view:
		// with width 4, the top line runs at y=2 and the right line at x=getWidth()-2.
		canvas.drawLine(mStrokeWidth/2, mStrokeWidth/2, getWidth(), mStrokeWidth/2, mPaint);
		canvas.drawLine(getWidth()-mStrokeWidth/2, mStrokeWidth/2, getWidth()-mStrokeWidth/2, getHeight()-1, mPaint);
		canvas.drawLine(getWidth()-mStrokeWidth/2, getHeight()-mStrokeWidth/2, mStrokeWidth/2, getHeight()-mStrokeWidth/2, mPaint);
		canvas.drawLine(mStrokeWidth/2, getHeight()-mStrokeWidth/2, mStrokeWidth/2, mStrokeWidth/2, mPaint);
	}
}
