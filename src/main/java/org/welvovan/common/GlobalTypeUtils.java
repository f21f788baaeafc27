package org.welvovan.common;

import java.util.ArrayList;

public class GlobalTypeUtils {

    /**
     * call System.gc with system time add
     *
     * @return ms for system gc till done
     */
    public static long systemGC() {
        // Measures wall-clock time. System.gc is only a request, so the figure may not reflect an
        // actual collection.
        long time = System.currentTimeMillis();
        System.gc();
        return System.currentTimeMillis() - time;
    }

    public static String getConvertToLangCode(String value) {
        String result = null;
        // A null value throws here. Matching uses an exact lowercase name, so "English" matches
        // "english".
        value = value.toLowerCase().trim();
        for (int i = 0; i < LangsCodes.size(); i++) {
            LangCode lc = LangsCodes.get(i);
            // This is an exact string match because langs is a String. The first entry in list
            // order wins.
            if (lc.langs.contains(value)) {
                result = lc.code;
                break;
            }
        }
        return result;
    }

    public static String getConvertFromLangCode(String value) {
        String result = null;
        value = value.toLowerCase().trim();
        for (int i = 0; i < LangsCodes.size(); i++) {
            LangCode lc = LangsCodes.get(i);
            // code.equals does exact matching, so "sv" matches only "sv" and regional codes such
            // as "en-au" resolve to their own entry.
            if (lc.code.equals(value)) {
                result = lc.langs;
                break;
            }
        }
        return result;
    }

    /**
     * get long value from string and return it, or return default value
     *
     * @param value input value
     * @param def   default value is parsing string will be fail
     * @return value from string or default
     */
    static public long getLongDef(String value, long def) {
        try {
            if (value != null) {
                // Values with surrounding spaces fail to parse and return def.
                def = Long.parseLong(value);
            }
        } catch (NumberFormatException e) {

        }
        return def;
    }

    /**
     * get int value from string and return it, or return default value
     *
     * @param value input value
     * @param def   default value is parsing string will be fail
     * @return value from string or default
     */
    static public int getIntDef(String value, int def) {
        try {
            if (value != null) {
                // Values with surrounding spaces or values outside the int range return def.
                def = Integer.parseInt(value);
            }
        } catch (NumberFormatException e) {

        }
        return def;
    }

    /**
     * get bool value from string and return it, or return default value
     *
     * @param value input value
     * @param def   default value is parsing string will be fail
     * @return value from string or default
     */
    static public boolean getBoolDef(String value, boolean def) {
        try {
            if (value != null) {
                // parseBoolean never throws. Any non-null text other than "true", in any case,
                // gives false, not def.
                def = Boolean.parseBoolean(value);
            }
        } catch (NumberFormatException e) {

        }
        return def;
    }

    /**
     * get double value from string and return it, or return default value
     *
     * @param value input value
     * @param def   default value is parsing string will be fail
     * @return value from string or default
     */
    static public double getDoubleDef(String value, double def) {
        try {
            if (value != null) {
                // Unlike the integer parsers, parseDouble trims whitespace itself.
                def = Double.parseDouble(value);
            }
        } catch (NumberFormatException e) {

        }
        return def;
    }

    /**
     * Pairs a lowercase language name with its code. Several names can share a code prefix.
     */
    static class LangCode {
        String langs;
        String code;

        public LangCode(String langs, String code) {
            this.langs = langs;
            this.code = code;
        }
    }

