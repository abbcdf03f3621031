// Stand-in for BottomNavigationViewEx (shrunk member names), which is not served here: the
// BottomNavigationView stand-in with per-tab colours and selection by id.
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
    public void b(boolean enable) {
    }

    /** Item shifting mode: the plain tabs here never shift. */
    public void c(boolean enable) {
    }

    /** Shifting mode: the plain tabs here never shift. */
    public void d(boolean enable) {
    }

    /** Selects the tab of the item with this id. */
    public void g(int itemId) {
        select(menu.findItem(itemId));
    }

    /** Icon tint of the tab at index. */
    public void i(int index, ColorStateList tints) {
        ((TextView) getChildAt(index)).setCompoundDrawableTintList(tints);
    }

    /** Text colour of the tab at index. */
    public void j(int index, ColorStateList tints) {
        ((TextView) getChildAt(index)).setTextColor(tints);
    }
}
