// Gives access to internal library helpers used below.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_FUNCTION_RETURN_TYPE")
@file:JvmName("MiscUtils")

package app.util

import android.content.Context
import android.graphics.Canvas
import android.os.Parcel
import android.os.RemoteException
import android.util.Log
import android.view.View
import android.view.ViewManager
import android.widget.FrameLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.internal.ads.zzcgs
import com.elvotia.app.PSGlobal

import java.io.File

import kotlin.KotlinNothingValueException
import kotlin.jvm.internal.InlineMarker
import kotlin.jvm.internal.Intrinsics
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.cancelConsumed
import kotlinx.coroutines.flow.noImpl

import org.apache.http.impl.auth.NTLMEngineImpl
import org.jetbrains.anko.internals.AnkoInternals

import rx.plugins.RxJavaPlugins

// --- String concatenation helpers ---
fun concatFile(prefix: String, f: File, suffix: String): String = prefix + f + suffix
fun concatObject(prefix: String, obj: Any?): String = prefix + obj
fun concatTwo(a: String, b: String): String = a + b
fun concatThree(a: String, b: String, c: String): String = a + b + c
fun appendIntChar(sb: StringBuilder, v: Int, suffix: Char): String {
    sb.append(v).append(suffix)
    return sb.toString()
}
fun appendIntString(sb: StringBuilder, v: Int, suffix: String): String {
    sb.append(v).append(suffix)
    return sb.toString()
}
fun appendLongString(sb: StringBuilder, v: Long, suffix: String): String {
    sb.append(v).append(suffix)
    return sb.toString()
}
fun appendObjectString(sb: StringBuilder, v: Any?, suffix: String): String {
    sb.append(v).append(suffix)
    return sb.toString()
}

// --- Simple arithmetic helpers ---
fun scaleAndOffset(value: Float, coord: Float, screenSize: Float, param: Float): Float =
    (value - coord) * screenSize + param

/**
 * Multiplies before dividing, so truncation happens once at the end: 7 * 3 / 2 + 1 is 21 / 2 + 1 =
 * 11. The product wraps on Int overflow, and c = 0 throws ArithmeticException.
 */
fun multiplyDivideAdd(a: Int, b: Int, c: Int, d: Int): Int = a * b / c + d

/**
 * Adds first, then scales and offsets: (2 + 3) * 4 + 1 = 21.
 */
fun multiplyAddOffset(a: Int, b: Int, c: Int, d: Int): Int = (a + b) * c + d

/**
 * Uses wrapping Int arithmetic on the string's hash; "a" hashes to 97, so add 3 and mult 2 give
 * (97 + 3) * 2 = 200.
 */
fun hashMix(s: String, add: Int, mult: Int): Int = (s.hashCode() + add) * mult

fun concatInt(str: String, i: Int): String = str + i

// Drops `start` chars from the front and `endTrim` chars from the end.
fun substringTrim(str: String, endTrim: Int, start: Int): String = str.substring(start, str.length - endTrim)

/**
 * toUInt keeps the bit pattern, so a negative b becomes a large unsigned value and the sum wraps;
 * 5u with b = -1 adds 4294967295u and yields 4u.
 */
fun addUInt(a: UInt, b: Int): UInt = a + b.toUInt()

/**
 * The two name strings only label the exception thrown when the matching argument is null. The
 * params get width b and height c, and init runs before they are set on the view, so every change
 * init makes is already present when the view receives them.
 */
fun configureLayoutParams(view: View, viewName: String, init: (FrameLayout.LayoutParams) -> Unit, initName: String, b: Int, c: Int) {
    Intrinsics.checkParameterIsNotNull(view, viewName)
    Intrinsics.checkParameterIsNotNull(init, initName)
    val lp = FrameLayout.LayoutParams(b, c)
    init(lp)
    view.setLayoutParams(lp)
}

/**
 * The three addends are summed with Int wraparound before the total is passed to rotintlft with d
 * as the shift count.
 */
fun rotateSum(a: Int, b: Int, c: Int, d: Int): Int = NTLMEngineImpl.rotintlft(a + b + c, d)

/**
 * Takes the context of the given ViewManager, wraps it with the theme through wrapContextIfNeeded,
 * then returns whatever the factory builds from that context.
 */
fun wrapAndInvoke(internals: AnkoInternals, manager: ViewManager, theme: Int, factory: (Context) -> Any?): Any? {
    return factory(internals.wrapContextIfNeeded(internals.getContext(manager), theme))
}

/**
 * The element is read before function is called, so an out-of-range index throws
 * IndexOutOfBoundsException and function never runs; the next three helpers follow the same rule
 * for unsigned arrays.
 */
fun invokeOnCharAt(sequence: CharSequence, index: Int, function: (Char) -> Any?): Any? {
    return function(sequence[index])
}

/**
 * The element reaches function as a UByte, without being widened to a signed type.
 */
