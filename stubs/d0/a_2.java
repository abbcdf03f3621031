// Stand-in for androidx.core.content.ContextCompat (shrunk names), which is not served here:
// hands on to the platform Context.
package d0;

import android.content.Context;

public class a_2 {

    /** The colour of a colour resource. */
    public static int c(Context context, int colorId) {
        return context.getColor(colorId);
    }
}
