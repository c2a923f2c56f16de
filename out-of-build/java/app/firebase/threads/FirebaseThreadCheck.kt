/*
 * Returns, as a Boolean, whether the calling thread fits a test chosen by kind: a Firebase
 * background or blocking thread by its name, or otherwise any thread except the main looper's.
 */
package app.firebase.threads

import android.os.Looper
import kotlin.jvm.internal.FunctionReferenceImpl

class FirebaseThreadCheck(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val kind: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags),
    () -> Any {

    override fun invoke(): Any = when (kind) {
        0 -> Thread.currentThread().name.contains("Firebase Background Thread #")
        1 -> Thread.currentThread().name.contains("Firebase Blocking Thread #")
        else -> !Looper.getMainLooper().isCurrentThread
    }
}
