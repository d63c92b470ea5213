// Stand-in for SpinKit's FoldingCube (a spinner): a plain square in the given colour that can be started; it does
// not animate.
package com.github.ybq.android.spinkit.style;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;

public class FoldingCube extends ColorDrawable implements Animatable {
    private boolean running;

    public void setScale(float scale) {
    }

    @Override public void start() {
        running = true;
    }

    @Override public void stop() {
        running = false;
    }

    @Override public boolean isRunning() {
        return running;
    }
}
