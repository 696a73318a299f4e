/*
 * Plays map 0 from a fresh load in name order, with one player carried from test to test: loading,
 * moving and jumping against the tiles, the wolf's fight and respawn, potions, the pause menu,
 * losing the screen, and death. x() and y() turn the player's fixed-point position, which has 8
 * fraction bits, into pixels. jumpHeight samples y every 25 ms after one or two jump taps and
 * returns the peak height above the ground at y 336.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The world of map 0 (ground at y 336, a platform at y 288 over x 192-303, walls at both ends,
// a wolf at x 480), begun behind the emulator check
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    static Player player;

    @BeforeClass
    public static void start() throws Exception {
        GameRun.start();
        GameRun.tap(-7);
    }

    static int x() {
        return player.posX >> 8;
    }

    static int y() {
        return player.posY >> 8;
    }

    @Test
    public void a_loadingShowsATipThenTheWorldAndItsName() throws Exception {
        // The map load runs on the canvas thread; the checks below match the start values in
        // values.bin, 100 HP and level 1.
        GameRun.onCanvas(new Runnable() {
            public void run() {
                GameCanvas.resetLevelData();
                GameCanvas.loadMode = 0;
                GameCanvas.changeMap(0);
            }
        });
        assertEquals(3, GameCanvas.state);
        assertNotNull(GameCanvas.helpLines);
        GameRun.waitForState(4);
        GameRun.frames(2);
        player = GameRun.player();
        assertTrue("the map's name slides in", GameCanvas.tickerActive);
        assertEquals(100, player.attrs[0]);
        assertEquals(1, player.attrs[19]);
        // Forty frames are enough for the map name ticker to slide in and back out.
        GameRun.frames(40);
        assertFalse("and out", GameCanvas.tickerActive);
    }

    @Test
    public void b_walkJumpAndTheTiles() throws Exception {
        GameRun.place(60, 336);
        GameRun.hold(-4, 10);
        assertTrue(x() > 80);
        assertEquals(336, y());
        GameRun.hold(-3, 30);
        // Thirty frames of walking left from past x 80 end against the wall in column 0, at x
        // 22-24.
        assertTrue("the wall (x 0-15) stops the player", x() >= 22 && x() < 25);
        GameRun.place(100, 336);
        GameRun.frames(2);
        // The second tap comes 12 frames into the first jump and must add more than 15 pixels of
        // height.
        int single = jumpHeight(1);
        int twice = jumpHeight(2);
        assertTrue(single > 40);
        assertTrue("a second jump in the air goes higher", twice > single + 15);
        GameRun.place(250, 336);
        GameRun.frames(2);
        // At x 250 the player is under the platform (columns 12-18, x 192-303, top at y 288); the
        // jump passes up through it and lands on top.
        GameRun.tap(-1);
        GameRun.frames(25);
        assertEquals("through the platform from below, then stands on it", 288, y());
        // Walking right past x 303 leaves the platform and drops the player to the ground at y
        // 336; by then the view has scrolled away from x 0.
        GameRun.hold(-4, 25);
        GameRun.frames(10);
        assertEquals("walks off it onto the ground", 336, y());
        assertTrue("the view follows the player", LevelLayout.x > 0);
    }

    static int jumpHeight(int taps) throws Exception {
        int top = 336;
        GameRun.tap(-1);
        if (taps == 2) {
            GameRun.frames(12);
            GameRun.tap(-1);
        }
        // 100 samples 25 ms apart, 2.5 s in all, cover the whole jump, and the player must be back
        // on the ground at the end.
        for (int i = 0; i < 100; i++) {
            top = Math.min(top, y());
            Thread.sleep(25L);
        }
        assertEquals(336, y());
        return 336 - top;
    }

    @Test
    public void c_theWolfHurtsDiesPaysAndComesBack() throws Exception {
        // With both multipliers doubled, the wolf's 15 exp gives 30, one level up, and its 20 gold
        // gives 40.
        Actor.expMultiplier = 2;
        MoneyBoost.multiplier = 2;
        GameRun.place(400, 336);
        GameRun.waitFor("the wolf's bite", new GameRun.Check() {
            public boolean ok() {
                return player.attrs[0] < 100;
            }
        });
        // The wolf's attack of 12, less the player's defence of 3, takes 9 from 100 HP.
        assertEquals("attack 12 against defence 3", 91, player.attrs[0]);
        final int wolf = GameCanvas.actorSlots[2];
        // Up to ten hits, each made facing the wolf, stop as soon as its slot is emptied.
        for (int i = 0; i < 10 && GameCanvas.actorSlots[2] >= 0; i++) {
            player.facing = GameCanvas.actors[wolf].posX < player.posX ? 1 : 0;
            GameRun.tap(-5);
            GameRun.frames(8);
        }
        assertTrue("dead", GameCanvas.actorSlots[2] < 0);
        // 30 exp is exactly the 30 in values.bin's level table, so attrs[35] is back at 0 and max
        // HP (attrs[1]) rises to 120.
        assertEquals("15 exp x 2 is a level up", 2, player.attrs[19]);
        assertEquals(0, player.attrs[35]);
        assertEquals(100 + 20 * 2, player.attrs[14]);
        assertEquals(120, player.attrs[1]);
        Actor.expMultiplier = 1;
        MoneyBoost.multiplier = 1;
        // Going out to x 40 and back to x 400 lets the wolf respawn at its full 30 HP.
        GameRun.place(40, 336);
        GameRun.frames(10);
        GameRun.place(400, 336);
        GameRun.frames(10);
        assertTrue("back after being out of view", GameCanvas.actorSlots[2] >= 0);
        assertEquals(30, GameCanvas.actors[GameCanvas.actorSlots[2]].attrs[0]);
        GameRun.place(40, 336);
        GameRun.frames(10);
    }

    @Test
    public void d_potionsSmallestFirst() throws Exception {
        // Key 49, the digit 1, drinks the smallest HP potion held. Item 0 gives 50 (10 to 60).
        // With only items 1 and 2 held, item 1's 150 is capped at the level 2 maximum of 120. With
        // none held, nothing changes. Key 51 does the same for MP, with item 4 giving 30.
        player.attrs[0] = 10;
        GameRun.tap(49);
        assertEquals(60, player.attrs[0]);
        assertEquals(2, Bag.counts[0]);
        Bag.counts[0] = 0;
        Bag.counts[1] = 1;
        Bag.counts[2] = 1;
        player.attrs[0] = 10;
        GameRun.tap(49);
        assertEquals("150 more, up to the level 2 maximum", 120, player.attrs[0]);
        assertEquals(0, Bag.counts[1]);
        assertEquals(1, Bag.counts[2]);
        Bag.counts[2] = 0;
        player.attrs[0] = 10;
        GameRun.tap(49);
        assertEquals("none left", 10, player.attrs[0]);
        player.attrs[2] = 5;
        GameRun.tap(51);
        assertEquals(35, player.attrs[2]);
        assertEquals(1, Bag.counts[4]);
    }

    @Test
    public void e_pauseMenu() throws Exception {
        // The left soft key pauses (state 7) and fire continues; up then fire picks return to the
        // main menu, which asks first (state 99), and two backs return to the world.
        GameRun.tap(-6);
        assertEquals(7, GameCanvas.state);
        GameRun.tap(-5);
        assertEquals("continue", 4, GameCanvas.state);
        GameRun.tap(-6);
        GameRun.tap(-1);
        GameRun.tap(-5);
        assertEquals("return to the main menu asks first", 99, GameCanvas.state);
        GameRun.tap(-7);
        assertEquals(7, GameCanvas.state);
        GameRun.tap(-7);
        assertEquals(4, GameCanvas.state);
    }

    @Test
    public void f_leavingTheMidletPausesTheGame() throws Exception {
        // hideNotify pauses the game, so walking does nothing until -7 resumes it.
        GameCanvas.instance.hideNotify();
        int before = x();
        GameRun.hold(-4, 10);
        assertEquals(before, x());
        GameRun.tap(-7);
        GameRun.hold(-4, 10);
        assertTrue(x() > before);
    }

    @Test
    public void g_deathThenMenuThenANewGame() throws Exception {
        // At 1 HP the wolf's bite kills the player (state 23); fire goes to the menu, and a new
        // game restores 100 HP and level 1.
        player.attrs[0] = 1;
        GameRun.place(400, 336);
        GameRun.waitForState(23);
        assertTrue(Player.dead);
        GameRun.tap(-5);
        assertEquals(2, GameCanvas.state);
        GameRun.newGameBehindCheck();
        assertFalse(Player.dead);
        assertEquals(100, player.attrs[0]);
        assertEquals(1, player.attrs[19]);
    }
}
