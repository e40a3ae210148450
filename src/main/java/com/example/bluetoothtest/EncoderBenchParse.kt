/*
 * Pairs a nullable EncoderBenchRequest with a list of issue strings as one parse result.
 */
package com.example.bluetoothtest

data class EncoderBenchParse(val request: EncoderBenchRequest?, val issues: List<String>)
