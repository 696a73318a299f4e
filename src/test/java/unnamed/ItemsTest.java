/*
 * Drives one running game through the attributes page, the shop menu and its paid items, saving
 * and continuing. After each tap it checks player attributes, bag counts and popup texts. The game
 * starts once in @BeforeClass, and the tests run in name order on that same game, so each depends
 * on what earlier ones left: the blade equipped in a is checked after continuing in e, and ea
 * relies on the save written in e. The helpers wrap repeated key sequences: opening a shop entry,
 * paying in the fee dialog, returning to the main menu and closing a popup.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The attributes page, the shop menu and its purchases, save and continue; behind the emulator check
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsTest {
    /**
     * Captured once after start, and the tests keep using this reference.
     */
    static Player player;

    @BeforeClass
    public static void start() throws Exception {
        GameRun.startInWorld();
        player = GameRun.player();
    }

    /**
     * Key 48 opens the shop, state -20. menuIndex is set directly instead of stepping to the
     * entry, and -5 selects it.
     */
    static void shopMenuEntry(int entry) throws Exception {
        GameRun.tap(48);
        assertEquals(-20, GameCanvas.state);
        GameCanvas.menuIndex = entry;
        GameRun.tap(-5);
    }

    // In the fee dialog: send until paid, then take the reward and close its message
    static void pay() throws Exception {
        // The left soft key sends until the selected item's flag is set, so items that need
        // several messages, like the chest's two, are paid in full.
        assertEquals(24, GameCanvas.state);
        final int item = SmsGameMenu.selected;
        while (!SmsGameMenu.paidFlags[item]) {
            GameRun.tap(-6);
            GameRun.frames(3);
            GameRun.tap(-6);
        }
        GameRun.frames(2);
        // A reward message, if shown, is closed with -7.
        if (GameCanvas.showPopup) {
            GameRun.tap(-7);
        }
    }

    // Pause, 回主菜单, confirm
    static void pauseToMainMenu() throws Exception {
        // The left soft key pauses, -1 moves up to the main-menu entry, and two confirms leave the
        // game. State 2 is the main menu.
        GameRun.tap(-6);
        GameRun.tap(-1);
        GameRun.tap(-5);
        GameRun.tap(-5);
        assertEquals(2, GameCanvas.state);
    }

    /**
     * Checks that a popup shows exactly this text, then closes it.
     */
    static void dismiss(String text) throws Exception {
        assertTrue(GameCanvas.showPopup);
        assertEquals(text, GameCanvas.popupText);
        GameRun.tap(-7);
        assertFalse(GameCanvas.showPopup);
    }

    @Test
    public void a_attributesPageUsesAPotionAndPutsOnEquipment() throws Exception {
        // Adds equipment id 4 and lowers HP so the potion shows: 20 plus the potion's 50 gives 70,
        // and the HP potion count falls to 2.
        player.addEquipment(Item.create((short) 0, (short) 4));
        player.attrs[0] = 20;
        GameRun.tap(-7);
        assertEquals(20, GameCanvas.state);
        GameRun.tap(-5);
        assertEquals(70, player.attrs[0]);
        assertEquals(2, Bag.counts[0]);
        // Two steps down reach the new item, and -5 equips it, removing it from the equipment
        // list.
        GameRun.tap(-2);
        GameRun.tap(-2);
        GameRun.tap(-5);
        assertEquals("the dragon-scale blade: attack 10 + 13", 23, player.attrs[4]);
        assertEquals(4, player.equipped[0].id);
        assertEquals(0, player.equipment.size());
        GameRun.tap(-7);
        assertEquals(4, GameCanvas.state);
    }

    @Test
    public void b_portableShopSellsForGold() throws Exception {
        // Entry 6 opens the portable shop page, state 20. The new game's 100 gold minus a price of
        // 20 leaves 80, and a third HP potion is added.
        shopMenuEntry(6);
        assertEquals(20, GameCanvas.state);
        GameRun.tap(-5);
        assertEquals(80, player.attrs[14]);
        assertEquals(3, Bag.counts[0]);
        dismiss("\u8d2d\u4e70\u4e86\u5c0f\u8fd8\u4e39");
        // With only 10 gold the same purchase is refused and nothing changes.
        player.attrs[14] = 10;
        GameRun.tap(-5);
        dismiss("\u91d1\u94b1\u4e0d\u8db3\uff01");
        assertEquals(10, player.attrs[14]);
        assertEquals(3, Bag.counts[0]);
        GameRun.tap(-7);
        assertEquals(4, GameCanvas.state);
    }

    @Test
    public void c_goldAndTheTripleBoostsOnceEach() throws Exception {
        shopMenuEntry(1);
        pay();
        // The 10 gold left by b plus 5000 gives 5010.
        assertEquals(5010, player.attrs[14]);
        shopMenuEntry(2);
        pay();
        assertEquals(3, MoneyBoost.multiplier);
        // Choosing a boost a second time shows the already-bought message instead of the fee
        // dialog.
        GameCanvas.menuIndex = 2;
        GameRun.tap(-5);
        dismiss("\u60a8\u5df2\u7ecf\u8d2d\u4e70\u8fc7\u4e09\u500d\u91d1\u94b1\uff01");
        GameCanvas.menuIndex = 3;
        GameRun.tap(-5);
        pay();
        assertEquals(3, Actor.expMultiplier);
        GameCanvas.menuIndex = 3;
        GameRun.tap(-5);
        dismiss("\u60a8\u5df2\u7ecf\u8d2d\u4e70\u8fc7\u4e09\u500d\u7ecf\u9a8c\uff01");
        // Entry 0 leaves the shop and returns to play, state 4.
        GameCanvas.menuIndex = 0;
        GameRun.tap(-5);
        assertEquals(4, GameCanvas.state);
        int gold = player.attrs[14];
        ((Monster) Battle.getActor(2)).hurt(100);
        assertEquals("a wolf's 15 exp x 3 is a level and 15 over", 15, player.attrs[35]);
        // The gold gain of 60 is checked with the money multiplier now at 3.
        assertEquals(gold + 60, player.attrs[14]);
    }

    @Test
    public void d_levelsAndTheChest() throws Exception {
        int level = player.attrs[19];
        // Entry 4 adds five levels. At level 99 the same entry is refused with the limit message.
        shopMenuEntry(4);
        pay();
        assertEquals(level + 5, player.attrs[19]);
        player.attrs[19] = 99;
        GameCanvas.menuIndex = 4;
        GameRun.tap(-5);
        dismiss("\u7b49\u7ea7\u5df2\u8fbe\u4e0a\u9650 \u65e0\u6cd5\u8d2d\u4e70\uff01");
        int gold = player.attrs[14];
        int bloodBags = Bag.counts[3];
        int equipment = player.equipment.size();
        // Entry 5 is the chest, and any one of its three rewards satisfies the check.
        GameCanvas.menuIndex = 5;
        GameRun.tap(-5);
        assertEquals("two messages", 2, SmsGameMenu.sendLimits[10][0]);
        pay();
        assertTrue("one of the chest's rewards", player.attrs[14] == gold + 5000 || Bag.counts[3] == bloodBags + 10
                || player.equipment.size() == equipment + 3);
        GameCanvas.menuIndex = 0;
        GameRun.tap(-5);
        assertEquals(4, GameCanvas.state);
    }

    @Test
    public void e_theSavePointSavesAndContinueBringsItBack() throws Exception {
        // Sets a quest state the save must keep, places the player facing the save point, and taps
        // through its dialog to save.
        Quest.all[2].state = 1;
        GameRun.place(230, 336);
        player.facing = 1;
        GameRun.frames(1);
        GameRun.tap(-5);
        GameRun.tap(-5);
        GameRun.tap(-5);
        GameRun.tap(-2);
        GameRun.tap(-2);
        GameRun.tap(-5);
        assertTrue(RecordData.hasSave());
        // Copies the 40 attributes right after saving, then changes gold, potions and the quest
        // state, so continue must restore all three.
        int[] attrs = new int[40];
        System.arraycopy(player.attrs, 0, attrs, 0, 40);
        int bloodBags = Bag.counts[3];
        GameRun.waitForState(4);
        player.attrs[14] = 1;
        Bag.counts[3] = 0;
        Quest.all[2].state = 0;
        pauseToMainMenu();
        GameRun.continueBehindCheck();
        assertEquals(0, GameCanvas.mapId);
        // posX is compared after >> 8, the same scale that place was given.
        assertEquals(230, player.posX >> 8);
        assertArrayEquals(attrs, player.attrs);
        assertEquals(bloodBags, Bag.counts[3]);
        assertEquals(1, Quest.all[2].state);
        assertEquals(4, player.equipped[0].id);
    }

    // Gold bought on map 1 after saving on map 0 is kept; Continue puts the player at the saved place
    @Test
    public void ea_aPurchaseOnAnotherMapKeepsTheSavedPlace() throws Exception {
        GameRun.place(580, 336);
        // Holding key -4 for 10 frames from x 580 crosses onto map 1.
        GameRun.hold(-4, 10);
        GameRun.waitForState(4);
        GameRun.frames(2);
        assertEquals(1, GameCanvas.mapId);
        int gold = player.attrs[14];
        shopMenuEntry(1);
        // Sends the gold fee with two left soft keys instead of pay, then closes the reward
        // message.
        GameRun.tap(-6);
        GameRun.frames(3);
        GameRun.tap(-6);
        dismiss("\u606d\u559c\u60a8\uff0c\u83b7\u5f975000\u91d1\u5e01");
        assertEquals(gold + 5000, player.attrs[14]);
        GameCanvas.menuIndex = 0;
        GameRun.tap(-5);
        pauseToMainMenu();
        // Continue brings back map 0 and x 230 from "CL_GAME_TL", while the extra gold is kept
        // through the player store.
        GameRun.continueBehindCheck();
        assertEquals(0, GameCanvas.mapId);
        assertEquals(230, player.posX >> 8);
        assertEquals(gold + 5000, player.attrs[14]);
    }

    @Test
    public void f_continueWithoutASave() throws Exception {
        // With the store deleted, load returns false and the runnable sets state 9999. Key 52 then
        // returns to the main menu.
        RecordStore.deleteRecordStore("CL_GAME_TL");
        pauseToMainMenu();
        GameRun.onCanvas(new Runnable() {
            public void run() {
                if (!RecordData.load("CL_GAME_TL", 1)) {
                    GameCanvas.setState(9999);
                }
            }
        });
        assertEquals(9999, GameCanvas.state);
        GameRun.tap(52);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void g_aNewGameOverASaveWarnsFirst() throws Exception {
        // Writes a save so hasSave is true. The runnable repeats what a new game does when a save
        // exists.
        RecordData.create("CL_GAME_TL", 1);
        Runnable newGame = new Runnable() {
            public void run() {
                if (RecordData.hasSave()) {
                    GameCanvas.showConfirmSave = true;
                }
            }
        };
        GameRun.onCanvas(newGame);
        assertEquals(100, GameCanvas.state);
        // -7 declines and keeps the save. -5 accepts, deletes both stores and starts over at level
        // 1 with 100 gold.
        GameRun.tap(-7);
        assertEquals(2, GameCanvas.state);
        assertTrue(RecordData.hasSave());
        GameRun.onCanvas(newGame);
        GameRun.tap(-5);
        assertFalse("both stores deleted", RecordData.hasSave());
        GameRun.waitForState(4);
        GameRun.frames(2);
        assertEquals(1, player.attrs[19]);
        assertEquals(100, player.attrs[14]);
    }

    @Test
    public void h_feesStayPaidWhenTheMidletStartsAgain() throws Exception {
        // Resets the flags and multipliers, then a new SmsGameMenu must restore them from the
        // stored payments: flags 8 and 6 set and both multipliers back at 3.
        SmsGameMenu.paidFlags = new boolean[11];
        MoneyBoost.multiplier = 1;
        Actor.expMultiplier = 1;
        new SmsGameMenu();
        assertTrue(SmsGameMenu.paidFlags[8]);
        assertTrue(SmsGameMenu.paidFlags[6]);
        assertEquals(3, MoneyBoost.multiplier);
        assertEquals(3, Actor.expMultiplier);
    }
}
