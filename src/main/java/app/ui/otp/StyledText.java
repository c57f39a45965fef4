package app.ui.otp;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.MetricAffectingSpan;

/**
 * A text drawn with a given typeface and an absolute size in pixels, for places that take a
 * CharSequence rather than a styled view (the hint of an input field).
 */
public class StyledText extends SpannableString
{
    /**
     * @param typeface The typeface of the whole text, or <code>null</code> to keep the view's own.
     * @param text The text.
     * @param reserved Not used (the only caller passes <code>null</code>).
     * @param textSizePx The text size in pixels.
     */
    public StyledText(Typeface typeface, String text, Object reserved, float textSizePx)
    {
        super(text);
        if (typeface != null)
        {
            // Both spans cover the whole text from 0 to its length.
            setSpan(new TypefaceSpan(typeface), 0, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // AbsoluteSizeSpan takes whole pixels, so the size is rounded: 13.5 becomes 14. Without
        // the dip flag the value is read as pixels.
        setSpan(new AbsoluteSizeSpan(Math.round(textSizePx)), 0, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Applies a typeface object (the framework's own span takes one only from API 28).
     */
    private static class TypefaceSpan extends MetricAffectingSpan
    {
        private final Typeface typeface;

        TypefaceSpan(Typeface typeface)
        {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint)
        {
            apply(paint);
        }

        @Override
        public void updateMeasureState(TextPaint paint)
        {
            // Applied when measuring as well as drawing, so the measured width matches the drawn
            // glyphs.
            apply(paint);
        }

        private void apply(Paint paint)
        {
            paint.setTypeface(typeface);
        }
    }
}
