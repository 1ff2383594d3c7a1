// Stand-in for the plug-in SDK (not served by any registry): declares which host interface and
// version a plug-in class needs.
package com.motorola.plugin.sdk.annotations

import kotlin.reflect.KClass

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Requires(val target: KClass<*>, val version: Int)
