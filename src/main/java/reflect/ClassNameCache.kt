/*
 * Caches each KClass's JVM class name in a shared concurrent map and computes cls.java.name on a
 * miss.
 */
package reflect

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

abstract class ClassNameCache {
    companion object {
        @JvmField
        val nameCache: ConcurrentHashMap<KClass<*>, String> = ConcurrentHashMap()

        @JvmStatic
        fun getClassName(cls: KClass<*>): String {
            var className: String? = nameCache.get(cls)
            // Two threads that miss at the same time both compute and store the same name.
            if (className == null) {
                className = cls.java.name
                nameCache.put(cls, className)
            }
            return className
        }
    }
}
