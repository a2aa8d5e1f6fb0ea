// Stand-in for the core SDK (com.instabug.library), which can't be had: gives an id for a span.
package com.instabug.library

interface SpanIDProvider {
    val spanId: String
}
