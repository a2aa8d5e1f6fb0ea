// Stand-in for the core SDK (com.instabug.library), which can't be had: a one-way mapper.
package com.instabug.library.map;

public interface Mapper<I, O> {
    O map(I from);
}
