// Stand-in for the core SDK (com.instabug.library), which can't be had: a mapper that also maps back.
package com.instabug.library.map;

public interface TwoWayMapper<A, B> {
    B mapForwards(A from);

    A mapBackwards(B from);
}
