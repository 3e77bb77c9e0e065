/*
 * Writes a tar archive of selected app storage files to a caller-supplied output stream on a
 * background scheduler, and reports per-page progress to a weakly held listener on the Android
 * main thread. A caller sets the storage, output stream and listener on the shared instance, then
 * calls go or goWithScheduler. Each run creates a fresh WaitingHandler, which cancelCreateBackup
 * flags. The worker first writes the whitelisted and database files of the storage root, then the
 * whitelisted files of each page folder, naming every entry under app_data/ relative to the
 * storage root. Progress, page count and byte totals live in shared fields that are reset at the
 * start of each run.
 */
package com.elvotia.app.task.iolistener;

import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.Page;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.WaitingHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CSBackupCreateTask {
	/**
	 * Callbacks arrive on the Android main thread through observeOn; onBackupCreateSucceed
	 * receives true when the run stopped early through cancelCreateBackup.
	 */
	public interface PSBackupCreateTaskListenner {
		void onBackupCreateProgress(BackupCreateProgress backupCreateProgress);
		void onBackupCreateSucceed(boolean cancelled);
		void onBackupCreateFailed(PSException error);
	}

	private static volatile CSBackupCreateTask sharedInstance = null;
	/**
	 * Double-checked locking on the volatile field builds one lazy instance, so all callers share
	 * its listener, stream, storage and progress state.
	 */
	public static CSBackupCreateTask sharedInstance() {
		if (sharedInstance == null) {
			synchronized (CSBackupCreateTask.class) {
				if (sharedInstance == null) {
					sharedInstance = new CSBackupCreateTask();
				}
			}
		}
		return sharedInstance;
	}
	private WaitingHandler waitingHandler;

	/**
	 * Held weakly so the listener can be collected while a backup runs; callbacks are then skipped
	 * without notice.
	 */
	private WeakReference<PSBackupCreateTaskListenner> wListener;
	/**
	 * Must be set before go; the run wraps it in a buffered tar stream, and closing the tar stream
	 * at the end closes it too.
	 */
	private OutputStream outputStream;
	private PSStorage PSStorage;

	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	private boolean inProgress;
	/**
	 * Only sets a flag; the worker checks it after each page, so the page being written finishes
	 * first. Before any run there is no handler, and this does nothing.
	 */
	public void cancelCreateBackup() {
		if (waitingHandler != null) {
			waitingHandler.runCanceled = true;
		}
	}
	public BackupCreateProgress getBackupCreateProgress() {
		return backupCreateProgress;
	}
	private BackupCreateProgress backupCreateProgress = new BackupCreateProgress();
	public Subscription go() {
		return goWithScheduler(Schedulers.io());
	}
	/**
	 * Resets progress and installs a new WaitingHandler before subscribing, so a cancel from an
	 * earlier run does not carry over; PSStorage and outputStream must already be set.
	 */
	public Subscription goWithScheduler(Scheduler subscribeOn) {
		inProgress = true;
		waitingHandler = new WaitingHandler();
		backupCreateProgress.progress = 0;
		backupCreateProgress.total = 0;
		return Observable.create(new Observable.OnSubscribe<BackupCreateProgress>() {
			@Override
			public void call(Subscriber<? super BackupCreateProgress> subscriber) {
				// Bytes are summed from each page's recorded result size, e.g. pages of 100 and
				// 250 give totalBytes 350.
				totalBytes = 0;
				List<Page> allPage = PSStorage.dbService().selectAllPageToBackup();
				pageCount = allPage.size();
				for (Page page : allPage) {
					totalBytes += page.resultFileSize;
				}
				// Progress counts pages, not bytes: three pages give total 3 and progress steps of
				// 1, 2 and 3.
				backupCreateProgress.total = pageCount;

				File appStorageDir = PSStorage.getAppStorageDir();

				TarArchiveOutputStream o = null;
				try {
					// GNU long-name mode, set right after creation, lets entry paths exceed the
					// 100-character name field of a plain tar header.
					ArchiveOutputStream appOuputStream = new ArchiveStreamFactory().createArchiveOutputStream(ArchiveStreamFactory.TAR, new BufferedOutputStream(outputStream));
					((TarArchiveOutputStream)appOuputStream).setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
					o = (TarArchiveOutputStream) appOuputStream;
					// Root pass: only .version, .nomedia and names containing app.db are taken
					// from the storage root, and subfolders are skipped.
					addFolderContent(o, appStorageDir, appStorageDir.getAbsolutePath(), appFolderFiles, waitingHandler, subscriber);
					for (Page page : allPage) {
						// Page folders use the storage root as their base, so a file at
						// <root>/<sub>/result.jpg becomes app_data/<sub>/result.jpg.
						addFolderContent(o, page.absoluteStoragePath(), appStorageDir.getAbsolutePath(), pageFolderFiles, waitingHandler, subscriber);
						backupCreateProgress.progress++;
						subscriber.onNext(backupCreateProgress);
						// Cancellation is checked after a page is written and reported, so a
						// cancelled run still closes the archive and ends through onCompleted, not
						// onError.
						if (waitingHandler.isRunCanceled()) {
							break;
						}
					}
					o.close();
					subscriber.onCompleted();
				} catch (Exception e) {
					subscriber.onError(e);
				}
			}
		})
				.subscribeOn(subscribeOn)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<BackupCreateProgress>() {
					@Override
					public void onCompleted() {
						// Cleared on the main thread in both terminal callbacks; the succeed
						// callback tells the listener whether the run was cancelled.
						inProgress = false;
						if (wListener != null && wListener.get() != null) {
							wListener.get().onBackupCreateSucceed(waitingHandler.isRunCanceled());
						}
					}

					@Override
					public void onError(Throwable e) {
						inProgress = false;
						if (wListener != null && wListener.get() != null) {
							PSException error;
							// Errors that are already PSException pass through unchanged; others
							// are wrapped, so the listener always receives one type.
							if (e instanceof PSException) {
								error = (PSException) e;
							} else {
								error = new PSException(e);
							}
							wListener.get().onBackupCreateFailed(error);
						}
					}

					@Override
					public void onNext(BackupCreateProgress backupCreateProgress) {
						if (wListener != null && wListener.get() != null) {
							wListener.get().onBackupCreateProgress(backupCreateProgress);
						}
					}
				});
	}

	/**
	 * Reports true when no run has ever started, since there is then no handler to ask.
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
	 * Filled at the start of each run from the pages selected for backup.
	 */
	public int pageCount;
	public long totalBytes;
	public static class BackupCreateProgress {
		public int progress;
		public int total;
	}

	public void setListener(PSBackupCreateTaskListenner listener) {
		wListener = new WeakReference<>(listener);
	}

	public void setPSStorage(com.elvotia.app.backend.PSStorage storage) {
		this.PSStorage = storage;
	}

	private final List<String> appFolderFiles = new ArrayList<>();
	/**
	 * Fills both whitelists; field initializers run before the constructor body, so
	 * pageFolderFiles, declared below, already exists here.
	 */
	private CSBackupCreateTask() {
		appFolderFiles.add(".version");
		appFolderFiles.add(".nomedia");

		pageFolderFiles.add("etag.json");
		pageFolderFiles.add("process.info");
		pageFolderFiles.add("result.jpg");
		pageFolderFiles.add("thumbnail.jpg");
	}
	private final List<String> pageFolderFiles = new ArrayList<>();

	/**
	 * Adds only direct, non-directory children whose name is in fileNames or contains app.db; a
	 * null base defaults to dir, so entry names become relative to dir.
	 */
	private void addFolderContent(ArchiveOutputStream output, File dir, String baseAbsolutePath, List<String> fileNames, WaitingHandler waitingHandler, Subscriber<? super BackupCreateProgress> subscriber) throws FileNotFoundException, IOException {
		if (null == baseAbsolutePath) {
			baseAbsolutePath = dir.getAbsolutePath();
		}
		for (File child : dir.listFiles()) {
			if (!child.isDirectory()) {
				if (fileNames.contains(child.getName()) || isDBFile(child.getName())) {
					addFile(output, child, baseAbsolutePath, waitingHandler, subscriber);
				}
			}
		}
	}
	private boolean isDBFile(String fileName) {
		// Substring match, so a name such as app.db-wal also qualifies.
		return fileName != null && fileName.indexOf("app.db") >= 0;
	}
	private void addFile(ArchiveOutputStream output, File file, String baseAbsolutePath, WaitingHandler waitingHandler, Subscriber<? super BackupCreateProgress> subscriber) throws FileNotFoundException, IOException {
		if (null == baseAbsolutePath) {
			baseAbsolutePath = file.getAbsolutePath();
		}
		FileInputStream fileInputStream;
		fileInputStream = new FileInputStream(file);
		BufferedInputStream bufferedInputStream;
		try {
			bufferedInputStream = new BufferedInputStream(fileInputStream, 2048);
			try {
				 final byte[] buffer = new byte[2048];
				 String absoluteFileName = file.getAbsolutePath();
				 // Adding one to the base length also strips the separator, e.g. base /s and file
				 // /s/x/y.jpg yield x/y.jpg; the file must lie under the base.
				 String filePath = absoluteFileName.substring(baseAbsolutePath.length() + 1);
				 TarArchiveEntry archiveEntry = new TarArchiveEntry(file, "app_data/" + filePath);
				 // Tar headers carry the size before the data, and closeArchiveEntry rejects an
				 // entry whose written byte count falls short of it.
				 archiveEntry.setSize(file.length());
				 output.putArchiveEntry(archiveEntry);
				 int length;
				 while ((length = bufferedInputStream.read(buffer, 0, buffer.length)) != -1) {
				     output.write(buffer, 0, length);
				 }
				 output.closeArchiveEntry();
			} finally {
				// Close errors are only logged, so they cannot replace the outcome of the copy.
				try {
					bufferedInputStream.close();
					fileInputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// Logs and then rethrows, so the worker's catch still passes the failure to onError.
			e.printStackTrace();
			throw e;
		}
	}
}
