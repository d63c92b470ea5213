/*
 * Draws a solid, right-pointing triangle such as a play icon, scaled to the view's height and
 * centered horizontally. The constructor reads an optional color attribute, and onSizeChanged
 * stores the sizes that onDraw reads. onDraw then has getEquilateralTriangle rebuild the shared
 * path from the reused points before filling it.
 */
package nl.norrotor.jobtease.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import nl.norrotor.jobtease.R;

public class CustomPlayButton extends View {

    /**
     * Triangle side length, half the view height; both fields stay 1 until the first size change.
     */
    private int mWidth = 1;
    private int mCanvasCenter = 1;
    private int mColor = getResources().getColor(R.color.offer_red);

    /**
     * These points, the paint and the path are reused on every draw, so onDraw creates no new
     * objects.
     */
    private final Point mPoint = new Point();
    private final Point mPoint2 = new Point();
    private final Point mPoint3 = new Point();
    private final Paint mPaint = new Paint();
    private final Path mPath = new Path();

    public CustomPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomButton, 0, 0);
        try {
            // The color attribute is read, keeping the default red if the attribute is absent.
            mColor = a.getColor(R.styleable.CustomButton_color, mColor);
        } finally {
            a.recycle();
        }
    }

    public void setColor(int color)
    {
        mColor = color;
        // invalidate schedules a redraw so the new color shows.
        refreshDrawableState();
        invalidate();
    }
    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        // Example: a 400x200 view gives side 100 and center x 200.
        mWidth = height/2;
        mCanvasCenter = width/2;

    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int space= mWidth /2;

        // With those sizes the start point is (150, 50), a quarter height from the top.
        mPoint.set((mCanvasCenter - space), space);

        mPaint.setColor(mColor);
        mPaint.setStyle(Paint.Style.FILL);// Specify solid fill
        // Direction 2 gives corners (150,50), (150,150) and (250,100), centered on x 200.
        getEquilateralTriangle(mPoint,mWidth, 2);
        canvas.drawPath(mPath, mPaint);
    }

    /**
     * Builds a triangle path starting at the given point, pointing
     * in the given direction.
     */
    private void getEquilateralTriangle(Point point, int width, int direction){

        mPath.reset();

        // Directions 1 to 4 are up, right, down and left; any other value draws right.
        if(direction == 1)//pointing up
        {
            mPoint2.set(point.x + width,point.y);
            mPoint3.set(point.x + width/2, point.y - width);
        }
        else if(direction == 2)//pointing right
        {
            mPoint2.set(point.x, point.y + width );
            mPoint3.set(point.x + width, point.y + width/2);
        }

        else if(direction == 3)//pointing down
        {
            mPoint2.set(point.x + width, point.y);
            mPoint3.set(point.x+width/2, point.y + width);
        }

        else if(direction == 4)//pointing left
        {
            mPoint2.set(point.x, point.y + width );
            mPoint3.set(point.x - width, point.y + width/2);
        }

        else//pointing right
        {
            mPoint2.set(point.x, point.y + width );
            mPoint3.set(point.x + width, point.y + width/2);
        }

        // The last lineTo returns to the start point so the filled outline is closed.
        mPath.moveTo(point.x,point.y);
        mPath.lineTo(mPoint2.x, mPoint2.y);
        mPath.lineTo(mPoint3.x,mPoint3.y);
        mPath.lineTo(point.x,point.y);


    }
}
