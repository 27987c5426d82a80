/*
 * Holds one map actor's position, orientation and animation state, and resolves its movement
 * against the zone grid of the current map. Positions are stored in the unit produced by
 * MathUtil.toFixed and read back through MathUtil.toPixel. getBox turns the animation's current
 * box into an absolute pixel box held in shared static buffers. moveBy and resolveMove pass those
 * boxes to resolveCollision, which fills the static pushX and pushY through scanFreeSteps; the
 * caller then adds the push to the position. scanHitTypes records in static flags which zone
 * values lie just right of a box, and update uses zone 6 to record the actor's label once per
 * actor id.
 */
package app.menu;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Actor {
    public int typeId;
    public int tileX;
    public int tileY;
    public int velocityY;
    public int accelerationY;
    public int nextFrame;
    public int variant;
    public boolean looping;
    public int frame;
    /**
     * Bit 0 set means facing left (see getDirection); draw swaps bits 0 and 1 to build the flip
     * value.
     */
    public int orientationBits;
    public boolean visible;
    public int hurdleHit;
    public boolean jumping;
    public short actorId;
    public boolean tripped;
    public boolean blocked;
    public String label;
    public int velocityX;
    public int animState;
    public AnimationPlayer animation;
    public int accelerationX;

    // Buffers for box calcs
    public short[] pathResult = new short[4];
    /**
     * Shared by every actor: getBox(0) and getBox(1) write into these and return them, so a second
     * call overwrites the first result, which must be copied first, as moveBy does.
     */
    public static short[] pathBufferA = new short[4];
    public static short[] pathBufferB = new short[4];
    public short[] pointList; // From load
    public short[] boundingBox; // From load { x1, y1, x2, y2 }

    public Actor() {
        this.visible = false;
        this.hurdleHit = 0;
        this.jumping = false;
        this.actorId = -1;
        this.tripped = false;
        this.blocked = false;
        this.label = "";
        this.animState = 0;
    }

    public Actor(int typeIdx) {
        this();
        this.typeId = typeIdx;
    }

    public void setAnimationPlayer(long time, AnimationPlayer animation) { this.animation = animation; }
    public final void setActorId(int id) { this.actorId = (short)id; }
    public final void setVariant(int var, long time) { this.variant = var; }
    
    public final int getPixelX() { return MathUtil.toPixel(tileX); }
    public final int getPixelY() { return MathUtil.toPixel(tileY); }
    
    /**
     * Takes a pixel x, stores it converted, and clamps it to pixels 0 through pixelWidth-1; on a
     * 480-pixel map, 500 becomes 479 and -3 becomes 0.
     */
    public final void setTileX(int x) { 
        tileX = MathUtil.toFixed(x); 
        if (tileX >= MathUtil.toFixed(DeviceInfo.currentMap().pixelWidth)) tileX = MathUtil.toFixed(DeviceInfo.currentMap().pixelWidth-1);
        if (tileX < 0) tileX = 0;
    }
    /**
     * Unlike x, y is not clamped.
     */
    public final void setTileY(int y) { tileY = MathUtil.toFixed(y); }
    
    public final void setNextFrame(int next, boolean loop) { this.nextFrame = next; this.looping = loop; }
    /**
     * Resets the animation before the frame changes, whereas setNextFrame only records the values.
     */
    public final void setFrame(int frame, boolean loop) { animation.reset(); this.frame = frame; this.looping = loop; }
    
    public final boolean isReady() { return animation.isFinished(); }
    
    public final short[] queryBoxA(long time) { return animation.currentBoxesA(time, frame, looping); }
    public final short[] queryBoxB(long time) { return animation.currentBoxesB(time, frame, looping); }
    
    /**
     * Index 0 gives box A and index 1 gives box B, each shifted by the actor's pixel position; any
     * other index returns the box read by load, which already holds absolute coordinates.
     */
    public final short[] getBox(int which, long time) {
        if (which == 0) {
            short[] f = queryBoxA(time);
            if (f == null) {
                pathBufferA[0] = pathBufferA[2];
            } else {
                System.arraycopy(f, 0, pathBufferA, 0, 4);
            }
            MathUtil.offsetBox(pathBufferA, MathUtil.toPixel(this.tileX), MathUtil.toPixel(this.tileY));
            return pathBufferA;
        } else if (which == 1) {
            short[] b = queryBoxB(time);
            if (b == null) {
                pathBufferB[0] = pathBufferB[2];
            } else {
                System.arraycopy(b, 0, pathBufferB, 0, 4);
            }
            
            // Mirror the box horizontally when facing left
            if (getDirection() < 0) {
                // Negating and swapping keeps the left edge below the right edge: edges -4 and 10
                // become -10 and 4.
                short s = pathBufferB[0];
                pathBufferB[0] = (short)-pathBufferB[2];
                pathBufferB[2] = (short)-s;
            }
            MathUtil.offsetBox(pathBufferB, MathUtil.toPixel(this.tileX), MathUtil.toPixel(this.tileY));
            return pathBufferB;
        }
        // Any other value returns the loaded bounding box
        pathResult = boundingBox;
        return pathResult;
    }
    
    public final void shiftX(int x) { setTileX(getPixelX() + x); }
    public final void setAccelerationY(int a) { accelerationY = MathUtil.toFixed(a); }
    public final void setVelocityY(int v) { velocityY = MathUtil.toFixed(v); }
    public final void setAnimation(int anim) { animation.track.setAnimation(anim); }

    /**
     * Relies on scanBox setting the static hit flags. A zone-6 hit stores this actor's label and
     * the active font at the next slot of the DeviceInfo tables, and the triggered-id check stops
     * any actor id from being stored twice.
     */
    public void update(long time) {
        scanBox(time);
        if (hitType6) {
             if (!DeviceInfo.triggeredIds.contains(new Integer(actorId))) {
                 DeviceInfo.triggeredIds.addElement(new Integer(actorId));
                 DeviceInfo.labelTable[DeviceInfo.labelCount] = label;
                 DeviceInfo.fontTable[DeviceInfo.labelCount] = MainCanvas.activeFont;
                 DeviceInfo.labelCount++;
             }
        }
    }
    
    public final int getDirection() {
        return ((orientationBits & 1) == 0) ? 1 : -1;
    }
    
    /**
     * Reads, in order, a frame byte, an orientation byte, a point count byte, x and y shorts, four
     * box offsets, and then count point shorts; the stream must follow this layout.
     */
    public final void load(DataInputStream is) throws Exception {
        frame = is.readByte();
        orientationBits = is.readByte();
        byte count = is.readByte();
        // Position is set first because the box offsets below are added to it, so an x clamped by
        // setTileX also moves the box.
        setTileX(is.readShort());
        setTileY(is.readShort());
        
        // Box offsets are relative to the actor position
        boundingBox = new short[4];
        boundingBox[0] = (short)(getPixelX() + is.readShort());
        boundingBox[1] = (short)(getPixelY() + is.readShort());
        boundingBox[2] = (short)(getPixelX() + is.readShort());
        boundingBox[3] = (short)(getPixelY() + is.readShort());
        
        pointList = new short[count];
        for (int i=0; i<count; i++) pointList[i] = is.readShort();
    }
    
    public void draw(Graphics g, long time, int offX, int offY) {
        setAnimation(animState);
        
        // Swaps the two orientation bits, so orientationBits 1 gives flip 2, 2 gives 1 and 3 stays
        // 3.
        int flip = (orientationBits & 1) << 1;
        flip |= (orientationBits & 2) >> 1;
        
        animation.play(g, frame, time, getPixelX() - offX, getPixelY() - offY, flip, looping);
    }

    /**
     * Set by scanHitTypes for the last box scanned and shared by all actors.
     */
    public static boolean hitType1, hitType2, hitType4, hitType6;
    public static Actor currentActor;

    public static short[] scratchBox = new short[4];
    public static short[] savedBox = new short[4];

    /**
     * Scans the zone column one pixel right of the box's right edge across the rows the box
     * covers, and sets a flag for each zone value 1, 2, 4 or 6 it meets. All flags stay false when
     * the box bottom lies outside 1 to pixelHeight-2.
     */
    public static void scanHitTypes(short[] box) {
        if (box == null) return;
        TileMap map = DeviceInfo.currentMap();
        hitType1 = false; hitType2 = false; hitType4 = false; hitType6 = false;
        
        if (box[3] >= map.pixelHeight-1 || box[3] < 1) {
            return; 
        }
        
        // Clamps the top in place, so the caller's box array is changed.
        if (box[1] < 1) box[1] = 1;
        
        int firstrow = box[1] / TileMap.tileWidth;
        int lastrow = box[3] / TileMap.tileWidth;
        
        int col = (box[2] + 1) / TileMap.tileWidth;
        int index = firstrow * TileMap.columns + col;
        
        byte[] zones = TileMap.zoneTypes;
        
        // Walk down the column from firstrow to lastrow
        for (int k = firstrow - 1; k != lastrow;) {
             k++;
             byte tile = zones[index];
             switch(tile) {
                 case 1: hitType1 = true; break;
                 case 2: hitType2 = true; break;
                 case 4: hitType4 = true; break;
                 case 6: hitType6 = true; break;
             }
             index += TileMap.columns;
        }
    }
    
    public final void scanBox(long time) { scanHitTypes(getBox(0, time)); }
    
    /**
     * Passes no previous box, so resolveCollision builds its own probe point. After the push is
     * applied, the hit flags are rescanned with the updated box. Always returns 0.
     */
    public static int resolveMove(Actor actor, long time) {
        currentActor = actor;
        resolveCollision(null, currentActor.getBox(0, time), true);
        
        if (pushX != 0) {
            currentActor.tileX += pushX;
            // After a push the position is snapped by clearing its low eight bits, so no remainder
            // from before the push is kept.
            currentActor.tileX &= ~0xFF;
        }
        
        if (pushY != 0) {
            currentActor.tileY += pushY;
            currentActor.tileY &= ~0xFF;
        }
        
        short[] box = currentActor.getBox(0, time);
        currentActor.getBox(0, time);
        
        scanHitTypes(box);
        
        return 0;
    }

    /**
     * Returns the zone value at a column and row, or 100 outside the grid; 100 is not 1, so
     * off-map corners count as not zone 1 in the probe test of resolveCollision.
     */
    public static int tileAt(int x, int y) {
        if (x < 0 || x >= TileMap.columns || y < 0 || y >= TileMap.rows) return 100;
        return TileMap.zoneTypes[y * TileMap.columns + x];
    }
    
    /**
     * Outputs of resolveCollision, converted by MathUtil.toFixed so callers add them straight to
     * tileX and tileY; reset at each call that gets past the null check.
     */
    public static int pushX, pushY;
    
    // Static variables for scan state
    public static int scanStep;
    /**
     * Inputs for scanFreeSteps, set just before each call: the stride between cells within a
     * scanned line, how many lines, cells per line, and the start index.
     */
    public static int scanRowStride;
    public static int scanSteps;
    public static int scanLength;
    public static int scanOrigin;
    
    /**
     * Takes the previous box, or null, and the moved box newBox, and computes in pushX and pushY
     * how far newBox must move to stay inside the map and stop at the first blocking tile between
     * the two. Horizontal checks run first, and with shiftColumns the vertical checks use the
     * column range after the horizontal push. newBox is changed in place by the edge clamp.
     */
    public static void resolveCollision(short[] box, short[] newBox, boolean shiftColumns) {
        TileMap map = DeviceInfo.currentMap();
        if (newBox == null) return;
        
        if (box == null) {
             // Build a probe box from newBox
             box = scratchBox;
             // Only the two top corners are tested, and only for zone 1.
             int topLeft = Actor.tileAt(newBox[0]/TileMap.tileWidth, newBox[1]/TileMap.tileHeight);
             int topRight = Actor.tileAt(newBox[2]/TileMap.tileWidth, newBox[1]/TileMap.tileHeight);
             
             if ((topLeft == 1) == (topRight == 1)) {
                 // Both corners alike: collapse to the centre point
                 box[0] = box[2] = (short)((newBox[0] + newBox[2]) / 2); 
                 box[3] = box[1] = (short)((newBox[1] + newBox[3]) / 2);
             } else {
                 // Use the corner that is not solid
                 short x1;
                 if (topLeft == 1) {
                      x1 = newBox[2];
                 } else {
                      x1 = newBox[0];
                 }
                 box[0] = box[2] = x1;
                 box[3] = box[1] = newBox[1];
             }
        }
        
        pushX = 0; pushY = 0;
        int maxX = map.pixelWidth;
        
        // Clamp X
        if (newBox[0] < 1) {
            // A left edge at -3 gives pushX 4; the right edge moves by 4 and the left edge is set
            // to 0.
            pushX += 1 - newBox[0];
            newBox[0] = 0;
            newBox[2] += pushX;
        } else if (newBox[2] >= maxX - 1) {
            // A right edge at or past maxX-1 is pulled back to maxX-2, and the left edge moves by
            // the same amount.
            pushX += (maxX - 2) - newBox[2];
            newBox[2] = (short)(maxX - 2);
            newBox[0] += pushX;
        }
        
        // Cleared when the old box reaches past the top or bottom of the grid, which skips the
        // vertical check on that side.
        boolean clampTop = true;
        boolean clampBot = true;
        
        int rows = TileMap.rows;
        int cols = TileMap.columns;
        
        int colStart = box[0] / TileMap.tileWidth;
        int colEnd = box[2] / TileMap.tileWidth;
        int rowStart = box[1] / TileMap.tileHeight;
        int rowEnd = box[3] / TileMap.tileHeight;
        
        if (rowStart < 0) { clampTop = false; rowStart = 0; }
        if (rowEnd >= rows) { clampBot = false; rowEnd = rows - 1; }
        
        if (rowStart > rowEnd) return; // Invalid
        
        // Now scan neighbors based on newBox
        int nColStart = newBox[0] / TileMap.tileWidth;
        int nColEnd = newBox[2] / TileMap.tileWidth;
        int nRowStart = newBox[1] / TileMap.tileHeight;
        int nRowEnd = newBox[3] / TileMap.tileHeight;
        
        if (nRowStart < 0) nRowStart = 0;
        if (nRowEnd >= rows) nRowEnd = rows - 1;
        
        int dist;
        
        // 1. Check Left/Right intersection (Horizontal)
        if (nColStart < colStart) {
           scanStep = -1;
           scanRowStride = cols;
           scanSteps = colStart - nColStart;
           scanLength = rowEnd - rowStart + 1;
           scanOrigin = rowStart * cols + colStart;
           
           dist = scanFreeSteps();
           if (dist < scanSteps) {
               // Puts the new left edge on the first pixel of the last free column; with 16-pixel
               // tiles, colStart 5, dist 1 and a left edge at 60, pushX grows by 4*16-60 = 4.
               pushX += (colStart - dist) * TileMap.tileWidth - newBox[0];
               if (shiftColumns) {
                   // Shifts the new column range right by the blocked steps, so the vertical scans
                   // use the columns the box ends up in.
                   nColEnd += scanSteps - dist;
                   nColStart = colStart - dist;
               }
           }
        }
        
        if (nColEnd > colEnd) {
            scanStep = 1;
            scanRowStride = cols;
            scanSteps = nColEnd - colEnd;
            scanLength = rowEnd - rowStart + 1;
            scanOrigin = rowStart * cols + colEnd;
            
            dist = scanFreeSteps();
            if (dist < scanSteps) {
                 // Adds the distance from the new right edge to the last pixel of the column
                 // reached dist free steps from colStart.
                 pushX += (colStart + dist) * TileMap.tileWidth + (TileMap.tileWidth - 1) - newBox[2];
                 if (shiftColumns) {
                     nColStart -= scanSteps - dist;
                     nColEnd = colEnd + dist;
                 }
            }
        }
        
        // 2. Check Top/Bottom intersection (Vertical)
        if (nRowStart < rowStart && clampTop) {
             scanStep = -cols; // Up
             scanRowStride = 1;
             scanSteps = rowStart - nRowStart;
             scanLength = nColEnd - nColStart + 1;
             scanOrigin = rowStart * cols + nColStart;
             
             dist = scanFreeSteps();
             if (dist < scanSteps) {
                 // means we hit ceiling
                 pushY += (rowStart - dist) * TileMap.tileHeight - newBox[1];
             }
        }
        
        if (nRowEnd > rowEnd && clampBot) {
            scanStep = cols; // Down
            scanRowStride = 1;
            scanSteps = nRowEnd - rowEnd;
            scanLength = nColEnd - nColStart + 1;
            scanOrigin = rowEnd * cols + nColStart;
            
            dist = scanFreeSteps();
            if (dist < scanSteps) {
                pushY += (rowEnd + dist) * TileMap.tileHeight + (TileMap.tileHeight - 1) - newBox[3];
            }
        }
        // Pushes were measured in pixels and are converted here for adding to tileX and tileY.
        pushX = MathUtil.toFixed(pushX);
        pushY = MathUtil.toFixed(pushY);
    }
    
    // Counts the free steps before a blocking tile is met
    public static int scanFreeSteps() {
        // Each step first moves the origin by scanStep, so the start line itself is never checked,
        // then tests scanLength cells spaced scanRowStride apart. With scanSteps 3, a clear first
        // line and a blocked second line return 1; an all-clear scan returns scanSteps.
        int origin = scanOrigin;
        int i = 0;
        byte[] map = TileMap.zoneTypes;
        
        while (i < scanSteps) {
            int j = origin += scanStep;
            int k = 0;
            while (++k <= scanLength) {
                byte mapValue = map[j];
                if (mapValue == 1 || 6 == mapValue || 4 == mapValue || 2 == mapValue)
                    break;
                j += scanRowStride;
            }
            if (k <= scanLength)
                break;
            i++;
        }
        return i;
    }

    /**
     * dx and dy are added directly to tileX and tileY, so they are in the stored unit, not pixels.
     * The box before the move is copied to scratchBox and collapsed to its centre point, and the
     * box after the move to savedBox; both copies are needed because getBox reuses pathBufferA.
     */
    public final void moveBy(int dx, int dy, long time) {
        getBox(0, time);
        System.arraycopy(pathBufferA, 0, scratchBox, 0, 4); 
        
        tileX += dx;
        tileY += dy;
        
        getBox(0, time);
        System.arraycopy(pathBufferA, 0, savedBox, 0, 4);
        
        scratchBox[0] = scratchBox[2] = (short)((scratchBox[0]+scratchBox[2])/2);
        scratchBox[1] = scratchBox[3] = (short)((scratchBox[1]+scratchBox[3])/2);
        resolveCollision(scratchBox, savedBox, true);
        
        // Apply pending push results
        if (pushX != 0) {
            tileX += pushX;
            tileX &= ~0xFF;
        }
        if (pushY != 0) {
            tileY += pushY;
            tileY &= ~0xFF;
        }
    }
}
