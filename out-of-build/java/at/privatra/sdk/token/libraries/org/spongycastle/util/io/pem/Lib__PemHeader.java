/*
 * Holds one PEM header as a name/value pair, with equality and hashing that treat null fields as
 * ordinary values. equals compares each field through equalsObj. hashCode adds the name hash to 31
 * times the value hash.
 */
package at.privatra.sdk.token.libraries.org.spongycastle.util.io.pem;

public class Lib__PemHeader
{
    public final String name;
    public final String value;

    public Lib__PemHeader(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof Lib__PemHeader))
        {
            return false;
        }

        Lib__PemHeader other = (Lib__PemHeader)o;

        // The identity check comes first. Otherwise both fields must match: two nulls match each
        // other, but null never matches a non-null string.
        return other == this
            || equalsObj(name, other.name) && equalsObj(value, other.value);
    }

    private boolean equalsObj(Object o1, Object o2)
    {
        if (o1 == o2)
        {
            return true;
        }

        if (null != o1 && null != o2)
        {
            return o1.equals(o2);
        }

        return false;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public int hashCode()
    {
        int num;

        // Example: a null name and a null value give 1 + 31 = 32. Headers that equals accepts get
        // the same hash because both fields feed in.
        if (this.name == null)
        {
            num = 1;
        }
        else
        {
            num = this.name.hashCode();
        }

        // a missing value counts as 1, like a missing name
        if (this.value == null)
        {
            num = num + 31;
        }
        else
        {
            num = num + 31 * this.value.hashCode();
        }

        return num;
    }
}
