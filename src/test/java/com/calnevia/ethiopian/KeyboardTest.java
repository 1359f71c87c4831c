/*
 * Drives the real input method service through TypingExample and checks the editor's text and the
 * keyboard's top row after taps, swipes and hardware keys. Key events that reach the editor are
 * recorded by a listener. System calls the service makes, such as hiding itself or switching input
 * method, are counted by SystemCalls, which is swapped in by reflection.
 */
package com.calnevia.ethiopian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ImeTracker;
import android.widget.EditText;

import com.android.internal.infra.AndroidFuture;
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperationsRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest
{
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;
    /**
     * JUnit makes a new instance for each test, so every test gets its own host, service and event
     * list.
     */
    private final TypingExample host = new TypingExample();
    private final List<Integer> keyEvents = new ArrayList<Integer>();

    private void start(int inputType, int imeOptions) {
        host.start(inputType, imeOptions);
        // Returning false lets the editor still handle each key; only ACTION_DOWN is recorded, so
        // one press counts once. An editor later given by host.field has no listener.
        host.editText.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) keyEvents.add(keyCode);
            return false;
        });
    }

    private void tap(String labels) {
        // Labels are split on single spaces, so "123" is one key while "ለ ሉ" is two.
        for (String label : labels.split(" ")) host.tap(label);
    }

    private String text() {
        return host.editText.getText().toString();
    }

    /** The system's side of the service's privileged calls: what it was asked, and whether it offers switching. */
    private static class SystemCalls extends IInputMethodPrivilegedOperations.Default
    {
        boolean offerSwitching;
        int hides, switches;

        @Override public void hideMySoftInput(ImeTracker.Token token, int flags, int reason, AndroidFuture future) {
            hides++;
            // Each override completes the future it is given, so the service, waiting on that
            // future, gets its answer.
            future.complete(null);
        }

        @Override public void switchToNextInputMethod(boolean onlyCurrentIme, AndroidFuture future) {
            switches++;
            future.complete(true);
        }

        @Override public void shouldOfferSwitchingToNextInputMethod(AndroidFuture future) {
            future.complete(offerSwitching);
        }
    }

    /**
     * Must run after start(). It swaps the binder inside the service's mPrivOps for a SystemCalls,
     * and registers those ops under the window's token so that calls looked up by token also reach
     * it.
     */
    private SystemCalls system() throws ReflectiveOperationException {
        java.lang.reflect.Field field = android.inputmethodservice.InputMethodService.class.getDeclaredField("mPrivOps");
        field.setAccessible(true);
        InputMethodPrivilegedOperations ops = (InputMethodPrivilegedOperations)field.get(host.service);
        SystemCalls system = new SystemCalls();
        ops.set(system);
        InputMethodPrivilegedOperationsRegistry.put(host.service.getWindow().getWindow().getAttributes().token, ops);
        return system;
    }

    @Test
    public void consonantKeyCommitsItAndShowsItsLayout() {
        start(TEXT, 0);
        assertEquals("ሁሂሃሄህሆሇ", host.layout());
        tap("ለ");
        assertEquals("ለ", text());
        assertEquals("ሉሊላሌልሎሏ", host.layout());
    }

    @Test
    public void relativeKeyReplacesTheConsonantBeforeIt() {
        start(TEXT, 0);
        // ለ commits ለ, ሉ and then ሊ each replace it, ቀ appends, and ቋ replaces ቀ, leaving ሊቋ.
        tap("ለ ሉ ሊ ቀ ቋ");
        assertEquals("ሊቋ", text());
    }

    @Test
    public void relativeKeysAfterSpaceDigitOrSymbolAreSwallowedUntilAConsonant() {
        start(TEXT, 0);
        // After the space, ሉ and ሊ type nothing; ለ then starts a consonant and ሉ replaces it.
        tap("ለ ␣ ሉ ሊ ለ ሉ");
        assertEquals("ለ ሉ", text());
        // On the symbol layout 1 types, and ሀ goes back to the letters without typing, so the ሁ
        // after it is swallowed. The same happens after !. The last ሀ does type, and ሁ replaces
        // it.
        tap("123 1 ሀ ሁ 123 ! ሀ ሁ ሀ ሁ");
        assertEquals("ለ ሉ1!ሁ", text());
    }

    @Test
    public void deleteAndSwipeLeftDeleteButNotRightAfterARelativeKey() throws InterruptedException {
        start(TEXT, 0);
        // The first ⌫ deletes ለ; the ⌫ right after the relative ሉ deletes nothing.
        tap("ለ ⌫ ለ ሉ ⌫");
        assertEquals("ሉ", text());
        // After 801 ms the delete no longer counts as right after the relative key.
        Thread.sleep(801);
        tap("⌫");
        assertEquals("", text());
        tap("ለ ␣");
        // The swipe runs from width-10 leftward to x = 10 and deletes only the space after ለ.
        host.swipe(host.keyboardView.getWidth() - 10, 100, 20 - host.keyboardView.getWidth(), 0);
        assertEquals("ለ", text());
    }

    @Test
    public void modeChangeShowsSymbolsAndShiftSwapsThem() {
        start(TEXT, 0);
        tap("123");
        assertEquals("1234567890", host.layout());
        tap("⇧");
        assertEquals("\"#$%&'()*+", host.layout());
        // ~ is typed on the shifted symbols, and ⇧ brings back the digits. Then 1, ፩ and ፡ type,
        // and ሀ returns to the first layout without typing anything.
        tap("~ ⇧ 1 ፩ ፡ ሀ");
        assertEquals("ሁሂሃሄህሆሇ", host.layout());
        assertEquals("~1፩፡", text());
        // Only the digit 1 reaches the editor as a key event; ~, ፩ and ፡ arrive as text.
        assertEquals(List.of(KeyEvent.KEYCODE_1), keyEvents);
    }

    @Test
    public void enterSendsEnterAndShowsTheEditorsAction() {
        start(TEXT, EditorInfo.IME_ACTION_SEARCH);
        // IME_ACTION_SEARCH labelled the Enter key "Search", and its tap still sends
        // KEYCODE_ENTER.
        tap("Search");
        assertEquals(List.of(KeyEvent.KEYCODE_ENTER), keyEvents);
    }

    @Test
    public void movingTheCursorShowsTheLayoutOfTheCharacterBeforeIt() {
        start(TEXT, 0);
        tap("ለ ቀ");
        // Putting the cursor between ለ and ቀ shows ለ's relatives once idle() has reported the
        // move.
        host.editText.setSelection(1);
        host.idle();
        assertEquals("ሉሊላሌልሎሏ", host.layout());
    }

    @Test
    public void swipeDownCancelAndBackAskTheSystemToHide() throws ReflectiveOperationException {
        start(TEXT, 0);
        SystemCalls system = system();
        // A swipe down from y = 10 across all but 20 px of the keyboard, then ✕ on the symbol
        // layout, each ask to hide once; Back makes the third.
        host.swipe(100, 10, 0, host.keyboardView.getHeight() - 20);
        tap("123 ✕");
        assertEquals(2, system.hides);
        host.press(KeyEvent.KEYCODE_BACK, 0);
        assertEquals(3, system.hides);
    }

    @Test
    public void languageSwitchKeyShowsOnlyWhenOfferedAndSwitches() throws ReflectiveOperationException {
        start(TEXT, 0);
        SystemCalls system = system();
        // While switching is not offered, 🌐 has width 0 and 123 takes its room, here twice the
        // width of ⌫.
        assertEquals(0, host.key("🌐").width);
        assertEquals(2*host.key("⌫").width, host.key("123").width);
        system.offerSwitching = true;
        tap("ለ 🌐");
        // After the offer and the tap on ለ, 123 is back to ⌫'s width, and the tap on 🌐 asks for
        // one switch.
        assertEquals(host.key("⌫").width, host.key("123").width);
        assertEquals(1, system.switches);
    }

    /**
     * The landscape qualifier is what makes onEvaluateFullscreenMode return true for a plain text
     * field here.
     */
    @Test
    @Config(qualifiers = "land")
    public void fullscreenAutoCompleteTakesCompletionsAndSwipeRightCommitsTheFirst() {
        start(TEXT, 0);
        // text() now reads this editor, because field() replaces host.editText; committing a
        // completion appends it.
        host.field(new EditText(host.activity) {
            @Override public void onCommitCompletion(CompletionInfo completion) {
                append(completion.getText());
            }
        }, TEXT|InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE, 0);
        host.service.onDisplayCompletions(new CompletionInfo[] {new CompletionInfo(1, 0, "ሰላም")});
        // A swipe right from x = 10 to width-10 commits the one completion given.
        host.swipe(10, 100, host.keyboardView.getWidth() - 20, 0);
        assertEquals("ሰላም", text());
        assertTrue(host.service.onEvaluateFullscreenMode());
        // IME_FLAG_NO_EXTRACT_UI turns fullscreen off even in landscape.
        host.field(new EditText(host.activity), TEXT, EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        assertFalse(host.service.onEvaluateFullscreenMode());
    }

    @Test
    public void altSpaceTypesAndroid() {
        start(TEXT, 0);
        host.press(KeyEvent.KEYCODE_SPACE, KeyEvent.META_ALT_ON);
        assertEquals("android", text());
    }

    @Test
    public void everyNewFieldStartsOnTheFirstLayout() {
        start(TEXT, 0);
        tap("ለ");
        // A new editor shows the first layout again, even though ለ's relatives were showing.
        host.field(new EditText(host.activity), TEXT, 0);
        assertEquals("ሁሂሃሄህሆሇ", host.layout());
    }
}
