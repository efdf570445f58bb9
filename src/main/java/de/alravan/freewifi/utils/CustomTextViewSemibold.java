package de.alravan.freewifi.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Use this class just like {@link TextView} but apply the Semibold Font
 */
public class CustomTextViewSemibold extends TextView {
    /**
     *
     * When the first {@link de.alravan.freewifi.utils.CustomTextViewSemibold} view is created a Typeface is created but from that
     * point on the Typeface creation is reused that way we don't need to create a new Typeface for
     * each view which is actually not so cheap
     */
    private static Typeface cachedTypeface;

    public CustomTextViewSemibold(Context context) {
        super(context);
        loadSemiboldFont();
    }

    public CustomTextViewSemibold(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadSemiboldFont();
    }

    public CustomTextViewSemibold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadSemiboldFont();
    }


    /**
     * Runs after super(), which has already applied any XML or style typeface. This call replaces
     * it.
     */
    private void loadSemiboldFont() {
        // The asset is read once, by the first instance of this class. All later instances share
        // that Typeface object.
        if (cachedTypeface == null) {
            cachedTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/m_semibold.otf");
        }
        setTypeface(cachedTypeface);
    }
}
