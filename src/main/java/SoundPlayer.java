/*
 * Plays MIDI sounds by index: the three loop sounds are kept in players built once from
 * GameView.soundData, and every other sound is read from the "/d4" resource into a new player on
 * each play. requestSound stops whatever is playing and records the wanted index; run, when driven
 * as a Runnable, starts that sound. playerUpdate clears the current index when a preloaded player
 * ends, fails or stops. Everything shares static state: requestedSound, currentSound, loopPlaying
 * and extraPlayer.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements Runnable, PlayerListener {

    /**
     * run loops while this is true and clears it at the start of each pass, so it only makes
     * another pass if the flag is set again during the current one.
     */
    public static boolean workPending = false;
    /**
     * -1 means no request is waiting; run consumes the value and resets it to -1.
     */
    public static int requestedSound = -1;
    /**
     * -1 means nothing is playing; stopSound and playerUpdate reset it to this value.
     */
    public static int currentSound = -1;
    public static Player[] midiPlayers;
    public static Player extraPlayer;
    /**
     * Valid indexes for requestSound are 0 to 16.
     */
    public static int soundCount = 17;
    public static SoundPlayer instance = new SoundPlayer();
    /**
     * When false, stopSound returns at once, and requestSound returns right after calling it, so
     * no sound is queued.
     */
    public static boolean enabled;

    // sounds kept in preloaded players
    public static short[] loopSounds = {7, 9, 12};
    public static boolean loopPlaying = false;


    public static void initPlayers() {
        try {
            // midiPlayers[i] plays loopSounds[i]; if creation fails part way, the remaining slots
            // stay null, and later code checks for that.
            midiPlayers = new Player[3];
            for (int i = 0; i < loopSounds.length; i++) {
                midiPlayers[i] = Manager.createPlayer(new ByteArrayInputStream(GameView.soundData[loopSounds[i]]),
                        "audio/midi");
                midiPlayers[i].realize();
                // Only the preloaded players get this listener, so only they report end, error or
                // stop back to playerUpdate.
                midiPlayers[i].addPlayerListener(instance);
            }

        } catch (Exception e) {
        }
    }

    public static void requestSound(int index) {

        stopSound();
        if (!enabled) {
            return;
        }

        // Out-of-range indexes such as -1 or 17 are ignored, so the call only stops the current
        // sound.
        if ((index >= 0) && (index < soundCount)) {
            try {
                for (int i = 0; i < loopSounds.length; i++) {
                    if ((loopSounds != null) && (loopSounds[i] == index) && (midiPlayers != null)
                            && (midiPlayers[i] != null)) {
                        // A preloaded sound that is already playing is not restarted.
                        if (midiPlayers[i].getState() == Player.STARTED) {
                            return;
                        }

                    }
                }
                if ((index != loopSounds[0]) && (index != loopSounds[1]) && (index != loopSounds[2]) && (extraPlayer != null)
                        && (extraPlayer.getState() == Player.STARTED) && (index == currentSound)) {
                    return;
                }

                // The index is only queued here; the sound starts on the next pass of run.
                requestedSound = index;
            } catch (Exception e) {
            }
        }
    }

    public final void run() {
        while (workPending) {
            workPending = false;
            try {
                if (requestedSound != -1) {
                    // The request is taken and cleared, so a later pass does not start it again.
                    currentSound = requestedSound;
                    requestedSound = -1;
                    loopPlaying = false;
                    // If a loop sound's player is null, loopPlaying still becomes true, so the
                    // extra-player path below is skipped and nothing plays.
                    for (int i = 0; i < loopSounds.length; i++) {
                        if (currentSound == loopSounds[i]) {
                            loopPlaying = true;
                            if (midiPlayers[i] != null) {
                                midiPlayers[i].start();
                                System.out.println("Starts Playing Sound111");
                                break;
                            }
                        }
                    }
                    if (!loopPlaying) {
                        loopPlaying = false;
                        // The sound's bytes are read from "/d4" at entry currentSound and kept in
                        // GameView.scratchBytes while the new player is built.
                        GameView.openResource("/d4", true);
                        GameView.scratchBytes = GameView.readResource(currentSound, false);
                        GameView.clearResource();
                        extraPlayer = Manager.createPlayer(new ByteArrayInputStream(GameView.scratchBytes), "audio/midi");
                        extraPlayer.realize();
                        extraPlayer.start();
                        System.out.println("Starts Playing Sound222");
                    }
                } else {
                    workPending = false;
                    Thread.yield();
                }
            } catch (Exception e) {
                // On any failure, the request is dropped and the loop ends.
                requestedSound = -1;
                workPending = false;
            }
        }
    }

    public static void stopSound() {
        try {
            if (!enabled) {
                return;
            }
            if(currentSound == -1){
                return;
            }
            // If initPlayers never created the array, nothing is stopped and currentSound stays
            // set.
            if (midiPlayers != null) {
                int l = loopSounds.length;

                loopPlaying = false;
                for (int i = 0; i < l; i++) {
                    if (currentSound == loopSounds[i]) {
                        // This returns before currentSound is reset.
                        if (midiPlayers[i] == null) {
                            return;
                        }
                        if (midiPlayers[i].getState() == Player.STARTED) {
                            midiPlayers[i].stop();
                        }
                        loopPlaying = true;
                        break;
                    }
                }
                // The extra player is closed and thrown away instead of reused, because run builds
                // a new one for every non-loop sound.
                if (!loopPlaying && extraPlayer != null) {
                    if (extraPlayer.getState() == Player.STARTED) {
                        extraPlayer.stop();
                    }
                    // Releasing resources before close follows the Player life cycle.
                    if (extraPlayer.getState() == Player.PREFETCHED) {
                        extraPlayer.deallocate();
                    }
                    extraPlayer.close();
                    extraPlayer = null;
                }
                currentSound = -1;
                System.gc();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Any end, error or stop event resets currentSound to -1, so a later stopSound returns early.
     */
    public final void playerUpdate(Player player, String s, Object obj) {
        try {
            if ((s.equals(PlayerListener.END_OF_MEDIA)) || (s.equals(PlayerListener.ERROR))) {
                currentSound = -1;
            } else {
                if (s.equals(PlayerListener.STOPPED)) {
                    currentSound = -1;
                }
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }
}
