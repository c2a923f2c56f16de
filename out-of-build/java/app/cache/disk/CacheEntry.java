/*
 * Holds the state of one disk cache key owned by a FingerprintAuthenticator. For each of its
 * valueCount values it keeps a clean file, a dirty temporary file and a length. The constructor
 * sizes all three arrays once. Other code sets the editor and readable fields, and lengthsAsString
 * turns the lengths into text.
 */
package app.cache.disk;

import java.io.File;

public final class CacheEntry {
    public final FingerprintAuthenticator cache;
    public final File[] cleanFiles;
    public final long[] lengths;
    public final File[] dirtyFiles;
    public DiskEditor currentEditor;
    public final String key;
    public boolean readable;

    /**
     * For key "k" and valueCount 2, the one reused builder yields clean files k.0 and k.1 and
     * dirty files k.0.tmp and k.1.tmp, all in the authenticator's directory.
     */
    public CacheEntry(FingerprintAuthenticator eclipseCertAuthenticator, String name) {
        this.cache = eclipseCertAuthenticator;
        this.key = name;
        this.lengths = new long[eclipseCertAuthenticator.valueCount];
        this.cleanFiles = new File[eclipseCertAuthenticator.valueCount];
        this.dirtyFiles = new File[eclipseCertAuthenticator.valueCount];

        var builder = new StringBuilder(name);
        builder.append('.');

        int truncateTo = builder.length();

        for (int i = 0; i < eclipseCertAuthenticator.valueCount; i++) {
            builder.append(i);
            var buildName = builder.toString();
            this.cleanFiles[i] = new File(eclipseCertAuthenticator.directory, buildName);
            builder.append(".tmp");
            var dirtyName = builder.toString();
            this.dirtyFiles[i] = new File(eclipseCertAuthenticator.directory, dirtyName);
            // Cutting back to "key." keeps the next index from being appended after ".tmp".
            builder.setLength(truncateTo);

        }
    }


    /**
     * Each length gets a leading space, so {3, 10} gives " 3 10" and an empty array gives an empty
     * string.
     */
    public String lengthsAsString()
        {
            var sbNew = new StringBuilder();


            long[] lengthsIterationArray = this.lengths;
            StringBuilder sbNew2 = sbNew;
            for (long linK : lengthsIterationArray) {
                sbNew2.append(' ');
                sbNew2.append(linK);
                sbNew = sbNew2;
            }
            var result = sbNew.toString();
            return result;


        }
}
