package dk.oblarel.privatra.ui.base;

import androidx.multidex.MultiDexApplication;

import at.privatra.sdk.ui.libraries.com.nostra13.universalimageloader.cache.disc.impl.Lib__UnlimitedDiskCache;
import at.privatra.sdk.ui.libraries.com.nostra13.universalimageloader.core.Lib__DisplayImageOptions;
import at.privatra.sdk.ui.libraries.com.nostra13.universalimageloader.core.Lib__ImageLoader;
import at.privatra.sdk.ui.libraries.com.nostra13.universalimageloader.core.Lib__ImageLoaderConfiguration;
import at.privatra.sdk.ui.libraries.com.nostra13.universalimageloader.core.assist.Lib__QueueProcessingType;
import at.privatra.sdk.ui.libraries.com.nostra13.universalimageloader.utils.Lib__StorageUtils;

import java.io.File;

public class BCCustomApplication extends MultiDexApplication {

    public static String getAppScheme() {
        return "bluecodesampleapp";
    }

    @Override public void onCreate() {
        super.onCreate();
        initUniversalImageLoader();
    }

    private void initUniversalImageLoader() {
        Lib__DisplayImageOptions defaultOptions = new Lib__DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        File cacheDir = Lib__StorageUtils.getCacheDirectory(this);

        // Thread priority is MIN_PRIORITY + 2, which is 3 on Java's 1-10 scale. LIFO loads the
        // newest requests first. The disk cache in the app cache directory has no size limit.
        Lib__ImageLoaderConfiguration config = new Lib__ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .threadPriority(Thread.MIN_PRIORITY + 2)
                .tasksProcessingOrder(Lib__QueueProcessingType.LIFO)
                .diskCache(new Lib__UnlimitedDiskCache(cacheDir))
                .build();

        // The loader is a process-wide singleton. Any earlier setup is destroyed first so this
        // configuration replaces it.
        if(Lib__ImageLoader.getInstance().isInited()){
            Lib__ImageLoader.getInstance().destroy();
        }
        Lib__ImageLoader.getInstance().init(config);
    }

}
