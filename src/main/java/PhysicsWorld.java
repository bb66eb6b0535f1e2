/*
 * Simulates blocks as point masses in 16.16 fixed point and draws them with their links, star
 * sparkles, particles and explosions on a MIDP Graphics. Bodies and links live in two doubly
 * linked lists headed by bodies and links. step runs three passes of Verlet motion, link
 * relaxation, matching with collision resolution, and bounds clamping, then derives display
 * angles; updateSprites then turns positions into screen coordinates and frames for drawBodies. A
 * body's lastTime acts as a countdown: -1 is idle, 0 asks activateBodies to schedule it, and
 * releaseBodies unlinks bodies whose time has passed so the caller can hand them to
 * drawExplosions. Scratch values such as dx, dy, distSq and correction are fields that each method
 * using them overwrites.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PhysicsWorld {
   /**
    * Bit set read by drawBodies (bit 262144 draws blocks, bit 65536 draws links) and
    * classifyBodies (bit 4194304 enables matching and explosions).
    */
   public int flags = 281935872;
   /**
    * Set by clampBodies once every body of the controlled group has y at or above 0. Until then
    * that group may sit above the top edge and pushGroup ignores upward pushes. addBody clears it
    * again.
    */
   private boolean negYAllowed = false;
   /**
    * Derived by initPhysics from the larger screen dimension. Its square, scaleSq, multiplies
    * gravity and push forces.
    */
   public long scale;
   public long gravityX;
   public long gravityY;
   /**
    * Damping in 16.16. Zero selects the plain Verlet branch in applyMotion.
    */
   public long damping;
   /**
    * Right and bottom limits in 16.16, set by configure to the last whole cell.
    */
   public long maxX;
   public long maxY;
   /**
    * Cell size used for the 16.16 range checks in classifyBodies.
    */
   public int viewWidth;
   /**
    * Pixel size of one cell, used by projectBody, link drawing and particle offsets.
    */
   public int blockSize;
   /**
    * Frames per body type. updateSprites uses type * period as a body's base frame.
    */
   public int period;
   /**
    * The head is the newest body because addBody inserts at the front. As a result,
    * resolveCollisions compares each body only with older ones.
    */
   public Sprite bodies = null;
   public Segment links = null;
   public int bodyCount = 0;
   /**
    * Handed out by classifyBodies as collision group 16384 + groupCounter.
    */
   public int groupCounter = 0;
   /**
    * Parallel star arrays, allocated with count entries on the first drawStars call.
    */
   public int[] starX;
   public int[] starY;
   public int[] starPhase;
   public int[] starType;
   /**
    * After clampBodies, holds the smallest y of all bodies. Between its two loops it briefly holds
    * the minimum for the controlled group only.
    */
   public long minY;
   /**
    * Scratch values shared by applyMotion, clampBodies, solveLinks and resolveCollisions. They
    * carry nothing from one call to the next.
    */
   public long tmpX;
   public long tmpY;
   public long curX;
   public long curY;
   public long oldX;
   public long oldY;
   public long scaleSq;
   /**
    * Copy of the initial flags value, taken at construction.
    */
   public int savedFlags = this.flags;
   public long dx;
   public long dy;
   public long distSq;
   public long correction;
   public long offsetX;
   public long offsetY;
   /**
    * Phase from the previous drawStars call, compared with the new phase to detect a wrapped
    * twinkle cycle.
    */
   public long lastPhase = 0L;
   /**
    * drawBodies increments this for each drawn body and never resets it, so it keeps a running
    * total.
    */
   public int drawnCount;

   /**
    * Limits are (size - 1) << 16 so a body's cell stays inside the grid. For example, width 10
    * gives maxX 589824, which is 9.0.
    */
   public final void configure(int width, int height, int viewWidth, int blockSize, int reserved, int period) {
      this.period = period;
      this.viewWidth = viewWidth;
      this.blockSize = blockSize;
      this.maxX = width - 1;
      this.maxX <<= 16;
      this.maxY = height - 1;
      this.maxY <<= 16;
   }

   /**
    * Averages the group's original positions (originX/originY) or current positions (x0/y0), using
    * truncating division. An empty group yields {0, 0}, so callers then pivot around the world
    * origin.
    */
   private long[] groupCenter(int group, boolean useOrigin) {
      long[] center = new long[2];
      long sumX = 0L;
      long sumY = 0L;
      int count = 0;

      for(Sprite body = this.bodies; body != null; body = body.next) {
         if(group != body.group) {
            continue;
         }

         if(useOrigin) {
            sumX += body.originX;
            sumY += body.originY;
         } else {
            sumX += body.x0;
            sumY += body.y0;
         }

         ++count;
      }

      if(count == 0) {
         return center;
      } else {
         sumX /= count;
         sumY /= count;
         center[0] = sumX;
         center[1] = sumY;
         return center;
      }
   }

   /**
    * Only mode 1 rotates; any other mode returns 0 and moves nothing. It rotates current positions
    * about the group's current centre, so repeated calls accumulate. Returns the number of bodies
    * turned.
    */
   public final int rotateGroup(int group, int mode) {
      if(mode != 1) {
         return 0;
      } else {
         long[] center = this.groupCenter(group, false);
         long centerX = center[0];
         long centerY = center[1];
         this.scaleSq = this.scale * this.scale >> 16;
         // The step angle in sinCos units is 3 * scaleSq, with a floor of 69. With scale 307,
         // scaleSq = 94249 >> 16 = 1, giving 3, which is raised to 69.
         long angle = this.scaleSq * 3L;
         if(angle < 69L) {
            angle = 69L;
         }

         long[] rotation = sinCos(angle);
         long sin = rotation[0];
         long cos = rotation[1];
         int count = 0;

         for(Sprite body = this.bodies; body != null; body = body.next) {
            if(group != body.group) {
               continue;
            }

            long relX = body.x0 - centerX;
            long relY = body.y0 - centerY;
            // Each product is shifted before the sum, whereas rotateBodies shifts after it, so the
            // rounding of the two rotations differs slightly.
            long rotX = (relX * cos >> 16) - (relY * sin >> 16);
            long rotY = (relX * sin >> 16) + (relY * cos >> 16);
            body.x0 = rotX + centerX;
            body.y0 = rotY + centerY;
            ++count;
         }

         return count;
      }
   }

   /**
    * Returns {screenX, screenY, type} triples in list order. Without timedOnly it takes one group;
    * with timedOnly it takes every body whose lastTime is not -1, whatever its group. The screen
    * values are those last stored by projectBody.
    */
   private Vector collectBodies(int group, boolean timedOnly) {
      Vector result = new Vector();
      Sprite body = this.bodies;

      while(body != null) {
         if(!timedOnly && group == body.group || timedOnly && body.lastTime != -1L) {
            int[] entry = {body.screenX, body.screenY, body.type};
            result.addElement(entry);
         }

         body = body.next;
      }

      return result;
   }

   /**
    * Drops both lists and restarts groupCounter, so classifyBodies hands out collision groups from
    * 16384 again.
    */
   public final void clear() {
      this.bodies = null;
      this.links = null;
      this.groupCounter = 0;
      this.minY = 0L;
   }

   /**
    * scale = base / max(width, height). damping is set to 655 (about 0.01) just before the test,
    * so base is always 98304 (1.5). For example, a 240x320 screen gives 98304 / 320 = 307.
    */
   public final void initPhysics(int width, int height) {
      if(width < height) {
         width = height;
      }

      long base = 65536L;
      this.gravityX = 0L;
      this.gravityY = 131072L;
      this.damping = 655L;
      if(this.damping != 0L) {
         base = 98304L;
      }

      this.scale = base / width;
   }

   // Verlet integration step with optional damping (16.16 fixed point).
   private void applyMotion() {
      // Damped Verlet computes x' = (2 - d)x - (1 - d)x_old + g. For example, with d = 0.01, x =
      // 10 and x_old = 9, the result is 19.9 - 8.91 = 10.99 plus gravity.
      long keepFactor = 131072L - this.damping;
      long oldFactor = 65536L - this.damping;
      this.scaleSq = this.scale * this.scale >> 16;

      for(Sprite body = this.bodies; body != null; body = body.next) {
         if(!body.fixed) {
            // Gravity is scaled by scaleSq on every step. With scaleSq 1, a gravityY of 2.0 adds
            // 131072 * 1 >> 16 = 2 raw units.
            this.offsetX = this.gravityX * this.scaleSq >> 16;
            this.offsetY = this.gravityY * this.scaleSq >> 16;
            this.tmpX = body.x0;
            this.tmpY = body.y0;
            this.oldX = body.x1;
            this.oldY = body.y1;
            // The current position becomes the previous one before x0 is overwritten. The implicit
            // velocity is x0 - x1.
            body.x1 = this.tmpX;
            body.y1 = this.tmpY;
            if(this.damping == 0L) {
               // tmpX equals x0 here, so x0 becomes 2x - old + g.
               body.x0 += this.tmpX + this.offsetX - this.oldX;
               body.y0 += this.tmpY + this.offsetY - this.oldY;
            } else {
               body.x0 = (keepFactor * this.tmpX - oldFactor * this.oldX >> 16) + this.offsetX;
               body.y0 = (keepFactor * this.tmpY - oldFactor * this.oldY >> 16) + this.offsetY;
            }
         }
      }

   }

   /**
    * Within each pass, links and collisions correct the positions that motion produced, and
    * clamping runs last so the next pass starts inside bounds. group is the controlled group
    * handed to clampBodies.
    */
   public final void step(int group) {
      for(int pass = 0; pass < 3; ++pass) {
         this.applyMotion();
         this.solveLinks();
         this.classifyBodies();
         this.clampBodies(group);
      }

      this.computeAngles();
   }

   public final void updateSprites(int originX, int originY) {
      for(Sprite body = this.bodies; body != null; body = body.next) {
         this.projectBody(originX, originY, body);
         int baseFrame = body.type * this.period;
         long angle;
         // Body angles are differences of two angle() results, so they lie within one full turn
         // either way. Adding 823524 (two full turns) makes them non-negative before the modulo.
         if((angle = body.angle) < 0L) {
            angle += 823524L;
         }

         // The offset advances period frames per quarter turn, with 4096 added to round. For
         // example, with period 8 and a quarter turn of 102940: (102940 + 4096) * 32 / 411762 = 8,
         // and 8 % 8 = 0, the same frame as no rotation.
         body.frame = baseFrame + (int)((angle + 4096L) * this.period * 4L / 411762L) % this.period;
      }
   }

   /**
    * Relaxes each link whose two ends exist by moving both ends by equal and opposite amounts
    * along their difference.
    */
   private void solveLinks() {
      for(Segment link = this.links; link != null; link = link.next) {
         if(link.end != null && link.start != null) {
            this.dx = link.end.x0 - link.start.x0;
            this.dy = link.end.y0 - link.start.y0;
            this.distSq = (this.dx * this.dx + this.dy * this.dy) >> 16;
            // correction is lengthSquaredFull / (distSq + lengthSquared) minus 0.5 in 16.16, and
            // needs no square root. A positive value pushes the ends apart and a negative one
            // pulls them together; it is zero when the quotient is exactly 32768.
            this.correction = link.lengthSquaredFull / (this.distSq + link.lengthSquared) - 32768L;
            this.dx = this.dx * this.correction >> 16;
            this.dy = this.dy * this.correction >> 16;
            link.start.x0 -= this.dx;
            link.start.y0 -= this.dy;
            link.end.x0 += this.dx;
            link.end.y0 += this.dy;
         }
      }

   }

   public final Sprite addBody(long x, long y, int type, int group, boolean fixed) {
      Sprite body = new Sprite(x, y, 0L, 0L, type, group);
      body.fixed = fixed;
      body.next = this.bodies;
      this.bodies = body;
      // Keeps the list doubly linked so removeBody can unlink in constant time.
      if(body.next != null) {
         body.next.previous = body;
      }

      ++this.bodyCount;
      // Clearing this lets a freshly added group start above the top edge until clampBodies sees
      // it fully inside.
      this.negYAllowed = false;
      return body;
   }

   /**
    * Gives every body with lastTime 0 a release time of now + delay. For example, now 1000 and
    * delay 500 give 1500. Returns {newly scheduled, all bodies not -1}. Bodies already at 1 are
    * counted but not rescheduled.
    */
   public final int[] activateBodies(long now, int delay) {
      int activated = 0;
      int pending = 0;

      for(Sprite body = this.bodies; body != null; body = body.next) {
         if(body.lastTime == 0L) {
            body.lastTime = now + delay;
            ++activated;
         }

         if(body.lastTime != -1L) {
            ++pending;
         }
      }

      return new int[]{activated, pending};
   }

   /**
    * Each released copy starts at its pixel position shifted into 16.16, not at its cell position,
    * and keeps its type and group. removeBody leaves body.next untouched, so the walk still
    * reaches the rest of the list.
    */
   public final Vector releaseBodies(long now) {
      Vector released = new Vector();
      Sprite body = this.bodies;

      while(body != null) {
         if(body.lastTime != -1L && body.lastTime <= now) {
            released.addElement(new Sprite(body.screenX << 16, body.screenY << 16, 0L, 0L, body.type, body.group));
            this.removeBody(body);
         }

         body = body.next;
      }

      return released;
   }

   /**
    * Moves the head when the first link goes, and bridges the neighbours. It decrements state on
    * every body the link references; classifyBodies reads that state.
    */
   private void removeLink(Segment link) {
      Segment head = this.links;
      if(link == head) {
         head = head.next != null?head.next:null;
      }

      if(link.previous != null) {
         link.previous.next = link.next;
      }

      if(link.next != null) {
         link.next.previous = link.previous;
      }

      --link.start.state;
      --link.end.state;
      if(link.mid != null) {
         --link.mid.state;
      }

      this.links = head;
   }

   /**
    * Also unlinks every link that references the body before decrementing bodyCount.
    */
   private void removeBody(Sprite body) {
      Sprite head = this.bodies;
      if(body == head) {
         head = head.next != null?head.next:null;
      }

      if(body.previous != null) {
         body.previous.next = body.next;
      }

      if(body.next != null) {
         body.next.previous = body.previous;
      }

      this.bodies = head;

      for(Segment link = this.links; link != null; link = link.next) {
         if(body == link.start || body == link.end || body == link.mid) {
            this.removeLink(link);
         }
      }

      --this.bodyCount;
   }

   private Segment addLink(Sprite start, Sprite end) {
      return this.addLink(start, end, null);
   }

   /**
    * Inserts the new segment at the front of links and back-links the former head.
    */
   private Segment addLink(Sprite start, Sprite end, Sprite mid) {
      Segment link = new Segment(start, end, mid);
      link.next = this.links;
      this.links = link;
      if(link.next != null) {
         link.next.previous = link;
      }

      return link;
   }

   /**
    * Each push is direction times (gravity + 10.0) times scaleSq. For example, with scaleSq 1,
    * gravityY 2.0 and directionY 1: (131072 + 655360) * 1 >> 16 = 12 raw units. Returns the number
    * of bodies pushed.
    */
   public final int pushGroup(int group, int directionX, int directionY) {
      this.scaleSq = this.scale * this.scale >> 16;
      long force = 655360L;
      long pushX = directionX * ((this.gravityX + force) * this.scaleSq) >> 16;
      long pushY = directionY * ((this.gravityY + force) * this.scaleSq) >> 16;
      int count = 0;

      for(Sprite body = this.bodies; body != null; body = body.next) {
         if(group != body.group) {
            continue;
         }

         body.x0 += pushX;
         // Upward pushes are dropped while the group may still be above the top edge.
         if(pushY >= 0L || this.negYAllowed) {
            body.y0 += pushY;
         }

         ++count;
      }

      return count;
   }

   /**
    * Places each body of the group at its original position plus the offset, and marks it active.
    */
   private void setPositions(long offsetX, long offsetY, int group) {
      Sprite body = this.bodies;

      while(body != null) {
         if(body.group == group) {
            body.x0 = body.originX + offsetX;
            body.y0 = body.originY + offsetY;
            body.active = true;
         }

         body = body.next;
      }

   }

   /**
    * Rotates from original positions, so the angle is absolute rather than cumulative. Each body's
    * angle records how far its bearing from the centre changed. A body sitting on the centre
    * instead takes angle(sin, cos).
    */
   private void rotateBodies(long angle, int group) {
      long[] center = this.groupCenter(group, true);
      long centerX = center[0];
      long centerY = center[1];
      long[] rotation = sinCos(angle);
      long sin = rotation[0];
      long cos = rotation[1];

      for(Sprite body = this.bodies; body != null; body = body.next) {
         if(group != body.group) {
            continue;
         }

         long relX = body.originX - centerX;
         long relY = body.originY - centerY;
         long rotX = relX * cos - relY * sin >> 16;
         long rotY = relX * sin + relY * cos >> 16;
         body.x0 = rotX + centerX;
         body.y0 = rotY + centerY;
         if(body.x0 != body.originX || body.y0 != body.originY) {
            body.angle = angle(centerY - body.y0, centerX - body.x0) - angle(centerY - body.originY, centerX - body.originX);
         } else {
            body.angle = angle(sin, cos);
         }

         body.active = true;
      }

   }

   /**
    * rotation holds [period, degree keys...]. interpolate returns degrees << 16, and dividing by
    * 360 gives sinCos units, so 90 degrees becomes 16384, one quadrant. motion holds [period, x,
    * y, x, y...] as pixel offsets in 16.16. Sprites of kind 1 move alone; other kinds also drag
    * their whole group.
    */
   public final void animate(long time, Vector sprites) {
      Enumeration items = sprites.elements();

      while(items.hasMoreElements()) {
         Sprite sprite = (Sprite)items.nextElement();
         if(sprite.rotation != null) {
            int keyPeriod = sprite.rotation[0];
            int keyCount = sprite.rotation.length - 1;
            this.rotateBodies(interpolate(sprite.rotation, keyCount, time + sprite.delay, keyPeriod, 1, 1) / 360L, sprite.group);
         }

         if(sprite.motion != null) {
            long keyPeriod = sprite.motion[0];
            int keyCount = (sprite.motion.length - 1) / 2;
            long moveX = interpolate(sprite.motion, keyCount, time + sprite.delay, keyPeriod, 2, 1);
            long moveY = interpolate(sprite.motion, keyCount, time + sprite.delay, keyPeriod, 2, 2);
            sprite.x0 = sprite.originX + moveX;
            sprite.y0 = sprite.originY + moveY;
            if(sprite.kind != 1) {
               this.setPositions(moveX, moveY, sprite.group);
            }
         }
      }

   }

   // Approximate atan2 in 16.16 fixed point; 411762 is a full turn.
   public static long angle(long y, long x) {
      // The sign of y is applied at the end, so the work uses |y|.
      long absY = y;
      if(y < 0L) {
         absY = -y;
      }

      // Adding 1 avoids 0/0 when both inputs are zero.
      absY += 1L;
      long base;
      long ratio;
      if(x < 0L) {
         ratio = (x + absY << 16) / (absY - x);
         // base is three eighths of a full turn for x < 0 and one eighth otherwise; the cubic in
         // ratio corrects from there. For y = 0 and a large positive x, ratio is about 65536,
         // giving 51470 + (12864 - 64336) = -2, close to 0.
         base = 154410L;
      } else {
         ratio = (x - absY << 16) / (x + absY);
         base = 51470L;
      }

      long result = base + (((12864L * (ratio * ratio >> 16) >> 16) - 64336L) * ratio >> 16);
      if(y < 0L) {
         result = -result;
      }

      return result;
   }

   // Linear interpolation between keyframes stored at offset with the given stride.
   private static long interpolate(int[] keys, int count, long time, long period, int stride, int offset) {
      // For example, with keys {1000, 0, 90, 180}, count 3 and time 750: current = 2 * 750 / 1000
      // = 1 and next = 2. Each segment lasts 1000 / 2 = 500, so the result is 90 + 90 * 250 / 500
      // = 135 degrees in 16.16.
      int current = (int)((count - 1) * (time % period) / period);
      int next = (current + 1) % count;
      // When the next key would fall outside the array, the last key is held instead.
      if(offset + next * stride > keys.length) {
         next = current;
      }

      long from = keys[offset + current * stride] << 16;
      long to = keys[offset + next * stride] << 16;
      if(count > 1) {
         period /= count - 1;
      }

      return from + (to - from) * (time % period) / period;
   }

   /**
    * Draws only kind-1 sprites that have frames, and uses lastTime as the cycle length. For
    * example, with lastTime 400, four frames and time 1300: 1300 % 400 = 100, and 100 * 4 / 400 =
    * 1, so frames[1] is drawn. Otherwise frames[0] is drawn. Positions are in pixels, scaled by
    * zoom.
    */
   public static void drawAnimated(Graphics graphics, int originX, int originY, long time, int zoom, Vector sprites) {
      Enumeration items = sprites.elements();

      while(items.hasMoreElements()) {
         Sprite sprite = (Sprite)items.nextElement();
         if(sprite.kind == 1 && sprite.frames != null) {
            int frameIndex = sprite.frames[0];
            int count = sprite.frames.length;
            long slot;
            if(sprite.lastTime != 0L && count != 0 && (slot = time % sprite.lastTime * count / sprite.lastTime) >= 0L && slot < count) {
               frameIndex = sprite.frames[(int)slot];
            }

            sprite.screenX = (int)(sprite.x0 >> 16);
            sprite.screenY = (int)(sprite.y0 >> 16);
            SpriteCache.drawWithFlags(graphics, sprite.group, frameIndex, originX + sprite.screenX * zoom, originY + sprite.screenY * zoom, 72);
         }
      }

   }

   /**
    * Adding half (0.5) rounds to the nearest pixel. For example, x0 = 2.5 with blockSize 16 gives
    * (2621440 + 32768) >> 16 = 40.
    */
   private void projectBody(int originX, int originY, Sprite body) {
      int half = 32768;
      body.screenX = originX + (int)((body.x0 * this.blockSize + half >> 16));
      body.screenY = originY + (int)((body.y0 * this.blockSize + half >> 16));
   }

   public final int drawBodies(Graphics graphics, long time) {
      // Bodies counting down are drawn only on odd 100-unit slices of time, so they blink. Values
      // below -1 are skipped.
      boolean blink = (int)(time / 100L) % 2 != 0;
      int bombIndex = SpriteCache.find("bomb");
      int dynamiteIndex = SpriteCache.find("dyn");
      int clonerIndex = SpriteCache.find("cloner");
      int blocksIndex = SpriteCache.find("blocks");

      for(Sprite body = this.bodies; body != null; body = body.next) {
         if(body.lastTime != -1L) {
            if(body.lastTime >= 0L) {
               if(!blink) {
                  continue;
               }
            } else {
               continue;
            }
         }

         if((this.flags & 262144) != 0) {
            if(body.type == 11) {
               body.frame = SpriteCache.pickAnimFrame(bombIndex, time, true);
            } else if(body.type == 12) {
               body.frame = SpriteCache.pickAnimFrame(dynamiteIndex, time, true);
            } else if(body.type == 13) {
               body.frame = SpriteCache.pickAnimFrame(clonerIndex, time, true);
            } else if(body.fixed && !body.active && body.type < 6) {
               body.frame = body.type + 89;
            }

            SpriteCache.draw(graphics, blocksIndex, body.frame, body.screenX, body.screenY);
         }

         ++this.drawnCount;
      }

      if((this.flags & 65536) != 0) {
         // Links are drawn in white between cell centres.
         graphics.setColor(16777215);
         int half = this.blockSize / 2;

         for(Segment link = this.links; link != null; link = link.next) {
            if(link.end != null && link.start != null) {
               graphics.drawLine(link.start.screenX + half, link.start.screenY + half, link.end.screenX + half, link.end.screenY + half);
            }
         }
      }

      return this.drawnCount;
   }

   /**
    * Places one body per non-zero cell of a rows x columns grid, 1.0 apart, then connects bodies
    * using link triples. Returns the group value after the last cell.
    */
   public final int addPiece(byte[] cells, int cellOffset, byte[] linkData, int linkOffset, int linkLength, int originX, int originY, int columns, int rows, int group, int[] types, int mirror, boolean fixed) {
      Sprite[] placed = new Sprite[rows * columns];

      int index;
      for(index = 0; index < rows * columns; ++index) {
         placed[index] = null;
      }

      for(index = 0; index < rows * columns; ++index) {
         int column = index % columns;
         int row = index / columns;
         // Mirroring maps an index i to size / 2 - i. For example, with columns 3, columns 0, 1
         // and 2 map to 1, 0 and -1.
         if(mirror == 2) {
            column = columns / 2 - column;
         } else if(mirror == 1) {
            row = rows / 2 - row;
         } else if(mirror == 3) {
            column = columns / 2 - column;
            row = rows / 2 - row;
         }

         if(cells[index + cellOffset] != 0) {
            placed[index] = this.addBody(originX + (column << 16), originY + (row << 16), types[index], group, fixed);
         }

         // A negative group for a non-fixed piece gives each cell index its own group. The
         // decrement happens whether or not the cell is filled.
         if(group < 0 && !fixed) {
            --group;
         }
      }

      if(linkLength != 0) {
         // Triples are (start, end, mid), where a mid of -1 means a plain two-body link. The
         // indices point into placed, so empty cells yield null ends, which solveLinks skips.
         for(index = 0; index < linkLength; index += 3) {
            if(linkData[index + linkOffset + 2] == -1) {
               this.addLink(placed[linkData[index + linkOffset]], placed[linkData[index + linkOffset + 1]]);
            } else {
               this.addLink(placed[linkData[index + linkOffset]], placed[linkData[index + linkOffset + 1]], placed[linkData[index + linkOffset + 2]]);
            }
         }
      }

      return group;
   }

   /**
    * Measures the controlled group's highest point first, and only then clamps. Bodies of other
    * groups are always kept at y >= 0; the controlled group only once negYAllowed is set.
    */
   private void clampBodies(int group) {
      this.minY = this.maxY;
      Sprite body = this.bodies;

      while(body != null) {
         if(body.y0 < this.minY && body.group == group) {
            this.minY = body.y0;
         }

         body = body.next;
      }

      if(this.minY >= 0L) {
         this.negYAllowed = true;
      }

      this.minY = this.maxY;
      body = this.bodies;

      while(body != null) {
         this.tmpX = body.x0;
         this.tmpY = body.y0;
         if(this.tmpX < 0L) {
            this.tmpX = 0L;
         }

         if((this.negYAllowed || body.group != group) && this.tmpY < 0L) {
            this.tmpY = 0L;
         }

         if(this.tmpX > this.maxX) {
            this.tmpX = this.maxX;
         }

         if(this.tmpY > this.maxY) {
            this.tmpY = this.maxY;
         }

         body.x0 = this.tmpX;
         body.y0 = this.tmpY;
         if(body.y0 < this.minY) {
            this.minY = body.y0;
         }

         body = body.next;
      }

   }

   /**
    * Does nothing unless flag bit 4194304 is set. It rebuilds firstMatch/secondMatch from links
    * and contacts, starts countdowns on bodies matched twice, and sets off bombs and dynamite that
    * touch something.
    */
   private void classifyBodies() {
      if((this.flags & 4194304) == 0) {
         return;
      }

      Sprite body = this.bodies;

      while(body != null) {
         body.firstMatch = null;
         body.secondMatch = null;
         // A body whose state went negative receives a fresh collision group from 16384 upwards.
         // The range check stops it being given another one later.
         if(body.state < 0 && body.collisionGroup >= 0 && body.collisionGroup <= 16384) {
            body.collisionGroup = this.groupCounter + 16384;
            ++this.groupCounter;
         }

         body = body.next;
      }

      for(Segment link = this.links; link != null; link = link.next) {
         if(link.end != null && link.start != null) {
            Sprite start = link.start;
            Sprite end = link.end;
            // Bodies linked within one cell distance and of the same type count as already matched
            // to each other.
            if(start.type == end.type && link.length <= this.viewWidth << 16) {
               start.firstMatch = end;
               end.firstMatch = start;
            }
         }
      }

      this.resolveCollisions();
      long cellSize = this.viewWidth << 16;
      long bombRangeSq = cellSize * 2L * (cellSize * 2L);
      long cellSizeSq = cellSize * cellSize;
      body = this.bodies;

      while(body != null) {
         // Two matches start a countdown, and the body spreads that to its matches while it is not
         // yet released.
         if(body.firstMatch != null && body.secondMatch != null && body.lastTime == -1L) {
            body.lastTime = 0L;
         }

         if(body.lastTime != -1L && body.lastTime != 1L) {
            if(body.firstMatch != null && body.firstMatch.lastTime == -1L) {
               body.firstMatch.lastTime = 0L;
            }

            if(body.secondMatch != null && body.secondMatch.lastTime == -1L) {
               body.secondMatch.lastTime = 0L;
            }
         }

         long bodyX = body.x0;
         long bodyY = body.y0;
         Sprite other;
         // The radius is two cells, compared squared in 32.32. With viewWidth 16, cellSize is 2^20
         // and the limit is 2^42. Type 9 bodies are never hit.
         if(body.touching && body.type == 11 && body.lastTime <= 0L) {
            // bomb: clears everything within a radius
            for(other = this.bodies; other != null; other = other.next) {
               if(other.type != 9) {
                  this.dx = other.x0 - bodyX;
                  this.dy = other.y0 - bodyY;
                  this.distSq = this.dx * this.dx + this.dy * this.dy;
                  if(this.distSq < bombRangeSq) {
                     other.lastTime = 1L;
                  }
               }
            }

            body.lastTime = 1L;
         } else if(body.touching && body.type == 12 && body.lastTime <= 0L) {
            // dynamite: clears the whole row
            for(other = this.bodies; other != null; other = other.next) {
               if(other.type != 9) {
                  this.dx = other.x0 - bodyX;
                  this.dy = other.y0 - bodyY;
                  this.distSq = this.dy * this.dy;
                  // This hits everything whose vertical distance is at most about 0.707 of a cell,
                  // whatever the horizontal distance.
                  if(this.distSq <= cellSizeSq / 2L) {
                     other.lastTime = 1L;
                  }
               }
            }

            body.lastTime = 1L;
         }

         body = body.next;
      }

   }

   /**
    * Compares every pair once, with a contact range of 1.0 cell. It records same-type matches,
    * flags touching, pushes overlapping bodies apart, and marks deep overlaps.
    */
   private void resolveCollisions() {
      long radius = 65536L;
      long range = 65536L;
      // 19/30 of a cell gives an inner radius of 41506.
      long innerRadius = radius * 19L / 30L;
      long radiusSq = radius * radius;
      long rangeSq = range * range;
      long innerSq = innerRadius * innerRadius;
      long radiusSqShifted = radiusSq >> 16;

      for(Sprite body = this.bodies; body != null; body = body.next) {
         this.curX = body.x0;
         this.curY = body.y0;
         int collisionGroup = body.collisionGroup;
         int type = body.type;

         for(Sprite other = body.next; other != null; other = other.next) {
            // Bodies in the same collision group never interact.
            if(other.collisionGroup != collisionGroup) {
               this.dx = other.x0 - this.curX;
               this.dy = other.y0 - this.curY;
               this.distSq = this.dx * this.dx + this.dy * this.dy;
               if(this.distSq <= rangeSq) {
                  int otherType = other.type;
                  if(type != 9 && otherType != 9) {
                     // type 13 takes on the type of its neighbour
                     if(type == 13) {
                        type = otherType;
                     }

                     if(otherType == 13) {
                        otherType = type;
                     }

                     if(type == otherType) {
                        other.type = type;
                        body.type = type;
                        if(body.firstMatch == null) {
                           body.firstMatch = other;
                        } else if(body.secondMatch == null && body.firstMatch != other) {
                           body.secondMatch = other;
                        }

                        if(other.firstMatch == null) {
                           other.firstMatch = body;
                        } else if(other.secondMatch == null && other.firstMatch != body) {
                           other.secondMatch = body;
                        }
                     }
                  }

                  other.touching = true;
                  body.touching = true;
                  if(this.distSq <= radiusSq) {
                     // This follows the form used in solveLinks. At half distance, distSq >> 16 =
                     // 16384, and 2^32 / 81920 - 32768 = 19660, about 0.3 of dx. At full distance
                     // the correction is 0.
                     this.correction = radiusSq / ((this.distSq >> 16) + radiusSqShifted) - 32768L;
                     this.dx = this.dx * this.correction >> 16;
                     this.dy = this.dy * this.correction >> 16;
                     if(!body.fixed) {
                        body.x0 -= this.dx;
                        body.y0 -= this.dy;
                     }

                     if(!other.fixed) {
                        other.x0 += this.dx;
                        other.y0 += this.dy;
                     }

                     // When one body is active, a body it overlaps deeply that is not active is
                     // marked to be released.
                     if(this.distSq <= innerSq && (body.active || other.active)) {
                        if(!body.active) {
                           body.lastTime = 1L;
                        }

                        if(!other.active) {
                           other.lastTime = 1L;
                        }
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Inactive bodies lose their angle. Unless period is 1, both ends of each link within 1.0 take
    * the link's direction minus its stored angle, overwriting any earlier value.
    */
   private void computeAngles() {
      for(Sprite body = this.bodies; body != null; body = body.next) {
         if(!body.active) {
            body.angle = 0L;
         }
      }

      if(this.period != 1) {
         for(Segment link = this.links; link != null; link = link.next) {
            if(link.end != null && link.start != null && link.length <= 65536L) {
               long linkAngle = angle(link.end.y0 - link.start.y0, link.end.x0 - link.start.x0) - link.angle;
               link.start.angle = linkAngle;
               link.end.angle = linkAngle;
            }
         }

      }
   }

   /**
    * Returns without drawing if the stars sprite is missing. It spawns nine sparks per source,
    * ages and frames them, moves them by Verlet with gravity, and draws them. particles is
    * modified in place.
    */
   public final void drawParticles(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight, int fps, long now, Vector sources, Vector particles, long lifetime) {
      Vector active = particles;
      int starsIndex = SpriteCache.find("stars");
      SpriteCache entry;
      if((entry = SpriteCache.getEntry(starsIndex)) == null) {
         return;
      }

      int[] animation = entry.animation;
      int frameCount = animation.length;
      // Speed is 3.0 at 60 fps and scales inversely with fps, so motion per unit of time stays
      // roughly constant.
      long speed = 196608L * 60 / fps;
      long gravityScale = 851968L / fps;
      long gravity = 131072L;

      for(int index = 0; index < sources.size(); ++index) {
         Sprite source = (Sprite)sources.elementAt(index);
         int direction = GameEngine.randomInt(411762);

         for(int spark = 0; spark < 9; ++spark) {
            long[] rotation = sinCos(direction);
            // Consecutive sparks are spaced 7281 units apart in direction.
            direction += 7281;
            long velocityX = rotation[0] * speed / 65536L;
            long velocityY = rotation[1] * speed / 65536L;
            active.addElement(new Sprite(source.x0, source.y0, velocityX, velocityY, source.type, 0));
         }
      }

      for(int index = 0; index < active.size(); ++index) {
         Sprite particle = (Sprite)active.elementAt(index);
         if(particle.lastTime == -1L) {
            particle.lastTime = now + lifetime;
         }

         // Decrementing index after removal keeps the element that shifted down from being
         // skipped.
         if(particle.lastTime != -1L && particle.lastTime <= now) {
            active.removeElementAt(index);
            --index;
         } else {
            // step is the elapsed fraction of lifetime times frameCount, and it indexes the stars
            // animation.
            int step = (int)((now + lifetime - particle.lastTime) * frameCount / lifetime);
            int type;
            if((type = particle.type) > 5) {
               type = 6;
            }

            particle.frame = type * 4 + animation[step];
         }
      }

      long scaleSquared = gravityScale * gravityScale >> 16;
      long forceX = 0L * scaleSquared >> 16;
      long forceY = gravity * scaleSquared >> 16;

      for(int index = 0; index < active.size(); ++index) {
         Sprite particle = (Sprite)active.elementAt(index);
         long x = particle.x0;
         long y = particle.y0;
         long previousX = particle.x1;
         long previousY = particle.y1;
         particle.x1 = x;
         particle.y1 = y;
         particle.x0 += x + forceX - previousX;
         particle.y0 += y + forceY - previousY;
      }

      for(int index = 0; index < active.size(); ++index) {
         Sprite particle = (Sprite)active.elementAt(index);
         particle.screenX = (int)(particle.x0 >> 16);
         particle.screenY = (int)(particle.y0 >> 16);
         int offsetX;
         // Each spark is drawn offset by half a cell minus 5 pixels on both axes.
         int offsetY = offsetX = this.blockSize / 2 - 5;
         SpriteCache.draw(graphics, starsIndex, particle.frame, offsetX + particle.screenX, offsetY + particle.screenY);
      }

   }

   // Piecewise approximation of sine and cosine; 16384 units per quadrant, result in 16.16.
   private static long[] sinCos(long angle) {
      long unit = 256L;
      long half = unit / 2L;
      long diagonal = 70710L * unit / 100000L;
      // position is the angle within its quadrant, reduced to 0..255.
      long position = (angle & 16383) * unit / 16384;
      // The shift binds tighter than &, so this selects bits 14 and 15.
      long quadrant = angle & 3 << 14;
      long sin;
      long cos;
      if(quadrant == 0L) {
         long offset = position - half;
         // For example, at angle 0: position 0, offset -128 and diagonal 181 give curve (-212 *
         // -128 / 256) * -128 / 256 + 181 = 128. This makes sin 0 and cos 256, which becomes 65536
         // after the final shift.
         long curve = (2L * unit - 4L * diagonal) * offset / unit * offset / unit + diagonal;
         sin = curve + offset;
         cos = curve - offset;
      } else if(quadrant == 16384L) {
         long offset = half - position;
         long curve = (2L * unit - 4L * diagonal) * offset / unit * offset / unit + diagonal;
         sin = offset + curve;
         cos = offset - curve;
      } else if(quadrant == 2 << 14) {
         long offset = position - half;
         long curve = (4L * diagonal - 2L * unit) * offset / unit * offset / unit - diagonal;
         sin = curve - offset;
         cos = curve + offset;
      } else {
         long offset = position - half;
         long curve = (2L * unit - 4L * diagonal) * offset / unit * offset / unit + diagonal;
         sin = offset - curve;
         cos = offset + curve;
      }

      return new long[]{sin << 8, cos << 8};
   }

   /**
    * Keeps count sparkles scattered around the bodies of one group. Each sparkle twinkles on its
    * own phase and jumps near a random body of the group when its cycle wraps. Nothing is drawn
    * while the group is empty.
    */
   public final void drawStars(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight, boolean reset, int group, int spread, int count, long phase) {
      boolean created = false;
      if(this.starX == null) {
         this.starX = new int[count];
         this.starY = new int[count];
         this.starType = new int[count];
         this.starPhase = new int[count];
         created = true;
      }

      int[] twinkle = {0, 1, 2, 3, 2, 1, 0};
      int length = twinkle.length;
      int starsIndex = SpriteCache.find("stars");
      int starWidth = SpriteCache.getFrameWidth(starsIndex, 0);
      int starHeight = SpriteCache.getFrameHeight(starsIndex, 0);
      Vector groupBodies = this.collectBodies(group, false);
      int size = groupBodies.size();
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);

      for(int index = 0; index < count; ++index) {
         if(created || reset) {
            this.starPhase[index] = GameEngine.randomInt(300);
         }

         // For example, with starPhase 250, lastPhase 40 and phase 60: the previous step is 290 *
         // 7 / 300 = 6 and the current step is 10 * 7 / 300 = 0, so the cycle wrapped.
         long previousStep = (this.starPhase[index] + this.lastPhase) % 300 * length / 300;
         long currentStep = (this.starPhase[index] + phase) % 300 * length / 300;
         int type;
         if((type = this.starType[index]) > 6) {
            type = 6;
         }

         int frame = twinkle[(int)currentStep] + type * 4;
         // pick a new position once the twinkle cycle wraps around
         if(currentStep < previousStep || created || reset) {
            if(reset || size == 0) {
               this.starX[index] = 0;
               this.starY[index] = 0;
            }

            if(size != 0) {
               int[] picked = (int[])groupBodies.elementAt(GameEngine.randomInt(size));
               // The random offset is the spread minus the star size, so the sparkle stays within
               // spread pixels of the body.
               this.starX[index] = picked[0] + GameEngine.randomInt(spread - starWidth);
               this.starY[index] = picked[1] + GameEngine.randomInt(spread - starHeight);
               this.starType[index] = picked[2];
            }
         }

         if(size != 0) {
            SpriteCache.draw(graphics, starsIndex, frame, this.starX[index], this.starY[index]);
         }
      }

      this.lastPhase = phase;
   }

   /**
    * Turns released bombs (type 11) and dynamite (type 12) into explosions. A bomb plays in a 3x3
    * cell grid; dynamite plays along the row from rowStart to rowStart + rowWidth. Each successive
    * cell starts 50 later.
    */
   public static void drawExplosions(Graphics graphics, int rowStart, int rowWidth, int cellSize, long now, Vector explosions, Vector released) {
      int stepX = cellSize;
      int stepY = cellSize;
      long frameDelay = 50L;

      for(int index = 0; index < released.size(); ++index) {
         Sprite body = (Sprite)released.elementAt(index);
         if(body.type == 11 || body.type == 12) {
            explosions.addElement(new Sprite(body.x0, body.y0, 0L, 0L, body.type, 0));
         }
      }

      int explosionIndex = SpriteCache.find("expl");

      for(int index = 0; index < explosions.size(); ++index) {
         Sprite explosion = (Sprite)explosions.elementAt(index);
         explosion.screenX = (int)(explosion.x0 >> 16);
         explosion.screenY = (int)(explosion.y0 >> 16);
         if(explosion.lastTime == -1L) {
            explosion.lastTime = now;
         }

         boolean finished = true;
         long delay = 0L;
         if(explosion.type == 11) {
            for(int offsetY = -stepY; offsetY <= stepY; offsetY += stepY) {
               for(int offsetX = -stepX; offsetX <= stepX; offsetX += stepX) {
                  int result = SpriteCache.drawTimed(graphics, explosionIndex, now - explosion.lastTime - delay, explosion.screenX + offsetX, explosion.screenY + offsetY, false);
                  delay += frameDelay;
                  // An explosion stays in the list while drawTimed returns anything other than -1
                  // for at least one of its cells.
                  if(result != -1) {
                     finished = false;
                  }
               }
            }
         } else if(explosion.type == 12) {
            for(int x = rowStart; x <= rowStart + rowWidth; x += stepX) {
               int result = SpriteCache.drawTimed(graphics, explosionIndex, now - explosion.lastTime - delay, x, explosion.screenY, false);
               delay += frameDelay;
               if(result != -1) {
                  finished = false;
               }
            }
         }

         if(finished) {
            explosions.removeElementAt(index);
            --index;
         }
      }

   }

   // Integer square root by Newton iteration.
   public static long sqrt(long value) {
      long best = value;
      if(value <= 0L) {
         return 0L;
      } else {
         long guess;
         // The starting guess is chosen from the magnitude to shorten the iteration, and values up
         // to 4 start at themselves.
         if((value & -65536L) != 0L) {
            if((value & -16777216L) != 0L) {
               guess = 16383L;
            } else {
               guess = 1023L;
            }
         } else if((value & 65280L) != 0L) {
            guess = 63L;
         } else {
            guess = 7L;
            if(value <= 4L) {
               guess = value;
            }
         }

         while(value != 0L) {
            long sum;
            // This averages guess and value / guess, rounding up. It stops once the guess stops
            // falling.
            guess = (sum = value / guess + guess) >> 1;
            guess += sum & 1L;
            if(best > guess) {
               best = guess;
            } else {
               // The step corrects an overshoot by one. For example, sqrt(12) goes 7, 4, 4, and
               // since 12 / 4 == 3 with no remainder it returns 3. sqrt(10) goes 7, 4, 3 and
               // returns 3.
               if(value / best == best - 1L && value % best == 0L) {
                  --best;
               }

               guess = best;
               break;
            }
         }

         return guess;
      }
   }
}
