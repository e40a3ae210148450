/*
 * Pairs a sniffed type with an optional polyglot reason and derives whether the file may be
 * opened, how strongly to warn and whether it can be decoded in-app; a polyglot reason always
 * overrides the type's own permission.
 */
package com.example.bluetoothtest

/**
 * 一次嗅探结论：真类型 + 可选的多态标记。
 * 文件可以嗅出 [SniffedType.JPEG] 同时 [polyglotReason] 非空。
 */
class SniffResult(
    val type: SniffedType,
    /** 非空表示这是个多态文件，值为判定原因 */
    val polyglotReason: String? = null,
) {
    val polyglot: Boolean get() = polyglotReason != null
    val mime: String get() = type.mime
    val category: SniffCategory get() = type.category
    /** 能否打开——多态文件一律不允许 */
    val openAllowed: Boolean get() = type.category.openAllowed && !polyglot
    val warn: WarnLevel
        get() = when {
            openAllowed -> WarnLevel.NONE
            // Reached only when opening is refused, so a polyglot of an otherwise allowed category
            // still lands on DANGEROUS.
            category.dangerous || polyglot -> WarnLevel.DANGEROUS
            else -> WarnLevel.GENERAL
        }
    /** 能自家解码绘制的：只有真图片且不是多态 */
    val decodable: Boolean get() = category == SniffCategory.PICTURE && !polyglot

    /** 打开用的 MIME：语音展示下的 MP4 按 M4A 处理 */
    fun mimeForOpen(presentation: Presentation): String =
        (if (presentation == Presentation.VOICE && type == SniffedType.MP4) SniffedType.M4A else type).mime
}
