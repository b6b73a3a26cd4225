/*
 * Groups titles into index sections for alphabetical lists. getRealFirstLetter finds the letter a
 * title sorts under, ignoring punctuation and a leading or trailing English article. Latin letters
 * form their own sections; other text is placed by comparing its MediaStore audio key with the
 * keys of fixed Hangul syllables, which gives a Hangul initial or '#'. isInTheSameSection applies
 * the same split to decide whether two titles share a header.
 */
package com.belnefen.utils;

import android.provider.MediaStore;

public class StringUtils {

    /**
     * Section headers indexed by getSectionIndex; there is one fewer than the start keys because
     * the last key only closes the final section.
     */
    private final static char[] HANGUL_CHOSUNG = {0x3131, 0x3134, 0x3137, 0x3139, 0x3141,
            0x3142, 0x3145, 0x3147, 0x3148, 0x314a, 0x314b, 0x314c, 0x314d, 0x314e};

    /**
     * Ascending boundary keys: a text falls in section i when its key is at least entry i and
     * below entry i+1.
     */
    private final static String[] HANGUL_SECTION_START_CHARACTER_KEYS = {
            MediaStore.Audio.keyFor("가"), MediaStore.Audio.keyFor("나"), MediaStore.Audio.keyFor("다"),
            MediaStore.Audio.keyFor("라"), MediaStore.Audio.keyFor("마"), MediaStore.Audio.keyFor("바"),
            MediaStore.Audio.keyFor("사"), MediaStore.Audio.keyFor("아"), MediaStore.Audio.keyFor("자"),
            MediaStore.Audio.keyFor("차"), MediaStore.Audio.keyFor("카"), MediaStore.Audio.keyFor("타"),
            MediaStore.Audio.keyFor("파"), MediaStore.Audio.keyFor("하"), MediaStore.Audio.keyFor("힣")
    };

    private final static String[] INDEFINITE_ARTICLES = {"a", "an", "the"};

    private final static String ALPHABET_START_KEY = MediaStore.Audio.keyFor("a");

    private final static String HANGUL_START_KEY = MediaStore.Audio.keyFor("가");

    private final static int DEFAULT_SECTION_VALUE = -1;

    /**
     * Example: 'The Beatles' and 'Beatles, The' both give 'b', a lone 'The' gives 't', and text
     * that is empty after filtering gives char 0. The result is lowercase.
     */
    public static char getRealFirstLetter(String pText) {

        String strFilterText = pText;

        strFilterText = strFilterText.trim().toLowerCase();
        char cFirst = 0;
        if (strFilterText.endsWith(", the") || strFilterText.endsWith(",the") ||
                strFilterText.endsWith(", an") || strFilterText.endsWith(",an") ||
                strFilterText.endsWith(", a") || strFilterText.endsWith(",a")) {
            strFilterText = strFilterText.substring(0, strFilterText.lastIndexOf(','));
        }

        // Brackets, quotes and sentence punctuation are removed before the text is split on runs
        // of spaces.
        strFilterText = strFilterText.replaceAll("[\\[\\]\\(\\)\"'.,?!]", "").trim();
        String strAr[] = strFilterText.split(" +");
        if (strAr.length > 1) {
            cFirst = strAr[0].charAt(0);
            for (int k = 0; k < INDEFINITE_ARTICLES.length; k++) {
                if (strAr[0].equals(INDEFINITE_ARTICLES[k])) {
                    cFirst = strAr[1].charAt(0);
                    break;
                }
            }
        } else if (strFilterText.length() > 0) {
            cFirst = strFilterText.charAt(0);
        }

        return cFirst;
    }

    /**
     * A Latin first letter becomes its uppercase form. Otherwise the section comes from the whole
     * text's key, not the article-stripped letter, and is '#' when no section matches.
     */
    public static char getSectionCharacter(String pText) {
        char cSection;

        char cRealFirstLetter = getRealFirstLetter(pText);

        if (isAlphabet(cRealFirstLetter)) {
            cSection = toUpperCase(cRealFirstLetter);
        } else {
            int nSection = getSectionIndex(pText);

            if (nSection == DEFAULT_SECTION_VALUE) {
                cSection = '#';
            } else {
                cSection = HANGUL_CHOSUNG[nSection];
            }
        }

        return cSection;
    }

    /**
     * When either first letter is Latin the two letters must be equal; otherwise both texts must
     * get the same section index, so two texts that both fall outside every section still count as
     * together.
     */
    public static boolean isInTheSameSection(String pLeftString, String pRightString) {
        boolean isInTheSameSection = true;

        char cLeftFirstLetter = getRealFirstLetter(pLeftString);
        char cRightFirstLetter = getRealFirstLetter(pRightString);

        if (isAlphabet(cLeftFirstLetter) || isAlphabet(cRightFirstLetter)) {
            if (cLeftFirstLetter != cRightFirstLetter) {
                isInTheSameSection = false;
            }
        } else {
            if (getSectionIndex(pLeftString) != getSectionIndex(pRightString)) {
                isInTheSameSection = false;
            }
        }

        return isInTheSameSection;
    }

    /**
     * Returns i-1 for the first start key above the text's key. A key below the first start key
     * gives i 0 and so -1; a key at or past the last start key ends the loop without a match and
     * also stays -1.
     */
    private static int getSectionIndex(String pText) {
        int nSectionIndex = DEFAULT_SECTION_VALUE;

        String key = MediaStore.Audio.keyFor(pText);
        if (key.compareTo(ALPHABET_START_KEY) >= 0 || key.compareTo(HANGUL_START_KEY) >= 0) {
            for (int i = 0; i < HANGUL_SECTION_START_CHARACTER_KEYS.length; i++) {
                if (key.compareTo(HANGUL_SECTION_START_CHARACTER_KEYS[i]) < 0) {
                    nSectionIndex = i - 1;
                    break;
                }
            }
        }

        return nSectionIndex;
    }

    public static boolean isAlphabet(char pChar) {
        return (pChar >= 'a' && pChar <= 'z') || (pChar >= 'A' && pChar <= 'Z');
    }

    /**
     * Uppercases only ASCII a to z; any other char is returned unchanged.
     */
    public static char toUpperCase(char c) {
        return (c >= 'a' && c <= 'z') ? (char) (c - ('a' - 'A')) : c;
    }
}
