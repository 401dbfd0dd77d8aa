/*
 * Collects one line of text from the user for native code, using an AlertDialog that holds an
 * EditText and is built on the UI thread from XGenEngineStarter's activity. inputValue uses Ok and
 * Cancel buttons. inputValue2 uses a full-width dialog at the bottom of the screen, closed by the
 * keyboard's Done or Enter action, the back key, or dismissFromNative. Both report through
 * onInputValue: code 1 with the text on confirmation, or code 0 with "" otherwise. An
 * AtomicBoolean for each dialog allows only one report per dialog. isKeyboardShown and
 * activeAlertWindow are static state shared by the keyboard helpers and the inputValue2 dialog.
 */
package com.garsanex.android.xgen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

public class AndroidInput {
	/**
	 * Tracks only this class's own toggling, so showKeyboard and hideKeyboard each act at most
	 * once in a row; inputValue2 resets it to false and its focus listener sets it to true.
	 */
	private static boolean isKeyboardShown;
	/**
	 * Set only by inputValue2; inputValue dialogs are never stored here, so dismiss cannot close
	 * them.
	 */
	private static AlertDialog activeAlertWindow;
	
	/**
	 * Receives 1 with the entered text on confirmation, and 0 with an empty string for any other
	 * ending.
	 */
	private static native void onInputValue(int code, String value);
	/**
	 * Called by blockedLettersFilter once for each typed or pasted character; true keeps that
	 * character.
	 */
	public static native boolean checkInputFilter(char c);

	/** A dialog answers once: whichever of its listeners comes first. */
	private static void answer(AtomicBoolean answered, int code, String value) {
		// Example: pressing Done reports 1 with the text, then dismiss() fires onDismiss, whose
		// answer call with 0 finds the flag already set and does nothing.
		if (answered.compareAndSet(false, true)) {
			onInputValue(code, value);
		}
	}
	
	public static void showKeyboard() {
		if (!isKeyboardShown) {
			InputMethodManager imm = (InputMethodManager)XGenEngineStarter.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			// toggleSoftInput flips the keyboard state, so the guard matters: a second call while
			// the keyboard is shown would hide it instead.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
			isKeyboardShown = true;
		}
	}
	
	public static void hideKeyboard(){
		if(isKeyboardShown) {
			InputMethodManager imm = (InputMethodManager)XGenEngineStarter.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
			isKeyboardShown = false;
		}
	}
	
	/**
	 * Posts dismiss to the UI thread so callers on other threads can close the dialog; with no
	 * activity, nothing happens.
	 */
	public static void dismissFromNative() {
		Activity activity = XGenEngineStarter.getActivity();
		if (activity == null) {
			return;
		}
		
		activity.runOnUiThread(new Runnable() {
	        @Override
			public void run() {
	        	dismiss();
	        }
		});
	}
	
	/**
	 * Closing activeAlertWindow fires its OnDismissListener, which reports 0 unless the dialog has
	 * already answered; the field is cleared both here and in that listener.
	 */
	public static void dismiss(){
		hideKeyboard();
		if(activeAlertWindow != null) {
			activeAlertWindow.dismiss();
			activeAlertWindow = null;
		}
	}

