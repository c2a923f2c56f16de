/*
 * Builds a configuration with rf.b(), lets ModuleDefinitions.koinStarter fill it, then runs every
 * entry of the registry's eager set against one shared context and returns configuration.a. The
 * work is timed with System.nanoTime, and both debug messages are written only when the logger
 * accepts DEBUG.
 */
package app.injection.modules

import java.util.HashSet
import kotlin.jvm.internal.Lambda

object EagerInstanceCreator : Lambda<rf.a_2>(0), () -> rf.a_2 {
    override fun invoke(): rf.a_2 {
        val configuration = rf.b()
        ModuleDefinitions.koinStarter.invoke(configuration)
        val level = wf.a_2.DEBUG
        val koin: rf.a_2 = configuration.a
        val debugLogger: p9.c = koin.c_2
        if (debugLogger.R(level)) {
            p9.c.D(level, "Eager instances ...")
        }

        val timeInNanos: Long = System.nanoTime()
        val registry: a7.f = koin.b
        val eagerInstances = registry.x as HashSet<vf.c>
        if (!eagerInstances.isEmpty()) {
            val registryKoin = registry.b as rf.a_2
            val instanceContext = m3.y_2(registryKoin, registryKoin.a.b, null)
            for (instance in eagerInstances) {
                instance.b(instanceContext)
            }
        }
        eagerInstances.clear()

        // Nanoseconds divided by 1E6 give fractional milliseconds: 2,500,000 ns becomes 2.5 ms.
        val message = "Eager instances created in ${(System.nanoTime() - timeInNanos) / 1E6} ms"
        if (debugLogger.R(level)) {
            p9.c.D(level, message)
        }

        return koin
    }
}
