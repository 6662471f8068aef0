package com.dranonex.dranonex;

import java.util.Arrays;
import java.util.Locale;

/**
 * Gives the device language when the app supports it (the same set as
 * ParseJSONArrayLocaleToString), and "en" otherwise.
 */
public class CurrentLanguage {

    private String[] languages = {"en", "es", "ca", "pt"};

    public String getLanguage() {
        String language = Locale.getDefault().getLanguage();
        return Arrays.asList(languages).contains(language) ? language : "en";
    }
}
