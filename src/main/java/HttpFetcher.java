/*
 * Fetches an HTTP response body by appending a question mark and a query to baseUrl, then reading
 * the stream one byte at a time into an array. ScoreTask.cancelled is checked before connecting,
 * before reading and after each byte, and when it is set the call returns null. Opening failures
 * raise StatusException -100 and stream failures -103, after the stream is closed.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher
   {
   private String baseUrl;

   public HttpFetcher(final String baseUrl)
        {
        this.baseUrl = baseUrl;
    }

   public final HttpConnection openConnection(final String query) throws StatusException
      {
      // The full URL goes to standard error before each attempt.
      System.err.println("Connecting to " + baseUrl + "?" + query);
      try
         {
         if(ScoreTask.cancelled)
            {
            return null;
            }
         return (HttpConnection)Connector.open(baseUrl + "?" + query, Connector.READ_WRITE, true);
         }
      catch(final Exception ex2)
         {
         throw new StatusException(-100);
         }
      }

   public final InputStream openStream(final HttpConnection connection) throws StatusException
      {
      try
         {
         return connection.openInputStream();
         }
      catch(final IOException ex)
         {
         throw new StatusException(-103);
         }
      }

   /**
    * On cancel it returns null, never a partial body.
    */
   public final byte[] readAll(HttpConnection connection) throws StatusException
      {
      if(ScoreTask.cancelled)
         {
         return null;
         }
      final InputStream stream = this.openStream(connection);
      final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      try
         {
         int value;
         while((value = stream.read()) != -1)
            {
            if(ScoreTask.cancelled)
               {
               stream.close();
               return null;
               }
            buffer.write(value);
            }
         stream.close();
         }
      catch(final IOException ex)
         {
         try
            {
            stream.close();
            }
         catch(final IOException ex2)
            {
            }
         throw new StatusException(-103);
         }
      return buffer.toByteArray();
      }
   }
