/*
 * Picks a disk cache size of one fiftieth of the volume holding the path, kept between 5 and 50
 * MiB.
 */
package com.kakao.sdk.friend.core.image

import android.os.StatFs
import java.io.File
import kotlin.math.max
import kotlin.math.min

internal object DiskCacheSizer {
    private const val MIN_DISK_CACHE_SIZE = 5L * 1024L * 1024L
    private const val MAX_DISK_CACHE_SIZE = 50L * 1024L * 1024L

    fun getDiskCacheSize(path: File): Long {
        var size = 0L
        try {
            val statFs = StatFs(path.absolutePath)
            val blockCount = statFs.blockCountLong
            // E.g. a 64 GiB volume gives about 1.3 GiB, clamped down to 50 MiB; a 100 MiB volume
            // gives 2 MiB, raised to 5 MiB.
            size = (blockCount * statFs.blockSizeLong) / 50
        } catch (e: IllegalArgumentException) {
            /**
             * StatFs 사용 시, IllegalArgumentException 예외 처리 + MIN_DISK_CACHE_SIZE 값으로 고정
             */
            size = MIN_DISK_CACHE_SIZE
        }
        return max(min(size, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE)
    }
}
