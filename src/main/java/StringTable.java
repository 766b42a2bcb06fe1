/*
 * Loads a string resource laid out as a short count, a short highest key, and then count pairs of
 * a short key and a readUTF string. keyIndex maps each key to its array position. Lookups can fill
 * '%' placeholders from an argument array and wrap the text to maxWidth through
 * BitmapFont.wrapText.
 */
import java.io.DataInputStream;
import java.io.InputStream;

/*
 * This class imports and accesses strings used in the program.
 */
public final class StringTable
{
    public int count;
    public String[] strings;

    public int[] keyIndex;
    public int maxKey;

    public StringTable( String resource )
    {
        InputStream inputStream = getClass().getResourceAsStream( resource );

        try
        {
            // A load failure is swallowed and leaves the fields partly set, so lookups may then
            // throw.
            load( inputStream );

            System.gc();
        }
        catch ( Exception e )
        {
        }

        try
        {
            // A missing resource gives a null stream, and the close failure is swallowed.
            inputStream.close();
        }
        catch ( Exception e )
        {
        }
    }

    public final void load( InputStream inputStream ) throws Exception
    {
        short key;
        DataInputStream in;

        in = new DataInputStream( inputStream );

        count = in.readShort();

        maxKey = in.readShort();

        keyIndex = new int[ maxKey + 1 ];

        strings = new String[ count ];

        for ( int i = 0; i < count; i++ )
        {
            key = in.readShort();

            strings[ i ] = in.readUTF();

            // Keys must lie in 0..maxKey. A key absent from the file maps to index 0, because
            // keyIndex starts zero-filled.
            keyIndex[ key ] = i;
        }
    }

    public final String getString( int key )
    {
        return strings[ keyIndex[ key ] ];
    }

    public final String getFormattedString( int key, Object[] args )
    {
        return format( getString( key ), args );
    }

    public final String[] getWrappedText( int key, BitmapFont font, int maxWidth )
    {
        return wrapText( getString( key ), font, maxWidth );
    }

    public final String[] getWrappedFormatted(
                               int key,
                               Object[] args,
                               BitmapFont font,
                               int maxWidth )
    {
        String formatted;

        formatted = getFormattedString( key, args );

        return wrapText( formatted, font, maxWidth );
    }

    public static final String[] wrapText(
                                      String text,
                                      BitmapFont font,
                                      int maxWidth )
    {
        return font.wrapText( text, maxWidth );
    }

    /*
     * Replaces each '%' with the next argument; "%%" yields a literal '%'.
     */
    public static final String format( String format, Object[] args )
    {
        String result;
        int length;

        int fragmentStart;
        int index;

        int argIndex;

        result = "";

        length = format.length();

        fragmentStart = 0;

        argIndex = 0;

        for ( index = 0; index < length; index++ )
        {
            if ( format.charAt( index ) == '%' )
            {
                index++;

                // For "a%b" with args {"X"}, "a" is appended, fragmentStart moves to 2 and "X"
                // follows, and the tail then adds "b" to give "aXb". A trailing '%' still consumes
                // an argument.
                result += format.substring( fragmentStart, index - 1 );

                fragmentStart = index;

                if ( ( index < length )
                     && ( format.charAt( index ) == '%' ) )
                {
                    // For "%%", the second '%' stays at the start of the next fragment, so it is
                    // copied once and no argument is used.
                    continue;
                }

                result += args[ argIndex ].toString();

                argIndex++;
            }
        }

        result += format.substring( fragmentStart );

        return result;
    }

} /* end of class StringTable */