	/**
	 * alertWindow must be set before any back key reaches the view, because onKeyPreIme dismisses
	 * it without a null check; inputValue2 assigns it right after create().
	 */
	public static class CustomEditText extends EditText {
		public AlertDialog alertWindow;
		public CustomEditText(Activity context){
			super(context);
		}
		
		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event) {
			// Acts only on key release, so one back press dismisses once; returning false lets the
			// event continue on to the IME and the view.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			    this.clearFocus();
			    alertWindow.dismiss();
			}
			super.onKeyPreIme(keyCode, event);
	        return false;
	    }
	}

	// Keeps only the characters accepted by the native filter
	private static InputFilter blockedLettersFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			CharSequence temp = null;
			if(source != null)
			{
				// A new sequence is always returned, even when every character passes, so the
				// typed range is replaced and any spans on source are lost. Example: "a1b" becomes
				// "ab" if checkInputFilter rejects digits.
				StringBuilder ret = new StringBuilder();
				for (int i = start; i < end; i++) {
					char ch = source.charAt(i);
					if(checkInputFilter(ch)) {
						ret.append(ch);
					}
				}
				return ret;
			}
			// Under the InputFilter contract, null means the input is kept unchanged.
			return temp;
		}
	};
	
    /**
     * Returns at once; the dialog is built on the UI thread and the answer arrives later through
     * onInputValue. inputType 0 keeps the EditText default, 1 capitalizes sentences, 2 capitalizes
     * words, and any other value acts like 0. A maxLength of 0 or less means no length cap.
     */
    public static void inputValue2(final String title, final String defaultValue, final int maxLength, final int inputType, final boolean blockedLetters){
    	try{
	    	final Activity activity = XGenEngineStarter.getActivity();

	    	activity.runOnUiThread(new Runnable() {
		        @Override
				public void run() {
			        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
					alert.setTitle(title);
			    	final CustomEditText text = new CustomEditText(activity);
			    	final AlertDialog aw;
			    	final AtomicBoolean answered = new AtomicBoolean(false);

			    	text.setText(defaultValue, TextView.BufferType.EDITABLE);
			    	text.setMaxLines(1);
			    	text.setSingleLine();
			    	text.setGravity(Gravity.CENTER);
			    	switch (inputType){
			    	case 0:
			    		break;
			    	case 1:
			    		text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			    		break;
			    	case 2:
				    	text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			    		break;
			    	}

			    	// The Done action, plus flags that keep the keyboard from taking over the full
			    	// screen, is OR-ed onto the existing options rather than replacing them.
			    	int actionID = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
			    	text.setImeOptions(text.getImeOptions() | actionID);

			    	if(blockedLetters){
			    		if (maxLength > 0){
			    			// Filters run in array order, so the length limit counts only
			    			// characters kept by blockedLettersFilter. Example: with maxLength 3, "a1b2c" keeps
			    			// "abc".
			    			text.setFilters(new InputFilter[] {blockedLettersFilter, new LengthFilter(maxLength)});
			    		}else{
			    			text.setFilters(new InputFilter[] {blockedLettersFilter});
			    		}
				    }else{
				    	if (maxLength > 0){
				    		text.setFilters(new InputFilter[] {new LengthFilter(maxLength)});
				    	}
			    	}

			    	alert.setView(text);
			    	int sdk = Build.VERSION.SDK_INT;

			    	// Every dismissal, including dismiss() after Done, ends here; the cancel
			    	// listener repeats the same cleanup for a back press or an outside tap.
			    	alert.setOnDismissListener(new OnDismissListener() {
			    		@Override
			    		public void onDismiss(DialogInterface dialog) {
			    			text.clearFocus();
				    		hideKeyboard();
				    		activeAlertWindow = null;
			    			answer(answered, 0,"");
			    		}
			    	});

			    	alert.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							text.clearFocus();
				    		hideKeyboard();
				    		activeAlertWindow = null;
			    			answer(answered, 0,"");
						}
					});

			    	aw = alert.create();
			    	// getWindow is available once create() has run, so gravity can be set before
			    	// show.
			    	aw.getWindow().setGravity(Gravity.BOTTOM);
			    	text.alertWindow = aw;

			    	// Both this field and text.alertWindow must be set before show, so the back
			    	// key and dismiss() can close this dialog.
			    	activeAlertWindow = aw;
			    	text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			    		@Override
			    		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    			boolean result = false;
			    			// event is null for soft-keyboard actions, hence the null check. Any
			    			// other action still closes the dialog without confirming, and
			    			// onDismiss then reports 0.
			    			if(actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
			    				answer(answered, 1,text.getText().toString());
			    				result = true;
				            }						

			    			text.clearFocus();
				    		dismiss();
			    			return result;
			    		}
			    	});
			    
			    	aw.show();

			    	DisplayMetrics displaymetrics = activity.getResources().getDisplayMetrics();
			    	float width = displaymetrics.widthPixels;
			    
			    	LayoutParams lp = new WindowManager.LayoutParams();
			    	// Copying the current attributes after show and changing only the width
			    	// stretches the dialog across the full display while keeping its other window
			    	// settings.
			    	lp.copyFrom(aw.getWindow().getAttributes());
			    	lp.width = (int)width;
			    	aw.getWindow().setAttributes(lp);
			    
			    	// Reset so that showKeyboard in the older-SDK branch is not skipped because of
			    	// a value left over from an earlier dialog.
			    	isKeyboardShown = false;
			    	// From API level S, the keyboard is requested through the window's soft input
			    	// mode when the field gains focus, instead of by toggling it.
			    	if(sdk >= Build.VERSION_CODES.S){
			    		text.setOnFocusChangeListener(new OnFocusChangeListener() {
							
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if (activeAlertWindow != null){
									if(hasFocus){
										isKeyboardShown = true;
										activeAlertWindow.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
									}
								}
							}
						});
			    		text.requestFocus();
			    	}else{
			    		if (text.requestFocus()){
					    	// Posted so that showKeyboard runs in a later pass of the UI thread's
					    	// queue rather than in the middle of dialog setup.
					    	text.postDelayed(new Runnable() {
						        @Override
						        public void run() {
						            showKeyboard();
						        }
					    	}, 1);
			    		}
			    	}
		        }
	    	});
    	} catch(Exception e){
    		// Only exceptions thrown before posting are caught here, such as a null activity;
    		// failures inside run() happen on the UI thread, outside this try.
    		e.printStackTrace();
    	}
    }
    
    /**
     * Uses the same text setup and filters as inputValue2, but keeps the dialog's default
     * placement, has Ok and Cancel buttons and does no keyboard handling; the dialog is not kept
     * in activeAlertWindow.
     */
    public static void inputValue(final String title, final String defaultValue, final int maxLength, final int inputType, final boolean blockedLetters){
    	try{
	    	final Activity activity = XGenEngineStarter.getActivity();

	    	activity.runOnUiThread(new Runnable() {
		        @Override
				public void run() {
			        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
					alert.setTitle(title);
			    	final EditText text = new EditText(activity);
			    	final AtomicBoolean answered = new AtomicBoolean(false);
			    	text.setText(defaultValue, TextView.BufferType.EDITABLE);
			    	text.setMaxLines(1);
			    	text.setSingleLine();
			    	switch (inputType){
			    	case 0:
			    		break;
			    	case 1:
				    	text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			    		break;
			    	case 2:
				    	text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			    		break;
			    	}

			    	if(blockedLetters){
			    		if (maxLength > 0){
			    			text.setFilters(new InputFilter[] {blockedLettersFilter, new LengthFilter(maxLength)});
			    		}else{
			    			text.setFilters(new InputFilter[] {blockedLettersFilter});
			    		}
				    }else{
				    	if (maxLength > 0){
				    		text.setFilters(new InputFilter[] {new LengthFilter(maxLength)});
				    	}
					}

			    	alert.setView(text);

			    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int whichButton) {
				    		// Ok reports 1 with the text; the dismissal that follows any button
				    		// press still runs onDismiss, which the answered flag turns into a
				    		// no-op.
				    		answer(answered, 1,text.getText().toString());
				    	}
					});

			    	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int whichButton) {
				    		answer(answered, 0,"");
				      }
			    	});

			    	alert.setOnDismissListener(new OnDismissListener() {
			    		@Override
			    		public void onDismiss(DialogInterface dialog) {
				    		answer(answered, 0,"");
			    		}
			    	});

			    	alert.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
				    		// A back press or an outside tap cancels and reports 0; the dismissal
				    		// that follows finds the flag already set.
				    		answer(answered, 0,"");
						}
					});
			    	alert.show();
		        }
	    	});
    	} catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
}
