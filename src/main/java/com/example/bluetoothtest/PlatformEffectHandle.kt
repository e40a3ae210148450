package com.example.bluetoothtest

import android.media.audiofx.AudioEffect

/** [EffectHandle] over a platform capture effect (noise suppressor, gain control, echo canceller). */
class PlatformEffectHandle(val effect: AudioEffect) : EffectHandle {
    override fun enabled(): Boolean? = effect.enabled

    override fun hasControl(): Boolean? = effect.hasControl()

    override fun implementor(): String? = effect.descriptor?.implementor

    override fun uuid(): String? = effect.descriptor?.uuid?.toString()

    override fun setEnabled(enabled: Boolean): Int? = effect.setEnabled(enabled)

    override fun release() = effect.release()
}
