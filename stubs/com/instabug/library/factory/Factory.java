// Stand-in for the core SDK (com.instabug.library), which can't be had: a factory of one type.
package com.instabug.library.factory;

/** Builds a value; implementers may return null where their type allows it. */
public interface Factory<T> {
    T create();
}
