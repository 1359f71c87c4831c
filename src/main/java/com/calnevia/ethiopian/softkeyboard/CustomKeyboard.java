/*
 * A Keyboard loaded from XML that sorts its keys as the base class builds them. Keys in the top
 * row are collected as relative keys by code, and the Enter, mode change and language switch keys
 * are kept with their XML widths. Once the constructor has finished, setImeOptions relabels Enter,
 * and setLanguageSwitchKeyVisibility moves width between the last two keys.
 */
package com.calnevia.ethiopian.softkeyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;

import com.calnevia.ethiopian.R;

import java.util.HashMap;

/**
 * A keyboard layout whose top row (rowEdgeFlags="top") holds the relative keys: the other forms
 * of the layout's consonant.
 */
public class CustomKeyboard extends Keyboard
{
    // Keyboard's constructor fills these through createKeyFromXml before any field initialiser
    // would run, so none of them has one.
    private HashMap<String, Integer> relativeKeys;
    private Key enterKey;
    private Key modeChangeKey;
    private Key languageSwitchKey;
    /**
     * The widths from XML, kept so that hiding and showing the language switch key always start
     * from them and never add up over repeated calls.
     */
    private int modeChangeWidth;
    private int languageSwitchWidth;

    public CustomKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
        Key key = super.createKeyFromXml(res, parent, x, y, parser);
        int code = key.codes[0];
        // A top-row key is only ever a relative key, even if its code matches one of the cases
        // below. Its code is stored under its decimal string, so code 1234 gives "1234" mapped to
        // 1234, and a repeated code just overwrites its entry.
        if ((parent.rowEdgeFlags&EDGE_TOP) != 0) {
            // The map is made lazily, so a layout with no top row keeps it null, which
            // getRelativeKeys returns and isRelativeKey checks.
            if (relativeKeys == null) relativeKeys = new HashMap<String, Integer>();
            relativeKeys.put(String.valueOf(code), code);
        } else if (code == 10) {
            enterKey = key;
        } else if (code == KEYCODE_MODE_CHANGE) {
            modeChangeKey = key;
            modeChangeWidth = key.width;
        } else if (code == -101) {
            languageSwitchKey = key;
            languageSwitchWidth = key.width;
        }
        return key;
    }

    /**
     * The relative keys' codes as decimal strings, or null on a layout without them.
     */
    public HashMap<String, Integer> getRelativeKeys() {
        return relativeKeys;
    }

    public boolean isRelativeKey(int code) {
        return relativeKeys != null && relativeKeys.containsKey(String.valueOf(code));
    }

    /**
     * Labels the Enter key with the editor's action.
     */
    public void setImeOptions(Resources res, int options) {
        if (enterKey == null) return;
        int label;
        // The mask keeps IME_FLAG_NO_ENTER_ACTION alongside the action. IME_ACTION_SEARCH alone
        // matches its case and gets the search label, but with that flag set the value matches no
        // case and falls to the plain Enter label.
        switch (options&(EditorInfo.IME_MASK_ACTION|EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
            case EditorInfo.IME_ACTION_GO: label = R.string.label_go_key; break;
            case EditorInfo.IME_ACTION_NEXT: label = R.string.label_next_key; break;
            case EditorInfo.IME_ACTION_SEARCH: label = R.string.label_search_key; break;
            case EditorInfo.IME_ACTION_SEND: label = R.string.label_send_key; break;
            case EditorInfo.IME_ACTION_DONE: label = R.string.label_done_key; break;
            default: label = R.string.label_enter_key;
        }
        // Only the label changes; the key's code stays 10, so it still sends Enter whatever it
        // shows.
        enterKey.label = res.getText(label);
    }

    /**
     * A hidden language switch key takes no room: the mode change key before it takes its width.
     */
    public void setLanguageSwitchKeyVisibility(boolean visible) {
        // With either key absent, nothing changes.
        if (languageSwitchKey == null || modeChangeKey == null) return;
        languageSwitchKey.width = visible ? languageSwitchWidth : 0;
        // With a mode change width of 100 and a switch width of 50, hiding gives 0 and 150, and
        // showing gives back 50 and 100.
        modeChangeKey.width = visible ? modeChangeWidth : modeChangeWidth + languageSwitchWidth;
    }
}
