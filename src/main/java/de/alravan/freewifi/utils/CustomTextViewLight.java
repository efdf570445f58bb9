package de.alravan.freewifi.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Use this class just like  {@link TextView} but apply the Light Font
 */
public class CustomTextViewLight extends TextView {
    /**
     *
     * When the first {@link de.alravan.freewifi.utils.CustomTextViewLight} view is created a Typeface is created but from that
     * point on the Typeface creation is reused that way we don't need to create a new Typeface for
     * each view which is actually not so cheap
     */
    private static Typeface cachedTypeface;

    public CustomTextViewLight(Context context) {
        super(context);
        loadLightFont();
    }

    public CustomTextViewLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadLightFont();
    }

    public CustomTextViewLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadLightFont();
    }


    /**
     * Invoked last in every constructor, so the light face wins over any typeface set by
     * attributes or style.
     */
    private void loadLightFont() {
        // The first instance reads and caches the asset. If the file is missing, createFromAsset
        // throws and the view is not built.
        if (cachedTypeface == null) {
            cachedTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/m_light.otf");
        }
        setTypeface(cachedTypeface);
    }
}
