// Stand-in for BottomNavigationViewEx, which is not served here: the BottomNavigationView
// stand-in with per-tab colours.
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class BottomNavigationViewEx extends BottomNavigationView {

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Animation on or off: the plain tabs here have none. */
    public void enableAnimation(boolean enable) {
    }

    /** Item shifting mode: the plain tabs here never shift. */
    public void enableItemShiftingMode(boolean enable) {
    }

    /** Shifting mode: the plain tabs here never shift. */
    public void enableShiftingMode(boolean enable) {
    }

    /** Icon tint of the tab at index. */
    public void setIconTintList(int index, ColorStateList tints) {
        ((TextView) getChildAt(index)).setCompoundDrawableTintList(tints);
    }

    /** Text colour of the tab at index. */
    public void setTextTintList(int index, ColorStateList tints) {
        ((TextView) getChildAt(index)).setTextColor(tints);
    }
}
