/*
 * update steps through one action's frames once and marks it ended after the last frame's
 * duration. paint draws the current frame bottom-centred at the fixed point, optionally inside a
 * clip, then restores the full-screen clip. hasState(4) reports that single pass has finished.
 * After release, update reports ended and paint draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// A portrait: one action of an animation played at a fixed place on the screen
public class Dialog {
    private Animation animation;
    private int x;
    private int y;
    private int action;
    private int frame;
    private int time;
    /**
     * Negative values mirror the portrait.
     */
    private int flip;
    private boolean ended;

    public Dialog(Animation animation, int x, int y, int type) {
        this.animation = animation;
        this.x = x;
        this.y = y;
        this.action = type;
    }

    public void paint(Graphics g) {
        paint(g, null);
    }

    // clip: left, top, width, height, or null for the whole screen
    public void paint(Graphics g, int[] clip) {
        if (animation == null || animation.frameCount(action) == 0) {
            return;
        }
        if (clip != null) {
            g.setClip(clip[0], clip[1], clip[2], clip[3]);
        } else {
            g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        }
        animation.draw(g, animation.frameModule(action, frame), x, y, 33, flip < 0 ? 1 : 0);
        g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
    }

    public void update() {
        int count = animation == null ? 0 : animation.frameCount(action);
        if (count == 0) {
            ended = true;
            return;
        }
        if (++time >= animation.frameDuration(action, frame)) {
            time = 0;
            // After the last frame, frame returns to 0 and ended stays set, so further updates
            // keep cycling.
            if (frame + 1 >= count) {
                ended = true;
                frame = 0;
            } else {
                frame++;
            }
        }
    }

    public void setFlip(int f) {
        flip = f;
    }

    // 4: the animation has played through once
    public boolean hasState(int s) {
        return s == 4 && ended;
    }

    public void release() {
        animation = null;
    }
}
