/*
 * A scene actor backed by a 17-short data block in GameData.actorData. init copies flags,
 * position, facing, sprite and starting action from that block, and setScriptValue and setActive
 * write back into it, so changes outlive this object. Positions and velocities are fixed point
 * with 8 fractional bits, so movement, painting, events and script moves all shift by 8 to get
 * pixels. updateMove and updateAction finish a script's MOVE or ACTION command: they decrement
 * Battle.moveCount or actionCount and return the actor to action 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Actor {
    // The data block of an actor: 0 type, 1 animation, 2 flags, 3 action, 4 script, 5 HP, 6 attack,
    // 7 facing (0 right, 1 left), 8 x, 9 y, 10-13 activation rect, 14 exp, 15 event camera mode, 16 gold
    public static final int DATA_LENGTH = 17;
    public static short[] tempRect = new short[4];
    /**
     * Incremented by each successful init and copied into that actor's depth, so actors
     * initialised later get a higher depth.
     */
    public static int sequence;
    public static int expMultiplier = 1;
    // Minimap marker colour, -1 for none
    public int color = -1;
    public int linkId;
    public int depth;
    /**
     * Index of the data block through GameData.actorOffsets; -1 until init succeeds.
     */
    public int actorId = -1;
    /**
     * Index of this actor's track in the running event's scripts; -1 when no event drives it, and
     * init and resetState set it back to -1.
     */
    public int eventSlot = -1;
    public int eventMode;
    // Position of the feet, pixels << 8
    public int posX;
    public int posY;
    public int vx;
    public int vy;
    public boolean onGround;
    public int flags;
    public int facing;
    public int action;
    public boolean moving;
    public boolean acting;
    public Animation sprite;
    /**
     * initAttrs puts the block's HP in slots 0 and 1 and its attack in slot 4; getProperty reads
     * any slot by index.
     */
    public int[] attrs = new int[40];
    public int frame;
    /**
     * Ticks spent on the current frame; animate compares it with that frame's duration.
     */
    public int frameTime;
    public boolean loop = true;
    // A script's move: the target x in pixels and the speed
    public int moveTargetX;
    public int moveSpeed;

    /**
     * Writes into the shared data block, so every later init of the same actor index sees the
     * value; the value is truncated to a short.
     */
    public static void setScriptValue(int actorIndex, short field, int value) {
        GameData.actorData[GameData.actorOffsets[actorIndex] + field] = (short) value;
    }

    // {data fields, attrs} kept for actors flagged 0x10
    public static byte[][] getSaveLayout() {
        // Data fields 2, 8, 9, 7 and 3 are flags, x, y, facing and action in the block layout;
        // attribute 0 is the current HP as filled by initAttrs.
        return new byte[][]{{2, 8, 9, 7, 3}, {0}};
    }

    public short data(int field) {
        return GameData.actorData[GameData.actorOffsets[actorId] + field];
    }

    /**
     * Fails for a negative index, and for a block with flag 2 unless noClass is set. The top bit
     * is ORed into flags, and hasFlag ignores it. Example: a block with x 40 and y 96 gives posX
     * 10240 and posY 24576.
     */
    public boolean init(int slot, int actorIndex, boolean noClass) {
        if (actorIndex < 0) {
            return false;
        }
        if ((GameData.actorData[GameData.actorOffsets[actorIndex] + 2] & 2) != 0 && !noClass) {
            return false;
        }
        actorId = actorIndex;
        flags = data(2) | 0x80000000;
        posX = data(8) << 8;
        posY = data(9) << 8;
        facing = data(7);
        vx = 0;
        vy = 0;
        eventSlot = -1;
        moving = false;
        acting = false;
        depth = ++sequence;
        // A negative animation id assigns no sprite here.
        if (data(1) >= 0) {
            sprite = GameData.animations[data(1)];
        }
        initAttrs();
        setAnimation(data(3), 0, true);
        return true;
    }

    protected void initAttrs() {
        attrs[0] = data(5);
        attrs[1] = data(5);
        attrs[4] = data(6);
    }

    public boolean release() {
        return true;
    }

    public void onActivate() {}

    public void onDeactivate() {}

    // Advances the sprite's frame
    public void animate() {
        // Without frames for the action nothing advances, which also guards the duration lookup
        // below.
        if (sprite == null || sprite.frameCount(action) == 0) {
            return;
        }
        // Example: with duration 3, frameTime reaches 3 on the third call and the frame moves on;
        // on the last frame a non-looping animation stays put.
        if (++frameTime >= sprite.frameDuration(action, frame)) {
            frameTime = 0;
            if (frame + 1 < sprite.frameCount(action)) {
                frame++;
            } else if (loop) {
                frame = 0;
            }
        }
    }

    /**
     * The base behaviour only clears horizontal velocity, so an actor without further logic never
     * walks on its own.
     */
    public void update() {
        vx = 0;
    }

    // Moves by the velocity and gravity against the collision layer: 10 solid, 17 a platform stood on from above
    public void applyMovement() {
        // The horizontal step comes first. The leading edge is 6 px from the centre and is probed
        // 1, 16 and 28 px above the feet; a solid tile at any of those heights stops the move and
        // zeroes vx.
        int y = posY >> 8;
        if (vx != 0) {
            int nx = (posX + vx) >> 8;
            int edge = vx > 0 ? nx + 6 : nx - 6;
            if (solidAt(edge, y - 1) || solidAt(edge, y - 16) || solidAt(edge, y - 28)) {
                vx = 0;
            } else {
                posX += vx;
            }
        }
        int x = posX >> 8;
        // Gravity adds 160 (0.625 px) per call and is capped at 2048 (8 px per call), which keeps
        // a fall under one 16-px tile row per step.
        vy = Math.min(vy + 160, 2048);
        int ny = (posY + vy) >> 8;
        onGround = false;
        // While falling, each tile row whose top lies between the old feet (y - 1) and the new
        // feet is checked 5 px either side of the centre, and the first hit snaps the feet onto
        // that row's top. Example: y 95 and ny 100 scan rows 5 and 6; the top of row 5 (80) is
        // skipped and row 6 lands the feet at 96.
        if (vy > 0) {
            for (int row = (y - 1) / 16; row <= ny / 16; row++) {
                int top = row * 16;
                if (top < y - 1 || top > ny) {
                    continue;
                }
                if (groundAt(x - 5, row) || groundAt(x + 5, row)) {
                    posY = top << 8;
                    vy = 0;
                    onGround = true;
                    return;
                }
            }
        } else if (solidAt(x, ny - 30)) {
            vy = 0;
            return;
        }
        posY += vy;
        // Falling out of the map clamps the feet 64 px below its bottom edge.
        if (posY >> 8 > MapRenderer.map.pixelHeight + 64) {
            posY = MapRenderer.map.pixelHeight + 64 << 8;
            vy = 0;
        }
    }

    private static boolean solidAt(int px, int py) {
        // Tile coordinates are pixels divided by 16.
        return MapRenderer.map.tileAt(px >> 4, py >> 4) == 10;
    }

    private static boolean groundAt(int px, int row) {
        int tile = MapRenderer.map.tileAt(px >> 4, row);
        return tile == 10 || tile == 17;
    }

    public void paint(Graphics g) {
        // Screen position is world pixels minus the view origin plus the menu offset.
        int x = (posX >> 8) - LevelLayout.x + Menus.offsetX;
        int y = (posY >> 8) - LevelLayout.y + Menus.offsetY;
        g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        if (sprite != null && sprite.frameCount(action) > 0) {
            // Anchor 33 is HCENTER plus BOTTOM, so the feet sit at the bottom centre of the frame;
            // facing 1 mirrors it.
            sprite.draw(g, sprite.frameModule(action, frame), x, y, 33, facing == 1 ? 1 : 0);
        }
        // Actors with a marker colour register themselves with the minimap on each paint.
        if (color >= 0) {
            GameCanvas.map.addMarker(this, color);
        }
    }

    // This actor's step of the running event: its track holds keyframes (step, x, y, action)
    public void updateEvent() {
        // Tracks are groups of four shorts. The loop finds the first keyframe that is either the
        // last one or whose successor starts after the current step, then interpolates linearly
        // toward that successor. Example: keyframes (0, 10, 20, a) and (10, 30, 20, a) at step 5
        // give x = 10 + 20*5/10 = 20.
        short[] track = GameData.eventScripts[GameCanvas.currentEvent][eventSlot];
        // Negative steps count as step 0.
        int step = Math.max(0, GameCanvas.eventStep);
        for (int k = 0; k + 4 <= track.length; k += 4) {
            if (k + 8 > track.length || step < track[k + 4]) {
                int x = track[k + 1];
                int y = track[k + 2];
                if (k + 8 <= track.length && step > track[k]) {
                    int span = track[k + 4] - track[k];
                    x += (track[k + 5] - x) * (step - track[k]) / span;
                    y += (track[k + 6] - y) * (step - track[k]) / span;
                }
                int newX = x << 8;
                // Facing follows the direction of travel and is kept when the position does not
                // change.
                if (newX != posX) {
                    facing = newX < posX ? 1 : 0;
                }
                posX = newX;
                posY = y << 8;
                // The action restarts only when it changes, so a held action keeps animating.
                if (action != track[k + 3]) {
                    setAnimation(track[k + 3], 0, true);
                }
                return;
            }
        }
    }

    // A script's move: walk to moveTargetX
    public void updateMove() {
        // Moves a full moveSpeed pixels per call and snaps to the target once within one step.
        // Example: posX at 100 px, target 104, speed 3 reaches 103, then snaps to 104 because the
        // gap of 1 is at most 3.
        int target = moveTargetX << 8;
        int step = moveSpeed << 8;
        if (Math.abs(target - posX) <= step) {
            posX = target;
            moving = false;
            Battle.moveCount--;
            setAnimation(0, 0, true);
        } else {
            facing = target < posX ? 1 : 0;
            posX += target < posX ? -step : step;
        }
    }

    // A script's action: played once, then the actor stands again
    public void updateAction() {
        animate();
        // Done once the last frame is shown and its next tick would reach its duration; an actor
        // without a sprite ends at once.
        if (sprite == null || frame + 1 >= sprite.frameCount(action) && frameTime + 1 >= sprite.frameDuration(action, frame)) {
            acting = false;
            Battle.actionCount--;
            setAnimation(0, 0, true);
        }
    }

    /**
     * Plays non-looping; negative values leave the current action.
     */
    public void playDialogAction(int a) {
        if (a >= 0) {
            setAnimation(a, 0, false);
        }
    }

    // 0x4000 | n: field n of the data block; otherwise an attribute
    public int getProperty(int key) {
        // Example: key 0x4005 reads block field 5, the HP, while key 5 reads attrs[5].
        if ((key & 0x4000) != 0) {
            return data(key & 0x3fff);
        }
        return attrs[key];
    }

    // Inactive: out of the world and not spawned again by the view
    public void setActive(boolean b) {
        // Activating clears bits 0x80 and 0x02 of block field 2, so a later init no longer refuses
        // the actor. Deactivating sets them and removes the live instance when actorSlots holds a
        // slot for it.
        if (b) {
            setScriptValue(actorId, (short) 2, data(2) & ~0x82);
            return;
        }
        setScriptValue(actorId, (short) 2, data(2) | 0x82);
        if (actorId >= 0 && GameCanvas.actorSlots[actorId] >= 0) {
            GameCanvas.removeActor(GameCanvas.actorSlots[actorId]);
        }
    }

    public void resetState() {
        vx = 0;
        vy = 0;
        moving = false;
        acting = false;
        eventSlot = -1;
    }

    public void setAnimation(int a, int f, boolean l) {
        // A negative frame with the same action changes only looping and keeps the frame in
        // progress; otherwise the animation restarts at frame f, with negatives treated as 0.
        if (f < 0 && a == action) {
            loop = l;
            return;
        }
        action = a;
        frame = Math.max(0, f);
        frameTime = 0;
        loop = l;
    }

    // hasFlag(mask): every bit of mask is set; the top bit of a mask only marks it as a flag test
    public boolean hasFlag(int mask) {
        // Example: mask 0x80000006 is true when bits 2 and 4 are both set, whatever the top bit of
        // flags is.
        return (flags & mask & 0x7fffffff) == (mask & 0x7fffffff);
    }

    public void addFlags(int f) {
        flags |= f;
    }

    public void focusCamera() {
        // The camera focus is in whole pixels.
        LevelLayout.focusX = posX >> 8;
        LevelLayout.focusY = posY >> 8;
    }

    public void setFacing(int f) {
        facing = f;
    }

    public void setAction(int a) {
        setAnimation(a, 0, true);
    }
}
