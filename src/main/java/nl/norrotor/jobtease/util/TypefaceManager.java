package nl.norrotor.jobtease.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.norrotor.jobtease.R;

/**
 * Fonts by name for the custom text views. res/xml/fonts.xml lists the families, each with its
 * names and its asset files in Typeface style order (regular, bold, italic, bold italic). A view
 * names its family with the "font" attribute.
 */
public class TypefaceManager {
    private static final String TAG = TypefaceManager.class.getSimpleName();

    // Family name -> asset files
    private static final Map<String, List<String>> sFamilies = new HashMap<String, List<String>>();
    // Asset file -> loaded typeface, so each file is read only once
    private static final Map<String, Typeface> sTypefaces = new HashMap<String, Typeface>();
    private static AssetManager sAssets;

    /**
     * Lets the helper run TextView's own drawing without re-entering the view's onDraw.
     */
    public interface DrawCallback {
        void onDraw(Canvas canvas);
    }

    /**
     * Reads the font families from the xml resource. The fonts themselves load on first use.
     */
    public static void initialize(Context context, int xmlResource) {
        sAssets = context.getAssets();
        XmlResourceParser parser = context.getResources().getXml(xmlResource);
        List<String> names = new ArrayList<String>();
        List<String> files = new ArrayList<String>();
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("name")) {
                        names.add(parser.nextText().trim());
                    } else if (parser.getName().equals("file")) {
                        files.add(parser.nextText().trim());
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("family")) {
                    for (String name : names) {
                        sFamilies.put(name, files);
                    }
                    names = new ArrayList<String>();
                    files = new ArrayList<String>();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "fonts xml not readable", e);
        } finally {
            parser.close();
        }
    }

    /**
     * Sets the font that the view's "font" attribute names, in the view's text style. A view
     * without the attribute keeps its font.
     */
    public static void applyFont(TextView target, AttributeSet attrs, int defStyle) {
        TypedArray ta = target.getContext().obtainStyledAttributes(attrs, R.styleable.TypefaceManager, defStyle, 0);
        String font;
        try {
            font = ta.getString(R.styleable.TypefaceManager_font);
        } finally {
            ta.recycle();
        }
        List<String> files = font == null ? null : sFamilies.get(font);
        if (files == null || files.isEmpty()) {
            return;
        }

        int style = target.getTypeface() != null ? target.getTypeface().getStyle() : Typeface.NORMAL;
        if (style < files.size()) {
            Typeface typeface = getTypeface(files.get(style));
            if (typeface != null) {
                target.setTypeface(typeface);
            }
        } else {
            // No file for this style: the regular file, made bold or italic by the paint
            Typeface typeface = getTypeface(files.get(0));
            if (typeface != null) {
                target.setTypeface(typeface, style);
            }
        }
    }

    /**
     * Called at the start of onDraw, before the view draws itself. The view draws its text right
     * after, so nothing is drawn here: drawing the text through the callback too would draw it
     * twice. Extra passes (such as an outline) would go here, drawn through the callback.
     */
    public static void onDrawHelper(Canvas canvas, TextView target, DrawCallback callback) {
    }

    private static Typeface getTypeface(String file) {
        Typeface typeface = sTypefaces.get(file);
        if (typeface == null && sAssets != null) {
            try {
                typeface = Typeface.createFromAsset(sAssets, file);
                sTypefaces.put(file, typeface);
            } catch (RuntimeException e) {
                Log.e(TAG, "font not found: " + file);
            }
        }
        return typeface;
    }
}
