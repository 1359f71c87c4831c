/*
 * A view that keeps the last suggestion list handed to it and asks to be redrawn.
 */
package com.calnevia.ethiopian.softkeyboard;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * Holds the suggestions the service gives it.
 */
public class CandidateView extends View
{
    private List<String> suggestions;

    public CandidateView(Context context) {
        super(context);
    }

    /**
     * Only the list is kept, and the two flags are not stored; invalidate() schedules a redraw.
     * clear() leaves the list null.
     */
    public void setSuggestions(List<String> suggestions, boolean completions, boolean typedWordValid) {
        this.suggestions = suggestions;
        invalidate();
    }

    public void clear() {
        setSuggestions(null, false, false);
    }
}
