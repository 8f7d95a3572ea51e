/*
 * Plays MIDI audio through one static Player at a time and drives phone vibration. Every play path
 * first calls reset, which stops and closes the previous player before a new one is created.
 * playSound maps an index in soundIds to a resource id whose bytes come from ResourceLoader, while
 * playTitleMusic streams a fixed resource. The status fields remember what was last started so
 * replay can restart it. Both sound and vibration drop requests that come within 500 ms of the
 * last accepted one.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
	public static boolean		enabled 			= false;
	public static boolean		vibrationEnabled 	= true;

	private static Player		player				= null;

	private static int			volume				= 50;

	private static long			lastSoundTime;
	private static long			lastVibrateTime;

	private static boolean		looping;
	static boolean			playing;
	private static int			currentSound;
	private static boolean		titleMusic;

	private static int[] soundIds = { 
		1610612736,
		1610619658,
		1610619830,
		1610624392,
		1610629928,
	}; 

	/**
	 * Exceptions are swallowed, so the result is null if creation fails, or an unstarted player if
	 * a later step fails.
	 */
	private static Player createPlayer( int id )
	{
		Player tempPlayer = null;
		String mimeType = "audio/midi";
		
		try
		{
			tempPlayer = Manager.createPlayer( new DataInputStream( new ByteArrayInputStream(ResourceLoader.readResource( id )) ), mimeType );
			tempPlayer.realize();

			VolumeControl volumeControl = (VolumeControl)tempPlayer.getControl( "VolumeControl" );

			if( volumeControl != null )
				volumeControl.setLevel( SoundPlayer.volume );
		}
		catch( Exception e )
		{
		} 		

		return tempPlayer;
	}

	public static void playSound( int index, boolean loop )
	{
		playById( soundIds[ index ], loop );
		// Runs only after createPlayer has read the resource bytes into the player's stream.
		ResourceLoader.clearCache();
	}

	public static void playById( int id, boolean loop )
	{
		if( !enabled || id == 0 ) return;

		long currentTime = System.currentTimeMillis();

		// lastSoundTime moves only on accepted calls: at t=1000 a call plays, at t=1300 it is
		// ignored and the old sound keeps playing, and at t=1500 it plays again.
		if( currentTime - lastSoundTime < 500 ) return;
		lastSoundTime = currentTime;

		if( !enabled || id == 0 ) return;

		reset();

		Player tempPlayer = null;		
		player = tempPlayer = createPlayer(id);

		try
		{
			// A loop count of -1 makes the player repeat indefinitely.
			if( loop ) tempPlayer.setLoopCount( -1 );

			tempPlayer.prefetch();
			tempPlayer.setMediaTime( 0 );
			tempPlayer.start();
		}
		catch( Exception e ) 
		{
		}

		//	Update status fields

		playing = true;
		looping = loop;
		currentSound = id;
	}

	public static void playTitleMusic()
	{
		
		// Unlike playById, no 500 ms throttle applies here; titleMusic is set so replay chooses
		// this path, and playing stays false after reset.
		if( !enabled ) return;

			reset();
			titleMusic = true;
			try
			{
				Player tempPlayer = player = Manager.createPlayer( SoundPlayer.class.getResourceAsStream( "/sound1.mid" ), "audio/midi" );
				tempPlayer.realize();

				VolumeControl volumeControl = (VolumeControl)tempPlayer.getControl( "VolumeControl" );

				if( volumeControl != null )
					volumeControl.setLevel( SoundPlayer.volume );

				tempPlayer.prefetch();
				tempPlayer.setMediaTime( 0 );
				tempPlayer.start();

			}
			catch( Exception e ) 
			{
			}

		
	}
	
	/**
	 * Clears what replay would restart; after reset, replay reaches playById with id 0 and returns
	 * without playing.
	 */
	public static void reset()
	{
		currentSound = 0;
		looping = false;
		titleMusic = false;

		stop();
	}

	/**
	 * Only halts and releases the player, keeping the replay state.
	 */
	public static void stop()
	{

		playing = false;

		Player tempPlayer = player;		

		if( tempPlayer == null )
			return;

		try
		{
			tempPlayer.stop();
			tempPlayer.close();
		}
		catch( Exception e ) 
		{
		}

		player = null;
	}

	public static void replay()
	{
		if( titleMusic ) playTitleMusic();
		else playById( currentSound, looping );
	}

	public static boolean isStarted()
	{
		Player tempPlayer = player;		

		if( tempPlayer == null ) return false;

		return tempPlayer.getState() == Player.STARTED;
	}

	public static void vibrate()
	{
		if( !vibrationEnabled ) return;
		
		long currentTime = System.currentTimeMillis();

		if( currentTime - lastVibrateTime < 500 ) return;							//	De-bounce it
		lastVibrateTime = currentTime;

		// Vibrates for 1000 ms.
		GameEngine.display.vibrate( 1000 );
	}

}
