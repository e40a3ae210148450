package com.example.bluetoothtest

/**
 * Проверка "соединились ли мы в 5 ГГц".
 *
 * channels = null  → нет данных о каналах; ничего не судим, UNKNOWN.
 * channels = []    → канала нет вообще; TOO_LOW (безопасно).
 * Обычный режим: OK, если есть хотя бы один канал >= 5000 МГц, а все остальные
 * тоже >= 5000 МГц или равны 2437 МГц (NAN Social channel 6); иначе TOO_LOW.
 * Строгий режим: OK, только если все каналы >= 4900 МГц.
 */
object AwareBand {

    enum class Verdict { OK, TOO_LOW, UNKNOWN }
    enum class Rule(val log: String) {
        FIVE_G("5g"),
        ALONE_24("2g4_alone"),
        REFUSED_24_BT_MEDIA("refused_24_bt_media"),
        REFUSED_LOW("refused_low"),
        UNKNOWN("unknown"),
    }

    data class Judgement(val verdict: Verdict, val rule: Rule)

    private const val DATA_5GHZ_MHZ = 5000

    /**
     * NAN Social channel 6: допускается рядом с каналом 5 ГГц, но сам по себе
     * никогда не доказывает 5 ГГц.
     */
    private const val NAN_SOCIAL_MHZ = 2437

    /**
     * The range is inclusive, so 2500 MHz counts as 2.4 GHz.
     */
    private val BAND_24_MHZ = 2400..2500

    /**
     * The null check comes before strict, so strict mode with no channel data still gives UNKNOWN.
     * In strict mode [5180, 2437] is TOO_LOW.
     */
    fun verdict(channelsMhz: List<Int>?, strict: Boolean = false): Verdict = when {
        channelsMhz == null -> Verdict.UNKNOWN
        // Строгий режим: все каналы должны быть не ниже 4900 МГц.
        strict -> if (channelsMhz.isNotEmpty() && channelsMhz.all { it >= 4900 }) {
            Verdict.OK
        } else {
            Verdict.TOO_LOW
        }
        // The `any` check is needed because `all` alone accepts [2437]. So [5180, 2437] is OK, and
        // [2437] or [2412, 5180] is TOO_LOW.
        channelsMhz.any { it >= DATA_5GHZ_MHZ } &&
            channelsMhz.all { it >= DATA_5GHZ_MHZ || it == NAN_SOCIAL_MHZ } -> Verdict.OK
        else -> Verdict.TOO_LOW
    }

    /**
     * Сначала проверяется 5 ГГц. Если его нет, NDP только в 2.4 ГГц принимается
     * как запасной вариант лишь при alone24 и не в строгом режиме; при другом
     * Bluetooth-медиа такой результат отклоняется (REFUSED_24_BT_MEDIA).
     */
    fun judge(
        channelsMhz: List<Int>?,
        strict: Boolean,
        alone24: Boolean,
        otherBluetoothMedia: Boolean,
    ): Judgement {
        val v = verdict(channelsMhz, strict)
        return when (v) {
            Verdict.OK -> Judgement(v, Rule.FIVE_G)
            Verdict.UNKNOWN -> Judgement(v, Rule.UNKNOWN)
            // The 2.4 GHz fallback needs every channel inside BAND_24_MHZ. [2412, 5180] is TOO_LOW
            // from verdict, and 5180 then makes it REFUSED_LOW.
            Verdict.TOO_LOW -> when {
                // Null cannot reach here because verdict returned UNKNOWN. An empty list becomes
                // REFUSED_LOW, and the null check lets the `any` below see a non-null list.
                !alone24 ||
                    strict ||
                    channelsMhz.isNullOrEmpty() ||
                    channelsMhz.any { it !in BAND_24_MHZ } ->
                    Judgement(Verdict.TOO_LOW, Rule.REFUSED_LOW)
                // Bluetooth media is checked only after the band rules. A mixed or empty list
                // reports REFUSED_LOW, never REFUSED_24_BT_MEDIA.
                otherBluetoothMedia ->
                    Judgement(Verdict.TOO_LOW, Rule.REFUSED_24_BT_MEDIA)
                else ->
                    Judgement(Verdict.OK, Rule.ALONE_24)
            }
        }
    }
}
