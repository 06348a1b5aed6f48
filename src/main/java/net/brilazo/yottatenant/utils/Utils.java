/*
 * Static helpers shared across the app: custom fonts read from assets and cached per font name, a
 * dollar amount styled as spannable text, conversion between .NET ticks and Java dates with
 * MM/dd/yyyy formatting, a network check and a file copy. The only shared state is the static
 * typeface cache, a plain HashMap, so setTypeface is meant for the main thread. getDate and
 * getTicksFromMilli are inverses, and both getDateFromTicks overloads go through getDate.
 */
package net.brilazo.yottatenant.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.brilazo.yottatenant.R;

public class Utils {
    /**
     * .NET ticks (100 ns units since 0001-01-01) at the Unix epoch.
     */
    private static final long TICKS_AT_EPOCH = 621355968000000000L;
    /**
     * One tick is 100 ns, so one millisecond holds 10000 ticks.
     */
    private static final long TICKS_PER_MILLISECOND = 10000;
    private static final String DATE_FORMAT = "MM/dd/yyyy";

    /**
     * Keyed by the fontName attribute value, so each font file is read from assets once and then
     * shared by every view that names it.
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
        String fontLocation = typedArray.getString(R.styleable.FTextView_fontName);
        Typeface typeface;
        // On a cache miss the font is loaded from the fonts folder named in resources, joined
        // directly to the attribute value.
        if (typefaceCache.containsKey(fontLocation)) {
            targetObject.setTypeface(typefaceCache.get(fontLocation));
        } else {
            try {
                typeface = Typeface.createFromAsset(targetObject.getContext().getAssets(), context.getString(R.string.assets_fonts_folder) + fontLocation);
            } catch (Exception e) {
                YLog.v(context.getString(R.string.app_name), String.format(context.getString(R.string.typeface_not_found), fontLocation));
                return;
            }
            // Only fonts that loaded are cached, so a missing font is tried again on the next view
            // that names it.
            typefaceCache.put(fontLocation, typeface);
            targetObject.setTypeface(typeface);
        }
        typedArray.recycle();

    }

    public static String getCurrentTime() {

        // The leading space in the pattern is part of the returned text.
        return new SimpleDateFormat(" yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
    }

    public static boolean isConnectedToNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both give false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * "$ 1234.50" with the dollars 1.5 times larger and the cents as superscript.
     */
    public static CharSequence getSpannableText(double amount) {
        // Locale.ENGLISH keeps "." as the decimal separator, which the spans below search for. For
        // 1234.5 the text is "$ 1234.50" with "." at index 6: "$ 1234" (0 to 6) is enlarged, "50"
        // (7 to 9) is raised, and the dot itself has no span.
        String text = String.format(Locale.ENGLISH, "$ %.02f", amount);
        Spannable spanRange = new SpannableStringBuilder(text);
        spanRange.setSpan(new RelativeSizeSpan(1.5f), 0, text.indexOf("."), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanRange.setSpan(new SuperscriptSpan(), text.indexOf(".") + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanRange;
    }

    public static Date getDate(long ticks) {
        // Integer division truncates sub-millisecond ticks; TICKS_AT_EPOCH + 10000 gives 1 ms
        // after the Unix epoch.
        return new Date((ticks - TICKS_AT_EPOCH) / TICKS_PER_MILLISECOND);
    }

    public static long getTicksFromMilli(long millis) {
        // Exact inverse of getDate for whole milliseconds: 0 ms gives TICKS_AT_EPOCH.
        return millis * TICKS_PER_MILLISECOND + TICKS_AT_EPOCH;
    }

    /**
     * MM/dd/yyyy of the ticks in UTC, where the server's day dates fall at midnight.
     */
    public static String getDateFromTicks(long ticks) {
        return getDateFromTicks(ticks, true);
    }

    /**
     * MM/dd/yyyy of the ticks, read in UTC when utc is true and else in the default time zone.
     */
    public static String getDateFromTicks(long ticks, boolean utc) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        if (utc) {
            // Without UTC, a midnight-UTC date read in a zone west of UTC would print as the
            // previous day.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return format.format(getDate(ticks));
    }

    public static String getDateFromMilis(long millis) {
        // Formats in the device's default time zone, unlike getDateFromTicks(ticks).
        return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(new Date(millis));
    }

    /**
     * Rewrites value from inPattern to outPattern; "" for a null value, the value itself when it
     * does not match inPattern.
     */
    public static String getFormatedDate(String value, String outPattern, String inPattern) {
        if (value == null) {
            return "";
        }
        try {
            // SimpleDateFormat.parse reads from the start of the string and may leave trailing
            // text unused, so a partial match still succeeds.
            Date date = new SimpleDateFormat(inPattern, Locale.ENGLISH).parse(value);
            return new SimpleDateFormat(outPattern, Locale.ENGLISH).format(date);
        } catch (ParseException e) {
            return value;
        }
    }

    public static Date getDateFromString(String value, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String twoDigitString(int number) {
        return String.format(Locale.ENGLISH, "%02d", number);
    }

    public static void copyExternalFile(FileDescriptor source, File destination) throws IOException {
        copy(new FileInputStream(source), destination);
    }

    public static void copyFile(File source, File destination) throws IOException {
        copy(new FileInputStream(source), destination);
    }

    private static void copy(InputStream in, File destination) throws IOException {
        // Declaring the given stream as the first resource closes it even when opening the
        // destination fails.
        try (InputStream input = in; OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream, which ends the loop; with a non-empty buffer it
            // never returns 0.
            while ((read = input.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }
}
