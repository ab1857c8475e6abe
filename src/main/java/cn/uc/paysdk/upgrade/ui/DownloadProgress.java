/*
 * Shows a non-cancelable horizontal progress dialog and updates and dismisses it, posting every
 * dialog call through runOnUiThread so a worker thread may call these methods.
 */
package cn.uc.paysdk.upgrade.ui;

import android.app.Activity;
import android.app.ProgressDialog;

public class DownloadProgress {

	private final Activity activity;
	private ProgressDialog dialog;

	public DownloadProgress(final Activity activity, final int size) {
		this.activity = activity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog = new ProgressDialog(activity);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setCancelable(false);
				dialog.setMax(size);
				dialog.show();
			}
		});
	}

	/**
	 * Posts run in order on the UI thread, so the dialog created by the constructor's post already
	 * exists when this and close run.
	 */
	public void setProgress(final int progress) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.setProgress(progress);
			}
		});
	}

	public void close() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
			}
		});
	}
}
