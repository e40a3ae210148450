package com.example.bluetoothtest

/** Co-located capture/decode/playback failure, typed by the stage that failed. */
class LocalMediaPipelineException(val stage: LocalMediaStage, cause: Throwable) :
    RuntimeException(
        "Local ${stage.label} failed: ${describeFailureChain(cause)}",
        cause,
    )
