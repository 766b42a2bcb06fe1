import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * This class contains functionalies for parsing properties file.
 *
 */
public final class PropertiesParser
{
    /**
     * Only a CR LF pair ends a value. A lone CR or LF is kept as data.
     */
    private static final byte[] lineEnd = {13, 10};

    /**
     * Method for parsing properties.
     *
     * @param configData input bytes
     * @param charset character set (unused)
     * @return Properties parsed from input bytes
     */
    public static final Properties parse( byte[] configData, String charset )
    {
        // Values that come before any '=' are stored under the empty key.
        String itemName = "", itemValue = null;
        Hashtable props;
        byte[] data;


        ByteArrayOutputStream outStream;

        if ( configData == null )
        {
            return new Properties();
        }

        // Convert the binary data into a hashtable of strings
        props = new Hashtable();
        outStream = new ByteArrayOutputStream();

        // The loop stops one byte short so configData[i + 1] stays in range. The final byte is
        // never read, so the last value is stored only if CR LF follows it.
        for ( int i = 0; i < configData.length - 1; ++i )
        {
            // Every '=' ends the key, so a value cannot contain '='. The text before a later '='
            // on the line becomes the new key.
            if ( configData[ i ] == '=' )
            {
                data = outStream.toByteArray();
                outStream.reset();

                itemName = new String( data );

                System.err.println(
                    new StringBuffer()
                        .append( "Parser: found key: " )
                        .append( itemName )
                        .toString() );
            }
            else if ( ( configData[ i ] == lineEnd[ 0 ] )
                      && ( configData[ i + 1 ] == lineEnd[ 1 ] ) )
            {
                // A CR LF with nothing buffered adds no entry.
                if ( outStream.size() == 0 )
                {
                    // skip this
                    ++i;
                    continue;
                }

                data = outStream.toByteArray();
                outStream.reset();

                itemValue = new String( data );

                System.err.println(
                    new StringBuffer()
                        .append( "Parser: found value: " )
                        .append( itemValue )
                        .toString() );

                // skip the line feed of the CR LF pair
                ++i;

                // A repeated key keeps its last value. A line with no '=' is stored under the
                // empty key.
                props.put( itemName, itemValue );

                itemName = "";
            }
            else
            {
                outStream.write( configData[ i ] );
            }
        }

        return new Properties( props );

    } /* end of method parse() */

} /* end of class PropertiesParser */
