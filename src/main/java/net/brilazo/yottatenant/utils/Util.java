package net.brilazo.yottatenant.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.brilazo.yottatenant.R;

public class Util {
    /**
     * Shared cache keyed by font path, so each asset font is created only once. The HashMap is
     * unsynchronized, so it is meant for the UI thread.
     */
    public static Map<String, Typeface> typefaceCache = new HashMap<>();

    /**
     * A shortcut method to set TypeFace from attribute fontName
     *
     * @param attrs        The AttributeSet with the attribute defined
     * @param targetObject The target TextView Object
     */
    public static void setTypeface(AttributeSet attrs, TextView targetObject) {

        Context context = targetObject.getContext();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FTextView);
        String fontLocation = typedArray.getString(0);
        Typeface typeface;
        if (typefaceCache.containsKey(fontLocation)) {
            targetObject.setTypeface(typefaceCache.get(fontLocation));
        } else {
            try {
                typeface = Typeface.createFromAsset(targetObject.getContext().getAssets(), context.getString(R.string.assets_fonts_folder) + fontLocation);
            } catch (Exception e) {
                YLog.v(context.getString(R.string.app_name), String.format(context.getString(R.string.typeface_not_found), fontLocation));
                return;
            }
            typefaceCache.put(fontLocation, typeface);
            targetObject.setTypeface(typeface);
        }
        typedArray.recycle();

    }

    public static String getCurrentTime() {

        // The output starts with a space, in the default locale and time zone: " yyyy-MM-dd
        // HH:mm:ss.SSS".
        return new SimpleDateFormat(" yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
    }
}
