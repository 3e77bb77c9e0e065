/*
 * Runs one background storage sync pass. It reads the forceSync input flag and skips the pass if
 * the shared CSSyncStorageTask is already busy. It then asks CSFileSyncUtil whether sync may run,
 * and if so points the shared task at a Drive storage rooted at "ClearScannerData" and starts it.
 */
package com.elvotia.app.sync.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.elvotia.app.sync.CSFileSyncUtil;
import com.elvotia.app.sync.storage.CSGoogleDriveSyncableStorage;
import com.elvotia.app.task.iolistener.CSSyncStorageTask;

public class CSSyncWorker extends Worker {

  public CSSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
  }

  @NonNull @Override public Result doWork() {

    boolean forceSync = getInputData().getBoolean("forceSync", false);

    CSSyncStorageTask instance = CSSyncStorageTask.sharedInstance();

    // A pass already in progress is reported as success, so WorkManager schedules no retry for
    // this request.
    if (instance.isInprogress()) {
      return Result.success();
    }

    boolean meetsSyncCriteria = CSFileSyncUtil.isMeetsSyncCriteria(forceSync);
    if (!meetsSyncCriteria) {
      // Retry makes WorkManager run this request again later, using the exponential backoff set
      // when the request was built.
      return Result.retry();
    }

    CSGoogleDriveSyncableStorage driveSync = new CSGoogleDriveSyncableStorage("ClearScannerData");
    instance.setSyncableStorage(driveSync);
    instance.setForceSync(forceSync);
    instance.go();

    return Result.success();
  }
}
