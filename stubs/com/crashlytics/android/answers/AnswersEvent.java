/*
 * Stand-in for Answers' event base (com.crashlytics.android.answers, an analytics service that is
 * not served): a name and its attributes.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent<T extends AnswersEvent> {
    final Map<String, Object> attributes = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public T putCustomAttribute(String key, String value) {
        // Stored with no check on null, length or count, unlike Answers, which drops or trims
        // invalid attributes.
        attributes.put(key, value);
        return (T) this;
    }

    abstract String name();

    @Override
    public String toString() {
        return name() + " " + attributes;
    }
}
