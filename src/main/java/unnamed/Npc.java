package unnamed;

// Stands and animates; the player talks to it with fire and its script (data field 4) runs
public class Npc extends Actor {
    // No NPC animates while true, as while a script runs
    public static boolean frozen;

    /**
     * Turns to face the speaker. A negative script id runs nothing.
     */
    public void talk(Actor speaker) {
        facing = speaker.posX < posX ? 1 : 0;
        if (data(4) >= 0) {
            Battle.run(data(4));
        }
    }
}
