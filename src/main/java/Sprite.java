/**
 * Plain record of public fields for one simulated object; only the constructor has logic.
 */
public final class Sprite {
    public long x0, y0, x1, y1, originX, originY;
    public int kind, type, frame, group, collisionGroup;
    public int screenX, screenY;
    public Sprite next = null, previous = null, firstMatch = null, secondMatch = null;
    public int[] motion = null;
    public int[] rotation = null;
    public int[] frames = null;
    public long lastTime = -1L;
    public int state = 0;
    public long angle, delay;
    public boolean fixed = false;
    public boolean active = false;
    public boolean touching = false;

    /**
     * Position and origin both start at posX, posY. The velocity is kept only as the offset from
     * x0, y0 to x1, y1, and collisionGroup starts equal to group.
     */
    public Sprite(long posX, long posY, long velX, long velY, int type, int group) {
        x0 = posX;
        y0 = posY;
        originX = posX;
        originY = posY;
        x1 = posX + velX;
        y1 = posY + velY;
        this.type = type;
        this.group = group;
        collisionGroup = group;
    }
}
