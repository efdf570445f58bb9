package de.alravan.freewifi.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Use this class just like {@link TextView} but apply the Regular Font
 */
public class CustomTextView extends TextView {
    /**
     * When the first {@link CustomTextView} view is created a Typeface is created but from that
     * point on the Typeface creation is reused that way we don't need to create a new Typeface for
     * each view which is actually not so cheap
     */
    private static Typeface cachedTypeface;

    public CustomTextView(Context context) {
        super(context);
        loadRegularFont();
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadRegularFont();
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadRegularFont();
    }

    /**
     * Must run after super(), because the TextView constructor applies XML and style typefaces and
     * this call replaces them.
     */
    private void loadRegularFont() {
        // Null only until the first view of this class is built. After that, every instance shares
        // one Typeface.
        if (cachedTypeface == null) {
            cachedTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/m_regular.otf");
        }
        setTypeface(cachedTypeface);
    }
}
