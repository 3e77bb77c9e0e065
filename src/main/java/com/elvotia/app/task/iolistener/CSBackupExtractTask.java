/*
 * Unpacks an archive read from a content Uri into a destination folder on a background scheduler,
 * and reports byte progress to a weakly held listener on the Android main thread. A caller sets
 * the Uri, destination folder and listener on the shared instance, then calls go or
 * goWithScheduler; cancelExtractBackup flags the WaitingHandler that each run creates. The archive
 * format is detected from the stream. Each entry's target path is checked to stay under the
 * destination, then files are copied and directories created. Progress callbacks are throttled
 * through a shared timestamp, and the succeed callback hands back the destination folder.
 */
package com.elvotia.app.task.iolistener;

import android.net.Uri;
import android.os.Build;

import com.elvotia.app.MainApplication;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.WaitingHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Date;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CSBackupExtractTask {
	private static volatile CSBackupExtractTask sharedInstance = null;
	/**
	 * Double-checked locking on the volatile field yields one lazy instance shared by all callers,
	 * along with its Uri, destination and listener.
	 */
	public static CSBackupExtractTask sharedInstance() {
		if (sharedInstance == null) {
			synchronized (CSBackupExtractTask.class) {
				if (sharedInstance == null) {
					sharedInstance = new CSBackupExtractTask();
				}
			}
		}
		return sharedInstance;
	}
	private WaitingHandler waitingHandler;

	private Uri uri;
	private WeakReference<PSBackupExtractTaskListener> wListener;
	private boolean inProgress;
	/**
	 * Only sets a flag; the worker stops after the current entry has been fully written.
	 */
	public void cancelExtractBackup() {
		if (waitingHandler != null) {
			waitingHandler.runCanceled = true;
		}
	}

	/**
	 * Callbacks run on the main thread; onBackupExtractSucceed also fires after a cancel, because
	 * a cancelled loop still reaches onCompleted.
	 */
	public interface PSBackupExtractTaskListener {
		void onBackupExtractSucceed(File extractDestinationFolder);
		void onBackupExtractProgress(PSBackupExtractProgress progress);
		void onBackupExtractFailed(PSException error);
	}
	private PSBackupExtractProgress backupExtrackProgress = new PSBackupExtractProgress();
	public Subscription go() {
		return goWithScheduler(Schedulers.io());
	}

	/**
	 * Resets progress and creates a new WaitingHandler before subscribing, so an earlier cancel
	 * does not carry over; uri and destinationFolder must be set first.
	 */
	public Subscription goWithScheduler(Scheduler subscribeOn) {
		inProgress = true;
		waitingHandler = new WaitingHandler();
		backupExtrackProgress.progress = 0;
		backupExtrackProgress.total = 0;
		return Observable.create(new Observable.OnSubscribe<PSBackupExtractProgress>() {
			@Override
			public void call(Subscriber<? super PSBackupExtractProgress> subscriber) {
				ArchiveInputStream input = null;
				InputStream inputStream = null;
				FileOutputStream fos = null;
				BufferedOutputStream bos = null;
				final byte[] buffer = new byte[2048];
				try {
					// An existing destination is removed only on API 26 and later; on older
					// versions its files stay, and extracted files overwrite any with the same
					// name.
					if (destinationFolder.exists()) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							FileUtils.deleteDirectory(destinationFolder);
						}
					}
					inputStream = MainApplication.Companion.getAppContext().getContentResolver().openInputStream(uri);

					// If a cancel lands before this point, no archive is read and neither
					// onCompleted nor onError is sent, so the listener hears nothing.
					if (waitingHandler == null || !waitingHandler.isRunCanceled()) {
						// The factory detects the format from the leading bytes, which needs mark
						// support; the BufferedInputStream provides it.
						input = new ArchiveStreamFactory().createArchiveInputStream(new BufferedInputStream(inputStream, buffer.length));

						// available() only estimates the readable bytes; when it gives 0 or less,
						// the total falls back to Integer.MAX_VALUE, 2147483647.
						long totalBytes = inputStream.available();
						if (totalBytes <= 0) {
							totalBytes = Integer.MAX_VALUE;
						}
						backupExtrackProgress.total = totalBytes;

						ArchiveEntry entry = null;
						while ((entry = input.getNextEntry()) != null) {
							String fileEntryPath = entry.getName();
							// Only the last name segment is kept and then joined to the parent of
							// destination/entryName, so the resulting file equals
							// destination/entryName.
							File splittedFile = new File(fileEntryPath);
							File targetFolder = new File(destinationFolder, fileEntryPath);
							File decompressDestinationFolder = targetFolder.getParentFile();
							File decompressDestinationFile = new File(decompressDestinationFolder, splittedFile.getName());
							// Canonical paths resolve .. segments, so an entry such as ../x that
							// would land outside the destination aborts the run with an
							// IOException.
							if (!isInsideFolder(destinationFolder, decompressDestinationFile)) {
								throw new IOException("Entry " + fileEntryPath + " is outside of the target folder " + destinationFolder.getAbsolutePath());
							}
							if (!entry.isDirectory()) {
								if (!decompressDestinationFolder.exists()) {
									if (!decompressDestinationFolder.mkdirs()) {
										throw new IOException("Folder " + destinationFolder.getAbsolutePath() + " does not exist and could not be created. Verify that you have the write acccess in this directory.");
									}
								}
								fos = new FileOutputStream(decompressDestinationFile);
								bos = new BufferedOutputStream(fos);
								int len;
								while ((len = input.read(buffer, 0, buffer.length)) != -1) {
									bos.write(buffer, 0, len);
								}
								bos.close();
								fos.close();
								// Progress is the count of archive bytes read so far, the same
								// unit as total.
								backupExtrackProgress.progress = input.getBytesRead();
								// Throttled, so the progress of the final entry may never be
								// emitted.
								callbackSubScriberOnNext(subscriber);
								// Checked right after a file is closed; the check below covers
								// directory entries as well.
								if (waitingHandler != null && waitingHandler.isRunCanceled()) {
									break;
								}
							} else {
								decompressDestinationFile.mkdirs();
							}
							if (waitingHandler != null && waitingHandler.isRunCanceled()) {
								break;
							}
						}

						input.close();
						subscriber.onCompleted();
					}
				} catch (Exception e) {
					subscriber.onError(e);
				} finally {
					// These quiet closes cover the error path; on success the streams were already
					// closed, and closing them a second time has no effect.
					IOUtils.closeQuietly(bos);
					IOUtils.closeQuietly(fos);
					IOUtils.closeQuietly(input);
					IOUtils.closeQuietly(inputStream);
				}
			}
		})
				.subscribeOn(subscribeOn)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<PSBackupExtractProgress>() {
					@Override
					public void onCompleted() {
						inProgress = false;
						if (wListener != null && wListener.get() != null) {
							// Hands over the destination folder even when the loop was cancelled,
							// so it may hold only part of the archive.
							wListener.get().onBackupExtractSucceed(destinationFolder);
						}
					}

					@Override
					public void onError(Throwable e) {
						inProgress = false;
						if (wListener != null && wListener.get() != null) {
							PSException error;
							if (e instanceof PSException) {
								error = (PSException) e;
							} else {
								error = new PSException(e);
							}
							wListener.get().onBackupExtractFailed(error);
						}
					}

					@Override
					public void onNext(PSBackupExtractProgress backupExtractProgress) {
						if (wListener != null && wListener.get() != null) {
							wListener.get().onBackupExtractProgress(backupExtractProgress);
						}
					}
				});
	}

	/**
	 * Adding the separator before the prefix test stops a sibling such as /data/outX from matching
	 * /data/out; the folder itself also counts as inside.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String basePath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	/**
	 * Shared across runs and starting at 0, so the first entry of the first run always emits; a
	 * run starting within 100 ms of the last emit may skip its first update.
	 */
	private long lastTimeCallProgress;
	// Throttles progress callbacks to at most one every 100 ms
	private void callbackSubScriberOnNext(Subscriber<? super PSBackupExtractProgress> subscriber) {
		long nowMs = new Date().getTime();
		if (nowMs - lastTimeCallProgress > 100) {
			lastTimeCallProgress = nowMs;
			subscriber.onNext(backupExtrackProgress);
		}
	}

	/**
	 * Returns true when no run has started yet.
	 */
	public boolean isCancel() {
		if (waitingHandler != null) {
			return waitingHandler.runCanceled;
		}
		return true;
	}

	public boolean isInprogress() {
		return inProgress;
	}

	/**
	 * Both values count bytes of the archive stream, not entries.
	 */
	public static class PSBackupExtractProgress {
		public long progress;
		public long total;
	}

	/**
	 * Must be set before go; it is cleared on API 26 and later, refilled by each run, and returned
	 * to the listener on success.
	 */
	private File destinationFolder;

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public void setDestinationFolder(File destinationFolder) {
		this.destinationFolder = destinationFolder;
	}

	public void setListener(PSBackupExtractTaskListener listener) {
		wListener = new WeakReference<>(listener);
	}

	private CSBackupExtractTask() {}
}
