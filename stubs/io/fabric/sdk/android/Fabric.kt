// Stand-in for the Fabric SDK, which no registry serves: it logs which kits the app starts.
package io.fabric.sdk.android

import android.content.Context
import android.util.Log

object Fabric {

    fun with(context: Context, vararg kits: Any) {
        Log.i("Fabric", "${context.packageName} starts ${kits.joinToString { it.javaClass.simpleName }}")
    }
}
