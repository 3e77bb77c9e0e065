/*
 * Static helpers around a single WorkManager job that is both named and tagged "SYNC_WORKER".
 * startSync enqueues a CSSyncWorker request, cancelSyncWorker cancels it, and two queries wait on
 * WorkManager to see whether any tagged request is running or enqueued. The Drive sign-in check is
 * left to GoogleAuthManager.
 */
package com.elvotia.app.sync.workers;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.elvotia.app.MainApplication;
import com.elvotia.app.google.GoogleAuthManager;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.EasyPermissions;

public class CSWorkerUtils {

  public static void cancelSyncWorker() {
    WorkManager.getInstance(MainApplication.Companion.getAppContext())
            .cancelUniqueWork("SYNC_WORKER");
  }

  public static boolean isSyncAccountConnect() {
    return GoogleAuthManager.sharedInstance()
        .isDriveSignedIn();
  }

  /**
   * Waits on the future from getWorkInfosByTag, so the calling thread blocks until the query
   * completes. Returns true if at least one tagged request is RUNNING, and false for an empty list
   * or when the query fails or is interrupted.
   */
  public static boolean isSyncRunning() {
    try {
      List<WorkInfo> workInfos = WorkManager.getInstance(MainApplication.Companion.getAppContext())
              .getWorkInfosByTag("SYNC_WORKER")
              .get();

      boolean isRunning = false;
      for (WorkInfo workInfo : workInfos) {
        if (workInfo.getState() == WorkInfo.State.RUNNING) {
          isRunning = true;
        }
      }
      return isRunning;
    } catch (ExecutionException e) {
      e.printStackTrace();
      return false;
    } catch (InterruptedException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Same lookup as isSyncRunning, but the flag set below tracks the ENQUEUED state rather than
   * RUNNING.
   */
  public static boolean isSyncWorkerEnQueued() {
    try {
      List<WorkInfo> workInfos = WorkManager.getInstance(MainApplication.Companion.getAppContext())
              .getWorkInfosByTag("SYNC_WORKER")
              .get();

      boolean isRunning = false;
      for (WorkInfo workInfo : workInfos) {
        if (workInfo.getState() == WorkInfo.State.ENQUEUED) {
          isRunning = true;
        }
      }
      return isRunning;
    } catch (ExecutionException e) {
      e.printStackTrace();
      return false;
    } catch (InterruptedException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * delay is in seconds, and forceSync reaches the worker through its input Data under the key
   * "forceSync".
   */
  public static void startSync(long delay, boolean forceSync) {
    Log.e("NETWORK", "startSync: NETWORK");
    // Without storage write permission (all-files access on API 30+) nothing is scheduled, and the caller is not told.
    if (Build.VERSION.SDK_INT >= 30 ? !Environment.isExternalStorageManager()
        : !EasyPermissions.hasPermissions(MainApplication.Companion.getAppContext(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
      return;
    }

    final WorkManager workManager =
        WorkManager.getInstance(MainApplication.Companion.getAppContext());

    // An empty Constraints object sets no requirements, so the request becomes eligible as soon as
    // its initial delay has passed.
    final Constraints constraints = new Constraints.Builder()
        .build();

    Data data = new Data.Builder().putBoolean("forceSync", forceSync)
        .build();

    // When the worker returns retry, WorkManager waits 30 seconds and lengthens the wait
    // exponentially on each later retry.
    OneTimeWorkRequest oneTimeWorkRequest =
        new OneTimeWorkRequest.Builder(CSSyncWorker.class)
            .setConstraints(constraints)
            .addTag("SYNC_WORKER")
            .setInputData(data)
            .setInitialDelay(delay, TimeUnit.SECONDS)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                30,
                TimeUnit.SECONDS).build();

    // REPLACE cancels any pending or running request under this unique name. A new call therefore
    // restarts the delay instead of queuing a second sync.
    workManager.enqueueUniqueWork("SYNC_WORKER", ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);
  }
}
