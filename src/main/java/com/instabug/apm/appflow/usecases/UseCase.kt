/*
 * Functional contract that maps one P parameter to an R result through invoke.
 */
package com.instabug.apm.appflow.usecases

internal fun interface UseCase<P, R> {
    operator fun invoke(param: P): R
}
