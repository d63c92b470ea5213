/*
 * ImageView that paints its drawable clipped to a circle (shape 0) or to a six-pointed diamond
 * 1.15 times as tall as it is wide. It can also draw a border disc behind the image and a small
 * coloured marker at the diamond's top. The drawable is scaled to the view size into a cached
 * bitmap and painted through a BitmapShader, so the drawn shape acts as the clip. Style attributes
 * are read once in the constructor, and onMeasure gives diamonds their taller height.
 */
package nl.norrotor.jobtease.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import nl.norrotor.jobtease.R;

public class CustomImageView extends ImageView {

	private int borderWidth 	= 0;
	private int borderColor 	= Color.LTGRAY;

	private int myShape;
	private int canvasSize;

	private boolean drawBorder;
	private boolean drawShadow;

	private Bitmap mImage;
	// 1 = green marker, 2 = red marker, otherwise no marker
	private int publishedMarker;

	public CustomImageView(Context context) {
		this(context, null);
	}

	public CustomImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomImageView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);

		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CustomImageView, defStyle, 0);

		drawBorder    	= attributes.getBoolean(R.styleable.CustomImageView_type_border, true);
		if(drawBorder) {
			// 4 dp converted to pixels and rounded: at density 2.0, 8.5 gives 8 px. Without a
			// border, borderWidth stays 0 and the colour stays light grey.
			int defaultBorderSize = (int)(4 * getContext().getResources().getDisplayMetrics().density + 0.5f);
			borderWidth 	= attributes.getDimensionPixelOffset(R.styleable.CustomImageView_border_width, defaultBorderSize);
			borderColor 	= attributes.getColor(R.styleable.CustomImageView_border_color, Color.LTGRAY);
		}
		drawShadow		= attributes.getBoolean(R.styleable.CustomImageView_type_shadow, false);
		myShape			= attributes.getInt(R.styleable.CustomImageView_shape, 0);
		publishedMarker		= attributes.getInt(R.styleable.CustomImageView_is_published, 0);
		attributes.recycle();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The width sets both the circle size and the diamond height: a width of 200 gives a
		// diamond height of round(230.0) = 230, while circles use 200 by 200.
		canvasSize = getWidth();
		int height = 	(int) Math.round(canvasSize * 1.15);
		if(myShape == 0) height = canvasSize;

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// The scaled bitmap is cached until the view's size changes. Only resetImageDrawable clears
		// the cache, so a new image must go through it to be rescaled.
		if(mImage == null || mImage.getWidth() != canvasSize || mImage.getHeight() != height) mImage = drawableToBitmap(getDrawable(), canvasSize, height);
		// With no bitmap, the paint has no shader, so the shape is drawn in a plain colour: black
		// for the circle, white for the diamond.
		if (mImage != null && !mImage.isRecycled()) {
			try {
				BitmapShader shader = new BitmapShader (mImage,  Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				paint.setShader(shader);
			} catch (java.lang.OutOfMemoryError eOom) {
				//TODO handler if needed
			}
		}

		// For width 200 and border 8: circleCenter is 92, so the centre is at 100. The border disc
		// has radius 92+8-4 = 96 and the image circle radius 92-4 = 88, which leaves an 8 px ring.
		int circleCenter = (canvasSize - (borderWidth * 2)) / 2;

		// The border disc is drawn before, and so underneath, either shape, including the diamond.
		if(drawBorder){
			Paint paintBorder = new Paint();
			paintBorder.setAntiAlias(true);
			paintBorder.setColor(borderColor);
			canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth, ((canvasSize - (borderWidth * 2)) / 2) + borderWidth-4.0f, paintBorder);
		}
		if(myShape == 0) { //circle-shape
			canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth, ((canvasSize - (borderWidth * 2)) / 2)-4.0f, paint);
		}else // bigger iHeight than iWidth = diamond shape
		{
			drawDiamondShape(canvas, canvasSize, height, paint);
			// The marker is painted after the diamond, so it sits on top of the image.
			if (publishedMarker == 1) drawRhomboid(canvas, canvasSize, height, R.color.search_green);
            else if (publishedMarker == 2) drawRhomboid(canvas, canvasSize, height, R.color.offer_red);

		}
	}

	/**
	 * Sets the drawable through ImageView and clears mImage, so the next onDraw rebuilds the
	 * scaled bitmap from it.
	 */
	public void resetImageDrawable(Drawable image){
		super.setImageDrawable(image);
		mImage = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure the image and set the size of the View
		int measuredWidth = measureWidth(widthMeasureSpec);
		int measuredHeight = measureHeight(heightMeasureSpec);
		// Diamonds ignore the height spec and take 1.15 times the measured width: 200 gives 230.
		if(myShape != 0) measuredHeight = (int) Math.round(measuredWidth * 1.15);
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	/**
	 * EXACTLY and AT_MOST both take the spec size. UNSPECIFIED falls back to canvasSize, which
	 * stays 0 until the first onDraw. measureHeight follows the same rules.
	 */
	private int measureWidth(int measureSpec) {
		int result;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST){
			result = specSize;
		} else {
			result = canvasSize;
		}

		return result;
	}

	private int measureHeight(int measureSpecHeight) {
		int result;
		int specMode = MeasureSpec.getMode(measureSpecHeight);
		int specSize = MeasureSpec.getSize(measureSpecHeight);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			result = specSize;
		} else {
			result = canvasSize;
		}

		return result;
	}

	/**
	 * Returns null for a null drawable, or when scaling runs out of memory or throws
	 * NullPointerException. Other drawables are rendered at their intrinsic size first (or at the
	 * given size when they have none, as a colour has), then scaled.
	 */
	public Bitmap drawableToBitmap (Drawable drawable, int iWidth, int iHeight) {
		Bitmap bitmap = null;

		if (drawable != null)
		{
			// Bitmap drawables are scaled straight from their bitmap, with filtering.
			if (drawable instanceof BitmapDrawable) {
				try {
					bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), iWidth, iHeight, true);
				} catch(OutOfMemoryError | NullPointerException e) {
					//TODO handler if needed
				}
			} else{
				try {
					Bitmap unscaledBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : iWidth,
							drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : iHeight, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(unscaledBitmap);
					drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					drawable.draw(canvas);
					bitmap = Bitmap.createScaledBitmap(unscaledBitmap, iWidth, iHeight, true);
				}catch(OutOfMemoryError | NullPointerException e) {
					//TODO handler if needed
				}
			}
		}
		return bitmap;
	}


	/**
	 * Integer division sets the side vertices. For 200 by 230, the points are (100,0), (200,57),
	 * (200,171), (100,230), (0,171) and (0,57), since 230/4 is 57 and 57*3 is 171. Setting WHITE
	 * only shows when the paint has no shader.
	 */
	private void drawDiamondShape(Canvas canvas, int iWidth, int iHeight, Paint paint) {
		// Draw a six-pointed diamond shape filling the given size
		paint.setColor(Color.WHITE);

		Point p1 = new Point(iWidth/2, 0);
		Point p2 = new Point(iWidth, iHeight/4);
		Point p3 = new Point(iWidth, iHeight/4*3);
		Point p4 = new Point(iWidth/2, iHeight);
		Point p5 = new Point(0, iHeight/4*3);
		Point p6 = new Point(0, iHeight/4);

		Path path = new Path();
		path.moveTo(p1.x, p1.y);
		path.lineTo(p2.x, p2.y);
		path.lineTo(p3.x, p3.y);
		path.lineTo(p4.x, p4.y);
		path.lineTo(p5.x, p5.y);
		path.lineTo(p6.x, p6.y);
		path.lineTo(p1.x, p1.y);

		canvas.drawPath(path, paint);
	}

	/**
	 * Small four-sided marker below the diamond's top vertex. For 200 by 230, the points are
	 * (100,8), (112,13), (100,19) and (88,13). The colour resource is resolved again on every
	 * draw.
	 */
	private void drawRhomboid(Canvas canvas, int iWidth, int iHeight, int colorResource) {

		Paint newPaint = new Paint();
		newPaint.setColor(this.getResources().getColor(colorResource));
		newPaint.setStyle(Paint.Style.FILL);

		Point p1 = new Point(iWidth / 2, 8);
		Point p2 = new Point(iWidth / 2 + iWidth/16, iHeight / 24 + 4);
		Point p3 = new Point(iWidth / 2, iHeight / 12);
		Point p4 = new Point(iWidth / 2 - iWidth / 16, iHeight / 24 + 4);

		Path path = new Path();
		path.moveTo(p1.x, p1.y);
		path.lineTo(p2.x, p2.y);
		path.lineTo(p3.x, p3.y);
		path.lineTo(p4.x, p4.y);
		path.lineTo(p1.x, p1.y);

		canvas.drawPath(path, newPaint);
	}
}
