package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.media.MediaCodecList
import android.os.Build

/**
 * 기기 식별 신호와 파생 축을 모은 스냅샷.
 *
 * [describe] 는 이 스냅샷의 신호를 한 줄 로그 문자열로 만든다.
 *
 * [controller] 는 [BluetoothAdapter] 에서 읽은 컨트롤러 특성.
 * [attachBluetoothAdapter] 가 채워 넣는다. null 이면 아직 read 전.
 *
 * [runtime] 은 [attachRuntime] 으로 전달된 런타임 특성. null 이면 아직 읽기 전.
 */
data class DeviceTraits(
    val hardware: String,
    val board: String,
    val sdkInt: Int,
    val manufacturer: String = "",
    val brand: String = "",
    val socManufacturer: String = "",
    val socModel: String = "",
    val securityPatch: String = "",
    val controller: BluetoothControllerTraits? = null,
    val codecComponents: List<String> = emptyList(),
    val runtime: DeviceRuntimeTraits? = null,
    val policyOff: Set<String> = emptySet(),
) {
    /** socManufacturer 와 hardware 로 파생한 SOC 축. */
    val socFamily: SocFamily
        get() = deriveSocFamily(socManufacturer, hardware)

    /** OEM 축 — manufacturer 기반. */
    val oemSkin: OemSkin
        get() = deriveOemSkin(manufacturer)

    /** Stack 축 — sdkInt → lineage 직결. */
    val stackLineage: BluetoothStackLineage
        get() = deriveStackLineage(sdkInt)

    /** 위임 편의 — stackLineage 의 umbrella 를 돌려준다. */
    val stackFamily: BluetoothStackLineage
        get() = stackLineage.umbrella

    fun describe(): String = buildString {
        append("manufacturer=").append(manufacturer)
        append(";brand=").append(brand)
        append(";hardware=").append(hardware)
        append(";board=").append(board)
        append(";socManufacturer=").append(socManufacturer)
        append(";socModel=").append(socModel)
        append(";sdk=").append(sdkInt)
        append(";patch=").append(securityPatch)
        append(";soc=").append(socFamily.name)
        append(";skin=").append(oemSkin.name)
        append(";stack=").append(stackLineage.name)
        append(";controller=").append(controller?.describe() ?: "unread")
        append(";codecs=").append(codecComponents.size)
        // The runtime part carries its own key, so the fallback spells out "runtime=unread".
        append(";").append(runtime?.describe() ?: "runtime=unread")
        if (policyOff.isNotEmpty()) {
            // Sorted so the log is stable, e.g. {"b","a"} gives "viewOff=a+b".
            append(";viewOff=").append(policyOff.sorted().joinToString("+"))
        }
    }

    companion object {
        @Volatile private var snapshot: DeviceTraits? = null

        // 스냅샷이 아직 없을 때 attach 된 값도 current() 가 쓰도록 따로 보관.
        @Volatile private var controllerTraits: BluetoothControllerTraits? = null
        @Volatile private var runtimeTraits: DeviceRuntimeTraits? = null

        fun current(): DeviceTraits {
            // Lock-free fast path; the volatile read sees a fully built snapshot once any thread
            // has published one.
            snapshot?.let { return it }
            return synchronized(this) {
                // Rechecked under the lock so two racing first callers build and publish only one
                // snapshot.
                snapshot ?: DeviceTraits(
                    hardware = Build.HARDWARE ?: "",
                    board = Build.BOARD ?: "",
                    sdkInt = Build.VERSION.SDK_INT,
                    manufacturer = Build.MANUFACTURER ?: "",
                    brand = Build.BRAND ?: "",
                    socManufacturer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        Build.SOC_MANUFACTURER ?: "" else "",
                    socModel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        Build.SOC_MODEL ?: "" else "",
                    securityPatch = Build.VERSION.SECURITY_PATCH ?: "",
                    controller = controllerTraits,
                    // alias 가 아닌 코덱 컴포넌트 이름을 중복 없이 모은다.
                    // 열거에 실패하면 빈 목록.
                    codecComponents = runCatching {
                        // Any throwable while listing codecs, including a missing isAlias below
                        // SDK 29, yields an empty list instead of failing current().
                        MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
                            .filter { !it.isAlias }
                            .map { it.name }
                            .distinct()
                    }.getOrDefault(emptyList()),
                    runtime = runtimeTraits,
                ).also { snapshot = it }
            }
        }

        /**
         * 어댑터에서 컨트롤러 특성을 읽어 보관하고, 스냅샷이 있으면
         * controller 필드를 갱신한다.
         */
        fun attachBluetoothAdapter(adapter: BluetoothAdapter?) {
            // A null adapter keeps any controller traits already attached; it never clears them.
            if (adapter == null) return
            // The adapter is read outside the lock, so a slow read never blocks current() or
            // attachRuntime().
            val traits = BluetoothControllerTraits.read(adapter)
            synchronized(this) {
                controllerTraits = traits
                // With no snapshot yet, only the stored value changes, and current() picks it up
                // when it first builds.
                snapshot = snapshot?.copy(controller = traits)
            }
        }

        /**
         * 런타임 특성을 보관하고, 스냅샷이 있으면 runtime 필드를 갱신한다.
         */
        fun attachRuntime(runtime: DeviceRuntimeTraits?) {
            // A null runtime keeps any earlier runtime traits.
            if (runtime == null) return
            synchronized(this) {
                runtimeTraits = runtime
                snapshot = snapshot?.copy(runtime = runtime)
            }
        }
    }
}
