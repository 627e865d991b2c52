// Stand-in for the Answers custom event, which no registry serves: a name with its attributes in
// the order they were put.
package com.crashlytics.android.answers

class CustomEvent(val name: String) {

    val attributes = LinkedHashMap<String, Any>()

    fun putCustomAttribute(key: String, value: String) = apply { attributes[key] = value }

    fun putCustomAttribute(key: String, value: Number) = apply { attributes[key] = value }
}
