package kotlin.a

import kotlin.b.a.a

class `a$a`(private val task: a) : Thread() {

    override fun run() {
        // The wrapped task's a() runs on this new thread once started.
        task.a()
    }
}
