/*
 * Saves and loads Gson-serialised objects as files under the app's files directory, optionally in
 * a subfolder. getInstance builds a new handler each time, but all handlers share one static lock,
 * so their reads and writes do not interleave within the process. Write failures are only logged.
 * Reads return null for a missing or unreadable file.
 */
package dk.oblarel.venue.handlers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

import timber.log.Timber;

/**
 * Keeps objects as JSON files in the app's files directory, or in a folder of it.
 */
public class StorageHandler {

    /**
     * The lock is static because each getInstance call returns a separate object.
     */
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
            // FileWriter truncates, so an existing file is replaced, not appended to.
            try (Writer writer = new FileWriter(new File(mDirectory, name))) {
                mGson.toJson(data, type, writer);
            } catch (IOException e) {
                Timber.e(e);
            }
        }
    }

    public <T> void saveFile(Class<T> type, T data, String folder, String name) {
        // The folder is created before the write and outside the lock; an already existing folder
        // is fine.
        new File(mDirectory, folder).mkdirs();
        saveFile(type, data, folder + File.separator + name);
    }

    public <T> void saveFileList(Class<T> type, List<T> data, String folder, String name) {
        new File(mDirectory, folder).mkdirs();
        synchronized (LOCK) {
            try (Writer writer = new FileWriter(new File(new File(mDirectory, folder), name))) {
                // The parameterised List type lets Gson write each element with the given class.
                mGson.toJson(data, TypeToken.getParameterized(List.class, type).getType(), writer);
            } catch (IOException e) {
                Timber.e(e);
            }
        }
    }

    public <T> T readFile(Class<T> type, String folder, String name) {
        // The folder and name are joined into one relative path, so "Cache" and "SeenEvents" read
        // Cache/SeenEvents.
        return readFile(type, folder + File.separator + name);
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
            // Catching RuntimeException also turns Gson parse errors on a damaged file into null.
            try (Reader reader = new FileReader(file)) {
                return mGson.fromJson(reader, type);
            } catch (IOException | RuntimeException e) {
                Timber.e(e);
                return null;
            }
        }
    }
}
