// Stand-in for the host's translation service: reads the named ResourceBundle from the classpath.
package com.belteza.api;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public class Language
{
    public static String getTranslatedText(String file, String key)
    {
        return getTranslatedText(file, key, Locale.ENGLISH);
    }

    public static String getTranslatedText(String file, String key, Locale locale)
    {
        return ResourceBundle.getBundle(file, locale).getString(key);
    }

    public static List<Locale> getSupportedLanguages()
    {
        return List.of(Locale.ENGLISH);
    }
}
