// Stand-in for the material-design library's LayoutRipple, which is not served here: a plain
// clickable RelativeLayout without the ripple drawing.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class LayoutRipple extends RelativeLayout {

    public LayoutRipple(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The ripple is not drawn here, so its speed changes nothing. */
    public void setRippleSpeed(int speed) {
    }
}