fun invokeUByte(array: UByteArray, index: Int, function: (UByte) -> Any?): Any? {
    return function(array[index])
}

fun invokeUInt(array: UIntArray, index: Int, function: (UInt) -> Any?): Any? {
    return function(array[index])
}

fun invokeULong(array: ULongArray, index: Int, function: (ULong) -> Any?): Any? {
    return function(array[index])
}

fun invokeUShort(array: UShortArray, index: Int, function: (UShort) -> Any?): Any? {
    return function(array[index])
}

/**
 * Reads head from deque but wraps head + offset through target's positiveMod, so the index is
 * mapped into target's storage. Both members are internal, and the file-level suppression is what
 * makes them reachable.
 */
fun positiveModIndex(deque: ArrayDeque<*>, offset: Int, target: ArrayDeque<*>): Int = target.positiveMod(deque.head + offset)

/**
 * The capacity argument only presizes the builder and does not limit the message. For example, msg
 * "err=" and code 5 log "err=5" under tag.
 */
fun logWarning(capacity: Int, msg: String, code: Int, tag: String) {
    Log.w(tag, StringBuilder(capacity).append(msg).append(code).toString())
}

// Cancels a consumed channel between inline finally markers.
fun cancelChannelConsumed(startDepth: Int, channel: ReceiveChannel<*>, cause: Throwable?, endDepth: Int) {
    InlineMarker.finallyStart(startDepth)
    // cause may be null, and it is passed on unchanged as the reason for cancelling the channel.
    channel.cancelConsumed(cause)
    InlineMarker.finallyEnd(endDepth)
}

// Restores a canvas save count between inline finally markers.
fun restoreCanvas(startDepth: Int, canvas: Canvas, saveCount: Int, endDepth: Int) {
    InlineMarker.finallyStart(startDepth)
    // Pops every save made above saveCount, so the canvas returns to the state it had when that
    // count was recorded.
    canvas.restoreToCount(saveCount)
    InlineMarker.finallyEnd(endDepth)
}

/**
 * Works like configureLayoutParams, but it also passes gravity to the constructor, and init runs
 * before the params are attached to the view.
 */
fun configureLayoutParamsGravity(view: View, viewName: String, init: (FrameLayout.LayoutParams) -> Unit, initName: String, width: Int, height: Int, gravity: Int) {
    Intrinsics.checkParameterIsNotNull(view, viewName)
    Intrinsics.checkParameterIsNotNull(init, initName)
    val lp = FrameLayout.LayoutParams(width, height, gravity)
    init(lp)
    view.setLayoutParams(lp)
}

fun sumFour(a: Int, b: Int, c: Int, d: Int): Int = a + b + c + d

/**
 * Routes the error to the handler registered with RxJavaPlugins instead of throwing it to the
 * caller.
 */
fun handleRxError(e: Throwable) = RxJavaPlugins.getInstance().errorHandler.handleError(e)

/**
 * Replaces the view's existing layout params outright, so margins or other fields set earlier are
 * discarded.
 */
fun setLayoutParamsGravity(view: View, viewName: String, width: Int, height: Int, gravity: Int) {
    Intrinsics.checkParameterIsNotNull(view, viewName)
    view.layoutParams = FrameLayout.LayoutParams(width, height, gravity)
}

/**
 * Passes context and cause to zzcgs.zzg, then returns a fresh RemoteException that carries neither
 * a message nor the cause. The caller has to throw it.
 */
fun remoteError(context: String, cause: Throwable): RemoteException { zzcgs.zzg(context, cause); return RemoteException() }

fun configureLayoutParamsSize(view: View, viewName: String, width: Int, height: Int) {
    Intrinsics.checkParameterIsNotNull(view, viewName)
    view.layoutParams = FrameLayout.LayoutParams(width, height)
}

/**
 * The parcel is recycled before returning, so the caller must not touch it afterwards. A null
 * binder yields a null wrapper.
 */
fun readObjectWrapper(parcel: Parcel): IObjectWrapper? {
    val wrapper = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder())
    parcel.recycle()
    return wrapper
}

fun appendRecyclerViewInfo(view: RecyclerView, builder: StringBuilder): String {
    // exceptionLabel is internal to RecyclerView and is reachable only through the file-level
    // suppression. The return value is the whole builder, including any text the builder held
    // before this call.
    builder.append(view.exceptionLabel())
    return builder.toString()
}

/**
 * These appenders mutate the caller's builder and return its entire contents, not just the text
 * added here.
 */
fun appendFourStrings(sb: StringBuilder, a: String, b: String, c: String, d: String): String {
    sb.append(a).append(b).append(c).append(d)
    return sb.toString()
}
fun appendThreeStrings(sb: StringBuilder, a: String, b: String, c: String): String {
    sb.append(a).append(b).append(c)
    return sb.toString()
}
fun appendTwoStrings(sb: StringBuilder, a: String, b: String): String {
    sb.append(a).append(b)
    return sb.toString()
}

