/*
 * Fixed table giving each sniffable format its MIME string, its SniffCategory and an optional
 * extension; SniffResult reads mime and category from these constants, and that category decides
 * opening and warnings.
 */
package com.example.bluetoothtest

/**
 * 嗅探出来的真类型：携带 MIME、分类以及后缀。
 */
enum class SniffedType(
    val mime: String,
    val category: SniffCategory,
    /** 后缀；null 表示没有 */
    val extension: String?,
) {
    // 图片
    JPEG("image/jpeg", SniffCategory.PICTURE, "jpg"),
    PNG("image/png", SniffCategory.PICTURE, "png"),
    GIF("image/gif", SniffCategory.PICTURE, "gif"),
    WEBP("image/webp", SniffCategory.PICTURE, "webp"),
    HEIF("image/heic", SniffCategory.PICTURE, "heic"),
    AVIF("image/avif", SniffCategory.PICTURE, "avif"),
    BMP("image/bmp", SniffCategory.PICTURE, "bmp"),
    // 音频
    MP3("audio/mpeg", SniffCategory.AUDIO, "mp3"),
    AAC("audio/aac", SniffCategory.AUDIO, "aac"),
    OGG("audio/ogg", SniffCategory.AUDIO, "ogg"),
    FLAC("audio/flac", SniffCategory.AUDIO, "flac"),
    WAV("audio/wav", SniffCategory.AUDIO, "wav"),
    AMR("audio/amr", SniffCategory.AUDIO, "amr"),
    MIDI("audio/midi", SniffCategory.AUDIO, "mid"),
    /**
     * Reports audio/mp4 while MP4 reports video/mp4; SniffResult.mimeForOpen substitutes this
     * constant for MP4 under voice presentation.
     */
    M4A("audio/mp4", SniffCategory.AUDIO, "m4a"),
    // 视频
    MP4("video/mp4", SniffCategory.VIDEO, "mp4"),
    QUICKTIME("video/quicktime", SniffCategory.VIDEO, "mov"),
    THREEGPP("video/3gpp", SniffCategory.VIDEO, "3gp"),
    WEBM("video/webm", SniffCategory.VIDEO, "webm"),
    MATROSKA("video/x-matroska", SniffCategory.VIDEO, "mkv"),
    AVI("video/x-msvideo", SniffCategory.VIDEO, "avi"),
    // 文档
    PDF("application/pdf", SniffCategory.PDF, "pdf"),
    // 文本
    TEXT("text/plain", SniffCategory.TEXT, "txt"),
    // 网页/标记
    MARKUP("application/octet-stream", SniffCategory.MARKUP, null),
    // 压缩包
    ZIP("application/zip", SniffCategory.ARCHIVE, "zip"),
    GZIP("application/gzip", SniffCategory.ARCHIVE, "gz"),
    BZIP2("application/x-bzip2", SniffCategory.ARCHIVE, "bz2"),
    XZ("application/x-xz", SniffCategory.ARCHIVE, "xz"),
    SEVEN_ZIP("application/x-7z-compressed", SniffCategory.ARCHIVE, "7z"),
    RAR("application/vnd.rar", SniffCategory.ARCHIVE, "rar"),
    TAR("application/x-tar", SniffCategory.ARCHIVE, "tar"),
    ZSTD("application/zstd", SniffCategory.ARCHIVE, "zst"),
    // 办公文档
    OFFICE_OLE("application/octet-stream", SniffCategory.OFFICE, null), // OLE 复合文件（旧版 Office 二进制格式）
    /**
     * Has a real extension but the generic octet-stream MIME, shared with several office,
     * installable and executable entries, so MIME alone cannot tell these apart.
     */
    RTF("application/octet-stream", SniffCategory.OFFICE, "rtf"),
    // 可安装类
    APK("application/vnd.android.package-archive", SniffCategory.INSTALLABLE, "apk"),
    JAR("application/java-archive", SniffCategory.INSTALLABLE, "jar"),
    /**
     * DEX and JAVA_CLASS sit with APK and JAR under INSTALLABLE rather than EXECUTABLE, so they
     * follow that category's open and warning flags.
     */
    DEX("application/octet-stream", SniffCategory.INSTALLABLE, "dex"),
    JAVA_CLASS("application/octet-stream", SniffCategory.INSTALLABLE, "class"),
    // 可执行类
    ELF("application/octet-stream", SniffCategory.EXECUTABLE, "so"),
    PE("application/octet-stream", SniffCategory.EXECUTABLE, "exe"),
    /**
     * Has no extension, like MARKUP, OFFICE_OLE and UNKNOWN; any code reading extension must
     * handle null.
     */
    MACHO("application/octet-stream", SniffCategory.EXECUTABLE, null),
    WINDOWS_SHORTCUT("application/octet-stream", SniffCategory.EXECUTABLE, "lnk"),
    // 脚本
    SCRIPT("application/octet-stream", SniffCategory.SCRIPT, "sh"),
    /**
     * Fallback entry with its own UNKNOWN category; whether such a file may be opened depends on
     * that category's flags.
     */
    UNKNOWN("application/octet-stream", SniffCategory.UNKNOWN, null),
    /**
     * The semicolon ends the constant list; members added to the enum body must come after it.
     */
    ;
}
