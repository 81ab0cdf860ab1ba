// Stand-in for React Native, whose runtime is native code for Android: the maps and arrays that
// cross to JS, kept in plain Java collections.
package com.facebook.react.bridge

/**
 * This stub declares only a few of React Native's ReadableMap accessors; the real interface also
 * has getInt, getBoolean, getMap and getArray.
 */
interface ReadableMap {
  fun hasKey(name: String): Boolean

  fun isNull(name: String): Boolean

  fun getDouble(name: String): Double

  fun getString(name: String): String?

  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putBoolean(key: String, value: Boolean)

  fun putInt(key: String, value: Int)

  fun putDouble(key: String, value: Double)

  fun putString(key: String, value: String?)

  fun putArray(key: String, value: ReadableArray?)
}

interface ReadableArray {
  fun size(): Int

  fun getMap(index: Int): ReadableMap?

  fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
  fun pushDouble(value: Double)

  fun pushMap(map: ReadableMap?)
}

class JavaOnlyMap : WritableMap {
  private val values = HashMap<String, Any?>()

  override fun hasKey(name: String) = values.containsKey(name)

  override fun isNull(name: String) = values[name] == null

  override fun getDouble(name: String) = (values[name] as Number).toDouble()

  override fun getString(name: String) = values[name] as String?

  override fun toHashMap() = values.mapValuesTo(HashMap()) { plain(it.value) }

  override fun putBoolean(key: String, value: Boolean) = values.set(key, value)

  override fun putInt(key: String, value: Int) = values.set(key, value)

  override fun putDouble(key: String, value: Double) = values.set(key, value)

  override fun putString(key: String, value: String?) = values.set(key, value)

  override fun putArray(key: String, value: ReadableArray?) = values.set(key, value)

  fun put(key: String, value: Any?) = values.set(key, value)
}

class JavaOnlyArray : WritableArray {
  private val values = ArrayList<Any?>()

  override fun size() = values.size

  override fun getMap(index: Int) = values[index] as ReadableMap?

  override fun toArrayList() = values.mapTo(ArrayList()) { plain(it) }

  override fun pushDouble(value: Double) = push(value)

  override fun pushMap(map: ReadableMap?) = push(map)

  fun push(value: Any?) {
    values.add(value)
  }
}

private fun plain(value: Any?): Any? = when (value) {
  is ReadableMap -> value.toHashMap()
  is ReadableArray -> value.toArrayList()
  else -> value
}

object Arguments {
  /**
   * This stub gives a Java-backed JavaOnlyMap or JavaOnlyArray, unlike React Native, whose
   * Arguments gives WritableNativeMap and WritableNativeArray backed by native code.
   */
  @JvmStatic
  fun createMap(): WritableMap = JavaOnlyMap()

  @JvmStatic
  fun createArray(): WritableArray = JavaOnlyArray()

  /** Nested lists and maps become arrays and maps too. */
  @JvmStatic
  fun fromList(list: List<*>): WritableArray = JavaOnlyArray().apply { list.forEach { push(fromJava(it)) } }

  private fun fromJava(value: Any?): Any? = when (value) {
    is List<*> -> fromList(value)
    is Map<*, *> -> JavaOnlyMap().apply { value.forEach { (key, item) -> put(key.toString(), fromJava(item)) } }
    else -> value
  }
}
