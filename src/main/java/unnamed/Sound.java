package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Sound plays MIDI audio through the Mobile Media API.
 */
public class Sound
{
	// Flag indicating if audio is enabled or not
	public static boolean enabled = true;
	
	// Set when a sound is played while audio is enabled, cleared when a player is stopped
	public static boolean wasPlayed = false;
	
	// Arrays used to store all Sound information
	private static int 		 slotCount = -1, playingId = -1;
	/**
	 * Parallel arrays indexed by slot id; a slot counts as free while its sounds entry is null.
	 */
	private static Object[]  sounds = null;
	private static int[]	 types = null, loops = null;
	private static boolean[] unload = null;
	private static String[] keys = null;
	
	// A dedicated player used for one-off sound clips
	private static Player effectPlayer = null;
	
	/**
	 * Initialize the Sound engine
	 * 
	 * @param slots The number of Sound resources that can be loaded at any given time.
	 */
	public final static void init(int slots)
	{
		// Ensure that the Sound engine has not already been initialized
		if (slotCount != -1)
			return;
		
		// Initialize static members
		slotCount = slots;
		// Slot ids run from 0 to slots minus 1.
		sounds = new Object[slotCount];
		keys = new String[slotCount];
		loops = new int[slotCount];
		types = new int[slotCount];
		unload = new boolean[slotCount];
	}
	
	/**
	 * Loads sound data into a player for use later.
	 * 
	 * @param key The string key for this audio resource, will be converted to "key.mid"
	 * @param type The sound type
	 * @param loop The loop count used when the audio resource is played
	 * @param unloadAfterPlay Flag stored with the sound resource
	 * @return The ID number of the loaded audio resource
	 */
	public final static int register(String key, int type, int loop, boolean unloadAfterPlay)
	{
		// Initialize variables
		int id = -1;
		
		// If the sound resource needs to be loaded
		if (type == 0)
			id = load(key, -1);
			
		// If the audio was successfully obtained
		if (id != -1)
		{
			keys[id] = key;
			types[id] = type;
			loops[id] = loop;
			unload[id] = unloadAfterPlay;
		}
	
		// -1 for any type other than 0, or when no slot is free.
		return id;
	}
	
	/**
	 * Loads an audio resource into memory
	 * 
	 * @param key The search key (path would be key+".mid")
	 * @param forceID The ID to use
	 * @return The ID of the obtained audio resource (or -1 if error)
	 */
	public final static int load(String key, int forceID)
	{
		// Initialize variables
		int id = findFreeSlot();
		
		// Generate search key
		String path = key + ".mid";
		
		// If an ID was specified
		if (forceID != -1)
			id = forceID;
		
		Player player = null;
		InputStream is = null;
		
		// An occupied forced slot is left as is, yet its id is still returned. If loading fails,
		// the id is still returned with the slot left empty, and playing it returns false.
		if (id != -1 && sounds[id] == null)
		{
			// Attempt to load audio data into a player
			try
			{
				// Use media API to create a player
				is = path.getClass().getResourceAsStream(path);
				player = Manager.createPlayer(is, "audio/midi");
				// Realizing and prefetching here moves setup cost to load time, leaving less for
				// start.
				player.realize();
				player.prefetch();
				is.close();
				
				sounds[id] = player;
			}
			catch (IOException e) { }
			catch (MediaException e)
			{
				// A player that failed to realize or prefetch is closed, and its stream with it.
				if (player != null)
					player.close();
				try { if (is != null) is.close(); } catch (IOException x) { }
			}
		}
		
		return id;
	}

	/**
	 * Releases all loaded sound resources
	 */
	public final static void releaseAll()
	{
		// Loop through all sounds
		for (int i = 0 ; i < slotCount ; i++)
		{
			// Close sound
			if (sounds[i] != null)
				unload(i);
		}
		
		// Resetting the count lets init run again; until then findFreeSlot finds no slot. The
		// slot that was playing is gone too.
		slotCount = -1;
		playingId = -1;
		sounds = null;
		
		// Release all memory
		System.gc();
	}
	
	/**
	 * Frees an audio resource
	 * 
	 * @param id The sound slot to clear
	 */
	public final static void unload(int id)
	{
		if (sounds[id] != null)
		{
			// Free the audio resource
			if (types[id] == 0) 
			{
				// Only type 0 slots hold a Player to close; other types are just cleared.
				Player player = (Player)sounds[id];
				player.close();
			}
			
			sounds[id] = null;
		}
	}
	
