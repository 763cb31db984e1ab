/*
 * Downloads a file from a source URI to a path on the IntentService worker thread and reports each
 * stage as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED). Each
 * broadcast copies the request's extras and then adds FROM_URI and stage data. onStartCommand runs
 * on the main thread and acts on a CANCEL request at once, before it waits in the queue. It does
 * this through the volatile fields shared with the worker: sourceUri and timestamp identify the
 * running download, and the cancelled flags are polled through the progress listener that
 * downloadFile passes to FileFetcher.fetch.
 */
package com.mivorio.dev608382.app846836;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * One instance per download: it carries the request's URI and intent so each PROGRESS
	 * broadcast echoes them.
	 */
	private final class BroadcastingProgressListener implements FileFetcher.ProgressListener {
		private String fromUri;
		private long totalBytes;
		private Intent requestIntent;
		/**
		 * Volatile because onStartCommand and onDestroy set it on the main thread while onProgress
		 * reads it on the worker thread.
		 */
		volatile boolean cancelled;

		BroadcastingProgressListener(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		// Report progress every 5% of the total size, but at least every 2 MB of data.
		@Override
		public final int getProgressThreshold() {
			// For a 100 MB total, 5% is 5,242,880 bytes, which beats 2 MB. For a 10 MB total, 5%
			// is 524,288 bytes, so 2,097,152 wins. An unknown total of 0 also gives 2 MB.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long cumulativeBytes) {
			// After a cancel, progress is no longer broadcast, and the true return hands the
			// cancel back to FileFetcher.
			if (!cancelled) {
				FileDownloader.this.sendProgress(fromUri, cumulativeBytes, totalBytes, requestIntent);
			}

			return cancelled;
		}
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Written by onHandleIntent on the worker thread and read by onStartCommand to decide whether
	 * a cancel targets the running download.
	 */
	private volatile String sourceUri;

	private volatile long timestamp;

	/**
	 * Once set, onHandleIntent reports CANCELLED instead of DOWNLOADED for the download in
	 * progress.
	 */
	private volatile boolean cancelled;

	/**
	 * Set in onCreate, so every send method relies on onCreate having run first.
	 */
	android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Replaced by each downloadFile call. Cancel paths flip its flag so the running fetch sees it.
	 */
	volatile BroadcastingProgressListener progressListener;

	private void sendCancelled(String fromUri, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev608382.app846836.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			Bundle extras = requestIntent.getExtras();
			// Request extras go in first, so the FROM_URI put afterwards replaces any same-key
			// value. A cancel intent may carry none.
			if (extras != null) {
				intent.putExtras(extras);
			}
		}
		intent.putExtra("com.mivorio.dev608382.app846836.extra.FROM_URI", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev608382.app846836.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			Bundle extras = requestIntent.getExtras();
			intent.putExtras(extras);
		}
		intent.putExtra("com.mivorio.dev608382.app846836.extra.FROM_URI", fromUri);
		// The byte counts are put after the request extras, so they replace any same-key values.
		intent.putExtra("com.mivorio.dev608382.app846836.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("com.mivorio.dev608382.app846836.extra.TOTAL_BYTES", totalBytes);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void sendError(String fromUri, String errorMessage, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev608382.app846836.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			Bundle extras = requestIntent.getExtras();
			intent.putExtras(extras);
		}
		intent.putExtra("com.mivorio.dev608382.app846836.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev608382.app846836.extra.ERROR_MESSAGE", errorMessage);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Both flags are raised before the service goes down, so a fetch still running gets true
		// from its next onProgress call.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.mivorio.dev608382.app846836.FileDownloader.action.CANCEL")) {
					final String fromUri = intent.getStringExtra("com.mivorio.dev608382.app846836.extra.FROM_URI");
					final long cancelTimestamp = intent.getLongExtra("com.mivorio.dev608382.app846836.extra.TIMESTAMP",
							0);
					// A cancel request older than the current download does not apply to it.
					final boolean timestampOkay = (cancelTimestamp == 0 || timestamp == 0
							|| (cancelTimestamp >= timestamp));
					// A null FROM_URI cancels whatever is running. Otherwise the URI must be
					// non-empty, match sourceUri and pass the timestamp test. With a running
					// timestamp of 1000, a cancel stamped 900 is ignored, 1000 or later applies,
					// and 0 on either side always passes.
					if (fromUri == null
							|| (fromUri.length() > 0 && fromUri.equals(sourceUri) && timestampOkay)) {
						cancelled = true;
						if (progressListener != null) {
							progressListener.cancelled = true;
						}
						// The broadcast names the running sourceUri, not the cancel's FROM_URI,
						// which may be null.
						sendCancelled(sourceUri, intent);
						stopSelf();
					}
				}
			}
		}
		// The intent, cancel or not, is still passed on and queued for onHandleIntent, which
		// skips a cancel.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand and is no download request.
		if ("com.mivorio.dev608382.app846836.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// These are stored before validation, so a cancel arriving while this request runs can
		// match it.
		sourceUri = intent.getStringExtra("com.mivorio.dev608382.app846836.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev608382.app846836.extra.TIMESTAMP", 0);
		final String toPath = intent.getStringExtra("com.mivorio.dev608382.app846836.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.mivorio.dev608382.app846836.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent
				.getStringArrayListExtra("com.mivorio.dev608382.app846836.extra.UNACCEPTABLE_MIME_TYPES");
		// Without the extra, an existing target file is replaced.
		final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev608382.app846836.extra.OVERWRITE", true);

		if (sourceUri == null || toPath == null) {
			sendError(sourceUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File downloadedFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// The cancel check comes first, so a fetch that returns after a cancel still reports
		// CANCELLED. A null file without a cancel means downloadFile already sent ERROR.
		if (cancelled) {
			sendCancelled(sourceUri, intent);
		} else if (downloadedFile != null) {
			final String fromUri = sourceUri;
			final String downloadedPath = downloadedFile.getAbsolutePath();

			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev608382.app846836.FileDownloader.broadcast.DOWNLOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				Bundle extras = intent.getExtras();
				broadcast.putExtras(extras);
			}
			broadcast.putExtra("com.mivorio.dev608382.app846836.extra.FROM_URI", fromUri);
			broadcast.putExtra("com.mivorio.dev608382.app846836.extra.TO_PATH", downloadedPath);
			localBroadcastManager.sendBroadcast(broadcast);
		}
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader,
			Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		if (fromUri == null || toPath == null) {
			return null;
		}

		File toFile = new File(toPath);
		// A target naming an existing directory becomes a file inside it. Any other path is used
		// as the file itself.
		if (toFile.isDirectory()) {
			// For a directory target, a file name is guessed from the source uri and appended.
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, fileName);
		}

		// With overwrite off, an existing file counts as done: no fetch is made, and
		// onHandleIntent reports it as DOWNLOADED.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}

		WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

		try {
			if (wifiLock != null) {
				// Not reference-counted, so one release frees the lock however many times it was
				// acquired.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException uoe) {
					// If the lock cannot be acquired, the failure is only printed and the download
					// goes ahead without it.
					uoe.printStackTrace();
				}
			}

			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev608382.app846836.FileDownloader.broadcast.DOWNLOADING");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				Bundle extras = intent.getExtras();
				broadcast.putExtras(extras);
			}
			broadcast.putExtra("com.mivorio.dev608382.app846836.extra.FROM_URI", fromUri);
			broadcast.putExtra("com.mivorio.dev608382.app846836.extra.TO_PATH", toFile.getAbsolutePath());
			localBroadcastManager.sendBroadcast(broadcast);

			// The listener gets its own copy of the request intent to echo its extras in PROGRESS
			// broadcasts.
			progressListener = new BroadcastingProgressListener(fromUri, new Intent(intent));
			FileFetcher.fetch(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

			return toFile;
		} catch (IOException ex) {
			// The exception's message becomes the ERROR broadcast's text, and the null return
			// tells onHandleIntent not to report success.
			ex.printStackTrace();
			sendError(fromUri, ex.getMessage(), intent);
			return null;
		} finally {
			// The isHeld check covers a lock whose acquire failed, so release is only called on a
			// held lock.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
	}
}