    /**
     * getConvertFromLangCode matches codes exactly, so regional variants are separate entries.
     */
    static final ArrayList<LangCode> LangsCodes = new ArrayList<LangCode>() {
        private static final long serialVersionUID = -5499286909957208448L;

        {
            add(new LangCode("afrikaans", "af"));
            add(new LangCode("albanian", "sq"));
            add(new LangCode("basque", "eu"));
            add(new LangCode("belarusian", "be"));
            add(new LangCode("bulgarian", "bg"));
            add(new LangCode("catalan", "ca"));
            add(new LangCode("chinese (simplified)", "zh-cn"));
            add(new LangCode("chinese (traditional)", "zh-tw"));
            add(new LangCode("croatian", "hr"));
            add(new LangCode("czech", "cs"));
            add(new LangCode("danish", "da"));
            add(new LangCode("dutch", "nl"));
            add(new LangCode("dutch (belgium)", "nl-be"));
            add(new LangCode("dutch (netherlands)", "nl-nl"));
            add(new LangCode("english", "en"));
            add(new LangCode("english (australia)", "en-au"));
            add(new LangCode("english (belize)", "en-bz"));
            add(new LangCode("english (canada)", "en-ca"));
            add(new LangCode("english (ireland)", "en-ie"));
            add(new LangCode("english (jamaica)", "en-jm"));
            add(new LangCode("english (new zealand)", "en-nz"));
            add(new LangCode("english (phillipines)", "en-ph"));
            add(new LangCode("english (south africa)", "en-za"));
            add(new LangCode("english (trinidad)", "en-tt"));
            add(new LangCode("english (united kingdom)", "en-gb"));
            add(new LangCode("english (united states)", "en-us"));
            add(new LangCode("english (zimbabwe)", "en-zw"));
            add(new LangCode("estonian", "et"));
            add(new LangCode("faeroese", "fo"));
            add(new LangCode("finnish", "fi"));
            add(new LangCode("french", "fr"));
            add(new LangCode("french (belgium)", "fr-be"));
            add(new LangCode("french (canada)", "fr-ca"));
            add(new LangCode("french (france)", "fr-fr"));
            add(new LangCode("french (luxembourg)", "fr-lu"));
            add(new LangCode("french (monaco)", "fr-mc"));
            add(new LangCode("french (switzerland)", "fr-ch"));
            add(new LangCode("galician", "gl"));
            add(new LangCode("gaelic", "gd"));
            add(new LangCode("german", "de"));
            add(new LangCode("german (austria)", "de-at"));
            add(new LangCode("german (germany)", "de-de"));
            add(new LangCode("german (liechtenstein)", "de-li"));
            add(new LangCode("german (luxembourg)", "de-lu"));
            add(new LangCode("german (switzerland)", "de-ch"));
            add(new LangCode("greek", "el"));
            add(new LangCode("hawaiian", "haw"));
            add(new LangCode("hungarian", "hu"));
            add(new LangCode("icelandic", "is"));
            // The table keeps "in" as the code for this language.
            add(new LangCode("indonesian", "in"));
            add(new LangCode("irish", "ga"));
            add(new LangCode("italian", "it"));
            add(new LangCode("italian (italy)", "it-it"));
            add(new LangCode("italian (switzerland)", "it-ch"));
            add(new LangCode("japanese", "ja"));
            add(new LangCode("korean", "ko"));
            add(new LangCode("macedonian", "mk"));
            add(new LangCode("norwegian", "no"));
            add(new LangCode("polish", "pl"));
            add(new LangCode("portuguese", "pt"));
            add(new LangCode("portuguese (brazil)", "pt-br"));
            add(new LangCode("portuguese (portugal)", "pt-pt"));
            add(new LangCode("romanian", "ro"));
            add(new LangCode("romanian (moldova)", "ro-mo"));
            add(new LangCode("romanian (romania)", "ro-ro"));
            add(new LangCode("russian", "ru"));
            add(new LangCode("russian (moldova)", "ru-mo"));
            add(new LangCode("russian (russia)", "ru-ru"));
            add(new LangCode("serbian", "sr"));
            add(new LangCode("slovak", "sk"));
            add(new LangCode("slovenian", "sl"));
            add(new LangCode("spanish", "es"));
            add(new LangCode("spanish (argentina)", "es-ar"));
            add(new LangCode("spanish (bolivia)", "es-bo"));
            add(new LangCode("spanish (chile)", "es-cl"));
            add(new LangCode("spanish (colombia)", "es-co"));
            add(new LangCode("spanish (costa rica)", "es-cr"));
            add(new LangCode("spanish (dominican republic)", "es-do"));
            add(new LangCode("spanish (ecuador)", "es-ec"));
            add(new LangCode("spanish (el salvador)", "es-sv"));
            add(new LangCode("spanish (guatemala)", "es-gt"));
            add(new LangCode("spanish (honduras)", "es-hn"));
            add(new LangCode("spanish (mexico)", "es-mx"));
            add(new LangCode("spanish (nicaragua)", "es-ni"));
            add(new LangCode("spanish (panama)", "es-pa"));
            add(new LangCode("spanish (paraguay)", "es-py"));
            add(new LangCode("spanish (peru)", "es-pe"));
            add(new LangCode("spanish (puerto rico)", "es-pr"));
            add(new LangCode("spanish (spain)", "es-es"));
            add(new LangCode("spanish (uruguay)", "es-uy"));
            add(new LangCode("spanish (venezuela)", "es-ve"));
            add(new LangCode("swedish", "sv"));
            add(new LangCode("swedish (finland)", "sv-fi"));
            add(new LangCode("swedish (sweden)", "sv-se"));
            add(new LangCode("turkish", "tr"));
            add(new LangCode("ukranian", "uk"));
        }
    };
}
