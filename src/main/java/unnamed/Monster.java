/*
 * Each update, a monster removes itself once its hit points are gone. Otherwise it walks towards a
 * living player within 160 by 64 pixels and hurts the player on contact. The hit that kills it
 * pays experience and gold.
 */
package unnamed;

public class Monster extends Actor {
    public void update() {
        vx = 0;
        if (attrs[0] <= 0) {
            // Dead: its data flags keep it out until it has been out of view
            setScriptValue(actorId, (short) 2, data(2) | 0x42);
            GameCanvas.removeActor(GameCanvas.actorSlots[actorId]);
            return;
        }
        Player player = GameCanvas.player;
        // Positions have 8 fractional bits, so the shift gives pixels.
        int dx = (player.posX - posX) >> 8;
        int dy = (player.posY - posY) >> 8;
        if (player.attrs[0] > 0 && Math.abs(dx) < 160 && Math.abs(dy) < 64) {
            facing = dx < 0 ? 1 : 0;
            if (Math.abs(dx) > 8) {
                vx = dx < 0 ? -256 : 256;
            }
            if (Math.abs(dx) < 16 && Math.abs(dy) < 28) {
                // The push goes away from the monster. Player.hurt ignores the hit while
                // pendingTicks is above zero.
                player.hurt(attrs[4], facing == 1 ? -1 : 1);
            }
        }
        setAnimation(vx != 0 ? 1 : 0, -1, true);
    }

    public void hurt(int damage) {
        attrs[0] -= damage;
        Overlay.add("-" + damage, posX >> 8, (posY >> 8) - 36, 16777215, 15);
        if (attrs[0] <= 0) {
            GameCanvas.player.gainExp(data(14) * expMultiplier);
            GameCanvas.player.addGold(data(16) * MoneyBoost.multiplier);
        }
    }
}
