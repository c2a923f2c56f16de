/*
 * Contract for reading one object from a JsonReader, reporting read failures as IOException.
 */
package app.parsing;

import android.util.JsonReader;

import java.io.IOException;

public interface JsonValueParser {
    Object parse(JsonReader json) throws IOException;
}
