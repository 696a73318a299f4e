/*
 * Each update reads held keys to walk and presses to jump twice and to strike. The strike talks to
 * an NPC in front or hits each living monster in reach. The update then starts a trigger area's
 * script when the player enters it. Stats live in attrs, consumables in Bag.counts and equipment
 * in the carried and equipped lists. hurt sets pendingTicks, which tickPending uses to push the
 * player back and paint uses to blink.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Player extends Actor {
    public static boolean inputBlocked;
    public static boolean dead;
    // The frames after a hit: the player blinks and is pushed back
    public int pendingTicks;
    private int pushDirection;
    /**
     * 0 on the ground, 1 after a jump from the ground, 2 after a jump in the air.
     */
    private int jumps;
    private int attackTicks;
    // The trigger area the player stands in; -2 until the first update after a spawn
    private int trigger = -2;
    public Vector equipment = new Vector();
    public Vector others = new Vector();
    // Equipped items by slot: 0 weapon, 1 armour, 2 jewel
    public Item[] equipped = new Item[3];

    public Player() {
        color = 65280;
    }

    /**
     * trigger returns to -2, so a spawn inside a trigger area does not start its script.
     */
    protected void initAttrs() {
        dead = false;
        trigger = -2;
        pendingTicks = 0;
    }

    public void resetStats() {
        short[] start = Tables.values[1];
        for (int i = 0; i < attrs.length; i++) {
            attrs[i] = 0;
        }
        attrs[19] = 1;
        attrs[0] = attrs[1] = start[0];
        attrs[2] = attrs[3] = start[1];
        attrs[4] = start[2];
        attrs[5] = start[4];
        attrs[14] = start[6];
        // attrs[11] is the experience needed for the next level, and attrs[35] is the experience
        // gathered towards it.
        attrs[11] = Tables.values[0][1];
        attrs[37] = data(1);
        dead = false;
        // Counts are cleared before the start items are added, so the starting consumables count
        // from zero.
        clearItems();
        equipment.removeAllElements();
        others.removeAllElements();
        equipped = new Item[3];
        for (int i = 0; i < RecordData.startItems.length; i++) {
            addItem(RecordData.startItems[i]);
        }
        Bag.counts[0] += start[7];
        Bag.counts[4] += start[8];
    }

    /**
     * Gains scale with the level change: going from 3 to 5 adds 40 maximum hp, 20 maximum mp, 4
     * attack and 2 defence. Hp and mp are then refilled, and the threshold index is clamped to the
     * table's end.
     */
    public void setLevel(int n) {
        n = Math.min(n, 99);
        int delta = n - attrs[19];
        attrs[19] = n;
        attrs[1] += delta * 20;
        attrs[3] += delta * 10;
        attrs[4] += delta * 2;
        attrs[5] += delta;
        attrs[11] = Tables.values[0][Math.min(n, Tables.values[0].length - 1)];
        attrs[0] = attrs[1];
        attrs[2] = attrs[3];
    }

    public void gainExp(int exp) {
        attrs[35] += exp;
        // One gain can raise several levels, and each level keeps the surplus: with a threshold of
        // 100, 90 plus 130 gives 220, one level, and 120 carried over. At level 99 experience only
        // accumulates.
        while (attrs[35] >= attrs[11] && attrs[19] < 99) {
            attrs[35] -= attrs[11];
            setLevel(attrs[19] + 1);
            showBubble(0, "\u5347\u7ea7\u4e86!", (byte) 2);
        }
    }

    public void copyFrom(Player p) {
        System.arraycopy(p.attrs, 0, attrs, 0, attrs.length);
        // The lists are shared rather than copied, so later changes show through both players.
        equipment = p.equipment;
        others = p.others;
        equipped = p.equipped;
        dead = false;
    }

    public void restore(int animationId, boolean rewind) {
        if (animationId >= 0) {
            sprite = GameData.animations[animationId];
        }
        setAnimation(0, 0, true);
    }

    public void setPosition(int x, int y) {
        // Positions are fixed point with 8 fractional bits: pixel 10 is stored as 2560.
        posX = x << 8;
        posY = y << 8;
    }

    // A script's direction as the key bits: 4 left, 8 right
    public int toDirection(int d) {
        return d == 4 ? 1 : 0;
    }

    public void setDirection(int f) {
        facing = f;
    }

    public void addGold(int n) {
        attrs[14] = Math.min(attrs[14] + n, 99999999);
    }

    public void addItem(Item item) {
        if (item == null) {
            return;
        }
        if (item.type == 0) {
            addEquipment(item);
        } else if (item.type == 1) {
            Bag.counts[item.id]++;
        } else {
            others.addElement(item);
        }
    }

    public void addEquipment(Item item) {
        equipment.addElement(item);
    }

    // Puts on an equipment carried, in place of the one in its slot
    public void equip(Item item) {
        // Only equipment belongs here, because slot() reads Tables.values[3]. The old item's
        // bonuses come off, and it goes back to the carried list before the new one is fitted.
        Item old = equipped[item.slot()];
        if (old != null) {
            attrs[4] -= old.attack();
            attrs[5] -= old.defence();
            equipment.addElement(old);
        }
        equipment.removeElement(item);
        equipped[item.slot()] = item;
        attrs[4] += item.attack();
        attrs[5] += item.defence();
    }

    public void clearItems() {
        for (int i = 0; i < Bag.counts.length; i++) {
            Bag.counts[i] = 0;
        }
    }

    // code: 0x1000 | consumable id; false when none is left
    public boolean useItem(int code) {
        int id = code & 0xfff;
        if (Bag.counts[id] <= 0) {
            return false;
        }
        Item item = Item.create((short) 1, (short) id);
        // Hp and mp rise by the item's values but never past their maximums, attrs[1] and
        // attrs[3].
        attrs[0] = Math.min(attrs[1], attrs[0] + item.hp());
        attrs[2] = Math.min(attrs[3], attrs[2] + item.mp());
        Bag.consume((byte) 1, id, 1);
        showBubble(0, item.getName(), (byte) 1);
        return true;
    }

    public void showBubble(int kind, String text, byte time) {
        Overlay.add(text, posX >> 8, (posY >> 8) - 44, kind == 0 ? 16776960 : 16777215, time * 20);
    }

    public void hurt(int attack, int direction) {
        if (pendingTicks > 0 || attrs[0] <= 0) {
            return;
        }
        // Damage is at least 1: an attack of 10 against a defence of 12 still takes 1.
        int damage = Math.max(1, attack - attrs[5]);
        attrs[0] = Math.max(0, attrs[0] - damage);
        Overlay.add("-" + damage, posX >> 8, (posY >> 8) - 36, 16711680, 15);
        pendingTicks = 20;
        pushDirection = direction;
        if (attrs[0] == 0) {
            dead = true;
        }
    }

    public void tickPending() {
        // While pendingTicks is above 14, each call moves the player 2 pixels, that is 512 in
        // fixed point, in pushDirection.
        if (pendingTicks > 14) {
            posX += pushDirection * 512;
        }
    }

    public void update() {
        // vx starts at zero each frame, so the player stops when no key is held. A blocked or dead
        // player also keeps the current animation.
        vx = 0;
        if (inputBlocked || attrs[0] <= 0) {
            return;
        }
        int keys = Input.keyState;
        // Bits 4 and 8 are what Input.toAction gives key codes -3 and -4.
        if ((keys & 4) != 0) {
            vx = -768;
            facing = 1;
        } else if ((keys & 8) != 0) {
            vx = 768;
            facing = 0;
        }
        if (onGround) {
            jumps = 0;
        }
        if (Input.isPressed(1) && jumps < 2) {
            vy = jumps == 0 ? -2200 : -1900;
            // Walking off a ledge leaves jumps at 0, so the first jump in the air gets the full
            // -2200 and counts as the second.
            jumps = onGround ? 1 : 2;
            onGround = false;
        }
        if (attackTicks > 0) {
            attackTicks--;
        }
        if (Input.isPressed(16384) && attackTicks == 0) {
            Npc npc = npcInFront();
            // An NPC in front takes the strike. The return also skips the animation and the
            // trigger check for this frame.
            if (npc != null) {
                npc.talk(this);
                return;
            }
            attack();
        }
        setAnimation(attackTicks > 0 ? 2 : !onGround ? 3 : vx != 0 ? 1 : 0, -1, true);
        checkTriggers();
    }

    private Npc npcInFront() {
        for (int i = GameCanvas.firstActor; i >= 0; i = GameCanvas.nextActor[i]) {
            Actor a = GameCanvas.actors[i];
            int dx = (a.posX - posX) >> 8;
            // dx of 0 counts as the right-hand side. Only NPCs within 40 pixels across and 16
            // pixels up or down are found, and the first one in actor order wins.
            if (a instanceof Npc && Math.abs((a.posY - posY) >> 8) < 16 && Math.abs(dx) < 40 && (dx < 0) == (facing == 1)) {
                return (Npc) a;
            }
        }
        return null;
    }

    private void attack() {
        attackTicks = 8;
        for (int i = GameCanvas.firstActor; i >= 0; i = GameCanvas.nextActor[i]) {
            Actor a = GameCanvas.actors[i];
            int dx = (a.posX - posX) >> 8;
            // Every living monster within 44 pixels across and 32 pixels up or down on the facing
            // side is hit. Here a dx of 0 counts as the left-hand side.
            if (a instanceof Monster && a.attrs[0] > 0 && Math.abs((a.posY - posY) >> 8) < 32 && Math.abs(dx) < 44
                    && (dx <= 0) == (facing == 1)) {
                ((Monster) a).hurt(Math.max(1, attrs[4] - a.attrs[5]));
            }
        }
    }

    // Walking into a trigger area starts its script
    private void checkTriggers() {
        int inside = -1;
        int x = posX >> 8;
        // The test point is 8 pixels above posY. When areas overlap, the last one listed wins.
        int y = (posY >> 8) - 8;
        for (int i = 0; Battle.triggers != null && i < Battle.triggers.length; i++) {
            short[] t = Battle.triggers[i];
            if (x >= t[0] && x <= t[2] && y >= t[1] && y <= t[3]) {
                inside = i;
            }
        }
        // A script starts only on entering a different area, not while standing in one, and never
        // on the first update after a spawn.
        if (inside != trigger && trigger != -2 && inside >= 0) {
            trigger = inside;
            Battle.run(Battle.triggers[inside][4]);
        }
        trigger = inside;
    }

    public void paint(Graphics g) {
        // Bit 2 of pendingTicks hides the player two frames out of four: 20 skips drawing, and 17
        // draws.
        if (pendingTicks > 0 && (pendingTicks & 2) != 0) {
            return;
        }
        super.paint(g);
    }
}
