// Stand-in for the channel reader library, which no registry serves: a(context) returns the
// channel written into the installed package's file as its zip comment, or null when there is
// none or the file can't be read.
package com.a.a.b

import android.content.Context
import java.util.zip.ZipFile

object a {

    fun a(context: Context): String? = try {
        ZipFile(context.applicationInfo.sourceDir).use { it.comment?.takeIf { comment -> comment.isNotEmpty() } }
    } catch (e: Exception) {
        null
    }
}
