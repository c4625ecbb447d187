package com.elvavik.kawaiicam.app;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;

import java.io.File;

/**
 * KawaiiCamGlideModule is an application module for Glide.<br/>
 * KawaiiCamGlideModule will overwrite some Glide default settings below:<br/>
 * 1. <strong>Memory Cache</strong>: lower memory limit<br/>
 * 2. <strong>Disk Cache</strong>: reduced disk cache size with external cache dir<br/>
 * 3. <strong>Log Level</strong>: Glide log level set to 6 (Log.ERROR)
 */
public class KawaiiCamGlideModule extends  com.bumptech.glide.module.AppGlideModule {

    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes. It is computed in int, which fits below 2^31, and then
     * widened to long.
     */
    private static final long DISK_CACHE_SIZE = 50 * 1024 * 1024;//50 MB disk cache.

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        //memory cache
        builder.setMemorySizeCalculator(new MemorySizeCalculator.Builder(context).setMaxSizeMultiplier(0.33F).setLowMemoryMaxSizeMultiplier(0.25F));
        //disk cache
        builder.setDiskCache(new ExternalDiskCacheFactory(context, "glide_disk_cache", DISK_CACHE_SIZE));

        //log errors only
        builder.setLogLevel(Log.ERROR);
    }

    private static final class ExternalDiskCacheFactory extends com.bumptech.glide.load.engine.cache.DiskLruCacheFactory {
        public ExternalDiskCacheFactory(final Context context, final String diskCacheName, long diskCacheSize) {
            super(new com.bumptech.glide.load.engine.cache.DiskLruCacheFactory.CacheDirectoryGetter() {
                @Override
                public File getCacheDirectory() {
                    // The external dir is used only if it exists. getExternalDir already tried to
                    // create it, so this fails only when that creation failed.
                    File cacheDir = getExternalDir(diskCacheName);
                    if (cacheDir != null && cacheDir.exists()) {
                        return cacheDir;
                    }
                    // Falls back to a subfolder named diskCacheName inside the internal cache dir.
                    // It returns null when there is no cache dir, and the bare cache dir when the
                    // name is null.
                    cacheDir = context.getCacheDir();
                    if (cacheDir == null) {
                        return null;
                    }
                    if (diskCacheName != null) {
                        return new File(cacheDir, diskCacheName);
                    }
                    return cacheDir;
                }
            }, diskCacheSize);
        }

        /**
         * get the app's private external dir for caching data
         * @param cacheName Glide's cache name
         * @return external dir
         */
        private static File getExternalDir(String cacheName) {
            KawaiiCamApplication application = KawaiiCamApplication.getInstance();
            // getInstance is null before Application.onCreate. That case goes straight to the
            // hard-coded path below.
            File cacheDir = application != null ? application.getExternalFilesDir(cacheName) : null;
            if (cacheDir == null) {
                // Builds the package's external files path by hand when getExternalFilesDir
                // returns null.
                cacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/Android/data/com.elvavik.kawaiicam/files"
                        + File.separator + cacheName);
            }
            if (!cacheDir.exists()) {
                // The mkdirs result is ignored. The caller checks exists() before using the dir.
                cacheDir.mkdirs();
            }
            return cacheDir;
        }
    }
}
