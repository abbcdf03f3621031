// Stand-in for androidx.core.content.ContextCompat, which is not served here: hands on to the
// platform Context.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    /** The colour of a colour resource. */
    public static int getColor(Context context, int colorId) {
        // Context.getColor needs API 23, unlike ContextCompat, which also serves older levels.
        return context.getColor(colorId);
    }
}
