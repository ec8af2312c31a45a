package com.fenvevia.smarttravel.utils.reflect

import kotlin.reflect.KClass

/**
 * Calls method name of cls on target (null for a static method); each argument is given with its
 * parameter type, a primitive Kotlin class standing for the primitive type (Int::class is int).
 */
fun invoke(cls: Class<*>, target: Any?, name: String, vararg args: Pair<KClass<*>, Any?>): Any? {
    val types = args.map { it.first.javaPrimitiveType ?: it.first.java }.toTypedArray()
    var c: Class<*>? = cls
    while (c != null) {
        val method = runCatching { c.getDeclaredMethod(name, *types) }.getOrNull()
        if (method != null) {
            method.isAccessible = true
            return method.invoke(target, *args.map { it.second }.toTypedArray())
        }
        c = c.superclass
    }
    throw NoSuchMethodException("${cls.name}.$name")
}

fun invoke(className: String, target: Any?, name: String, vararg args: Pair<KClass<*>, Any?>): Any? =
    invoke(Class.forName(className), target, name, *args)

fun KClass<*>.invoke(target: Any?, name: String, vararg args: Pair<KClass<*>, Any?>): Any? =
    invoke(java, target, name, *args)

fun KClass<*>.invokeVoid(target: Any?, name: String, vararg args: Pair<KClass<*>, Any?>) {
    invoke(java, target, name, *args)
}
