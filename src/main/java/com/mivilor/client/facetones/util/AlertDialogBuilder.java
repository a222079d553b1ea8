package com.mivilor.client.facetones.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivilor.client.facetones.R;

/**
 * Builds the app's own dialogs from the custom_dialog and dialog_with_checkbox layouts. Each
 * show method fills one dialog and returns the builder, so callers chain getDialog(). Buttons
 * call the given listeners only; those close the dialog themselves, except the single button of
 * the error dialog, which always closes it.
 */
public class AlertDialogBuilder {
	private Context context;
	private int theme;
	private Dialog dialog;
	private boolean isMatching;

	public AlertDialogBuilder(Context context, boolean blackBackground) {
		this.context = context;
		this.theme = blackBackground ? R.style.DialogNoTitleBlackBG : R.style.DialogNoTitle;
	}

	public Dialog getDialog() {
		return dialog;
	}

	private void create(int layoutId) {
		dialog = new Dialog(context, theme);
		dialog.setContentView(layoutId);
	}

	/** Shows the view with the text, or leaves it hidden when the text is null or empty. */
	private void setText(int viewId, CharSequence text) {
		if (text != null && text.length() > 0) {
			TextView view = (TextView) dialog.findViewById(viewId);
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		}
	}

	private void setButton(int viewId, int textId, View.OnClickListener listener) {
		Button button = (Button) dialog.findViewById(viewId);
		button.setText(textId);
		button.setOnClickListener(listener);
		button.setVisibility(View.VISIBLE);
	}

	public AlertDialogBuilder showYesNoDlg(String message, String title, int yesTextId, int noTextId,
			View.OnClickListener yesListener, View.OnClickListener noListener) {
		create(R.layout.custom_dialog);
		setText(R.id.custom_dialog_title, title);
		setText(R.id.custom_dialog_text, message);
		dialog.findViewById(R.id.layout_buttons).setVisibility(View.VISIBLE);
		setButton(R.id.positive_button, yesTextId, yesListener);
		setButton(R.id.neutral_button, noTextId, noListener);
		return this;
	}

	public AlertDialogBuilder showInfoDlg(String message, int buttonTextId, View.OnClickListener listener) {
		create(R.layout.custom_dialog);
		setText(R.id.custom_dialog_text, message);
		setButton(R.id.centered_button, buttonTextId, listener);
		return this;
	}

	public AlertDialogBuilder showErrorDlg(String message, final View.OnClickListener listener) {
		showInfoDlg(message, R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				listener.onClick(view);
			}
		});
		return this;
	}

	public AlertDialogBuilder showSpinnerProgress(String message) {
		create(R.layout.custom_dialog);
		dialog.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
		setText(R.id.progress_text, message);
		return this;
	}

	/**
	 * A horizontal bar under the header; the text under it counts friends ("12 / 40") while
	 * downloading and gives a percentage while matching. The button sends the app to the
	 * background. Unlike the others this dialog is shown here, as the sync's callers only keep it.
	 */
	public AlertDialogBuilder showProgressBarDlg(boolean isMatching, String header, int max, int buttonTextId,
			View.OnClickListener listener) {
		create(R.layout.custom_dialog);
		this.isMatching = isMatching;
		dialog.findViewById(R.id.layout_progress).setVisibility(View.VISIBLE);
		setText(R.id.custom_dialog_progress_text, header);
		setButton(R.id.centered_bottom_button, buttonTextId, listener);
		initializeProgressBar(max);
		dialog.show();
		return this;
	}

	public void initializeProgressBar(int max) {
		initializeProgressBar(max, 0);
	}

	public void initializeProgressBar(int max, int current) {
		if (dialog != null) {
			((ProgressBar) dialog.findViewById(R.id.progressbar_Horizontal)).setMax(max);
			incrementProgress(current);
		}
	}

	/** Callers pass the count reached so far, so the bar is set to it. */
	public void incrementProgress(int count) {
		if (dialog != null) {
			ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.progressbar_Horizontal);
			bar.setProgress(count);
			int max = bar.getMax();
			setText(R.id.custom_dialog_text, isMatching ? (max > 0 ? count * 100 / max : 0) + "%" : count + " / " + max);
		}
	}

	/** Change (or Match), Unmatch and Preview; a contact that is not matched yet gets only the first. */
	public AlertDialogBuilder showChangeMatchDlg(String title, boolean isChange, int changeTextId,
			int unmatchTextId, int previewTextId, View.OnClickListener changeListener,
			View.OnClickListener unmatchListener, View.OnClickListener previewListener) {
		create(R.layout.custom_dialog);
		setText(R.id.custom_dialog_title, title);
		dialog.findViewById(R.id.layout_buttons).setVisibility(View.VISIBLE);
		setButton(R.id.positive_button, changeTextId, changeListener);
		if (isChange) {
			setButton(R.id.neutral_button, unmatchTextId, unmatchListener);
			dialog.findViewById(R.id.layout_buttons1).setVisibility(View.VISIBLE);
			setButton(R.id.negative_button, previewTextId, previewListener);
		}
		return this;
	}

	public AlertDialogBuilder showPostRefreshDlg(String message, String checkboxText, View.OnClickListener listener) {
		dialog = new Dialog(context, theme);
		dialog.setContentView(R.layout.dialog_with_checkbox);
		((TextView) dialog.findViewById(R.id.message)).setText(message);
		((CheckBox) dialog.findViewById(R.id.checkbox)).setText(checkboxText);
		setButton(R.id.dialog_ok_button, R.string.ok, listener);
		return this;
	}

	public boolean wasBottomCheckboxChecked() {
		CheckBox checkBox = dialog == null ? null : (CheckBox) dialog.findViewById(R.id.checkbox);
		return checkBox != null && checkBox.isChecked();
	}

	public AlertDialogBuilder showToolTipDlg(String text, String note, View.OnClickListener listener) {
		create(R.layout.custom_dialog);
		setText(R.id.top_txt, text);
		setText(R.id.custom_dialog_text, note);
		setButton(R.id.centered_button, R.string.ok, listener);
		return this;
	}

	public AlertDialogBuilder showHelpDlg() {
		create(R.layout.custom_dialog);
		setText(R.id.custom_dialog_title, context.getString(R.string.help));
		setText(R.id.custom_dialog_text,
				context.getString(R.string.facetones_help_text, context.getString(R.string.build_number)));
		setButton(R.id.centered_button, R.string.dismiss, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		return this;
	}
}
