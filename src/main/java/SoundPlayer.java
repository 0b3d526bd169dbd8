/*
 * Caches up to ten prefetched MIDP Players by slot and plays one at a time through currentPlayer.
 * createSound loads a resource into a slot, with the MIME type chosen through GamePlay.soundTypes.
 * playSound stops the current sound, starts the slot's player and records it as current. stopSound
 * remembers the interrupted slot in resumeSoundIndex. setEnabled(false) stops playback, and while
 * sound is disabled, playSound does nothing and isSlotPlaying reports false.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {

	private static boolean enabled;

	/**
	 * Indexed by slot; playSound and isSlotPlaying accept only slots 0 to 9.
	 */
	private static Player[] players = new Player[10];

	public static Player currentPlayer;

	public static int currentSoundIndex;

	public static int resumeSoundIndex;

	public static VolumeControl volumeControl = null;

	public static String[] mimeTypes = { "audio/x-tone-seq", "audio/x-wav",
			"audio/midi" };
	public static byte TYPE_TONE = 0x00;
	public static byte TYPE_WAV = 0x01;
	public static byte TYPE_MIDI = 0x02;
	public static ByteArrayInputStream[] streams = new ByteArrayInputStream[10];

	public static void stopSound() {
		if (currentPlayer != null && isPlaying()) {
			// -1 means there is nothing to resume; otherwise the stopped slot is kept.
			resumeSoundIndex = -1;
			if (currentSoundIndex > -1) {
				resumeSoundIndex = currentSoundIndex;
			}
			try {
				currentPlayer.stop();
				currentPlayer.realize();
				currentPlayer = null;
			} catch (Exception e) {
				currentPlayer = null;
				System.out.println("soundStop err: " + e.toString());
			}
		}
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enable) {
		enabled = enable;
		if (!enabled) {
			stopSound();
		}
	}

	/**
	 * Slot selects both the cache position and the type in GamePlay.soundTypes, which indexes
	 * mimeTypes. Returns -1 on failure.
	 */
	public static int createSound(int slot, String name) {// 创建
		try {
			StringBuffer sb = new StringBuffer();
			sb.append('/').append(name);
			String path = sb.toString();

			byte soundType = GamePlay.soundTypes[slot];

			Player p = Manager.createPlayer(path.getClass()
					.getResourceAsStream(path), mimeTypes[soundType]);
			p.prefetch();
			// Recreating a sound in a used slot replaces the cached player for that slot.
			players[slot] = p;
			return slot;
		} catch (Exception e) {
			Game.log("soundCreate(): " + name + " " + e);
		}
		return -1;
	}

	public static void playSound(int slot, int loopCount) {
		if (slot < 0 || !isEnabled() || slot >= 10) {
			return;
		}
		if (slot < 10 && players[slot] != null) {
			stopSound();
			Player p = players[slot];

			if (p == null) {
				return;
			}
			try {
				p.setLoopCount(loopCount);
				// Slots 2 and 3 restart from the beginning each time; other slots continue from
				// where they were stopped.
				if (slot == 3 || slot == 2) {
					p.setMediaTime(0);
				}
			} catch (Exception e) {
				System.out.println("play sound " + e.toString());
				return;
			}

			try {
				p.start();
				// currentPlayer and currentSoundIndex are updated only after start succeeds.
				currentPlayer = p;
				currentSoundIndex = slot;
			} catch (Exception e) {
				Game.log(" Sounds :soundPlay() error");
			}
		}
	}

	public static boolean isPlaying() {
		if (currentPlayer == null) {
			return false;
		}
		try {
			// Only the STARTED state counts, and a player that throws counts as not playing.
			return currentPlayer.getState() == Player.STARTED;
		} catch (Exception e) {
		}
		return false;
	}

	public static boolean isSlotPlaying(int slot) {
		if (slot < 0 || !isEnabled() || slot >= 10) {
			return false;
		}
		if (slot >= 10 || players[slot] == null) {
			return false;
		}
		try {
			// Slot 0 is reported as playing only while it is also currentSoundIndex.
			return slot == 0 ? (slot == currentSoundIndex && players[slot]
					.getState() == Player.STARTED)
					: (players[slot].getState() == Player.STARTED);
		} catch (Exception e) {
		}
		return false;
	}
}
