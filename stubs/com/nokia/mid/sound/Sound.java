/*
 * Stand-in for the Nokia UI API class com.nokia.mid.sound.Sound, written for this project's own
 * calls; it is not the vendor's code. Only what the game uses is here: Sound(byte[], 5) for a WAV
 * clip, setGain, play, stop, getState and the state constants.
 *
 * Playback goes through MMAPI (Manager.createPlayer with "audio/x-wav"), one new Player per play()
 * call. No failure of the audio system ever reaches the caller: where no Player can be made
 * (MicroEmulator throws IllegalArgumentException on a machine without an audio line) the sound
 * simply stays SOUND_STOPPED. getState reports SOUND_PLAYING from play() until stop() or until the
 * Player reports END_OF_MEDIA (MicroEmulator's WAV player does when its line stops). setGain does
 * nothing: MicroEmulator's players have no VolumeControl.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private final byte[] data;
    /** The started Player until it ends or is stopped; null while the sound is stopped. */
    private volatile Player player;

    /** Called from the player's event thread. Only the current player may end the sound. */
    private final PlayerListener endListener = new PlayerListener() {
        public void playerUpdate(Player p, String event, Object eventData) {
            if (p == player && PlayerListener.END_OF_MEDIA.equals(event)) {
                player = null;
            }
        }
    };

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
    }

    public synchronized void play(int loop) {
        stop();
        Player p = null;
        try {
            p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            p.addPlayerListener(endListener);
            p.realize();
            if (loop != 1) {
                // The game plays a clip 1 or 3 times; MMAPI's loop count is the number of plays too.
                p.setLoopCount(loop);
            }
            player = p;
            p.start();
        } catch (Throwable t) {
            player = null;
            close(p);
        }
    }

    public synchronized void stop() {
        Player p = player;
        player = null;
        close(p);
    }

    public int getState() {
        return player != null ? SOUND_PLAYING : SOUND_STOPPED;
    }

    private static void close(Player p) {
        if (p == null) {
            return;
        }
        try {
            p.stop();
            p.close();
        } catch (Throwable t) {
            // nothing to report: the sound is stopped either way
        }
    }
}
