package dk.oblarel.venue.handlers;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import timber.log.Timber;

/**
 * Keeps objects as JSON files in the app's files directory.
 */
public class StorageHandler {

    private static final Object LOCK = new Object();
    private final File mDirectory;
    private final Gson mGson = new Gson();

    public static StorageHandler getInstance(Context context) {
        return new StorageHandler(context);
    }

    private StorageHandler(Context context) {
        mDirectory = context.getFilesDir();
    }

    public <T> void saveFile(Class<T> type, T data, String name) {
        synchronized (LOCK) {
            try (Writer writer = new FileWriter(new File(mDirectory, name))) {
                mGson.toJson(data, type, writer);
            } catch (IOException e) {
                Timber.e(e);
            }
        }
    }

    /**
     * Returns null when the file is missing or can't be read.
     */
    public <T> T readFile(Class<T> type, String name) {
        File file = new File(mDirectory, name);
        synchronized (LOCK) {
            if (!file.exists()) {
                return null;
            }
            try (Reader reader = new FileReader(file)) {
                return mGson.fromJson(reader, type);
            } catch (IOException | RuntimeException e) {
                Timber.e(e);
                return null;
            }
        }
    }
}
