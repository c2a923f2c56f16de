/*
 * Application class that runs once per process and sets up the shared libraries in order: the
 * image loader, then the token SDK with its host read from resources, then the Bluetooth SDK
 * handler. The token SDK's reset callbacks clear the stored session so app state follows the SDK.
 */
package dk.oblarel.privatra.ui.base;

import androidx.multidex.MultiDexApplication;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

import at.privatra.sdk.token.BCTokenException;
import at.privatra.sdk.token.BCTokenManager;

import dk.oblarel.privatra.R;
import dk.oblarel.privatra.data.BCBluetoothSDKHandler;
import dk.oblarel.privatra.data.BCSession;
import dk.oblarel.privatra.data.BCTokenSDKHandler;

public class BCCustomApplication extends MultiDexApplication {

    public static String getAppScheme() {
        return "bluecodesampleapp";
    }

    @Override public void onCreate() {
        super.onCreate();
        initUniversalImageLoader();
        initTokenSDK();
        BCBluetoothSDKHandler.getInstance().initialize(this);
    }

    /**
     * The token SDK that BCTokenSDKHandler.getInstance() hands to the host's activities. An SDK
     * reset clears the host's session too.
     */
    private void initTokenSDK() {
        // The static host is assigned before initialize is called, so it is in place when the SDK
        // starts.
        BCTokenSDKHandler.SDK_HOST = getString(R.string.privatra_sdk_host);
        BCTokenSDKHandler.getInstance().initialize(this, new BCTokenManager.BCTokenResetCallback() {
            @Override public void onReset() {
                BCSession.getInstance(BCCustomApplication.this).reset();
            }

            @Override public void onError(BCTokenException exception) {
            }

            // A reset for an invalid keystore clears the session the same way as a normal reset.
            @Override public void onResetInvalidKeystore() {
                BCSession.getInstance(BCCustomApplication.this).reset();
            }
        });
    }

    private void initUniversalImageLoader() {
        // Default options for every display call: memory and disk caching, with the target view
        // cleared before each load.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        File cacheDir = StorageUtils.getCacheDirectory(this);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .threadPriority(Thread.MIN_PRIORITY + 2)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .build();

        // Destroying an existing loader first makes init apply this configuration instead of
        // meeting an already initialised instance.
        if(ImageLoader.getInstance().isInited()){
            ImageLoader.getInstance().destroy();
        }
        ImageLoader.getInstance().init(config);
    }

}
