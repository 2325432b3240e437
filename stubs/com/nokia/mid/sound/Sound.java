/*
 * Stand-in for the Nokia UI API class com.nokia.mid.sound.Sound, written for this project's own
 * calls; it is not the vendor's code. Only what the game uses is here: Sound(byte[], FORMAT_WAV),
 * setGain, play, stop, getState and the state constants.
 *
 * Playback goes through MMAPI (Manager.createPlayer with "audio/x-wav"), one new Player per play()
 * call. No failure of the audio system ever reaches the caller: where no Player can be made
 * (MicroEmulator throws IllegalArgumentException on a machine without an audio line) the sound
 * simply stays SOUND_STOPPED. getState reports SOUND_PLAYING only while a Player was started and
 * has not reported its end; as a fallback for players that never report, a finite play also ends
 * after the clip length read from the WAV header (times the loop count) plus a small margin.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class Sound {

    public static final int FORMAT_WAV = 5;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private static final long END_MARGIN_MS = 500L;

    private final byte[] data;
    private final long clipMillis;
    private int gain = 255;

    private volatile Player player;
    private volatile int state = SOUND_STOPPED;
    /** 0 means no end time is known (endless loop). */
    private volatile long endTime;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (type != FORMAT_WAV) {
            throw new IllegalArgumentException("only FORMAT_WAV is provided by this stand-in");
        }
        this.data = data;
        this.clipMillis = wavMillis(data);
    }

    public synchronized void setGain(int gain) {
        this.gain = gain < 0 ? 0 : (gain > 255 ? 255 : gain);
        applyGain(player);
    }

    public synchronized void play(int loop) {
        if (loop < 0) {
            throw new IllegalArgumentException("loop < 0");
        }
        closePlayer();
        Player p = null;
        try {
            p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            if (p == null) {
                return;
            }
            p.addPlayerListener(new EndListener(this));
            p.realize();
            applyGain(p);
            if (loop != 1) {
                // Nokia: 0 plays forever; MMAPI: -1 loops forever, n plays n times.
                p.setLoopCount(loop == 0 ? -1 : loop);
            }
            endTime = loop == 0 ? 0L : System.currentTimeMillis() + clipMillis * loop + END_MARGIN_MS;
            player = p;
            state = SOUND_PLAYING;
            p.start();
        } catch (Throwable t) {
            player = null;
            state = SOUND_STOPPED;
            close(p);
        }
    }

    public synchronized void stop() {
        closePlayer();
    }

    public int getState() {
        if (state == SOUND_PLAYING) {
            long end = endTime;
            if (end != 0L && System.currentTimeMillis() > end) {
                state = SOUND_STOPPED;
            }
        }
        return state;
    }

    private void closePlayer() {
        Player p = player;
        player = null;
        state = SOUND_STOPPED;
        close(p);
    }

    private static void close(Player p) {
        if (p == null) {
            return;
        }
        try {
            p.stop();
        } catch (Throwable t) {
            // nothing to report: the sound is stopped either way
        }
        try {
            p.close();
        } catch (Throwable t) {
            // as above
        }
    }

    private void applyGain(Player p) {
        if (p == null) {
            return;
        }
        try {
            Control c = p.getControl("VolumeControl");
            if (c instanceof VolumeControl) {
                ((VolumeControl) c).setLevel(gain * 100 / 255);
            }
        } catch (Throwable t) {
            // a player without volume control keeps its own level
        }
    }

    /** Called from the player's event thread. Only the current player may end the sound. */
    void playerEvent(Player p, String event) {
        if (p != player) {
            return;
        }
        if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.STOPPED.equals(event)
                || PlayerListener.CLOSED.equals(event) || PlayerListener.ERROR.equals(event)) {
            state = SOUND_STOPPED;
        }
    }

    /**
     * Clip length in milliseconds from the RIFF/WAVE header (byte rate of the "fmt " chunk, size
     * of the "data" chunk). If the header cannot be read, 8000 bytes per second is assumed.
     */
    private static long wavMillis(byte[] d) {
        long byteRate = 0;
        long dataSize = -1;
        if (d.length >= 12 && d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F'
                && d[8] == 'W' && d[9] == 'A' && d[10] == 'V' && d[11] == 'E') {
            int pos = 12;
            while (pos + 8 <= d.length) {
                long size = le32(d, pos + 4);
                if (d[pos] == 'f' && d[pos + 1] == 'm' && d[pos + 2] == 't' && pos + 20 <= d.length) {
                    byteRate = le32(d, pos + 16);
                } else if (d[pos] == 'd' && d[pos + 1] == 'a' && d[pos + 2] == 't' && d[pos + 3] == 'a') {
                    dataSize = Math.min(size, d.length - pos - 8);
                    break;
                }
                if (size > d.length) {
                    break;
                }
                pos += 8 + (int) (size + (size & 1));
            }
        }
        if (byteRate <= 0 || dataSize < 0) {
            return d.length * 1000L / 8000L;
        }
        return dataSize * 1000L / byteRate;
    }

    private static long le32(byte[] d, int i) {
        return (d[i] & 0xFFL) | (d[i + 1] & 0xFFL) << 8 | (d[i + 2] & 0xFFL) << 16 | (d[i + 3] & 0xFFL) << 24;
    }

    private static final class EndListener implements PlayerListener {
        private final Sound sound;

        EndListener(Sound sound) {
            this.sound = sound;
        }

        public void playerUpdate(Player p, String event, Object eventData) {
            sound.playerEvent(p, event);
        }
    }
}
