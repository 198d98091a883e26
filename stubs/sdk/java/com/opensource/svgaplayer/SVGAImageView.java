// Stand-in for SVGAPlayer's SVGAImageView (plays .svga vector animations; not obtainable here).
// It is a plain ImageView showing whatever drawable its layout gives it; there is no animation to
// play, so starting and stopping do nothing.
package com.opensource.svgaplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SVGAImageView extends ImageView {

    public SVGAImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAnimation() {
    }

    public void stopAnimation() {
    }
}
