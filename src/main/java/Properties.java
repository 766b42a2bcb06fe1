/*
 * A read-only view over a Hashtable of string keys to string values. get casts the stored value to
 * String, and getKeys copies the keys out into a new array.
 */
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class holds key/value string properties.
 *
 */
public final class Properties
{
    private Hashtable table;

    public Properties()
    {
        this( new Hashtable() );
    }

    public Properties( Hashtable properties )
    {
        table = properties;
    }

    public final String get( String key )
    {
        return (String) table.get( key );
    }

    public final String[] getKeys()
    {
        Enumeration keys;
        String[] result;
        int counter = 0;

        // The array length is the entry count, so an empty table gives an empty array.
        result = new String[ table.size() ];

        keys = table.keys();

        while ( keys.hasMoreElements() )
        {
            result[ counter ++ ] = (String) keys.nextElement();
        }

        return result;
    }

} /* end of class Properties */
