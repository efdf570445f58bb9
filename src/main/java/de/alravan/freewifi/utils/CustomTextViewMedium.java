package de.alravan.freewifi.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Use this class just like {@link TextView} but apply the Medium Font
 */
public class CustomTextViewMedium extends TextView {
    /**
     *
     * When the first {@link de.alravan.freewifi.utils.CustomTextViewMedium} view is created a Typeface is created but from that
     * point on the Typeface creation is reused that way we don't need to create a new Typeface for
     * each view which is actually not so cheap
     */
    private static Typeface cachedTypeface;

    public CustomTextViewMedium(Context context) {
        super(context);
        loadMediumFont();
    }

    public CustomTextViewMedium(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadMediumFont();
    }

    public CustomTextViewMedium(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadMediumFont();
    }


    /**
     * Applied after super(), so the medium face overrides attribute or style typefaces set during
     * construction.
     */
    private void loadMediumFont() {
        // Each class keeps its own static field, so this file is loaded again here, apart from
        // CustomButton's copy.
        if (cachedTypeface == null) {
            cachedTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/m_medium.otf");
        }
        setTypeface(cachedTypeface);
    }
}
