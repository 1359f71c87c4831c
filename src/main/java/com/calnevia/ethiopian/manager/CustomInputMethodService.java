/*
 * Android input method that shows one of many XML keyboard layouts, types characters into the
 * focused editor, and picks the layout from the text around the cursor. onInitializeInterface
 * builds every layout and fills three lookup tables. keyboardByCode maps a character code to the
 * layout that types it, while digitCodes and symbolCodes act as sets used to judge the character
 * before the cursor. Soft key presses arrive in onKey, and hardware keys reach the same method
 * through onKeyDown and handleHardwareKey; both paths share composingText, currentKeyboard and
 * relativeMode. The layouts must exist before onCreateInputView or any key handling, and
 * onStartInputView may open the settings screen when the stored purchase data is missing or stale.
 */
package com.calnevia.ethiopian.manager;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.AbstractInputMethodService;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.IBinder;
import android.text.InputType;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.calnevia.ethiopian.R;
import com.calnevia.ethiopian.billing.MainViewController;
import com.calnevia.ethiopian.softkeyboard.CandidateView;
import com.calnevia.ethiopian.softkeyboard.CustomKeyboard;
import com.calnevia.ethiopian.softkeyboard.CustomKeyboardView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own KeyboardView listener, so every key, text and swipe callback of the view lands
 * in this service.
 */
