package com.example.bluetoothtest

/**
 * 身份二维码载荷。**只承载指纹 + 显示名**。
 *
 * 线上格式（ASCII，纯文本二维码）：
 * ```
 * BVMID1.<大写十六进制指纹>.<显示名 UTF-8 的 base64url-no-padding>
 * ```
 */
data class IdentityQrPayload(
    val fingerprint: IdentityFingerprint,
    val displayName: String
)
