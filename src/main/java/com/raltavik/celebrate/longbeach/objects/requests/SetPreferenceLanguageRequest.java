/*
 * Adds preference_language_id, which is kept separate from the inherited language_id field.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class SetPreferenceLanguageRequest extends ApiRequest {
    private static final long serialVersionUID = 6323448639746118509L;

    public String preference_language_id;
}
