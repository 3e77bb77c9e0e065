// Stand-in for the two members of Anko's AnkoInternals (org.jetbrains.anko.internals.AnkoInternals)
// that app/util/MiscUtils.kt calls, written for this build: the context of a ViewManager, and that
// context wrapped in a theme when a theme is given.
package org.jetbrains.anko.internals

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.ViewGroup
import android.view.ViewManager

object AnkoInternals {

    fun getContext(manager: ViewManager): Context = when (manager) {
        is ViewGroup -> manager.context
        else -> throw IllegalArgumentException("$manager is not a ViewGroup, so it has no context")
    }

    /** A theme of 0 means none: the context is returned as it is. */
    fun wrapContextIfNeeded(context: Context, theme: Int): Context =
        if (theme != 0) ContextThemeWrapper(context, theme) else context
}
