/*
 * Holds a PEM block's type label, its header list and its raw content bytes, and acts as its own
 * generator by returning itself from generate. The two-argument constructor passes the shared
 * read-only emptyHeaders list.
 */
package at.privatra.sdk.token.libraries.org.spongycastle.util.io.pem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Lib__PemObject implements Lib__PemObjectGenerator
{
    public static final List emptyHeaders = Collections.unmodifiableList(new ArrayList());

    public final String type;
    public final List headers;
    public final byte[] content;

    public Lib__PemObject(String type, byte[] content)
    {
        this(type, emptyHeaders, content);
    }

    public byte[] getContent()
    {
        return content;
    }

    public List getHeaders()
    {
        return headers;
    }

    public String getType()
    {
        return type;
    }

    public Lib__PemObject(String type, List headers, byte[] content)
    {
        this.type = type;
        // The wrapper is an unmodifiable view, so later changes to the caller's list still show
        // through, and a null list throws NullPointerException here.
        this.headers = Collections.unmodifiableList(headers);
        this.content = content;
    }

    public Lib__PemObject generate()
        throws Lib__PemGenerationException
    {
        return this;
    }
}
