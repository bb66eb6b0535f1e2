/**
 * Three sprites joined as a segment, with length, squared lengths and angle computed on
 * construction from the sprites' positions; the angle uses the origins, not x0 and y0.
 */
public final class Segment {
    public Sprite start, end, mid;
    public long length, lengthSquared, lengthSquaredFull, angle;
    public Segment next, previous;

    public Segment(Sprite start, Sprite end, Sprite mid) {
        this.start = start;
        this.end = end;
        this.mid = mid;
        // Deltas are cut by 8 bits before squaring and the root is shifted back; a 2560 gap gives
        // dx 10 and lengthSquared 6553600 >> 16 = 100.
        long dx = (end.x0 - start.x0) >> 8;
        long dy = (end.y0 - start.y0) >> 8;
        this.length = (int) PhysicsWorld.sqrt(dx * dx + dy * dy) << 8;
        this.lengthSquaredFull = (end.x0 - start.x0) * (end.x0 - start.x0) + (end.y0 - start.y0) * (end.y0 - start.y0);
        this.lengthSquared = this.lengthSquaredFull >> 16;
        this.angle = PhysicsWorld.angle(end.originY - start.originY, end.originX - start.originX);
    }
}
