/*
 * A TextView that sets a font read from the app's assets when it is built. All three constructors
 * end in applyCustomFont, so the view shows that typeface whichever constructor creates it.
 */
package com.drasavik.musicly.tiktok.CCT1234;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextviewSum extends TextView {
    public CustomTextviewSum(Context context) {
        super(context);
        applyCustomFont();
    }

    public CustomTextviewSum(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont();
    }

    public CustomTextviewSum(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont();
    }

    public void applyCustomFont() {

        // Each instance reads the asset again when it is built, and the result replaces any
        // typeface set by the layout attributes.
        Typeface customFont = Typeface.createFromAsset(getContext().getAssets(), "shruti.ttf");
        setTypeface(customFont);

    }
}
