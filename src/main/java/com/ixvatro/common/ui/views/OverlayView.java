package com.ixvatro.common.ui.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.ixvatro.common.commands.OverlayActionListener;
import com.ixvatro.common.i18n.I18n;

/**
 * Base of every overlay the host screen shows over its map. An overlay tells its host
 * (the OverlayActionListener) what to do through commands; the host tells the overlay when it
 * comes to the front and when it goes into the background.
 */
public class OverlayView extends FrameLayout {

	/** Posts work onto the UI thread. */
	protected final Handler UI = new Handler(Looper.getMainLooper());

	private OverlayActionListener overlayListener;
	private ProgressDialog progressDialog;

	public OverlayView(Context context) {
		super(context);
	}

	public OverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OverlayActionListener getOverlayListener() {
		return overlayListener;
	}

	public void setOverlayListener(OverlayActionListener overlayListener) {
		this.overlayListener = overlayListener;
	}

	/** The overlay's title; the class name unless the overlay names itself. */
	public String getLabel() {
		return getClass().getSimpleName();
	}

	/** The overlay's display state (e.g. minimized) for the host; null when it has none. */
	public String getCurrentState() {
		return null;
	}

	/** Called by the host when the overlay is shown on top. */
	public void onComingToFront() {
	}

	/** Called by the host when another overlay covers this one or it is closed. */
	public void onGoingInBackground() {
		hideProgressDialog();
	}

	/** Shows the overlay's data again. */
	public void refreshView() {
		postInvalidate();
	}

	public void showProgressDialog() {
		showProgressDialog(I18n.get("PleaseWait"), null);
	}

	public void showProgressDialog(String text) {
		showProgressDialog(text, null);
	}

	/**
	 * Any open dialog is dismissed first so only one is shown; with a cancel listener the
	 * user may cancel it.
	 */
	public synchronized void showProgressDialog(String text, DialogInterface.OnCancelListener onCancelListener) {
		hideProgressDialog();
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage(text);
		progressDialog.setCancelable(onCancelListener != null);
		if (onCancelListener != null)
			progressDialog.setOnCancelListener(onCancelListener);
		progressDialog.show();
	}

	/** Exceptions from dismiss, such as when the window is already gone, are ignored. */
	public synchronized void hideProgressDialog() {
		try {
			if (progressDialog != null)
				progressDialog.dismiss();
		} catch (Exception ex) {
		}
		progressDialog = null;
	}

	public void openSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = findFocus();
		if (imm != null)
			imm.showSoftInput(focus != null ? focus : this, InputMethodManager.SHOW_IMPLICIT);
	}

	public void closeSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}
}
