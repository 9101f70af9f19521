/*
 * Checks how UnicodeFilter folds text to plainer characters: accents are dropped, some letters are
 * spelled out, and with the constructor flag set, characters found in the GSM default alphabet are
 * kept. For Spanned input it also checks that each span still covers the same text after the
 * length changes.
 */
package com.alleto.eightyeightsms.mms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnicodeFilterTest {
    @Test
    public void stripsAccentsAndMapsGreek() {
        UnicodeFilter filter = new UnicodeFilter(false);
        assertEquals("Creme brulee", filter.filter("Crème brûlée"));
        // Greek letters with a Latin capital look-alike become that capital (α to A); the others
        // become Greek capitals (γ to Γ, and both sigmas to Σ). Œ becomes the two letters OE, and
        // Đ becomes DJ.
        assertEquals("AB\u0393\u0394E \u03A3\u03A3 OE L DJ i", filter.filter("αβγδε σς Œ Ł Đ ı"));
    }

    @Test
    public void keepsGsmCharactersWhenOnlyNonDecodableOnesGo() {
        // With true, é, Ä and à stay and only ā loses its accent; with false, all four are folded.
        assertEquals("café, Ä, à a", new UnicodeFilter(true).filter("café, Ä, à ā"));
        assertEquals("cafe, A, a a", new UnicodeFilter(false).filter("café, Ä, à ā"));
    }

    @Test
    public void keepsSpansOfASpannedSource() {
        SpannableString source = new SpannableString("ēcho");
        StyleSpan bold = new StyleSpan(Typeface.BOLD);
        source.setSpan(bold, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // ē becomes e, one char for one, so the bold span on the first two chars must stay at 0 to
        // 2, and the result must still be Spanned.
        CharSequence result = new UnicodeFilter(true).filter(source);

        assertEquals("echo", result.toString());
        assertTrue(result instanceof Spanned);
        Spanned spanned = (Spanned) result;
        StyleSpan[] spans = spanned.getSpans(0, result.length(), StyleSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, spanned.getSpanStart(spans[0]));
        assertEquals(2, spanned.getSpanEnd(spans[0]));
    }

    @Test
    public void spansFollowTheirTextAsItChangesLength() {
        SpannableString source = new SpannableString("\u0152uvre de \u0141\u00f3d\u017a");
        UnderlineSpan underline = new UnderlineSpan();
        StyleSpan bold = new StyleSpan(Typeface.BOLD);
        source.setSpan(underline, 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        source.setSpan(bold, 9, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Œ grows to two letters, so the underline over 0..5 must end at 6, and the bold span over
        // "Łódź", 9..13, must move to 10..14.
        Spanned result = (Spanned) new UnicodeFilter(false).filter(source);

        assertEquals("OEuvre de Lodz", result.toString());
        assertEquals("OEuvre", spanned(result, underline));
        assertEquals("Lodz", spanned(result, bold));

        // A dropped combining accent shortens the text under a span that runs to its end.
        SpannableString accented = new SpannableString("Jose\u0301 Luis");
        accented.setSpan(bold, 0, accented.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The source has ten chars, with a combining acute after "Jose"; dropping it leaves nine,
        // so the span over the whole text must shrink to 0..9.
        result = (Spanned) new UnicodeFilter(false).filter(accented);

        assertEquals("Jose Luis", spanned(result, bold));
    }

    /**
     * Returns the text that a span covers in the given result.
     */
    private static String spanned(Spanned text, Object span) {
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }
}
