/*
 * Button that applies a font through TypefaceManager and paints a border in a colour from the
 * CustomButton_color attribute, by default offer_red. onDraw hands the canvas to
 * TypefaceManager.onDrawHelper with a callback that runs Button's own drawing, then draws the
 * button normally and adds four lines around its edge.
 */
package nl.norrotor.jobtease.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.util.TypefaceManager;

public class CustomButton extends Button {

	private int mColor = getResources().getColor(R.color.offer_red);
	private final Paint mPaint = new Paint();

	/**
	 * Lets TypefaceManager call Button's onDraw directly, without entering this class's override
	 * and its border drawing.
	 */
	private final TypefaceManager.DrawCallback drawCallback = new TypefaceManager.DrawCallback() {
		@SuppressLint("WrongCall")
		@Override
		public void onDraw(final Canvas canvas) {
			CustomButton.super.onDraw(canvas);
		}
	};

	public CustomButton(Context context) {
		this(context, null);
	}


	public CustomButton(Context context, AttributeSet attrs) {
		// Falls back to the theme's buttonStyle attribute.
		this(context, attrs, android.R.attr.buttonStyle);
	}



	public CustomButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The font is skipped in the layout editor preview.
		if (!isInEditMode()) {
			TypefaceManager.applyFont(this, attrs, defStyle);
		}

		// get the custom attributes
		final TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomButton, 0, 0);
		try {
			mColor = ta.getColor(R.styleable.CustomButton_color, mColor);
		} finally {
			ta.recycle();
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		TypefaceManager.onDrawHelper(canvas, this, drawCallback);

		super.onDraw(canvas);

		// Draw a simple colored border around this view.
		mPaint.setColor(mColor);
		// The default Paint has stroke width 0, a one-pixel hairline. Right and bottom edges use
		// width-1 and height-1 so they stay inside the view: a 100 px wide button gets its right
		// line at x=99.
		canvas.drawLine(0, 0, getWidth(), 0, mPaint);
		canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight(), mPaint);
		canvas.drawLine(getWidth() - 1, getHeight() - 1, 0, getHeight() - 1, mPaint);
		canvas.drawLine(0, getHeight() - 1, 0, 0, mPaint);
	}
}
