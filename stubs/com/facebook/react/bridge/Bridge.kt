// Stand-in for React Native's Android bridge (the host, which can't run here): only the members
// that ReactSumUpModule, its package and the host's part call.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent

interface NativeModule {
    fun getName(): String
}

annotation class ReactMethod

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
    fun reject(throwable: Throwable)
}

/** A map that holds what is put in it. */
open class ReadableMap {
    protected val values = LinkedHashMap<String, Any?>()
    fun getString(name: String) = values[name] as String?
    override fun toString() = values.toString()
}

class WritableMap : ReadableMap() {
    fun putBoolean(key: String, value: Boolean) = values.set(key, value)
    fun putString(key: String, value: String?) = values.set(key, value)
    fun putInt(key: String, value: Int) = values.set(key, value)
    fun putMap(key: String, value: ReadableMap?) = values.set(key, value)
}

object Arguments {
    fun createMap() = WritableMap()
}

interface ActivityEventListener {
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?)
}

open class BaseActivityEventListener : ActivityEventListener {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {}
}

open class ReactContext(base: Context) : ContextWrapper(base) {
    /** The activity in front, set by the host. */
    var currentActivity: Activity? = null
    private val activityEventListeners = mutableListOf<ActivityEventListener>()

    fun addActivityEventListener(listener: ActivityEventListener) {
        activityEventListeners.add(listener)
    }

    /** The host's activity hands each of its results on to every listener. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
    }
}

class ReactApplicationContext(base: Context) : ReactContext(base)

abstract class ReactContextBaseJavaModule(protected val reactApplicationContext: ReactApplicationContext) :
    NativeModule {
    protected val currentActivity: Activity?
        get() = reactApplicationContext.currentActivity
}
