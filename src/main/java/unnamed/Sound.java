/*
 * Keeps WAV clips in memory after one load and plays one at a time through a single MMAPI Player.
 * play stops the current player before creating the next one, and stop closes and drops it.
 * Nothing plays unless enabled is set and load has run.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {
    public static boolean enabled;
    private static byte[][] clips;
    private static Player player;

    // s.bin: for each clip, an int length and that many bytes of WAV
    public static void load(String path, int count) {
        // If the read fails partway, the later slots stay null, and play skips them.
        clips = new byte[count][];
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path));
            for (int i = 0; i < count; i++) {
                clips[i] = new byte[in.readInt()];
                in.readFully(clips[i]);
            }
            in.close();
        } catch (Exception e) {
            System.out.println("Sound.load() " + e);
        }
    }

    // Clip 0 is the music and loops; a machine without audio plays nothing
    public static void play(int index) {
        if (!enabled || clips == null || index >= clips.length || clips[index] == null) {
            return;
        }
        stop();
        try {
            // Each play builds a fresh Player from the stored bytes. Any failure, including a
            // device without audio support, leaves player null, so stop has nothing to close.
            player = Manager.createPlayer(new ByteArrayInputStream(clips[index]), "audio/x-wav");
            player.realize();
            if (index == 0) {
                // A loop count of -1 repeats the music until stop closes it.
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Throwable e) {
            System.out.println("Sound.play() " + e);
            player = null;
        }
    }

    public static void stop() {
        if (player == null) {
            return;
        }
        try {
            player.close();
        } catch (Throwable e) {}
        player = null;
    }
}
