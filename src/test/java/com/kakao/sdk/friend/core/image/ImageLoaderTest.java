/*
 * Checks the image caches. The first test registers fake StatFs volumes and expects the disk cache
 * to take a fiftieth of the volume's bytes, kept between 5 and 50 MiB. The second test clears the
 * shared ImageCache and lets getImageCache rebuild it. It then checks the disk cache directory
 * under the app cache dir, a memory limit of one seventh of the memory class in bytes, and a
 * store, lookup and display round trip.
 */
package com.kakao.sdk.friend.core.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    @Test
    public void diskCacheSizeIsAFiftiethOfTheVolumeClampedTo5To50MiB() {
        File big = new File("/big"), mid = new File("/mid"), small = new File("/small");
        ShadowStatFs.registerStats(big, 64 * 262144, 0, 0);  // 64 GiB of 4 KiB blocks
        ShadowStatFs.registerStats(mid, 262144, 0, 0);       // 1 GiB
        ShadowStatFs.registerStats(small, 25600, 0, 0);      // 100 MiB
        // 64 GiB / 50 is about 1.28 GiB, so the size is capped at 50 MiB.
        assertEquals(50L << 20, DiskCacheSizer.INSTANCE.getDiskCacheSize(big));
        // 1 GiB / 50 = 21474836 bytes, inside the range, so it is kept as is.
        assertEquals((1L << 30) / 50, DiskCacheSizer.INSTANCE.getDiskCacheSize(mid));
        // 100 MiB / 50 = 2 MiB, so the size is raised to the 5 MiB floor.
        assertEquals(5L << 20, DiskCacheSizer.INSTANCE.getDiskCacheSize(small));
    }

    @Test
    public void cachesBitmapsInMemoryAndMakesTheDiskCacheDirectory() {
        Context context = RuntimeEnvironment.getApplication();
        // Another test of this sandbox may have made the caches already
        ImageCache.INSTANCE.setMemoryCache(null);
        ImageCache.INSTANCE.setDiskCache(null);
        ImageCache cache = ImageLoader.INSTANCE.getImageCache(context);
        assertSame(ImageCache.INSTANCE, cache);
        assertEquals(new File(context.getCacheDir(), "image-loader-cache"), cache.getDiskCache());
        assertTrue(cache.getDiskCache().isDirectory());
        int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // For example, a memory class of 128 gives 128 × 1048576 / 7 = 19173961 bytes.
        assertEquals((int) (1048576L * memoryClass / 7), cache.getMemoryCache().maxSize());

        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        assertNull(ImageLoader.INSTANCE.getCachedBitmap("https://img/1.png"));
        // The size is read before the put, so earlier entries do not affect the difference; a 4×4
        // ARGB_8888 bitmap takes 64 bytes.
        int used = cache.getMemoryCache().size();
        ImageLoader.INSTANCE.cacheBitmap("https://img/1.png", bitmap);
        // The cache's limit is in bytes, and so is what each bitmap takes of it
        assertEquals(used + bitmap.getByteCount(), cache.getMemoryCache().size());
        assertSame(bitmap, ImageLoader.INSTANCE.getCachedBitmap("https://img/1.png"));

        ImageView view = new ImageView(context);
        ImageLoader.INSTANCE.showBitmap(view, ImageLoader.INSTANCE.getCachedBitmap("https://img/1.png"));
        // showBitmap wraps the very same bitmap object in a BitmapDrawable.
        assertSame(bitmap, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }
}
