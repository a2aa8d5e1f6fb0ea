// Stand-in for the core SDK (com.instabug.library), which can't be had: a factory that takes one argument.
package com.instabug.library.factory;

/** Builds a value of type {@code T} (the output, first) from an argument of type {@code P}. */
public interface ParameterizedFactory<T, P> {
    T create(P type);
}
