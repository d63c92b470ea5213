/*
 * A VideoView with only the two-argument constructor, the one layout inflation calls, passing its
 * attributes straight on.
 */
package nl.norrotor.jobtease.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The pitch player of fragment_videoview.
 */
public class CustomVideoView extends VideoView {

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
