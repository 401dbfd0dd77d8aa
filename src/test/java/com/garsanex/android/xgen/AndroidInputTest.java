/*
 * Robolectric tests that drive AndroidInput's text-entry dialogs the way the engine does, and
 * check which engine callbacks follow by reading the EngineLog record. Each test builds an
 * activity, creates an XGenEngineStarter on it and marks the log. After each step it idles the
 * main looper, so work posted to it has run before the next step.
 */
package com.garsanex.android.xgen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import testsupport.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidInputTest {
    /**
     * Keeps only the AndroidInput calls, in their order, so that calls recorded by the starter or
     * other classes cannot break the equality checks.
     */
    private static List<String> inputCalls(EngineLog log) {
        List<String> calls = new ArrayList<>();
        for (String call : log.calls()) {
            if (call.startsWith("AndroidInput.")) calls.add(call);
        }
        return calls;
    }

    @Test
    public void typedTextPassesTheEngineFilterAndIsAnsweredOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new XGenEngineStarter(activity, "key");
        EngineLog log = EngineLog.mark();

        AndroidInput.inputValue("Name", "", 0, 0, true);
        // Runs the work queued on the main looper, so the dialog is showing before
        // getLatestAlertDialog fetches it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText text = (EditText) shadowOf(dialog).getView();
        text.setText("a1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The engine stand-in accepts no character, so the confirmed text is empty.
        List<String> expected = new ArrayList<>();
        // 97 and 49 are the character codes of 'a' and '1': each typed character goes through
        // checkInputFilter on its own, in typing order, before the single onInputValue with code 1
        // and the filtered text.
        expected.add("AndroidInput.checkInputFilter(97)");
        expected.add("AndroidInput.checkInputFilter(49)");
        expected.add("AndroidInput.onInputValue(1, )");
        assertEquals(expected, inputCalls(log));
    }

    @Test
    public void buttonlessDialogAnswersOnDoneAndOnceWhenTheEngineClosesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new XGenEngineStarter(activity, "key");
        EngineLog log = EngineLog.mark();

        // With the last argument false and no positive button to press, the Done action of the
        // keyboard is what confirms "Bob" and yields onInputValue(1, Bob).
        AndroidInput.inputValue2("Name", "Bob", 10, 2, false);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        // A second dialog that dismissFromNative closes is answered with code 0 and empty text,
        // and only once: the expected list holds exactly two calls.
        AndroidInput.inputValue2("Name", "", 10, 0, false);
        shadowOf(Looper.getMainLooper()).idle();
        AndroidInput.dismissFromNative();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> expected = new ArrayList<>();
        expected.add("AndroidInput.onInputValue(1, Bob)");
        expected.add("AndroidInput.onInputValue(0, )");
        assertEquals(expected, inputCalls(log));
    }
}
