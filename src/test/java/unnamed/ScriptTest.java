/*
 * Plays map 0's NPC script, its trigger area and its doors through the running game, one test per
 * script branch. The tests run in name order and share state: quest 0 accepted in b is handed in
 * by c, and the wolf in fa is still at full HP from f's map trip. talk stands the player at x 230,
 * 30 right of the NPC, with facing 1, and presses fire to start the NPC's script. choose goes on
 * through the first two texts to the choice screen (state 18) and moves down option times before
 * it confirms. canvasField reads private GameCanvas counters by reflection.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The NPC of map 0 (x 200) and its script, the trigger area (x 300-330), the doors; behind the emulator check
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    static Player player;

    @BeforeClass
    public static void start() throws Exception {
        GameRun.startInWorld();
        player = GameRun.player();
    }

    static void talk() throws Exception {
        GameRun.place(230, 336);
        player.facing = 1;
        GameRun.frames(1);
        GameRun.tap(-5);
    }

    // Talks to the NPC and picks an option of its choice
    static void choose(int option) throws Exception {
        talk();
        // These two fire taps pass the greeting and the reply, the two TEXT steps that come before
        // CHOICE in the NPC's script.
        GameRun.tap(-5);
        GameRun.tap(-5);
        assertEquals(18, GameCanvas.state);
        for (int i = 0; i < option; i++) {
            GameRun.tap(-2);
        }
        GameRun.tap(-5);
    }

    static int canvasField(String name) throws Exception {
        java.lang.reflect.Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return ((Number) field.get(null)).intValue();
    }

    @Test
    public void a_talkShowsItsTextsWithPortraits() throws Exception {
        talk();
        assertEquals(15, GameCanvas.state);
        assertEquals(0, GameCanvas.dialogType);
        assertEquals(0, GameCanvas.portraitSide);
        assertNotNull(GameCanvas.portrait);
        assertTrue(Npc.frozen);
        GameRun.tap(-5);
        assertEquals(15, GameCanvas.state);
        assertEquals("the player answers from the right", 1, GameCanvas.portraitSide);
        GameRun.tap(-5);
        assertEquals(18, GameCanvas.state);
        assertEquals(5, GameData.choiceOptions[0].length);
        // Three downs then three ups move the selection through the five options; only the rule
        // that the selection stays among the visible rows is checked.
        for (int i = 0; i < 6; i++) {
            GameRun.tap(i < 3 ? -2 : -1);
        }
        int top = canvasField("scrollTop");
        int sel = canvasField("selIndex");
        assertTrue("down 3, up 3, the selection is among the shown rows",
                top <= sel && sel < top + canvasField("visibleLines"));
        // Four downs select option 4, which no IF_CHOICE in the script matches, so the script
        // falls through to END.
        for (int i = 0; i < 4; i++) {
            GameRun.tap(-2);
        }
        GameRun.tap(-5);
        assertEquals("leave: the script ends", 4, GameCanvas.state);
        assertFalse(Npc.frozen);
        assertEquals(4, GameData.choiceResults[0]);
    }

    @Test
    public void b_questListAcceptAndRefuse() throws Exception {
        // Option 0 runs IF_QUEST 0 1; quest 0 has not been accepted yet, so the script goes on to
        // QUESTS 1, the list of the group's three quests.
        choose(0);
        assertEquals(14, GameCanvas.state);
        assertEquals(3, GameCanvas.questGroup.count);
        // Fire on quest 0 asks for confirmation, and a second fire accepts it (state 1) and shows
        // its description; fire twice more reopens quest 0, which now reports it was accepted
        // already.
        GameRun.tap(-5);
        assertTrue(GameCanvas.confirmAccept);
        GameRun.tap(-5);
        assertEquals(1, Quest.all[0].state);
        assertTrue(GameCanvas.showQuestDesc);
        GameRun.tap(-5);
        GameRun.tap(-5);
        assertTrue("accepted already", GameCanvas.alreadyAccepted);
        GameRun.tap(-5);
        // Down to quest 1, then down and fire in its prompt declines it, so its state stays 0.
        GameRun.tap(-2);
        GameRun.tap(-5);
        GameRun.tap(-2);
        GameRun.tap(-5);
        assertEquals("refused", 0, Quest.all[1].state);
        // Back from the list hands control to the script, which has only END left after QUESTS.
        GameRun.tap(-7);
        GameRun.frames(2);
        assertEquals("back to the script, which ends", 4, GameCanvas.state);
    }

    @Test
    public void c_aDoneQuestIsHandedInAndItsRewardScriptRuns() throws Exception {
        int gold = player.attrs[14];
        int potions = Bag.counts[0];
        choose(0);
        // Quest 0 is in state 1 now, so IF_QUEST jumps to done:, where QUEST 0 99 marks it done
        // and a TEXT is shown before the list.
        assertEquals("the script made quest 0 done and says so", 15, GameCanvas.state);
        assertEquals(99, Quest.all[0].state);
        GameRun.tap(-5);
        assertEquals(14, GameCanvas.state);
        GameRun.tap(-5);
        assertEquals(100, Quest.all[0].state);
        assertTrue(GameCanvas.showQuestSubmit);
        GameRun.tap(-5);
        assertTrue(GameCanvas.showReward);
        assertEquals("\u91d1\u94b1+200,\u7ecf\u9a8c\u503c+50,\u5c0f\u8fd8\u4e39X2", GameCanvas.describeReward(0));
        GameRun.tap(-5);
        // Quest 0's reward script adds 200 to attrs[14], 50 exp and two of item 0; of the 50 exp,
        // 30 reach level 2 and 20 remain.
        GameRun.frames(2);
        assertEquals(gold + 200, player.attrs[14]);
        assertEquals(potions + 2, Bag.counts[0]);
        assertEquals("50 exp: level 2 and 20 over", 2, player.attrs[19]);
        assertEquals(4, GameCanvas.state);
        choose(0);
        assertEquals(14, GameCanvas.state);
        GameRun.tap(-5);
        // State 100 makes the list report quest 0 as handed in already.
        assertTrue("handed in already", GameCanvas.alreadyDone);
        GameRun.tap(-5);
        GameRun.tap(-7);
        // Built from quest 1's reward pairs (1, 20) and (4, 1); its two NONE pairs add nothing to
        // the text.
        assertEquals("\u6700\u5927\u751f\u547d+20,\u9f99\u9cde\u5200X1", GameCanvas.describeReward(1));
    }

    @Test
    public void d_cameraPanEventAndBlockingMoves() throws Exception {
        // Option 1 jumps to view:, where CAMERA 560 250 pans the view (state 17) before the TEXT
        // brings state 15.
        choose(1);
        assertEquals(17, GameCanvas.state);
        GameRun.waitForState(15);
        // The pan target 560 lies past the end of the view's range and is held at 400.
        assertEquals("the view went to x 560, as far as the map goes", 400, LevelLayout.x);
        GameRun.tap(-5);
        // The EVENT step starts event 0, whose script waits (state 19); slot 4 is the walker,
        // whose track in scene.bin goes from x 260 to 380 by step 40.
        assertEquals(19, GameCanvas.state);
        Actor walker = GameCanvas.actors[GameCanvas.actorSlots[4]];
        GameRun.frames(10);
        assertTrue("on its track", walker.posX >> 8 > 260);
        // After the event, the script's MOVE 1 240 2 sends the NPC walking, and the wait ends once
        // Battle counts a move.
        GameRun.waitFor("the NPC's move", new GameRun.Check() {
            public boolean ok() {
                return Battle.moveCount > 0;
            }
        });
        assertEquals("the world runs the move", 4, GameCanvas.state);
        assertEquals(380, walker.posX >> 8);
        assertEquals(-1, GameCanvas.currentEvent);
        // The script then runs ACTION and a MOVE back to 200 before END, and after that
        // Battle.current is null.
        GameRun.waitFor("the script's end", new GameRun.Check() {
            public boolean ok() {
                return Battle.current == null && GameCanvas.state == 4;
            }
        });
        assertEquals(0, Battle.actionCount);
        assertEquals("walked there and back", 200, GameCanvas.actors[GameCanvas.actorSlots[1]].posX >> 8);
        GameRun.frames(15);
        // The view's left edge comes back to within 8 pixels of the player's x minus 120.
        assertTrue("the view is back on the player", Math.abs(LevelLayout.x - ((player.posX >> 8) - 120)) < 8);
    }

    @Test
    public void e_theTriggerAreaStartsItsScriptAndItsEventCanBeSkipped() throws Exception {
        // Walking right from x 290 enters the trigger box x 300-330, y 280-340, which runs map
        // script 4: SET 0 1, a TEXT with dialog type 2, then EVENT 5 0.
        GameRun.place(290, 336);
        player.facing = 0;
        GameRun.hold(-4, 8);
        assertTrue(GameCanvas.state == 15 || GameCanvas.state == 16);
        assertEquals(2, GameCanvas.dialogType);
        GameRun.waitFor("the event in the world", new GameRun.Check() {
            public boolean ok() {
                return GameCanvas.state == 4 && GameCanvas.eventStep > 5;
            }
        });
        assertTrue(player.eventSlot >= 0);
        // The left soft key skips the running event: the player jumps to the last keyframe of its
        // track, x 400, and the world keeps running.
        GameRun.tap(-6);
        assertEquals(-1, GameCanvas.currentEvent);
        assertEquals("skipped to its end", 400, player.posX >> 8);
        assertEquals("without pausing", 4, GameCanvas.state);
        // The mask is 0x80000008, bits 31 and 3.
        assertTrue("the player still shows", player.hasFlag(-2147483640));
        // Variable 0 is 1 now, so IF_VAR 0 1 jumps straight to END and the area does nothing the
        // second time.
        GameRun.place(290, 336);
        GameRun.hold(-4, 8);
        assertEquals("once only", 4, GameCanvas.state);
    }

    @Test
    public void f_doorToMap1AndBack() throws Exception {
        // The door box x 600-632 runs map script 5, MAP 1 40 336, which loads map 1 (state 3 while
        // loading) with the player at x 40.
        GameRun.place(580, 336);
        GameRun.hold(-4, 10);
        assertEquals(3, GameCanvas.state);
        GameRun.waitForState(4);
        GameRun.frames(2);
        assertEquals(1, GameCanvas.mapId);
        assertEquals(40, player.posX >> 8);
        assertEquals(0, player.facing);
        assertTrue("map 1 draws its backdrop", MapRenderer.scaled && MapRenderer.tileImage != null);
        // Walking left into map 1's box x 0-24 runs its MAP 0 560 336, which puts the player back
        // at x 560 on map 0.
        GameRun.hold(-3, 10);
        GameRun.waitForState(4);
        GameRun.frames(2);
        assertEquals(0, GameCanvas.mapId);
        assertEquals(560, player.posX >> 8);
        assertEquals(1, player.facing);
    }

    // Map 1's wolf is kept across maps: it comes back with the HP it had when the player left
    @Test
    public void fa_aWolfKeptAcrossMapsKeepsItsHp() throws Exception {
        // In scene.bin this wolf's flags are 92 (0x5C), which include the bits 4 and 0x10 that
        // keep it across maps.
        GameRun.place(580, 336);
        GameRun.hold(-4, 10);
        GameRun.waitForState(4);
        Actor wolf = GameCanvas.actors[GameCanvas.actorSlots[1]];
        assertEquals("full HP, as f_ left it", 30, wolf.attrs[0]);
        // Twenty pixels left of the wolf and facing 0, the direction that walking right leaves,
        // one fire tap lands a hit.
        GameRun.place((wolf.posX >> 8) - 20, 336);
        player.facing = 0;
        GameRun.tap(-5);
        int hp = wolf.attrs[0];
        assertTrue("hit", hp > 0 && hp < 30);
        // The player leaves through map 1's left door and comes back through map 0's right door,
        // then the same wolf's HP is compared.
        GameRun.place(40, 336);
        GameRun.hold(-3, 10);
        GameRun.waitForState(4);
        GameRun.place(580, 336);
        GameRun.hold(-4, 10);
        GameRun.waitForState(4);
        GameRun.frames(2);
        assertEquals(1, GameCanvas.mapId);
        assertTrue("still there", GameCanvas.actorSlots[1] >= 0);
        assertEquals(hp, GameCanvas.actors[GameCanvas.actorSlots[1]].attrs[0]);
        GameRun.hold(-3, 10);
        GameRun.waitForState(4);
    }

    @Test
    public void g_aScriptsFeeDialogGoesOnWithTheScript() throws Exception {
        // Option 3 jumps to fee:, where FEE 4 opens the fee screen (state 24) for item 4.
        choose(3);
        assertEquals(24, GameCanvas.state);
        assertEquals(4, SmsGameMenu.selected);
        GameRun.tap(-6);
        GameRun.waitFor("the send", new GameRun.Check() {
            public boolean ok() {
                return SmsGameMenu.paidFlags[4];
            }
        });
        // Taking the reward adds five to Bag.counts[9], and the script goes on to its TEXT, then
        // to END on the next fire.
        GameRun.tap(-6);
        assertEquals("five supply potions", 5, Bag.counts[9]);
        assertEquals("the script's next text", 15, GameCanvas.state);
        GameRun.tap(-5);
        assertEquals(4, GameCanvas.state);
    }
}
