/*
 * Loads six sound players from resources and tracks one current sound. An immediate request stops
 * the current sound before starting the new one, while a non-immediate request waits in a one-slot
 * queue if something is playing. The listener callback starts the queued sound when the current
 * one ends or stops. currentSound, queuedSound and players are static and shared by every
 * instance. Nothing starts while GameCanvas.settings[0] is false.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener
{

    public static int queuedSound = -1;

    public static int currentSound = -1;

    public static Player players[];

    public SoundPlayer()
    {
        try
        {
            InputStream input;
            // Sound indices run from 0 to 5, so playSound's index must stay in that range.
            players = new Player[ 6 ];

            for ( int i = 0; i < 6; i++ )
            {
                // sounds 0, 3 and 4 are MIDI, the rest AMR
                if ( ( i != 0 )
                     && ( i != 3 )
                     && ( i != 4 ) )
                {
                    input = getClass()
                        .getResourceAsStream(
                            "/res/" + i + ".amr" );

                    players[ i ] = Manager.createPlayer(
                                       input, "audio/amr" );
                }
                else
                {
                    input = getClass()
                        .getResourceAsStream(
                            "/res/" + i + ".mid" );

                    players[ i ] = Manager.createPlayer(
                                       input, "audio/midi" ); // audio type
                }



                players[ i ].realize();

                // Sounds 3 and 4 are only realized here, and startSound prefetches them each time
                // they play.
                if ( ( i != 3 )
                     && ( i != 4 ) )
                {
                    players[ i ].prefetch();
                }

                players[ i ].addPlayerListener( this );
            }

            System.gc();
        }
        catch ( Exception e )
        {
            // A failure stops the loop, so the players after the failing one stay null.
            return;
        }
    }

    private void startSound( int soundIndex )
    {
        try
        {
            if ( currentSound >= 0 )
            {
                // A request for 0 while 0 plays, or for 2 while 1 plays, is ignored and the
                // current sound keeps running.
                if ( ( currentSound == 0 ) &&
                         ( soundIndex == 0 ) )
                {
                    return;
                }
                else if ( ( currentSound == 1 ) &&
                              ( soundIndex == 2 ) )
                {
                    return;
                }
                else
                {
                    players[ currentSound ].stop();
                }
            }

            if ( GameCanvas.settings[ 0 ] )
            {
                if ( soundIndex == 0 )
                {
                    if ( currentSound != 0 )
                    {
                        players[ soundIndex ].setMediaTime( 0 );
                        players[ soundIndex ].start();

                    }
                }
                else
                {
                    // A failed start is swallowed and leaves no current sound, as no end event will
                    // come for it.
                    try
                    {
                        if ( ( soundIndex == 3 ) ||
                                 ( soundIndex == 4 ) )
                        {
                            players[ soundIndex ].prefetch();
                        }

                        players[ soundIndex ].setMediaTime( 0 );
                        players[ soundIndex ].start();
                    }
                    catch ( Exception exception )
                    {
                        soundIndex = -1;
                    }

                }

                // Starting any sound, including the queued one, empties the queue.
                currentSound = soundIndex;
                queuedSound = -1;

            }

            return;
        }
        catch ( Exception e )
        {
            return;
        }
    }

    public final void stopSound()
    {
        // Stopping also drops the queued sound, and if stop throws, both indices keep their
        // values.
        if ( currentSound >= 0 )
        {
            try
            {
                players[ currentSound ].stop();

                currentSound = -1;
                queuedSound = -1;
            }
            catch ( Exception exception )
            {
            }
        }
    }

    public final void playSound( int soundIndex, boolean immediate )
    {
        if ( GameCanvas.settings[ 0 ] )
        {
            if ( immediate )
            {
                startSound( soundIndex );
            }
            else
            {
                // A waiting request replaces any earlier one in the single slot.
                if ( currentSound != -1 )
                {
                    queuedSound = soundIndex;
                }
                else
                {
                    startSound( soundIndex );
                }
            }
        }
    }

    public final void playerUpdate(
                          final Player player, final String property,
                          final Object value )
    {
        // Only the current player ending or stopping clears currentSound; a player that a newer
        // request stopped reports after it and is ignored.
        if ( ( property == PlayerListener.END_OF_MEDIA
                || property == PlayerListener.STOPPED )
             && currentSound >= 0 && player == players[ currentSound ] )
        {
            currentSound = -1;

            if ( queuedSound != -1 )
            {
                startSound( queuedSound );
            }
        }
    }
}
