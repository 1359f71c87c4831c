/*
 * The setup order matters: an activity, then the service and its InputMethodImpl, then the editor,
 * bound and started on that InputMethodImpl. Only then does the window get a token and show, and
 * the CustomKeyboardView is found in it. tap, swipe and press feed events straight to the view or
 * service. idle() runs the main looper and reports selection changes, and that is what keeps the
 * service in step with the editor.
 */
package com.calnevia.ethiopian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.calnevia.ethiopian.manager.CustomInputMethodService;
import com.calnevia.ethiopian.softkeyboard.CustomKeyboardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host's part for the keyboard, as the system would: an editor in an activity, the
 * service bound and started on the editor's InputConnection, its window shown, the editor's
 * selection reported back, and taps on the keys. The tests use it too. Run it with
 * mvn -q test -Dtest=TypingExample -Dkeys="ለ ሉ".
 */
@RunWith(RobolectricTestRunner.class)
public class TypingExample
{
    public Activity activity;
    public EditText editText;
    public CustomInputMethodService service;
    private InputMethodService.InputMethodImpl inputMethod;
    public CustomKeyboardView keyboardView;
    /**
     * The last selection reported to the service; idle() compares against it so that
     * onUpdateSelection gets both old and new values, and only when they differ.
     */
    private int selectionStart, selectionEnd;

    @Test
    public void type() {
        start(InputType.TYPE_CLASS_TEXT, 0);
        // Prints the intent the keyboard started while showing, or null.
        System.out.println("opened: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        System.out.println("keyboard: " + layout());
        // Empty or missing keys give one empty string, which is skipped.
        for (String label : System.getProperty("keys", "").trim().split("\\s+")) {
            if (label.isEmpty()) continue;
            tap(label);
            System.out.println(label + ": \"" + editText.getText() + "\"  keyboard: " + layout());
        }
    }

    public void start(int inputType, int imeOptions) {
        activity = Robolectric.setupActivity(Activity.class);
        service = Robolectric.setupService(CustomInputMethodService.class);
        // The InputMethodImpl is needed before field(), which binds and starts input through it.
        inputMethod = (InputMethodService.InputMethodImpl)service.onCreateInputMethodInterface();
        field(new EditText(activity), inputType, imeOptions);
        try {
            // What attachToken does, less the display area that Robolectric lacks.
            java.lang.reflect.Method setToken = service.getWindow().getClass()
                    .getDeclaredMethod("setToken", IBinder.class);
            setToken.setAccessible(true);
            setToken.invoke(service.getWindow(), new Binder());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        service.showWindow(true);
        // Searches the window's views depth first; the result is null if none is a
        // CustomKeyboardView.
        keyboardView = find(service.getWindow().getWindow().getDecorView());
        idle();
    }

    /** Focuses a new editor and starts input on it. */
    public void field(EditText field, int inputType, int imeOptions) {
        editText = field;
        editText.setInputType(inputType);
        editText.setImeOptions(imeOptions);
        activity.setContentView(editText);
        editText.requestFocus();
        // Tells the activity's view root that its window has focus, as it would have when shown.
        editText.getViewRootImpl().windowFocusChanged(true);
        EditorInfo editorInfo = new EditorInfo();
        InputConnection ic = editText.onCreateInputConnection(editorInfo);
        // keyboardView is still null only during start's own call, so input is bound once; later
        // editors just start input on the same binding.
        if (keyboardView == null) inputMethod.bindInput(new InputBinding(ic, null, 0, 0));
        inputMethod.startInput(ic, editorInfo);
        // Recording the selection now keeps the first idle() from reporting a move that never
        // happened.
        selectionStart = selectionEnd = editText.getSelectionStart();
        idle();
    }

    public Keyboard.Key key(String label) {
        for (Keyboard.Key key : keyboardView.getKeyboard().getKeys()) {
            // Keys with no label are skipped; contentEquals compares the label's characters, and
            // the first match wins.
            if (key.label != null && label.contentEquals(key.label)) return key;
        }
        throw new IllegalArgumentException("no key " + label + " on " + layout());
    }

    /** Taps the key with the given label on the keyboard shown. */
    public void tap(String label) {
        Keyboard.Key key = key(label);
        // A tap is a swipe of zero length at the key's centre; a key at x 0 with width 100 is
        // touched at x 50.
        swipe(key.x + key.width/2, key.y + key.height/2, 0, 0);
    }

    /** A touch from (x, y) that moves by (dx, dy) in 30 ms. */
    public void swipe(int x, int y, int dx, int dy) {
        long now = SystemClock.uptimeMillis();
        keyboardView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 3; step++) {
            // Events come at 10, 20 and 30 ms, with the last one an UP, each a third further on.
            // Integer division gives dx -300 the offsets -100, -200 and -300.
            keyboardView.onTouchEvent(MotionEvent.obtain(now, now + 10*step,
                    step < 3 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x + dx*step/3, y + dy*step/3, 0));
        }
        idle();
    }

    /** A hardware key, down and up, as the system hands it to the input method. */
    public void press(int keyCode, int metaState) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // The service is both the target and the callback, so its onKeyDown and onKeyUp see
            // the pair just as a hardware key would deliver it.
            new KeyEvent(0, 0, action, keyCode, 0, metaState)
                    .dispatch(service, service.getKeyDispatcherState(), service);
        }
        idle();
    }

    /** Runs what the editor has queued, then reports a moved selection to the service. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        int start = editText.getSelectionStart(), end = editText.getSelectionEnd();
        // Nothing is reported until the keyboard view exists. The composing span is given as -1,
        // -1, meaning none.
        if (keyboardView != null && (start != selectionStart || end != selectionEnd)) {
            service.onUpdateSelection(selectionStart, selectionEnd, start, end, -1, -1);
            selectionStart = start;
            selectionEnd = end;
        }
    }

    /** The top row of the keyboard shown. */
    public String layout() {
        StringBuilder row = new StringBuilder();
        for (Keyboard.Key key : keyboardView.getKeyboard().getKeys()) {
            // The top row is taken to be the keys at y 0, read in the keyboard's key order.
            if (key.y == 0) row.append(key.label);
        }
        return row.toString();
    }

    private static CustomKeyboardView find(View view) {
        if (view instanceof CustomKeyboardView) return (CustomKeyboardView)view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
            CustomKeyboardView found = find(((ViewGroup)view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
