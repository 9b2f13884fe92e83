package unnamed;

import com.renrolia.sherlockholmes.main.SherlockHolmesMidlet;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music and cues through the phone's media player. The game asks for sounds; updateMusic, on the
 * sound thread, starts and stops the players to match, so the game loop never waits for one.
 * Ids: 0 menu music, 1 story music, 2 failure music (these loop), 3 the cue, -1 the extra sound.
 */
public final class SoundPlayer implements Runnable {
    private static final String[] FILES = { "/sound/menu.mid", "/sound/story.mid", "/sound/failure.mid",
            "/sound/cue.mid", "/sound/extra.mid" };
    private static final int NONE = -2;

    private static Player music;
    private static Player cue;
    /** The extra sound, which plays beside the cue. */
    private static Player extra;
    /** The music asked for, -1 for none. */
    private static int musicId = -1;
    /** The music the player holds. */
    private static int playingMusic = -1;
    private static int cueRequest = NONE;
    private static boolean extraRequest;
    private static boolean stopCueRequest;
    /** False while the canvas is hidden. */
    private static boolean active = true;
    /** True while a mission's own sounds may play. */
    private static boolean enabled;
    private static int volume = 100;

    public void run() {
        while (SherlockHolmesMidlet.executeThreadRun) {
            updateMusic();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {}
        }
    }

    private static void request(byte id) {
        if (id >= 0 && id <= 2) {
            musicId = id;
        } else if (id == -1) {
            extraRequest = true;
        } else {
            cueRequest = id;
        }
    }

    /**
     * A mission's sound: 1 story music, 2 failure music, 3 the cue, -1 the extra sound.
     */
    public static synchronized void play(byte id) {
        if (enabled) {
            request(id);
        }
    }

    /**
     * A menu sound: 0 the menu music, which also ends the mission's sounds, 3 the confirm cue.
     */
    public static synchronized void playCue(byte id) {
        if (id == 0) {
            enabled = false;
        }
        request(id);
    }

    /**
     * Turns sound off; every player stops.
     */
    public static synchronized void turnSoundOff() {
        Assets.soundEnabled = false;
    }

    /**
     * Turns sound on and ends a cue in progress.
     */
    public static synchronized void turnSoundOn() {
        Assets.soundEnabled = true;
        cueRequest = NONE;
        extraRequest = false;
        stopCueRequest = true;
    }

    public static synchronized void setActive(boolean value) {
        active = value;
    }

    public static synchronized void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Back on screen: the music asked for plays again.
     */
    public static synchronized void resume() {
        active = true;
    }

    public static synchronized void setVolume(int value) {
        volume = value < 0 ? 0 : value > 100 ? 100 : value;
        applyVolume(music);
        applyVolume(cue);
        applyVolume(extra);
    }

    public static synchronized int getVolume() {
        return volume;
    }

    /**
     * Brings the players in line with what was asked for.
     */
    public static synchronized void updateMusic() {
        boolean on = Assets.soundEnabled && active;
        int wanted = on ? musicId : -1;
        if (playingMusic != wanted) {
            close(music);
            music = wanted == -1 ? null : start(wanted, -1);
            playingMusic = wanted;
        }
        if (stopCueRequest || !on) {
            close(cue);
            close(extra);
            cue = extra = null;
            stopCueRequest = false;
        }
        if (cueRequest != NONE) {
            if (on) {
                close(cue);
                cue = start(cueRequest, 1);
            }
            cueRequest = NONE;
        }
        if (extraRequest) {
            if (on) {
                close(extra);
                extra = start(-1, 1);
            }
            extraRequest = false;
        }
    }

    /**
     * Stops and closes every player and ends the sound thread.
     */
    public static synchronized void stopAll() {
        close(music);
        close(cue);
        close(extra);
        music = cue = extra = null;
        musicId = playingMusic = -1;
        cueRequest = NONE;
        extraRequest = false;
        SherlockHolmesMidlet.executeThreadRun = false;
    }

    private static Player start(int id, int loops) {
        String file = FILES[id < 0 ? FILES.length - 1 : id];
        try {
            Player player = Manager.createPlayer(SoundPlayer.class.getResourceAsStream(file), "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            player.prefetch();
            applyVolume(player);
            player.start();
            return player;
        } catch (Exception e) {
            // No audio device or no such file: the game goes on without this sound.
            System.out.println("Sound " + file + ": " + e);
            return null;
        }
    }

    private static void close(Player player) {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {}
            player.close();
        }
    }

    private static void applyVolume(Player player) {
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        }
    }
}
