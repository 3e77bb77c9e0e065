/*
 * Reloads RemoteConfig from the shared Firebase instance whenever a fetch-and-activate completes,
 * without checking whether the task succeeded.
 */
package com.elvotia.app

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

object OnAppForegroundedCompleteListener : OnCompleteListener<Boolean> {
    override fun onComplete(task: Task<Boolean>) {
        PSGlobal.PSLog("mFirebaseRemoteConfig onComplete")
        RemoteConfig.sharedInstance().load(MainApplication.firebaseRemoteConfig)
    }
}
