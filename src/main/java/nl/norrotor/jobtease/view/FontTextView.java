/*
 * A TextView that, when built, sets the font its layout attribute names through TypefaceManager,
 * and on each draw lets TypefaceManager draw before its own text.
 */
package nl.norrotor.jobtease.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import nl.norrotor.jobtease.util.TypefaceManager;

/**
 * A TextView that takes its font from the layout, the same way as CustomEditText and CustomButton.
 */
public class FontTextView extends TextView {

    /**
     * Calls TextView's onDraw directly, so a pass drawn through this callback does not re-enter
     * this class's onDraw.
     */
    private final TypefaceManager.DrawCallback drawCallback = new TypefaceManager.DrawCallback() {
        @SuppressLint("WrongCall")
        @Override
        public void onDraw(final Canvas canvas) {
            FontTextView.super.onDraw(canvas);
        }
    };

    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        // Passes the platform text view style as default, as TextView's own two-argument
        // constructor does.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Skipped in the layout editor preview, so no font lookup runs there.
        if (!isInEditMode()) {
            TypefaceManager.applyFont(this, attrs, defStyle);
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        TypefaceManager.onDrawHelper(canvas, this, drawCallback);

        super.onDraw(canvas);
    }
}
