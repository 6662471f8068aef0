/*
 * Picks the entry for the device language from a JSON array of one-key objects whose positions
 * follow the languages array, and falls back to English for other languages.
 */
package com.dranonex.dranonex;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseJSONArrayLocaleToString {

    private String[] languages = {"en", "es", "ca", "pt"};

    public String getString(JSONArray jsonArray) {
        // On a device set to "es", index is 1, so element 1 must hold key "es". A missing element
        // or key leaves the empty string as the result.
        int index = Arrays.asList(languages).contains(Locale.getDefault().getLanguage()) ? Arrays.asList(languages).indexOf(Locale.getDefault().getLanguage()) : Arrays.asList(languages).indexOf("en");
        String language = languages[index];
        String localizedString = "";
        try {
            JSONObject languageObject = jsonArray.getJSONObject(index);
            localizedString = languageObject.get(language).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return localizedString;
    }
}
