// Stand-in for the core SDK (com.instabug.library), which can't be had: a parser from a source type to a result type.
package com.instabug.library.parse;

public interface Parser<I, O> {
    O parse(I source);
}
