package com.zendador.usbipdcpp

/**
 * Marks an int as an spdlog verbosity level.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class SpdLogLevel
