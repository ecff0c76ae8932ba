// Stand-in for React Native's bridge (its runtime cannot run on this machine): the module base
// types, promises, and the plain Java maps and arrays that cross to and from JavaScript.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import java.lang.reflect.Proxy

annotation class ReactMethod

interface NativeModule {
  fun getName(): String

  fun invalidate() {}
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) :
  NativeModule

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
  val nativeModules = linkedMapOf<String, NativeModule>()

  /** The JavaScript side: the arguments of every call made on a JavaScript module. */
  val jsCalls = mutableListOf<List<Any?>>()

  /**
   * Always true in this stub, while React Native reports true only while a React instance is
   * running.
   */
  fun hasActiveReactInstance() = true

  /**
   * Each call on the returned proxy only appends its arguments to jsCalls, where React Native
   * would send the call to JavaScript.
   */
  fun <T> getJSModule(type: Class<T>): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, args -> jsCalls.add(args.toList()) })
}

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

interface ReadableArray {
  fun size(): Int

  fun getMap(index: Int): ReadableMap?
}

interface ReadableMap {
  fun getString(name: String): String?

  fun getDouble(name: String): Double
}

interface WritableArray : ReadableArray {
  fun pushString(value: String?)

  fun pushMap(map: ReadableMap?)
}

interface WritableMap : ReadableMap {
  fun putInt(key: String, value: Int)

  fun putString(key: String, value: String?)

  fun putArray(key: String, value: ReadableArray?)
}

class JavaOnlyArray(val list: MutableList<Any?> = mutableListOf()) : WritableArray {
  override fun size() = list.size

  override fun getMap(index: Int) = list[index] as? ReadableMap

  override fun pushString(value: String?) {
    list.add(value)
  }

  override fun pushMap(map: ReadableMap?) {
    list.add(map)
  }

  override fun toString() = list.toString()
}

class JavaOnlyMap(val map: MutableMap<String, Any?> = linkedMapOf()) : WritableMap {
  override fun getString(name: String) = map[name] as? String

  override fun getDouble(name: String) = (map[name] as Number).toDouble()

  override fun putInt(key: String, value: Int) {
    map[key] = value
  }

  override fun putString(key: String, value: String?) {
    map[key] = value
  }

  override fun putArray(key: String, value: ReadableArray?) {
    map[key] = value
  }

  override fun toString() = map.toString()
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()

  @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()
}
