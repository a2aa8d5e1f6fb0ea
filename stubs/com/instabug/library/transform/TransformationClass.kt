// Stand-in for the core SDK (com.instabug.library), which can't be had: marks a file whose functions the build plugin may
// substitute for platform calls. A marker only.
package com.instabug.library.transform

@Target(AnnotationTarget.FILE, AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class TransformationClass
