// Stand-in for the core SDK (com.instabug.library), which can't be had: marks a function the build plugin may substitute for a
// platform call. A marker only.
package com.instabug.library.transform

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
annotation class TransformationMethod
