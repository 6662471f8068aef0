/*
 * Stand-in for Crashlytics Answers' CustomEvent (com.crashlytics.android.answers.CustomEvent),
 * part of an analytics library not served by any registry. It holds a name and attributes for
 * the Answers stand-in to log.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {

    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public CustomEvent(String name) {
        this.name = name;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return name + " " + attributes;
    }
}
