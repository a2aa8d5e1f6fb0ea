/*
 * Supplies the fragment spans handler from the service locator on each invoke, which may be null.
 */
package com.instabug.apm.di

import com.instabug.apm.handler.fragment.FragmentSpansHandler

internal class FragmentSpansHandlerProvider : Provider<FragmentSpansHandler?> {
    override fun invoke(): FragmentSpansHandler? = ServiceLocator.getFragmentSpansHandler()
}
