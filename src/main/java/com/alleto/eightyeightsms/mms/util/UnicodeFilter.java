package com.alleto.eightyeightsms.mms.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.android.internal.telephony.EncodeException;
import com.android.internal.telephony.GsmAlphabet;

import java.text.Normalizer;
import java.util.regex.Pattern;

/**
 * Replaces characters with near look-alikes, mostly unaccented Latin, to help text fit the GSM
 * 7-bit alphabet.
 */
public class UnicodeFilter {
    // Diacritics pattern.
    private static final Pattern DIACRITICS_PATTERN = Pattern
            .compile("\\p{InCombiningDiacriticalMarks}");

    /**
     * When true, only characters that charToGsm() rejects are converted. When false, every
     * character goes through the conversion.
     */
    private boolean mStripNonDecodableOnly;

    public UnicodeFilter(boolean stripNonDecodableOnly) {
        mStripNonDecodableOnly = stripNonDecodableOnly;
    }

    public CharSequence filter(CharSequence source) {
        SpannableStringBuilder builder = new SpannableStringBuilder(source);

        // Iteration runs over the unchanged source. Builder positions are shifted by offset.
        int srcLength = source.length();
        // How far the destination text has moved from the source, as "OE" replaces one character.
        int offset = 0;
        for (int i = 0; i < srcLength; i++) {
            char c = source.charAt(i);
            boolean canEncodeInGsm = false;
            try {
                // Throws EncodeException when c has no GSM code, which leaves canEncodeInGsm
                // false.
                GsmAlphabet.charToGsm(c, true);
                canEncodeInGsm = true;
            } catch (EncodeException ee) {
            }

            // For each character -> see if it's encodable in the GSM
            // alphabet. If NO -> try to convert them using Unicode
            // normalization and de-accenting method.
            if (!mStripNonDecodableOnly || !canEncodeInGsm) {
                String convertedKey = String.valueOf(c);
                // NFKD splits an accented letter into its base letter plus combining marks, for
                // example é into e followed by U+0301. The marks are removed on the next line.
                convertedKey = Normalizer.normalize(convertedKey, Normalizer.Form.NFKD);
                convertedKey = DIACRITICS_PATTERN.matcher(convertedKey).replaceAll("");
                // These letters have no decomposition that yields a base letter, so they are
                // mapped explicitly.
                convertedKey = convertedKey.replace("\u0152", "OE");
                convertedKey = convertedKey.replace("\u0153", "oe");
                convertedKey = convertedKey.replace("\u0141", "L");
                convertedKey = convertedKey.replace("\u0142", "l");
                convertedKey = convertedKey.replace("\u0110", "DJ");
                convertedKey = convertedKey.replace("\u0111", "dj");

                // Substitute upper case greek letters with a
                // corresponding system alphabet. Make it more readable.
                convertedKey = convertedKey.replace("\u0391", "A");
                convertedKey = convertedKey.replace("\u0392", "B");
                convertedKey = convertedKey.replace("\u0395", "E");
                convertedKey = convertedKey.replace("\u0396", "Z");
                convertedKey = convertedKey.replace("\u0397", "H");
                convertedKey = convertedKey.replace("\u0399", "I");
                convertedKey = convertedKey.replace("\u039A", "K");
                convertedKey = convertedKey.replace("\u039C", "M");
                convertedKey = convertedKey.replace("\u039D", "N");
                convertedKey = convertedKey.replace("\u039F", "O");
                convertedKey = convertedKey.replace("\u03A1", "P");
                convertedKey = convertedKey.replace("\u03A4", "T");
                convertedKey = convertedKey.replace("\u03A5", "Y");
                convertedKey = convertedKey.replace("\u03A7", "X");

                // Substitute lower case greek letters with
                // a corresponding system alphabet. Make it more readable.
                convertedKey = convertedKey.replace("\u03B1", "A");
                // Lower-case letters with a Latin look-alike become Latin capitals. The others
                // become Greek capitals, as the GSM alphabet only holds the capital forms.
                convertedKey = convertedKey.replace("\u03B2", "B");
                convertedKey = convertedKey.replace("\u03B3", "\u0393");
                convertedKey = convertedKey.replace("\u03B4", "\u0394");
                convertedKey = convertedKey.replace("\u03B5", "E");
                convertedKey = convertedKey.replace("\u03B6", "Z");
                convertedKey = convertedKey.replace("\u03B7", "H");
                convertedKey = convertedKey.replace("\u03B8", "\u0398");
                convertedKey = convertedKey.replace("\u03B9", "I");
                convertedKey = convertedKey.replace("\u03BA", "K");
                convertedKey = convertedKey.replace("\u03BB", "\u039B");
                convertedKey = convertedKey.replace("\u03BC", "M");
                convertedKey = convertedKey.replace("\u03BD", "N");
                convertedKey = convertedKey.replace("\u03BE", "\u039E");
                convertedKey = convertedKey.replace("\u03BF", "O");
                convertedKey = convertedKey.replace("\u03C0", "\u03A0");
                convertedKey = convertedKey.replace("\u03C1", "P");
                convertedKey = convertedKey.replace("\u03C3", "\u03A3");
                convertedKey = convertedKey.replace("\u03C4", "T");
                convertedKey = convertedKey.replace("\u03C5", "Y");
                convertedKey = convertedKey.replace("\u03C6", "\u03A6");
                convertedKey = convertedKey.replace("\u03C7", "X");
                convertedKey = convertedKey.replace("\u03C8", "\u03A8");
                convertedKey = convertedKey.replace("\u03C9", "\u03A9");
                convertedKey = convertedKey.replace("\u03C2", "\u03A3");

                // Map Turkish dot-less i (LATIN SMALL LETTER DOTLESS I)
                // to i (LATIN SMALL LETTER I)
                // NOTE: Turkish I (LATIN CAPITAL LETTER DOTTED I) is mapped
                // to I (LATIN CAPITAL LETTER I) automatically by the
                // canonical decomposition logic itself.
                convertedKey = convertedKey.replace("\u0131", "i");

                // Replace the character in destination text.
                builder.replace(i + offset, i + offset + 1, convertedKey);
                // Example: if the character at i=2 becomes "OE", offset becomes 1 and source index
                // 3 lands at builder index 4. A lone combining mark becomes "" and is deleted, so
                // offset drops by 1.
                offset += convertedKey.length() - 1;
            }
        }

        // Spans survive only when the input was Spanned. Otherwise a plain String is returned.
        if (source instanceof Spanned) {
            return builder;
        } else {
            return builder.toString();
        }
    }
}
