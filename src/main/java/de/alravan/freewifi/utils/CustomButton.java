package de.alravan.freewifi.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Use this class just like {@link Button} but apply the Medium Font
 */
public class CustomButton extends Button {
    /**
     *
     * When the first {@link de.alravan.freewifi.utils.CustomButton} view is created a Typeface is created but from that
     * point on the Typeface creation is reused that way we don't need to create a new Typeface for
     * each view which is actually not so cheap
     */
    private static Typeface cachedTypeface;

    public CustomButton(Context context) {
        super(context);
        loadButtonFont();
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadButtonFont();
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadButtonFont();
    }


    /**
     * Called after super(), so it overrides any typeface applied from XML attributes or the style.
     */
    private void loadButtonFont() {
        if (cachedTypeface == null) {
            // Only the first button reads the asset. It loads the same file as
            // CustomTextViewMedium but keeps its own cache.
            cachedTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/m_medium.otf");
        }
        setTypeface(cachedTypeface);
    }

}
