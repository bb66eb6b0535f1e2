public final class Sprite {
    public long x0, y0, x1, y1, originX, originY;
    public int width, height, centerX, maxHeight, baseHeight;
    public int frame, flags;
    public Sprite parent = null, left = null, right = null, child = null;
    public int[] xs = null;
    public int[] ys = null;
    public int[] indices = null;
    public long lastTime = -1L;
    public int state = 0;
    public long startTime, duration;
    public boolean visible = false;
    public boolean active = false;
    public boolean dirty = false;

    public Sprite(long posX, long posY, long velX, long velY, int energy, int maxHealth) {
        x0 = posX;
        y0 = posY;
        originX = posX;
        originY = posY;
        x1 = posX + velX;
        y1 = posY + velY;
        height = energy;
        maxHeight = maxHealth;
        baseHeight = maxHealth;
    }
}