	/**
	 * Obtains the ID of an empty audio slot
	 * 
	 * @return ID of empty slot (or -1 if none found)
	 */
	private final static int findFreeSlot()
	{
		// Lowest free index wins; none when slotCount is -1.
		for (int i = 0 ; i < slotCount ; i++)
			if (sounds[i] == null)
				return i;
		
		return -1;
	}
	
	
	/**
	 * Plays a sound effect loaded from a file
	 * @param key They key of the file, i.e. a filename without extension
	 * @return <code>true</code> if sound was played
	 */
	public final static boolean playOnce(String key)
	{
		// Generate search key
		String path = key + ".mid";
		
		// Stop any active effect
		if (effectPlayer != null)
		{
			try
			{
				effectPlayer.stop();
				effectPlayer.close();
			}
			catch (MediaException e) { }
			
			// The old effect is dropped even if stop or close threw.
			effectPlayer = null;
		}
		
		// Load sound resource
		try
		{
			// Use media API to create a player
			InputStream is = path.getClass().getResourceAsStream(path);
			effectPlayer = Manager.createPlayer(is, "audio/midi");
		}
		catch (IOException e) { }
		catch (MediaException e) { }
	
		// A player that could not be created plays nothing.
		if (effectPlayer == null)
			return false;
		
		try
		{
			// Start sound
			effectPlayer.start();
			// Effects ignore the enabled flag, and true means only that start returned.
			return true;
		}
		catch (MediaException e) { }
	
		return false;
	}
	
	
	/**
	 * Plays the sound loaded at a certain slot
	 * 
	 * @param id The sound slot of the loaded audio
	 * @param lock Flag indicating if the new audio should not replace the currently
	 *        playing audio if it is the same.
	 * @return <code>true</code> if sound was played
	 */
	public final static boolean play(int id, int lock)
	{
		// Record that sound was played
		if (enabled)
			wasPlayed = true;
		
		// Play MIDI sound
		if (types[id] == 0)
			return startLoop(id, lock);
		else
		{
			// wasPlayed has already been set even though nothing plays here.
			return false;
		}
	}
	
	/**
	 * Plays the loaded sound registered under a key
	 * 
	 * @param key The key given to register
	 * @return <code>true</code> if sound was played
	 */
	public final static boolean playKey(String key)
	{
		for (int i = 0 ; i < slotCount ; i++)
			if (sounds[i] != null && key.equals(keys[i]))
				return play(i, 0);
		
		return false;
	}
	
	/**
	 * Rewinds the specified audio clip (only applicable for audio objects that must
	 * be explicitly allocated a player)
	 * 
	 * @param id The sound slot to rewind
	 * @return <code>true</code> if sound was rewound
	 */
	public final static boolean rewind(int id)
	{
		// Slots of other types report success without doing anything.
		if (types[id] == 0)
		{
			Player player = (Player)sounds[id];
			
			// A slot whose load failed holds no player.
			if (player == null)
				return false;
			
			try
			{
				// Rewind audio
				player.setMediaTime(0);
			}
			catch (MediaException e) { return false; }
		}
		
		return true;
	}
	
	/**
	 * Causes a sound to start playing with the loop count stored for its slot
	 * 
	 * @param id The audio resource ID
	 * @param lock If 1, a sound that is already playing in this slot is not restarted
	 * @return <code>true</code> if music was started (successfully of course)
	 */
	private static boolean startLoop(int id, int lock)
	{
		// Obtain Player
		Player player = (Player)sounds[id];
		
		// Disabled audio or an empty slot plays nothing. With lock 1, the slot already playing is
		// left running and false is returned. playingId stays set after a sound ends, which is why
		// the lock also tests the player state.
		if (enabled && player != null)
		{
			// If lock condition was specified, check lock condition
			if (id == playingId && lock == 1)
			{
				if (player.getState() == Player.STARTED)
					return false;
			}
			
			// Stop currently playing music
			stopCurrent(playingId);
			
			try
			{
				// Set loop count
				player.setLoopCount(loops[id]);
				
				// Start the music
				player.start();
				playingId = id;
				return true;
			}
			catch (MediaException e) { return false; }
		}
		
		return false;
	}
	
	/**
	 * Stops the sound currently playing
	 * 
	 * @param id ID of current sound
	 * @return <code>true</code> if any kind of sound was stopped
	 */
	public final static boolean stopCurrent(int id)
	{
		boolean effect = effectPlayer != null;
		
		// Stop and close the effect if present; the slot player is stopped as well.
		if (effect)
		{
			try
			{
				effectPlayer.stop();
				effectPlayer.close();
				effectPlayer = null;
			}
			catch (MediaException e) { }
		}
		
		if (id == -1)
			return effect;
		// If Player is in use, stop it
		else if (types[id] == 0)
			return stopPlayer(id) || effect;
	
		return true;
	}

	/**
	 * Stops the player loaded at a certain slot if it is playing
	 * 
	 * @param id ID of sound slot
	 * @return <code>true</code> if sound was stopped
	 */
	private final static boolean stopPlayer(int id)
	{
		Player player;
		
		// Obtain Player
		if ((player = (Player)sounds[id]) != null)
		{
			// Stop player
			try
			{
				// A player that is not started still counts as stopped.
				if (player.getState() == Player.STARTED)
					player.stop();
				
				wasPlayed = false;
				return true;
			}
			catch (MediaException e) { }
		}
			
		return false;
	}
}