/**
 * Returns nothing, so the caller reads the result from builder afterwards.
 */
fun appendDoubleStrings(builder: StringBuilder, value: Double, a: String, b: String) {
    builder.append(value).append(a).append(b)
}

fun logAppended(builder: StringBuilder, a: String, b: String, value: Int) {
    builder.append(a).append(b).append(value)
    // Logs everything in the builder, including any text it held before this call.
    PSGlobal.PSLog(builder.toString())
}

fun appendThreeStringsTo(builder: StringBuilder, a: String, b: String, c: String) {
    builder.append(a).append(b).append(c)
}

fun appendFourStringsTo(builder: StringBuilder, a: String, b: String, c: String, d: String) {
    builder.append(a).append(b).append(c).append(d)
}

// Maps the key to a new empty list and returns that list.
fun <K, V> putNewListLinked(map: LinkedHashMap<K, ArrayList<V>>, key: K): ArrayList<V> {
    val list = ArrayList<V>()
    // A list already stored under key is replaced and dropped. In a LinkedHashMap, re-putting an
    // existing key keeps that key's original place in iteration order.
    map.put(key, list)
    return list
}

fun <K, V> putNewList(map: MutableMap<K, ArrayList<V>>, key: K): ArrayList<V> {
    val list = ArrayList<V>()
    // Any list already mapped to key is replaced, not reused.
    map.put(key, list)
    return list
}

fun noImplException(): KotlinNothingValueException {
    // noImpl is typed Nothing and throws, so the exception it raises reaches the caller. The
    // return statement exists only to satisfy the declared type.
    noImpl()
    return KotlinNothingValueException()
}

fun createBuilderStringIntString(prefix: String, v: Int, suffix: String): StringBuilder =
        StringBuilder().append(prefix).append(v).append(suffix)

/**
 * The capacity only presizes the builder, and a negative capacity throws
 * NegativeArraySizeException. The builder is returned so the caller can keep appending.
 */
fun createBuilderFourStrings(capacity: Int, a: String, b: String, c: String, d: String): StringBuilder =
        StringBuilder(capacity).append(a).append(b).append(c).append(d)

fun createSizedBuilder(capacity: Int, a: String): StringBuilder =
        StringBuilder(capacity).append(a)

fun createSizedBuilderFive(capacity: Int, prefix: String, v1: Int, mid: String, v2: Int): StringBuilder =
        StringBuilder(capacity).append(prefix).append(v1).append(mid).append(v2)

/**
 * A null s becomes the four-character "null", so lengthPlus(null, 2) returns 6.
 */
fun lengthPlus(s: String?, offset: Int): Int = s.toString().length + offset

fun createBuilderThree(a: String, b: String, c: String): StringBuilder =
        StringBuilder().append(a).append(b).append(c)

fun createBuilderFive(prefix: String, v1: Int, mid: String, v2: Int, suffix: String): StringBuilder =
        StringBuilder().append(prefix).append(v1).append(mid).append(v2).append(suffix)

fun createBuilderTwo(a: String, b: String): StringBuilder = StringBuilder().append(a).append(b)

fun concatLong(a: String, value: Long): String = a + value

fun createBuilder(value: String): StringBuilder = StringBuilder().append(value)

/**
 * Returns the finished string, unlike the createBuilder helpers above, which return the open
 * builder.
 */
fun createStringMixed(capacity: Int, prefix: String, value: Int): String =
        StringBuilder(capacity).append(prefix).append(value).toString()

fun buildSizedStringIntString(capacity: Int, prefix: String, value: Int, suffix: String): String =
        StringBuilder(capacity).append(prefix).append(value).append(suffix).toString()

fun buildSizedStringFive(capacity: Int, prefix: String, v1: Int, mid: String, v2: Int): String =
        StringBuilder(capacity).append(prefix).append(v1).append(mid).append(v2).toString()

fun buildSizedStringTwo(capacity: Int, a: String, b: String): String =
        StringBuilder(capacity).append(a).append(b).toString()

fun buildSizedStringThree(capacity: Int, a: String, b: String, c: String): String =
        StringBuilder(capacity).append(a).append(b).append(c).toString()

/**
 * File contributes its toString, which is its path.
 */
fun concatFileSimple(s: String, f: File): String = s + f

fun concatIntString(prefix: String, v: Int, suffix: String): String = prefix + v + suffix

/**
 * Fragment contributes its toString output.
 */
fun concatFragment(a: String, f: Fragment, suffix: String): String = a + f + suffix

fun concatIntStringInt(prefix: String, v: Int, mid: String, v2: Int): String =
        prefix + v + mid + v2

fun concatIntStringIntString(prefix: String, v1: Int, mid1: String, v2: Int, mid2: String): String =
        prefix + v1 + mid1 + v2 + mid2
fun concatLongString(prefix: String, v: Long, suffix: String): String = prefix + v + suffix
