/*
 * Pairs any value, including null, with a time capture taken at construction by default.
 */
package com.instabug.apm.model

class TimedValue @JvmOverloads constructor(val value: Any?, val timeCapture: EventTimeMetricCapture = EventTimeMetricCapture())