public class CustomInputMethodService extends InputMethodService
        implements KeyboardView.OnKeyboardActionListener
{
    /**
     * System service fetched in onCreate. showKeyboard returns early while it is null, and
     * cycleInputMethod uses it to switch input methods.
     */
    private InputMethodManager inputMethodManager;
    /**
     * Created in onCreateInputView and null until then, which is why showKeyboard, updateAutoCaps
     * and onFinishInput check it.
     */
    private CustomKeyboardView keyboardView;
    private CandidateView candidateView;
    /**
     * Last array given to onDisplayCompletions in completions mode; pickSuggestionManually indexes
     * into it directly.
     */
    private CompletionInfo[] completions;

    /**
     * Text composed but not yet committed. It is only filled when composingEnabled is set, and it
     * is committed by separators, hiding and candidate picks.
     */
    private StringBuilder composingText = new StringBuilder();
    /**
     * Maps a character code to the layout that types it: each layout's own base code plus every
     * code listed as one of its relative keys. A later registration with the same code replaces
     * the earlier layout.
     */
    private HashMap<Integer, CustomKeyboard> keyboardByCode = new HashMap<Integer, CustomKeyboard>();
    /**
     * Used as a set, with each key mapping to itself, of ASCII digits and the further digit codes
     * listed in mapDigitCodes. It is consulted when deciding whether a relative key may start
     * relative mode.
     */
    private HashMap<Integer, Integer> digitCodes = new HashMap<Integer, Integer>();
    /**
     * Also a set: every non-control, non-digit code found on both symbol layouts, plus a fixed
     * list of punctuation codes.
     */
    private HashMap<Integer, Integer> symbolCodes = new HashMap<Integer, Integer>();
    /**
     * Display width at the last rebuild of the layouts in onInitializeInterface.
     */
    private int keyboardWidth;
    /**
     * Loaded once in onCreate from a string resource; isWordSeparator searches it for a key's
     * character.
     */
    private String wordSeparators;

    /**
     * One layout per base code. The hex part of each field name is the code it is registered under
     * in keyboardByCode.
     */
    private CustomKeyboard qwerty1200Keyboard;
    private CustomKeyboard qwerty1208Keyboard;
    private CustomKeyboard qwerty1210Keyboard;
    private CustomKeyboard qwerty1218Keyboard;
    private CustomKeyboard qwerty1220Keyboard;
    private CustomKeyboard qwerty1228Keyboard;
    private CustomKeyboard qwerty1230Keyboard;
    private CustomKeyboard qwerty1238Keyboard;
    private CustomKeyboard qwerty1240Keyboard;
    private CustomKeyboard qwerty1250Keyboard;
    private CustomKeyboard qwerty1260Keyboard;
    private CustomKeyboard qwerty1268Keyboard;
    private CustomKeyboard qwerty1270Keyboard;
    private CustomKeyboard qwerty1278Keyboard;
    private CustomKeyboard qwerty1280Keyboard;
    private CustomKeyboard qwerty1290Keyboard;
    private CustomKeyboard qwerty1298Keyboard;
    private CustomKeyboard qwerty1300Keyboard;
    private CustomKeyboard qwerty1308Keyboard;
    private CustomKeyboard qwerty1318Keyboard;
    private CustomKeyboard qwerty1320Keyboard;
    private CustomKeyboard qwerty1328Keyboard;
    private CustomKeyboard qwerty1330Keyboard;
    private CustomKeyboard qwerty1338Keyboard;
    private CustomKeyboard qwerty1340Keyboard;
    private CustomKeyboard qwerty1348Keyboard;
    private CustomKeyboard qwerty1350Keyboard;
    private CustomKeyboard qwerty12a8Keyboard;
    private CustomKeyboard qwerty12a0Keyboard;
    private CustomKeyboard qwerty12b8Keyboard;
    private CustomKeyboard qwerty12c8Keyboard;
    private CustomKeyboard qwerty12d0Keyboard;
    private CustomKeyboard qwerty12d8Keyboard;
    private CustomKeyboard qwerty12e0Keyboard;
    private CustomKeyboard qwerty12e8Keyboard;
    private CustomKeyboard qwerty12f0Keyboard;
    private CustomKeyboard qwerty12f8Keyboard;
    /**
     * Layout currently set on the view. showKeyboard keeps it in step with the view, and onKey
     * reads its relative keys.
     */
    private CustomKeyboard currentKeyboard;
    private CustomKeyboard symbolsKeyboard;
    private CustomKeyboard symbolsShiftKeyboard;

    /**
     * Code and time of the last key handled by onKey, used for the 800 ms delete window there.
     */
    private int lastKeyCode;
    private long lastKeyTime;
    /**
     * Set while relative keys follow a space, digit or symbol; while it is set, onKey drops
     * relative keys without typing them.
     */
    private boolean relativeMode;

    /**
     * Cleared on each onStartInput. When false, characters are committed directly instead of being
     * composed, and hardware keys skip handleHardwareKey.
     */
    private boolean composingEnabled;
    private boolean autoCapitalize;
    private boolean completionsMode;

    /**
     * Shift and alt state of hardware keys, tracked through MetaKeyKeyListener. It is reset only
     * on a fresh, non-restarting input start.
     */
    private long metaState;

    /**
     * Fetches the input method manager and the separator string first, since later callbacks
     * depend on both.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        wordSeparators = getResources().getString(R.string.word_separators);
    }

    /**
     * Runs again after configuration changes. Once the layouts exist, they are rebuilt only when
     * the maximum width differs from keyboardWidth. On the first call qwerty1200Keyboard is null,
     * so the width check is skipped and keyboardWidth keeps its previous value.
     */
    @Override
    public void onInitializeInterface() {
        if (qwerty1200Keyboard != null) {
            int displayWidth = getMaxWidth();
            if (displayWidth == keyboardWidth) return;
            keyboardWidth = displayWidth;
        }
        // The symbol layouts are built before mapSymbolCodes because mapKeyCodes reads their keys
        // to fill symbolCodes.
        symbolsKeyboard = new CustomKeyboard(this, R.xml.symbols);
        symbolsShiftKeyboard = new CustomKeyboard(this, R.xml.symbols_shift);
        mapDigitCodes();
        mapSymbolCodes();
        // Each layout is registered right after creation so keyboardByCode also learns its
        // relative key codes. Order matters only where two layouts list the same code; in that
        // case the later layout wins.
        qwerty12a8Keyboard = new CustomKeyboard(this, R.xml.qwerty_12a8);
        registerKeyboard(0x000012a8, qwerty12a8Keyboard);
        qwerty12a0Keyboard = new CustomKeyboard(this, R.xml.qwerty_12a0);
        registerKeyboard(0x000012a0, qwerty12a0Keyboard);
        qwerty12b8Keyboard = new CustomKeyboard(this, R.xml.qwerty_12b8);
        registerKeyboard(0x000012b8, qwerty12b8Keyboard);
        qwerty12c8Keyboard = new CustomKeyboard(this, R.xml.qwerty_12c8);
        registerKeyboard(0x000012c8, qwerty12c8Keyboard);
        qwerty12d0Keyboard = new CustomKeyboard(this, R.xml.qwerty_12d0);
        registerKeyboard(0x000012d0, qwerty12d0Keyboard);
        qwerty12d8Keyboard = new CustomKeyboard(this, R.xml.qwerty_12d8);
        registerKeyboard(0x000012d8, qwerty12d8Keyboard);
        qwerty12e0Keyboard = new CustomKeyboard(this, R.xml.qwerty_12e0);
        registerKeyboard(0x000012e0, qwerty12e0Keyboard);
        qwerty12e8Keyboard = new CustomKeyboard(this, R.xml.qwerty_12e8);
        registerKeyboard(0x000012e8, qwerty12e8Keyboard);
        qwerty12f0Keyboard = new CustomKeyboard(this, R.xml.qwerty_12f0);
        registerKeyboard(0x000012f0, qwerty12f0Keyboard);
        qwerty12f8Keyboard = new CustomKeyboard(this, R.xml.qwerty_12f8);
        registerKeyboard(0x000012f8, qwerty12f8Keyboard);
        qwerty1200Keyboard = new CustomKeyboard(this, R.xml.qwerty_1200);
        registerKeyboard(0x00001200, qwerty1200Keyboard);
        qwerty1208Keyboard = new CustomKeyboard(this, R.xml.qwerty_1208);
        registerKeyboard(0x00001208, qwerty1208Keyboard);
        qwerty1210Keyboard = new CustomKeyboard(this, R.xml.qwerty_1210);
        registerKeyboard(0x00001210, qwerty1210Keyboard);
        qwerty1218Keyboard = new CustomKeyboard(this, R.xml.qwerty_1218);
        registerKeyboard(0x00001218, qwerty1218Keyboard);
        qwerty1220Keyboard = new CustomKeyboard(this, R.xml.qwerty_1220);
        registerKeyboard(0x00001220, qwerty1220Keyboard);
        qwerty1228Keyboard = new CustomKeyboard(this, R.xml.qwerty_1228);
        registerKeyboard(0x00001228, qwerty1228Keyboard);
        qwerty1230Keyboard = new CustomKeyboard(this, R.xml.qwerty_1230);
        registerKeyboard(0x00001230, qwerty1230Keyboard);
        qwerty1238Keyboard = new CustomKeyboard(this, R.xml.qwerty_1238);
        registerKeyboard(0x00001238, qwerty1238Keyboard);
        qwerty1240Keyboard = new CustomKeyboard(this, R.xml.qwerty_1240);
        registerKeyboard(0x00001240, qwerty1240Keyboard);
        qwerty1250Keyboard = new CustomKeyboard(this, R.xml.qwerty_1250);
        registerKeyboard(0x00001250, qwerty1250Keyboard);
        qwerty1260Keyboard = new CustomKeyboard(this, R.xml.qwerty_1260);
        registerKeyboard(0x00001260, qwerty1260Keyboard);
        qwerty1268Keyboard = new CustomKeyboard(this, R.xml.qwerty_1268);
        registerKeyboard(0x00001268, qwerty1268Keyboard);
        qwerty1270Keyboard = new CustomKeyboard(this, R.xml.qwerty_1270);
        registerKeyboard(0x00001270, qwerty1270Keyboard);
        qwerty1278Keyboard = new CustomKeyboard(this, R.xml.qwerty_1278);
        registerKeyboard(0x00001278, qwerty1278Keyboard);
        qwerty1280Keyboard = new CustomKeyboard(this, R.xml.qwerty_1280);
        registerKeyboard(0x00001280, qwerty1280Keyboard);
        qwerty1290Keyboard = new CustomKeyboard(this, R.xml.qwerty_1290);
        registerKeyboard(0x00001290, qwerty1290Keyboard);
        qwerty1298Keyboard = new CustomKeyboard(this, R.xml.qwerty_1298);
        registerKeyboard(0x00001298, qwerty1298Keyboard);
        qwerty1300Keyboard = new CustomKeyboard(this, R.xml.qwerty_1300);
        registerKeyboard(0x00001300, qwerty1300Keyboard);
        qwerty1308Keyboard = new CustomKeyboard(this, R.xml.qwerty_1308);
        registerKeyboard(0x00001308, qwerty1308Keyboard);
        qwerty1318Keyboard = new CustomKeyboard(this, R.xml.qwerty_1318);
        registerKeyboard(0x00001318, qwerty1318Keyboard);
        qwerty1320Keyboard = new CustomKeyboard(this, R.xml.qwerty_1320);
        registerKeyboard(0x00001320, qwerty1320Keyboard);
        qwerty1328Keyboard = new CustomKeyboard(this, R.xml.qwerty_1328);
        registerKeyboard(0x00001328, qwerty1328Keyboard);
        qwerty1330Keyboard = new CustomKeyboard(this, R.xml.qwerty_1330);
        registerKeyboard(0x00001330, qwerty1330Keyboard);
        qwerty1338Keyboard = new CustomKeyboard(this, R.xml.qwerty_1338);
        registerKeyboard(0x00001338, qwerty1338Keyboard);
        qwerty1340Keyboard = new CustomKeyboard(this, R.xml.qwerty_1340);
        registerKeyboard(0x00001340, qwerty1340Keyboard);
        qwerty1348Keyboard = new CustomKeyboard(this, R.xml.qwerty_1348);
        registerKeyboard(0x00001348, qwerty1348Keyboard);
        qwerty1350Keyboard = new CustomKeyboard(this, R.xml.qwerty_1350);
        registerKeyboard(0x00001350, qwerty1350Keyboard);
    }

    @Override
    public View onCreateInputView() {
        keyboardView = (CustomKeyboardView)getLayoutInflater().inflate(R.layout.keyboard_layout, null);
        keyboardView.setOnKeyboardActionListener(this);
        showKeyboard(qwerty1200Keyboard);
        return keyboardView;
    }

    @Override
    public View onCreateCandidatesView() {
        return null;
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        composingText.setLength(0);
        updateSuggestions();
        // A restart keeps the hardware shift and alt state, so a held modifier survives it.
        if (!restarting) metaState = 0;
        composingEnabled = false;
        completionsMode = false;
        completions = null;

        switch (attribute.inputType&InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_DATETIME:
                currentKeyboard = qwerty1200Keyboard;
                break;
            case InputType.TYPE_CLASS_PHONE:
                currentKeyboard = qwerty1200Keyboard;
                break;
            case InputType.TYPE_CLASS_TEXT:
                currentKeyboard = qwerty1200Keyboard;
                composingEnabled = false;
                int variation = attribute.inputType&InputType.TYPE_MASK_VARIATION;
                if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                        variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                {
                    composingEnabled = false;
                }
                if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                        variation == InputType.TYPE_TEXT_VARIATION_URI ||
                        variation == InputType.TYPE_TEXT_VARIATION_FILTER)
                {
                    composingEnabled = false;
                }
                // completionsMode follows isFullscreenMode, so outside fullscreen
                // onDisplayCompletions ignores the editor's completions.
                if ((attribute.inputType&InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0) {
                    composingEnabled = false;
                    completionsMode = isFullscreenMode();
                }
                updateAutoCaps(attribute);
                break;
            default:
                currentKeyboard = qwerty1200Keyboard;
                updateAutoCaps(attribute);
        }
        // The editor's imeOptions are passed to the chosen layout here; showKeyboard passes them
        // again whenever the layout changes.
        currentKeyboard.setImeOptions(getResources(), attribute.imeOptions);
    }

    @Override
    public void onFinishInput() {
        super.onFinishInput();
        composingText.setLength(0);
        updateSuggestions();
        setCandidatesViewShown(false);
        currentKeyboard = qwerty1200Keyboard;
        if (keyboardView != null) keyboardView.closing();
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);
        openSettingsIfExpired();
        // Apply the selected keyboard to the input view.
        showKeyboard(currentKeyboard);
        keyboardView.closing();
    }

    @Override
    public void onCurrentInputMethodSubtypeChanged(InputMethodSubtype subtype) {
    }

    @Override
    public void onUpdateSelection(int oldSelectionStart, int oldSelectionEnd, int selectionStart, int selectionEnd, int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelectionStart, oldSelectionEnd, selectionStart, selectionEnd, candidatesStart, candidatesEnd);
        // Switch to the keyboard that belongs to the character before the cursor.
        InputConnection ic = getCurrentInputConnection();
        // Only one character before the cursor is examined; an empty field or a null reply leaves
        // the layout unchanged.
        CharSequence text = ic.getTextBeforeCursor(1, 0);
        if (text != null && text.length() > 0) {
            char previousChar = text.charAt(text.length() - 1);
            if (keyboardByCode != null && keyboardByCode.containsKey((int)previousChar)) {
                if(currentKeyboard != null && !currentKeyboard.equals(keyboardByCode.get((int) previousChar))) {
                    showKeyboard(keyboardByCode.get((int) previousChar));
                    relativeMode = false;
                }
            }
        }
        // If the current selection in the text view changes, we should
        // clear whatever candidate text we have.
        if (composingText.length() > 0 && (selectionStart != candidatesEnd
                || selectionEnd != candidatesEnd)) {
            // candidatesEnd marks where the composition ends, so a selection anywhere else clears
            // the buffer here. finishComposingText then leaves the composed characters in the
            // editor as plain text.
            composingText.setLength(0);
            updateSuggestions();
            ic = getCurrentInputConnection();
            if (ic != null) ic.finishComposingText();
        }
    }

    @Override
    public void onDisplayCompletions(CompletionInfo[] completions) {
        if (completionsMode) {
            this.completions = completions;
            if (completions == null) {
                setSuggestions(null, false, false);
            } else {
                List<String> stringList = new ArrayList<String>();
                for (int i = 0; i < completions.length; ++i) {
                    CompletionInfo ci = completions[i];
                    if (ci != null) stringList.add(ci.getText().toString());
                }
                setSuggestions(stringList, true, true);
            }
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The InputMethodService already takes care of the back
                // key for us, to dismiss the input method if it is shown.
                // However, our keyboard could be showing a pop-up window
                // that back should dismiss, so we first allow it to do that.
                if (event.getRepeatCount() == 0 && keyboardView != null) {
                    if (keyboardView.handleBack()) return true;
                }
                break;

            case KeyEvent.KEYCODE_DEL:
                // Special handling of the delete key: if we currently are
                // composing text for the user, we want to modify that instead
                // of let the application to the delete itself.
                if (composingText.length() > 0) {
                    // Goes through onKey, so the 800 ms delete check and relative-key handling
                    // there apply to the hardware delete key too.
                    onKey(Keyboard.KEYCODE_DELETE, null);
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_ENTER:
                // Let the underlying text editor always handle these.
                return false;

            default:
                // For all other keys, if we want to do transformations on
                // text being entered with a hard keyboard, we need to process
                // it and do the appropriate action.
                if (keyCode == KeyEvent.KEYCODE_SPACE && (event.getMetaState()&KeyEvent.META_ALT_ON) != 0) {
                    // Alt+Space is a shortcut for 'android' in lower case.
                    InputConnection ic = getCurrentInputConnection();
                    if (ic != null) {
                        // First, tell the editor that it is no longer in the alt state,
                        // since we are consuming this.
                        ic.clearMetaKeyStates(KeyEvent.META_ALT_ON);
                        sendKeyPress(KeyEvent.KEYCODE_A);
                        sendKeyPress(KeyEvent.KEYCODE_N);
                        sendKeyPress(KeyEvent.KEYCODE_D);
                        sendKeyPress(KeyEvent.KEYCODE_R);
                        sendKeyPress(KeyEvent.KEYCODE_O);
                        sendKeyPress(KeyEvent.KEYCODE_I);
                        sendKeyPress(KeyEvent.KEYCODE_D);
                        return true;
                    }
                }
                // Hardware key translation only runs when composing is enabled; otherwise the key
                // reaches the framework unchanged.
                if (composingEnabled && handleHardwareKey(keyCode, event)) {
                    // If the physical key mapped to a character, we will have
                    // filled that in so we are good to go.
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // If we want to do transformations on text being entered with a hard
        // keyboard, we need to process the key up event to handle shift.
        if (composingEnabled) metaState = MetaKeyKeyListener.handleKeyUp(metaState, keyCode, event);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public AbstractInputMethodService.AbstractInputMethodImpl onCreateInputMethodInterface() {
        return super.onCreateInputMethodInterface();
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        long now = System.currentTimeMillis();

        // A delete within 800 ms of a different key is swallowed when the character before the
        // cursor is a relative key of the current layout or relative mode is on. For example, with
        // lastKeyTime 1000, now 1500 and a letter as lastKeyCode, 1000 + 800 > 1500, so the delete
        // is only recorded. A second delete right after has primaryCode equal to lastKeyCode and
        // passes.
        if (lastKeyTime + 800 > now && primaryCode == Keyboard.KEYCODE_DELETE && primaryCode != lastKeyCode &&
                (currentKeyboard.isRelativeKey(getPreviousCharCode()) || relativeMode)) {
            recordKeyPress(primaryCode, now);
            return;
        }

        // Relative mode starts when a relative key follows a space (0x20), a digit or a symbol,
        // and ends at the first non-relative key. A relative key after any other character leaves
        // the mode as it was.
        if (isRelativeKeyAllowed(primaryCode)) {
            relativeMode = true;
        } else if (isNonRelativeKey(primaryCode)) {
            relativeMode = false;
        }

        // In relative mode the key is only recorded, never typed. Otherwise, a relative key typed
        // right after a character of the same layout replaces that character: one character is
        // deleted, and handleCharacter below commits the new code. When nothing precedes the
        // cursor, the lookup is made with -1.
        if (relativeMode) {
            recordKeyPress(primaryCode, now);
            return;
        } else if (keyboardByCode != null && currentKeyboard.equals(keyboardByCode.get(getPreviousCharCode()))
                && currentKeyboard.isRelativeKey(primaryCode)) {
            // This relative key should only apply to the previous character. It is deleted
            // through the InputConnection: a DEL key event would reach the editor after the
            // commit below and delete the new character instead.
            getCurrentInputConnection().deleteSurroundingText(1, 0);
        }

        // A separator ends any composition before it is sent, and shift is refreshed because the
        // caps mode may change after it.
        if (isWordSeparator(primaryCode)) {
            // Handle separator
            if (composingText.length() > 0) {
                commitComposing(getCurrentInputConnection());
            }
            commitKeyCode(primaryCode);
            updateAutoCaps(getCurrentInputEditorInfo());
        } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
            handleBackspace();
        } else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
            toggleShift();
        } else if (primaryCode == Keyboard.KEYCODE_CANCEL) {
            hideKeyboard();
            return;
        } else if (primaryCode == -101) {
            cycleInputMethod();
            return;
        } else if (primaryCode == -100) {
            // Key -100 has no action here.
        } else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE && keyboardView != null) {
            Keyboard current = keyboardView.getKeyboard();
            if (current == symbolsKeyboard || current == symbolsShiftKeyboard) {
                showKeyboard(qwerty1200Keyboard);
            } else {
                showKeyboard(symbolsKeyboard);
                symbolsKeyboard.setShifted(false);
            }
        } else {
            handleCharacter(primaryCode, keyCodes);
        }
        recordKeyPress(primaryCode, now);
    }

    @Override
    public void onText(CharSequence text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        ic.beginBatchEdit();
        if (composingText.length() > 0) {
            commitComposing(ic);
        }
        ic.commitText(text, 0);
        ic.endBatchEdit();
        updateAutoCaps(getCurrentInputEditorInfo());
    }

    @Override
    public void swipeRight() {
        if (completionsMode) pickDefaultCandidate();
    }

    @Override
    public void swipeLeft() {
        handleBackspace();
    }

    @Override
    public void swipeDown() {
        hideKeyboard();
    }

    @Override
    public void swipeUp() {}

    @Override
    public void onPress(int i) {}

    @Override
    public void onRelease(int i) {}

    @Override
    public boolean onEvaluateFullscreenMode() {
        boolean defaultResult = super.onEvaluateFullscreenMode();
        EditorInfo ei = getCurrentInputEditorInfo();
        if (ei != null  && (ei.imeOptions&EditorInfo.IME_FLAG_NO_EXTRACT_UI) != 0) {
            return false;
        }
        return defaultResult;
    }

    /**
     * Opens SettingsActivity when no purchase time is stored (the default is 0) or the stored
     * update time is more than a day old. FLAG_ACTIVITY_NEW_TASK is required because the activity
     * is started from a service context, and the FromKeyboard extra is set to true.
     */
    private void openSettingsIfExpired() {
        final SharedPreferences sharedPreferences = getApplicationContext()
                .getSharedPreferences(MainViewController.SHARED_PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        Long purchase = sharedPreferences.getLong("purchase_time", 0);
        Long update = sharedPreferences.getLong("updated_time", 0);
        if (purchase <= 0 || isUpdateExpired(update)) {
            Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("FromKeyboard", true);
            startActivity(intent);
        }
    }

    /**
     * True when now is past the update time plus one calendar day. For example, an update stored
     * at noon expires after noon the next day. A missing value of 0 counts from the epoch, so it
     * is expired.
     */
    private boolean isUpdateExpired(long update) {
        Date currentDate = new Date();
        Calendar updateCal = Calendar.getInstance();
        updateCal.setTimeInMillis(update);
        updateCal.add(Calendar.DATE, +1); // + 1 more day
        return currentDate.after(updateCal.getTime());
    }

    /**
     * Maps the layout's base code, and every relative key code from getRelativeKeys, to this
     * layout. Relative keys arrive as strings parsed with Integer.parseInt in base 10, so a
     * non-numeric key would throw NumberFormatException.
     */
    private void registerKeyboard(Integer code, CustomKeyboard keyboard) {
        if (keyboardByCode == null || keyboard == null) return;
        keyboardByCode.put(code, keyboard);
        HashMap<String, Integer> relativeKeys = keyboard.getRelativeKeys();
        if (relativeKeys != null && relativeKeys.size() > 0) {
            for (String key: relativeKeys.keySet()) {
                keyboardByCode.put(Integer.parseInt(key), keyboard);
            }
        }
    }

    /**
     * Fills digitCodes with ASCII 0 to 9 and the further digit codes listed. Running it again on a
     * rebuild only rewrites the same entries.
     */
    private void mapDigitCodes() {
        if (digitCodes == null) return;
        digitCodes.put(0x00000030, 0x00000030); // 0
        digitCodes.put(0x00000031, 0x00000031); // 1
        digitCodes.put(0x00000032, 0x00000032); // 2
        digitCodes.put(0x00000033, 0x00000033); // 3
        digitCodes.put(0x00000034, 0x00000034); // 4
        digitCodes.put(0x00000035, 0x00000035); // 5
        digitCodes.put(0x00000036, 0x00000036); // 6
        digitCodes.put(0x00000037, 0x00000037); // 7
        digitCodes.put(0x00000038, 0x00000038); // 8
        digitCodes.put(0x00000039, 0x00000039); // 9
        digitCodes.put(0x00001369, 0x00001369); // ፩
        digitCodes.put(0x0000136a, 0x0000136a); // ፪
        digitCodes.put(0x0000136b, 0x0000136b); // ፫
        digitCodes.put(0x0000136c, 0x0000136c); // ፬
        digitCodes.put(0x0000136d, 0x0000136d); // ፭
        digitCodes.put(0x0000136e, 0x0000136e); // ፮
        digitCodes.put(0x0000136f, 0x0000136f); // ፯
        digitCodes.put(0x00001370, 0x00001370); // ፰
        digitCodes.put(0x00001371, 0x00001371); // ፱
        digitCodes.put(0x00001372, 0x00001372); // ፲
    }

    /**
     * Collects the symbol layouts' codes first, then adds the fixed punctuation codes.
     * symbolsKeyboard and symbolsShiftKeyboard must already exist.
     */
    private void mapSymbolCodes() {
        if (symbolCodes == null) return;
        mapKeyCodes(symbolsKeyboard);
        mapKeyCodes(symbolsShiftKeyboard);
        symbolCodes.put(0x0000002e, 0x0000002e); // .
        symbolCodes.put(0x00001362, 0x00001362); // ።
        symbolCodes.put(0x00001361, 0x00001361); // ፡
        symbolCodes.put(0x00001365, 0x00001365); // ፥
        symbolCodes.put(0x00001366, 0x00001366); // ፦
        symbolCodes.put(0x00001363, 0x00001363); // ፣
        symbolCodes.put(0x00001364, 0x00001364); // ፤
    }

    /**
     * Adds every code of every key except control and digit codes, so a key with several codes
     * contributes each of them.
     */
    private void mapKeyCodes(CustomKeyboard keyboard) {
        if (symbolCodes == null || keyboard == null) return;
        List<Keyboard.Key> keys = keyboard.getKeys();
        if (keys == null || keys.size() <= 0) return;
        for (Keyboard.Key key: keys) {
            if (key == null || key.codes == null) continue;
            for (int code: key.codes) {
                if (isControlCode(code) || isDigitCode(code)) continue;
                symbolCodes.put(code, code);
            }
        }
    }

    /**
     * Codes that perform actions rather than type a symbol: the framework's delete, cancel, mode
     * change and shift codes, -101, and 10, which commitKeyCode turns into an enter key press.
     */
    private boolean isControlCode(int code) {
        return code == Keyboard.KEYCODE_DELETE || code == Keyboard.KEYCODE_CANCEL ||
                code == -101 || code == Keyboard.KEYCODE_MODE_CHANGE ||
                code == Keyboard.KEYCODE_SHIFT || code == 10;
    }

    private boolean isDigitCode(int code) {
        return digitCodes != null && digitCodes.containsKey(code);
    }

    private boolean isSymbolCode(int code) {
        return symbolCodes != null && symbolCodes.containsKey(code);
    }

    private void recordKeyPress(int code, long when) {
        lastKeyCode = code;
        lastKeyTime = when;
    }

    /**
     * For example, with a space before the cursor prevCode is 0x20, so a relative key of the
     * current layout turns relative mode on. After a code found in neither set, it does not.
     */
    private boolean isRelativeKeyAllowed(int code) {
        int prevCode = getPreviousCharCode();
        return currentKeyboard.isRelativeKey(code) &&
                (prevCode == 0x00000020 || isDigitCode(prevCode) || isSymbolCode(prevCode));
    }

    private boolean isNonRelativeKey(int code) {
        return !currentKeyboard.isRelativeKey(code);
    }

    /**
     * Returns the char before the cursor as an int, or -1 when the editor returns nothing. Only
     * one UTF-16 unit is read.
     */
    private int getPreviousCharCode() {
        InputConnection ic = getCurrentInputConnection();
        CharSequence charSequence = ic.getTextBeforeCursor(1, 0);
        if (charSequence == null || charSequence.length() <= 0) return -1;
        return charSequence.charAt(charSequence.length() - 1);
    }

    /**
     * The buffer is cleared after committing so the same text is not committed twice, and
     * suggestions are refreshed to match.
     */
    private void commitComposing(InputConnection ic) {
        if (composingText.length() > 0) {
            ic.commitText(composingText, composingText.length());
            composingText.setLength(0);
            updateSuggestions();
        }
    }

    /**
     * Only touches shift while qwerty1200Keyboard is on screen. A non-zero getCursorCapsMode
     * result shifts the view; for a TYPE_NULL editor the query is skipped and caps stays 0.
     */
    private void updateAutoCaps(EditorInfo attr) {
        if (attr == null || keyboardView == null) return;
        Keyboard current = keyboardView.getKeyboard();
        if (qwerty1200Keyboard != current) return;

        int caps = 0;
        EditorInfo editorInfo = getCurrentInputEditorInfo();
        if (editorInfo != null && editorInfo.inputType != InputType.TYPE_NULL) {
            InputConnection ic = getCurrentInputConnection();
            caps = ic.getCursorCapsMode(attr.inputType);
        }
        keyboardView.setShifted(autoCapitalize || caps != 0);
    }

    /**
     * Sends a down event and an up event straight to the editor, bypassing the composition.
     */
    private void sendKeyPress(int keyCode) {
        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * Newline (10) becomes an enter key press so the editor can run its action. ASCII digits
     * become digit key events; for example, '7' (55) gives KEYCODE_0 + 7. Every other code is
     * committed as a single char.
     */
    private void commitKeyCode(int primaryCode) {
        switch (primaryCode) {
            case 10:
                sendKeyPress(KeyEvent.KEYCODE_ENTER);
                break;
            default:
                if (primaryCode >= '0' && primaryCode <= '9') {
                    sendKeyPress(KeyEvent.KEYCODE_0 + primaryCode - '0');
                } else {
                    getCurrentInputConnection().commitText(String.valueOf((char) primaryCode), 1);
                }
                break;
        }
    }

    /**
     * Outside completions mode, the only suggestion is the composing text itself. In completions
     * mode, the list from onDisplayCompletions is left alone.
     */
    private void updateSuggestions() {
        if (!completionsMode) {
            if (composingText.length() > 0) {
                ArrayList<String> list = new ArrayList<String>();
                list.add(composingText.toString());
                setSuggestions(list, true, true);
            } else {
                setSuggestions(null, false, false);
            }
        }
    }

    /**
     * Edits the composition when there is one. With more than one char it shortens the text; with
     * exactly one it clears it and commits an empty string to end the composing region. With none,
     * a real delete key is sent to the editor.
     */
    private void handleBackspace() {
        boolean shouldUpdate = false;
        final int length = composingText.length();
        if (length > 1) {
            composingText.delete(length - 1, length);
            getCurrentInputConnection().setComposingText(composingText, 1);
            shouldUpdate = true;
        } else if (length > 0) {
            composingText.setLength(0);
            getCurrentInputConnection().commitText("", 0);
            shouldUpdate = true;
        } else {
            sendKeyPress(KeyEvent.KEYCODE_DEL);
        }
        if (shouldUpdate) {
            updateSuggestions();
        }
        updateAutoCaps(getCurrentInputEditorInfo());
    }

    /**
     * Shift only switches between the two symbol layouts; on any other layout the key does nothing
     * here.
     */
    private void toggleShift() {
        if (keyboardView != null) {
            Keyboard current = keyboardView.getKeyboard();
            if (current == symbolsKeyboard) {
                symbolsKeyboard.setShifted(true);
                showKeyboard(symbolsShiftKeyboard);
                symbolsShiftKeyboard.setShifted(true);
            } else if (current == symbolsShiftKeyboard) {
                symbolsShiftKeyboard.setShifted(false);
                showKeyboard(symbolsKeyboard);
                symbolsKeyboard.setShifted(false);
            }
        }
    }

    /**
     * Uppercases the code when the view is shown and shifted, then composes or commits it. If the
     * resulting code is a layout base code, the view switches to that layout and shift is cleared;
     * for example, typing 0x1208 shows qwerty1208Keyboard.
     */
    private void handleCharacter(int primaryCode, int[] keyCodes) {
        int code = primaryCode;
        if (isInputViewShown() && keyboardView.isShifted()) {
            code = Character.toUpperCase(code);
        }
        if (composingEnabled) {
            composingText.append((char)code);
            getCurrentInputConnection().setComposingText(composingText, 1);
            updateAutoCaps(getCurrentInputEditorInfo());
            updateSuggestions();
        } else {
            getCurrentInputConnection().commitText(String.valueOf((char)code), 1);
        }
        if (isKeyboardSwitchCode(code)) resetShiftAfterKey(code);
    }

    /**
     * Matches exactly the 37 base codes registered in onInitializeInterface, without any relative
     * key codes.
     */
    private boolean isKeyboardSwitchCode(int code) {
        return code == 0x000012a8 || code == 0x000012a0 || code == 0x000012b8 || code == 0x000012c8 ||
                code == 0x000012d0 || code == 0x000012d8 || code == 0x000012e0 || code == 0x000012e8 ||
                code == 0x000012f0 || code == 0x000012f8 || code == 0x00001200 || code == 0x00001208 ||
                code == 0x00001210 || code == 0x00001218 || code == 0x00001220 || code == 0x00001228 ||
                code == 0x00001230 || code == 0x00001238 || code == 0x00001240 || code == 0x00001250 ||
                code == 0x00001260 || code == 0x00001268 || code == 0x00001270 || code == 0x00001278 ||
                code == 0x00001280 || code == 0x00001290 || code == 0x00001298 || code == 0x00001300 ||
                code == 0x00001308 || code == 0x00001318 || code == 0x00001320 || code == 0x00001328 ||
                code == 0x00001330 || code == 0x00001338 || code == 0x00001340 || code == 0x00001348 ||
                code == 0x00001350;
    }

    /**
     * showKeyboard updates currentKeyboard first, so setShifted acts on the newly shown layout.
     */
    private void resetShiftAfterKey(int code) {
        if (keyboardByCode != null && keyboardByCode.containsKey(code)) {
            showKeyboard(keyboardByCode.get(code));
        }
        currentKeyboard.setShifted(false);
    }

    /**
     * Commits the composition before hiding so it is not lost. keyboardView must exist when this
     * runs.
     */
    private void hideKeyboard() {
        commitComposing(getCurrentInputConnection());
        requestHideSelf(0);
        keyboardView.closing();
    }

    /**
     * Token of the input method's window dialog, which InputMethodManager uses to identify this
     * input method. It is null when the dialog or its window is not there.
     */
    private IBinder findWindowToken() {
        Dialog dialog = getWindow();
        if (dialog == null) return null;
        Window window = dialog.getWindow();
        if (window == null) return null;
        return window.getAttributes().token;
    }

    /**
     * The false argument lets the switch go to any enabled input method, not only the subtypes of
     * this one.
     */
    private void cycleInputMethod() {
        inputMethodManager.switchToNextInputMethod(findWindowToken(), false);
    }

    private String getWordSeparators() {
        return wordSeparators;
    }

    /**
     * The one place that changes the visible layout. It shows or hides the language switch key
     * depending on whether the system offers switching, sets the view, keeps currentKeyboard in
     * step and reapplies the editor's imeOptions. It does nothing while the manager, layout or
     * view is missing, so currentKeyboard keeps its old value.
     */
    private void showKeyboard(CustomKeyboard keyboard) {
        if (inputMethodManager == null || keyboard == null || keyboardView == null) return;
        boolean shouldOfferSwitch = inputMethodManager
                .shouldOfferSwitchingToNextInputMethod(findWindowToken());
        keyboard.setLanguageSwitchKeyVisibility(shouldOfferSwitch);
        keyboardView.setKeyboard(keyboard);
        this.currentKeyboard = keyboard;
        EditorInfo editorInfo = getCurrentInputEditorInfo();
        if (editorInfo != null) {
            currentKeyboard.setImeOptions(getResources(), editorInfo.imeOptions);
        }
    }

    /**
     * Turns a hardware key into a character using the tracked shift and alt state, then feeds it
     * to onKey like a soft key. Returns false when the key yields no character or there is no
     * editor connection, so onKeyDown passes it on.
     */
    private boolean handleHardwareKey(int keyCode, KeyEvent event) {
        metaState = MetaKeyKeyListener.handleKeyDown(metaState, keyCode, event);
        int c = event.getUnicodeChar(MetaKeyKeyListener.getMetaState(metaState));
        // adjustMetaAfterKeypress releases one-shot modifiers once they have applied to this
        // character.
        metaState = MetaKeyKeyListener.adjustMetaAfterKeypress(metaState);
        InputConnection ic = this.getCurrentInputConnection();
        if (c == 0 || ic == null) return false;

        // Dead keys report the accent with COMBINING_ACCENT set; the mask keeps just the accent
        // character.
        if ((c&KeyCharacterMap.COMBINING_ACCENT) != 0) {
            c = c&KeyCharacterMap.COMBINING_ACCENT_MASK;
        }

        // If the last composed char and this one combine, the pair is replaced by the combined
        // char, as when an accent is followed by a letter.
        if (composingText.length() > 0) {
            char accent = composingText.charAt(composingText.length() - 1);
            int composed = KeyEvent.getDeadChar(accent, c);
            if (composed != 0) {
                c = composed;
                composingText.setLength(composingText.length() - 1);
            }
        }

        onKey(c, null);
        return true;
    }

    /**
     * The code is cast to char, so only its low 16 bits are compared with the separator string.
     */
    public boolean isWordSeparator(int code) {
        return getWordSeparators().contains(String.valueOf((char)code));
    }

    public void pickDefaultCandidate() {
        pickSuggestionManually(0);
    }

    /**
     * Commits the completion at index when in completions mode and the index lies inside the
     * stored array. In every other case it falls back to committing the composition.
     */
    public void pickSuggestionManually(int index) {
        if (completionsMode && completions != null &&
                index >= 0 && index < completions.length) {
            CompletionInfo ci = completions[index];
            getCurrentInputConnection().commitCompletion(ci);
            if (candidateView != null) candidateView.clear();
            updateAutoCaps(getCurrentInputEditorInfo());
        } else if (composingText.length() > 0) {
            commitComposing(getCurrentInputConnection());
        }
    }

    /**
     * Shows the candidates area for a non-empty list or while the extract view is visible, but
     * never hides it; hiding happens only in onFinishInput.
     */
    public void setSuggestions(List<String> suggestions, boolean completions, boolean typedWordValid) {
        if (suggestions != null && suggestions.size() > 0) {
            setCandidatesViewShown(true);
        } else if (isExtractViewShown()) {
            setCandidatesViewShown(true);
        }
        if (candidateView != null) {
            candidateView.setSuggestions(suggestions, completions, typedWordValid);
        }
    }
}
