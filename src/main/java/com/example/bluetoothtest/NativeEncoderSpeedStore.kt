/*
 * Lets an encoder that restarts load the speed record saved under a key and save a new one.
 */
package com.example.bluetoothtest

/** Native encoder 再起動をまたいで実効速度段を戻すための保存境界。 */
internal interface NativeEncoderSpeedStore {
    fun load(key: String): NativeEncoderSpeedRecord?
    fun save(key: String, record: NativeEncoderSpeedRecord)
}
