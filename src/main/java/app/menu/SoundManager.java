/*
 * Loads each MIDI resource named in midiFiles into memory once, through a lazily built singleton,
 * and plays them through the shared static players array, with one Player slot per track index.
 * play either restarts the player already in a slot or builds a new one from the cached bytes.
 * stopAll closes and clears the slots. currentTrack holds the last track started, and
 * getPlayingTrack clears it once that player is gone or not started. A track's index is its
 * position in midiFiles, which findTrack returns for a file name.
 */
package app.menu;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {

    public ByteArrayInputStream pendingStream = null;
    public boolean enabled = true;
    public final byte[][] midiData;
    public final String[] midiNames;

    /**
     * Reads the files in midiFiles order, so midiData[i] belongs to track i. Any failed read
     * throws, and getInstance then leaves instance null.
     */
    private SoundManager() throws Exception {
        this.midiNames = midiFiles;
        this.midiData = new byte[midiNames.length][];
        for (byte i = 0; i < midiData.length; i++) {
            midiData[i] = readResource(midiNames[i]);
        }
    }
    public static Player[] players = new Player[8];
    public static String[] midiFiles = {
        MainCanvas.menuMusicFile,
        MainCanvas.ingameMusicFile,
        MainCanvas.winMusicFile,
        MainCanvas.loseMusicFile,
        MainCanvas.shootMusicFile,
        MainCanvas.shortMusicFile,
        MainCanvas.correctKeyMusicFile,
        MainCanvas.incorrectKeyMusicFile
    };
    public static int[] midiLengths = {
        22243,
        9000,
        1000,
        1000,
        124,
        2802,
        110,
        112
    };

    private static byte[] readResource(String filename) throws Exception {
        return ResourceLoader.getInstance().readResource(filename);
    }
    public static SoundManager instance;

    /**
     * A failed construction is swallowed and null is returned, so the next call tries to build it
     * again.
     */
    public static SoundManager getInstance() {
        if (instance == null) {
            try {
                instance = new SoundManager();
            } catch (Exception ex) {
            }
        }
        return instance;
    }


    /**
     * An exception from any player ends the loop, so the slots after it keep their players.
     */
    public final void stopAll() {
        if (players != null) {
            enabled = true;
            try {
                for (int i = 0; i < 8; i++) {
                    if (players[i] != null) {
                        players[i].stop();
                        players[i].close();
                        players[i] = null;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Compares names with equals, so filename must not be null. Returns -1 for a name that is not
     * in midiFiles.
     */
    public static byte findTrack(String filename) {
        for (byte i = 0; i < midiFiles.length; i++) {
            if (filename.equals(midiFiles[i])) {
                return i;
            }
        }
        return -1;
    }

    private static int currentTrack = -1;

    public static int getPlayingTrack() {
        // A player closed by stopAll, or one that has ended or paused, resets the record, so
        // callers get -1 instead of an old track.
        if (currentTrack != -1 && (players[currentTrack] == null || players[currentTrack].getState() != Player.STARTED)) {
            currentTrack = -1;
        }
        return currentTrack;
    }


    /* Summary: Method to start playing the midi specified in the parameters.
     * @param trackId	The id of the track to be played
     * @param forever	Whether the track loops endlessly
     */
    public final void play(int trackId, boolean forever) {
        // A player that is already created is only restarted
        if (trackId >= 0 && trackId < midiData.length) {
            try {
                // An existing player keeps the loop count it was created with, because forever
                // applies only to new players. If that player is already started, the call does
                // nothing.
                if (players[trackId] != null) {
                    if (players[trackId].getState() != Player.STARTED) {
                        players[trackId].start();
                        currentTrack = trackId;
                    }
                    return;
                }
            } catch (Exception ex) {
                // After a failed restart, control falls through, and the code closes that player
                // and creates a new one.
                currentTrack = -1;
            }
            try {
                if (players[trackId] != null) {
                    players[trackId].stop();
                    players[trackId].close();
                    players[trackId] = null;
                }
                // Each new player reads from its own stream over the cached bytes. A loop count of
                // -1 repeats without end.
                pendingStream = new ByteArrayInputStream(midiData[trackId]);
                players[trackId] = Manager.createPlayer(pendingStream, "audio/midi");
                if (forever) {
                    players[trackId].setLoopCount(-1);
                }
                players[trackId].start();
                pendingStream = null;
                currentTrack = trackId;
            } catch (Exception ex) {
                currentTrack = -1;
            }

        }
    }
}
