import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PhysicsWorld {
   public int flags = 281935872;
   private boolean negYAllowed = false;
   public long scale;
   public long windX;
   public long windY;
   public long damping;
   public long maxX;
   public long maxY;
   public int viewWidth;
   public int viewScale;
   public int period;
   public Sprite bodies = null;
   public Segment links = null;
   public int bodyCount = 0;
   public int groupCounter = 0;
   public int[] starX;
   public int[] starY;
   public int[] starPhase;
   public int[] starType;
   public long minY;
   public long tmpX;
   public long tmpY;
   public long curX;
   public long curY;
   public long oldX;
   public long oldY;
   public long scaleSq;
   public int savedFlags = this.flags;
   public long dx;
   public long dy;
   public long distSq;
   public long correction;
   public long offsetX;
   public long offsetY;
   public long lastPhase = 0L;
   public int drawnCount;

   public final void configure(int width, int height, int viewWidth, int viewScale, int reserved, int period) {
      this.period = period;
      this.viewWidth = viewWidth;
      this.viewScale = viewScale;
      this.maxX = (long)(width - 1);
      this.maxX <<= 16;
      this.maxY = (long)(height - 1);
      this.maxY <<= 16;
   }

   private long[] groupCenter(int group, boolean useOrigin) {
      long[] center = new long[2];
      long sumX = 0L;
      long sumY = 0L;
      int count = 0;

      for(Sprite body = this.bodies; body != null; body = body.parent) {
         if(group != body.maxHeight) {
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
         sumX /= (long)count;
         sumY /= (long)count;
         center[0] = sumX;
         center[1] = sumY;
         return center;
      }
   }

   public final int rotateGroup(int group, int mode) {
      if(mode != 1) {
         return 0;
      } else {
         long[] center = this.groupCenter(group, false);
         long centerX = center[0];
         long centerY = center[1];
         this.scaleSq = this.scale * this.scale >> 16;
         long angle = this.scaleSq * 3L;
         if(angle < 69L) {
            angle = 69L;
         }

         long[] rotation = sinCos(angle);
         long sin = rotation[0];
         long cos = rotation[1];
         int count = 0;

         for(Sprite body = this.bodies; body != null; body = body.parent) {
            if(group != body.maxHeight) {
               continue;
            }

            long relX = body.x0 - centerX;
            long relY = body.y0 - centerY;
            long rotX = (relX * cos >> 16) - (relY * sin >> 16);
            long rotY = (relX * sin >> 16) + (relY * cos >> 16);
            body.x0 = rotX + centerX;
            body.y0 = rotY + centerY;
            ++count;
         }

         return count;
      }
   }

   private Vector collectBodies(int group, boolean timedOnly) {
      Vector result = new Vector();
      Sprite body = this.bodies;

      while(body != null) {
         if(!timedOnly && group == body.maxHeight || timedOnly && body.lastTime != -1L) {
            int[] entry;
            (entry = new int[3])[0] = body.frame;
            entry[1] = body.flags;
            entry[2] = body.height;
            result.addElement(entry);
         }

         body = body.parent;
      }

      return result;
   }

   public final void clear() {
      this.bodies = null;
      this.links = null;
      this.groupCounter = 0;
      this.minY = 0L;
   }

   public final void initPhysics(int width, int height) {
      if(width < height) {
         width = height;
      }

      long base = 65536L;
      this.windX = 0L;
      this.windY = 131072L;
      this.damping = 655L;
      if(this.damping != 0L) {
         base = 98304L;
      }

      this.scale = base / (long)width;
   }

   // Verlet integration step with optional damping (16.16 fixed point).
   private void applyMotion() {
      long keepFactor = 131072L - this.damping;
      long oldFactor = 65536L - this.damping;
      this.scaleSq = this.scale * this.scale >> 16;

      for(Sprite body = this.bodies; body != null; body = body.parent) {
         if(!body.visible) {
            this.offsetX = this.windX * this.scaleSq >> 16;
            this.offsetY = this.windY * this.scaleSq >> 16;
            this.tmpX = body.x0;
            this.tmpY = body.y0;
            this.oldX = body.x1;
            this.oldY = body.y1;
            body.x1 = this.tmpX;
            body.y1 = this.tmpY;
            if(this.damping == 0L) {
               body.x0 += this.tmpX + this.offsetX - this.oldX;
               body.y0 += this.tmpY + this.offsetY - this.oldY;
            } else {
               body.x0 = (keepFactor * this.tmpX - oldFactor * this.oldX >> 16) + this.offsetX;
               body.y0 = (keepFactor * this.tmpY - oldFactor * this.oldY >> 16) + this.offsetY;
            }
         }
      }

   }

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
      for(Sprite body = this.bodies; body != null; body = body.parent) {
         this.projectBody(originX, originY, body);
         int baseFrame = body.height * this.period;
         long angle;
         if((angle = body.startTime) < 0L) {
            angle += 823524L;
         }

         body.centerX = baseFrame + (int)((angle + 4096L) * (long)this.period * 4L / 411762L) % this.period;
      }
   }

   private void solveLinks() {
      for(Segment link = this.links; link != null; link = link.leftChild) {
         if(link.end != null && link.start != null) {
            this.dx = link.end.x0 - link.start.x0;
            this.dy = link.end.y0 - link.start.y0;
            this.distSq = (this.dx * this.dx + this.dy * this.dy) >> 16;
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
      Sprite body;
      (body = new Sprite(x, y, 0L, 0L, type, group)).visible = fixed;
      body.parent = this.bodies;
      this.bodies = body;
      if(body.parent != null) {
         body.parent.left = body;
      }

      ++this.bodyCount;
      this.negYAllowed = false;
      return body;
   }

   public final int[] activateBodies(long now, int delay) {
      int activated = 0;
      int pending = 0;

      for(Sprite body = this.bodies; body != null; body = body.parent) {
         if(body.lastTime == 0L) {
            body.lastTime = now + (long)delay;
            ++activated;
         }

         if(body.lastTime != -1L) {
            ++pending;
         }
      }

      return new int[]{activated, pending};
   }

   public final Vector releaseBodies(long now) {
      Vector released = new Vector();
      Sprite body = this.bodies;

      while(body != null) {
         if(body.lastTime != -1L && body.lastTime <= now) {
            released.addElement(new Sprite(body.frame << 16, body.flags << 16, 0L, 0L, body.height, body.maxHeight));
            this.removeBody(body);
         }

         body = body.parent;
      }

      return released;
   }

   private void removeLink(Segment link) {
      Segment head = this.links;
      if(link == head) {
         head = head.leftChild != null?head.leftChild:null;
      }

      if(link.rightChild != null) {
         link.rightChild.leftChild = link.leftChild;
      }

      if(link.leftChild != null) {
         link.leftChild.rightChild = link.rightChild;
      }

      --link.start.state;
      --link.end.state;
      if(link.mid != null) {
         --link.mid.state;
      }

      this.links = head;
   }

   private void removeBody(Sprite body) {
      Sprite head = this.bodies;
      if(body == head) {
         head = head.parent != null?head.parent:null;
      }

      if(body.left != null) {
         body.left.parent = body.parent;
      }

      if(body.parent != null) {
         body.parent.left = body.left;
      }

      this.bodies = head;

      for(Segment link = this.links; link != null; link = link.leftChild) {
         if(body == link.start || body == link.end || body == link.mid) {
            this.removeLink(link);
         }
      }

      --this.bodyCount;
   }

   private Segment addLink(Sprite start, Sprite end) {
      return this.addLink(start, end, (Sprite)null);
   }

   private Segment addLink(Sprite start, Sprite end, Sprite mid) {
      Segment link;
      (link = new Segment(start, end, mid)).leftChild = this.links;
      this.links = link;
      if(link.leftChild != null) {
         link.leftChild.rightChild = link;
      }

      return link;
   }

   public final int pushGroup(int group, int directionX, int directionY) {
      this.scaleSq = this.scale * this.scale >> 16;
      long force = 655360L;
      long pushX = directionX * ((this.windX + force) * this.scaleSq) >> 16;
      long pushY = directionY * ((this.windY + force) * this.scaleSq) >> 16;
      int count = 0;

      for(Sprite body = this.bodies; body != null; body = body.parent) {
         if(group != body.maxHeight) {
            continue;
         }

         body.x0 += pushX;
         if(pushY >= 0L || this.negYAllowed) {
            body.y0 += pushY;
         }

         ++count;
      }

      return count;
   }

   private void setPositions(long offsetX, long offsetY, int group) {
      Sprite body = this.bodies;

      while(body != null) {
         if(body.maxHeight == group) {
            body.x0 = body.originX + offsetX;
            body.y0 = body.originY + offsetY;
            body.active = true;
         }

         body = body.parent;
      }

   }

   private void rotateBodies(long angle, int group) {
      long[] center = this.groupCenter(group, true);
      long centerX = center[0];
      long centerY = center[1];
      long[] rotation = sinCos(angle);
      long sin = rotation[0];
      long cos = rotation[1];

      for(Sprite body = this.bodies; body != null; body = body.parent) {
         if(group != body.maxHeight) {
            continue;
         }

         long relX = body.originX - centerX;
         long relY = body.originY - centerY;
         long rotX = relX * cos - relY * sin >> 16;
         long rotY = relX * sin + relY * cos >> 16;
         body.x0 = rotX + centerX;
         body.y0 = rotY + centerY;
         if(body.x0 != body.originX || body.y0 != body.originY) {
            body.startTime = angle(centerY - body.y0, centerX - body.x0) - angle(centerY - body.originY, centerX - body.originX);
         } else {
            body.startTime = angle(sin, cos);
         }

         body.active = true;
      }

   }

   public final void animate(long time, Vector sprites) {
      Enumeration items = sprites.elements();

      while(items.hasMoreElements()) {
         Sprite sprite = (Sprite)items.nextElement();
         if(sprite.ys != null) {
            int keyPeriod = sprite.ys[0];
            int keyCount = sprite.ys.length - 1;
            this.rotateBodies(interpolate(sprite.ys, keyCount, time + sprite.duration, (long)keyPeriod, 1, 1) / 360L, sprite.maxHeight);
         }

         if(sprite.xs != null) {
            long keyPeriod = (long)sprite.xs[0];
            int keyCount = (sprite.xs.length - 1) / 2;
            long moveX = interpolate(sprite.xs, keyCount, time + sprite.duration, keyPeriod, 2, 1);
            long moveY = interpolate(sprite.xs, keyCount, time + sprite.duration, keyPeriod, 2, 2);
            sprite.x0 = sprite.originX + moveX;
            sprite.y0 = sprite.originY + moveY;
            if(sprite.width != 1) {
               this.setPositions(moveX, moveY, sprite.maxHeight);
            }
         }
      }

   }

   // Approximate atan2 in 16.16 fixed point; 411762 is a full turn.
   public static long angle(long y, long x) {
      long absY = y;
      if(y < 0L) {
         absY = -y;
      }

      absY += 1L;
      long base;
      long ratio;
      if(x < 0L) {
         ratio = (x + absY << 16) / (absY - x);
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
      int current = (int)((long)(count - 1) * (time % period) / period);
      int next = (current + 1) % count;
      if(offset + next * stride > keys.length) {
         next = current;
      }

      long from = keys[offset + current * stride] << 16;
      long to = keys[offset + next * stride] << 16;
      if(count > 1) {
         period /= (long)(count - 1);
      }

      return from + (to - from) * (time % period) / period;
   }

   public static void drawAnimated(Graphics graphics, int originX, int originY, long time, int zoom, Vector sprites) {
      Enumeration items = sprites.elements();

      while(items.hasMoreElements()) {
         Sprite sprite;
         if((sprite = (Sprite)items.nextElement()).width == 1 && sprite.indices != null) {
            int frameIndex = sprite.indices[0];
            int count = sprite.indices.length;
            long slot;
            if(sprite.lastTime != 0L && count != 0 && (slot = time % sprite.lastTime * (long)count / sprite.lastTime) >= 0L && slot < (long)count) {
               frameIndex = sprite.indices[(int)slot];
            }

            sprite.frame = (int)(sprite.x0 >> 16);
            sprite.flags = (int)(sprite.y0 >> 16);
            SpriteCache.drawWithFlags(graphics, sprite.maxHeight, frameIndex, originX + sprite.frame * zoom, originY + sprite.flags * zoom, 72);
         }
      }

   }

   private void projectBody(int originX, int originY, Sprite body) {
      int half = 32768;
      body.frame = originX + (int)((body.x0 * (long)this.viewScale + (long)half >> 16));
      body.flags = originY + (int)((body.y0 * (long)this.viewScale + (long)half >> 16));
   }

   public final int drawBodies(Graphics graphics, long time) {
      boolean blink = (int)(time / 100L) % 2 != 0;
      int bombIndex = SpriteCache.find("bomb");
      int dynamiteIndex = SpriteCache.find("dyn");
      int clonerIndex = SpriteCache.find("cloner");
      int blocksIndex = SpriteCache.find("blocks");

      for(Sprite body = this.bodies; body != null; body = body.parent) {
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
            if(body.height == 11) {
               body.centerX = SpriteCache.pickAnimFrame(bombIndex, time, true);
            } else if(body.height == 12) {
               body.centerX = SpriteCache.pickAnimFrame(dynamiteIndex, time, true);
            } else if(body.height == 13) {
               body.centerX = SpriteCache.pickAnimFrame(clonerIndex, time, true);
            } else if(body.visible && !body.active && body.height < 6) {
               body.centerX = body.height + 89;
            }

            SpriteCache.draw(graphics, blocksIndex, body.centerX, body.frame, body.flags);
         }

         ++this.drawnCount;
      }

      if((this.flags & 65536) != 0) {
         graphics.setColor(16777215);
         int half = this.viewScale / 2;

         for(Segment link = this.links; link != null; link = link.leftChild) {
            if(link.end != null && link.start != null) {
               graphics.drawLine(link.start.frame + half, link.start.flags + half, link.end.frame + half, link.end.flags + half);
            }
         }
      }

      return this.drawnCount;
   }

   public final int loadLevel(byte[] cells, int cellOffset, byte[] linkData, int linkOffset, int linkLength, int originX, int originY, int columns, int rows, int group, int[] types, int mirror, boolean fixed) {
      Sprite[] placed = new Sprite[rows * columns];

      int index;
      for(index = 0; index < rows * columns; ++index) {
         placed[index] = null;
      }

      for(index = 0; index < rows * columns; ++index) {
         int column = index % columns;
         int row = index / columns;
         if(mirror == 2) {
            column = columns / 2 - column;
         } else if(mirror == 1) {
            row = rows / 2 - row;
         } else if(mirror == 3) {
            column = columns / 2 - column;
            row = rows / 2 - row;
         }

         if(cells[index + cellOffset] != 0) {
            placed[index] = this.addBody((long)(originX + (column << 16)), (long)(originY + (row << 16)), types[index], group, fixed);
         }

         if(group < 0 && !fixed) {
            --group;
         }
      }

      if(linkLength != 0) {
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

   private void clampBodies(int group) {
      this.minY = this.maxY;
      Sprite body = this.bodies;

      while(body != null) {
         if(body.y0 < this.minY && body.maxHeight == group) {
            this.minY = body.y0;
         }

         body = body.parent;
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

         if((this.negYAllowed || body.maxHeight != group) && this.tmpY < 0L) {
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

         body = body.parent;
      }

   }

   private void classifyBodies() {
      if((this.flags & 4194304) == 0) {
         return;
      }

      Sprite body = this.bodies;

      while(body != null) {
         body.right = null;
         body.child = null;
         if(body.state < 0 && body.baseHeight >= 0 && body.baseHeight <= 16384) {
            body.baseHeight = this.groupCounter + 16384;
            ++this.groupCounter;
         }

         body = body.parent;
      }

      for(Segment link = this.links; link != null; link = link.leftChild) {
         if(link.end != null && link.start != null) {
            Sprite start = link.start;
            Sprite end = link.end;
            if(start.height == end.height && link.length <= (long)(this.viewWidth << 16)) {
               start.right = end;
               end.right = start;
            }
         }
      }

      this.resolveCollisions();
      long cellSize = (long)(this.viewWidth << 16);
      long bombRangeSq = cellSize * 2L * (cellSize * 2L);
      long cellSizeSq = cellSize * cellSize;
      body = this.bodies;

      while(body != null) {
         if(body.right != null && body.child != null && body.lastTime == -1L) {
            body.lastTime = 0L;
         }

         if(body.lastTime != -1L && body.lastTime != 1L) {
            if(body.right != null && body.right.lastTime == -1L) {
               body.right.lastTime = 0L;
            }

            if(body.child != null && body.child.lastTime == -1L) {
               body.child.lastTime = 0L;
            }
         }

         long bodyX = body.x0;
         long bodyY = body.y0;
         Sprite other;
         if(body.dirty && body.height == 11 && body.lastTime <= 0L) {
            // bomb: clears everything within a radius
            for(other = this.bodies; other != null; other = other.parent) {
               if(other.height != 9) {
                  this.dx = other.x0 - bodyX;
                  this.dy = other.y0 - bodyY;
                  this.distSq = this.dx * this.dx + this.dy * this.dy;
                  if(this.distSq < bombRangeSq) {
                     other.lastTime = 1L;
                  }
               }
            }

            body.lastTime = 1L;
         } else if(body.dirty && body.height == 12 && body.lastTime <= 0L) {
            // dynamite: clears the whole row
            for(other = this.bodies; other != null; other = other.parent) {
               if(other.height != 9) {
                  this.dx = other.x0 - bodyX;
                  this.dy = other.y0 - bodyY;
                  this.distSq = this.dy * this.dy;
                  if(this.distSq <= cellSizeSq / 2L) {
                     other.lastTime = 1L;
                  }
               }
            }

            body.lastTime = 1L;
         }

         body = body.parent;
      }

   }

   private static int randomInt(int bound) {
      if(bound == 0) {
         return 0;
      } else {
         int value;
         if((value = GameEngine.random.nextInt()) < 0) {
            value = -(value % bound);
         }

         return value % bound;
      }
   }

   private void resolveCollisions() {
      long radius = 65536L;
      long range = 65536L;
      long innerRadius = radius * 19L / 30L;
      long radiusSq = radius * radius;
      long rangeSq = range * range;
      long innerSq = innerRadius * innerRadius;
      long radiusSqShifted = radiusSq >> 16;

      for(Sprite body = this.bodies; body != null; body = body.parent) {
         this.curX = body.x0;
         this.curY = body.y0;
         int baseHeight = body.baseHeight;
         int type = body.height;

         for(Sprite other = body.parent; other != null; other = other.parent) {
            if(other.baseHeight != baseHeight) {
               this.dx = other.x0 - this.curX;
               this.dy = other.y0 - this.curY;
               this.distSq = this.dx * this.dx + this.dy * this.dy;
               if(this.distSq <= rangeSq) {
                  int otherType = other.height;
                  if(type != 9 && otherType != 9) {
                     // type 13 takes on the type of its neighbour
                     if(type == 13) {
                        type = otherType;
                     }

                     if(otherType == 13) {
                        otherType = type;
                     }

                     if(type == otherType) {
                        other.height = type;
                        body.height = type;
                        if(body.right == null) {
                           body.right = other;
                        } else if(body.child == null && body.right != other) {
                           body.child = other;
                        }

                        if(other.right == null) {
                           other.right = body;
                        } else if(other.child == null && other.right != body) {
                           other.child = body;
                        }
                     }
                  }

                  other.dirty = true;
                  body.dirty = true;
                  if(this.distSq <= radiusSq) {
                     this.correction = radiusSq / ((this.distSq >> 16) + radiusSqShifted) - 32768L;
                     this.dx = this.dx * this.correction >> 16;
                     this.dy = this.dy * this.correction >> 16;
                     if(!body.visible) {
                        body.x0 -= this.dx;
                        body.y0 -= this.dy;
                     }

                     if(!other.visible) {
                        other.x0 += this.dx;
                        other.y0 += this.dy;
                     }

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

   private void computeAngles() {
      for(Sprite body = this.bodies; body != null; body = body.parent) {
         if(!body.active) {
            body.startTime = 0L;
         }
      }

      if(this.period != 1) {
         for(Segment link = this.links; link != null; link = link.leftChild) {
            if(link.end != null && link.start != null && link.length <= 65536L) {
               long linkAngle = angle(link.end.y0 - link.start.y0, link.end.x0 - link.start.x0) - link.angle;
               link.start.startTime = linkAngle;
               link.end.startTime = linkAngle;
            }
         }

      }
   }

   public final void drawParticles(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight, int fps, long now, Vector sources, Vector particles, long lifetime) {
      Vector active = particles;
      int starsIndex;
      SpriteCache entry;
      if((entry = SpriteCache.getEntry(starsIndex = SpriteCache.find("stars"))) == null) {
         return;
      }

      int[] animation;
      int frameCount = (animation = entry.animation).length;
      long speed = 196608L * 60 / (long)fps;
      long gravityScale = 851968L / (long)fps;
      long gravity = 131072L;

      for(int index = 0; index < sources.size(); ++index) {
         Sprite source = (Sprite)sources.elementAt(index);
         int direction = randomInt(411762);

         for(int spark = 0; spark < 9; ++spark) {
            long[] rotation = sinCos((long)direction);
            direction += 7281;
            long velocityX = rotation[0] * speed / 65536L;
            long velocityY = rotation[1] * speed / 65536L;
            active.addElement(new Sprite(source.x0, source.y0, velocityX, velocityY, source.height, 0));
         }
      }

      for(int index = 0; index < active.size(); ++index) {
         Sprite particle;
         if((particle = (Sprite)active.elementAt(index)).lastTime == -1L) {
            particle.lastTime = now + lifetime;
         }

         if(particle.lastTime != -1L && particle.lastTime <= now) {
            active.removeElementAt(index);
            --index;
         } else {
            int step = (int)((now + lifetime - particle.lastTime) * (long)frameCount / lifetime);
            int type;
            if((type = particle.height) > 5) {
               type = 6;
            }

            particle.centerX = type * 4 + animation[step];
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
         Sprite particle;
         (particle = (Sprite)active.elementAt(index)).frame = (int)(particle.x0 >> 16);
         particle.flags = (int)(particle.y0 >> 16);
         int offsetX;
         int offsetY = offsetX = this.viewScale / 2 - 5;
         SpriteCache.draw(graphics, starsIndex, particle.centerX, offsetX + particle.frame, offsetY + particle.flags);
      }

   }

   // Piecewise approximation of sine and cosine; 16384 units per quadrant, result in 16.16.
   private static long[] sinCos(long angle) {
      long unit = 256L;
      long half = unit / 2L;
      long diagonal = 70710L * unit / 100000L;
      long position = (angle & 16383) * unit / 16384;
      long quadrant = angle & 3 << 14;
      long sin;
      long cos;
      if(quadrant == 0L) {
         long offset = position - half;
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

      long[] result;
      (result = new long[2])[0] = sin << 8;
      result[1] = cos << 8;
      return result;
   }

   public final void drawStars(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight, boolean reset, int group, int spread, int count, long phase) {
      boolean created = false;
      if(this.starX == null) {
         this.starX = new int[count];
         this.starY = new int[count];
         this.starType = new int[count];
         this.starPhase = new int[count];
         created = true;
      }

      int[] twinkle;
      int length = (twinkle = new int[]{0, 1, 2, 3, 2, 1, 0}).length;
      int starsIndex;
      int starWidth = SpriteCache.getFrameWidth(starsIndex = SpriteCache.find("stars"), 0);
      int starHeight = SpriteCache.getFrameHeight(starsIndex, 0);
      Vector groupBodies;
      int size = (groupBodies = this.collectBodies(group, false)).size();
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);

      for(int index = 0; index < count; ++index) {
         if(created || reset) {
            this.starPhase[index] = randomInt(300);
         }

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
               int[] picked = (int[])groupBodies.elementAt(randomInt(size));
               this.starX[index] = picked[0] + randomInt(spread - starWidth);
               this.starY[index] = picked[1] + randomInt(spread - starHeight);
               this.starType[index] = picked[2];
            }
         }

         if(size != 0) {
            SpriteCache.draw(graphics, starsIndex, frame, this.starX[index], this.starY[index]);
         }
      }

      this.lastPhase = phase;
   }

   public static void drawExplosions(Graphics graphics, int rowStart, int rowWidth, int cellSize, long now, Vector explosions, Vector released) {
      int stepX = cellSize;
      int stepY = cellSize;
      long frameDelay = 50L;

      for(int index = 0; index < released.size(); ++index) {
         Sprite body;
         if((body = (Sprite)released.elementAt(index)).height == 11 || body.height == 12) {
            explosions.addElement(new Sprite(body.x0, body.y0, 0L, 0L, body.height, 0));
         }
      }

      int explosionIndex = SpriteCache.find("expl");

      for(int index = 0; index < explosions.size(); ++index) {
         Sprite explosion;
         (explosion = (Sprite)explosions.elementAt(index)).frame = (int)(explosion.x0 >> 16);
         explosion.flags = (int)(explosion.y0 >> 16);
         if(explosion.lastTime == -1L) {
            explosion.lastTime = now;
         }

         boolean finished = true;
         long delay = 0L;
         if(explosion.height == 11) {
            for(int offsetY = -stepY; offsetY <= stepY; offsetY += stepY) {
               for(int offsetX = -stepX; offsetX <= stepX; offsetX += stepX) {
                  int result = SpriteCache.drawTimed(graphics, explosionIndex, now - explosion.lastTime - delay, explosion.frame + offsetX, explosion.flags + offsetY, false);
                  delay += frameDelay;
                  if(result != -1) {
                     finished = false;
                  }
               }
            }
         } else if(explosion.height == 12) {
            for(int x = rowStart; x <= rowStart + rowWidth; x += stepX) {
               int result = SpriteCache.drawTimed(graphics, explosionIndex, now - explosion.lastTime - delay, x, explosion.flags, false);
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
            guess = (sum = value / guess + guess) >> 1;
            guess += sum & 1L;
            if(best > guess) {
               best = guess;
            } else {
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
