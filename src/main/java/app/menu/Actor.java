package app.menu;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Map object with a fixed-point tile position, a loaded bounding box, and static tile collision
 * probes shared by every actor.
 */
public class Actor {
    // System Values
    public int typeId;
    public int tileX;
    public int tileY;
    public int originX;
    public int originY;
    public int layer;
    public int variant;
    public boolean mirrored;
    public int frame;
    public int orientationBits;
    public boolean visible;
    public int animCounter;
    public boolean removed;
    public short actorId;
    public boolean triggered;
    public boolean blocked;
    public String label;
    public int frameIndex;
    public int animState;
    public AnimationPlayer world;
    public int moveSpeed;

    // Buffers for box calcs
    public short[] pathResult = new short[4];
    public static short[] pathBufferA = new short[4];
    public static short[] pathBufferB = new short[4];
    public short[] pointList; // From load
    public short[] boundingBox; // From load { x1, y1, x2, y2 }

    public Actor() {
        this.visible = false;
        this.animCounter = 0;
        this.removed = false;
        this.actorId = -1;
        this.triggered = false;
        this.blocked = false;
        this.label = "";
        this.animState = 0;
    }

    public Actor(int typeIdx) {
        this();
        this.typeId = typeIdx;
    }

    public void setWorld(long l, AnimationPlayer w) { this.world = w; }
    public final void setActorId(int id) { this.actorId = (short)id; }
    public final void setVariant(int var, long l) { this.variant = var; }
    
    public final int getPixelX() { return MathUtil.toPixel(tileX); }
    public final int getPixelY() { return MathUtil.toPixel(tileY); }
    
    public final void setTileX(int x) { 
        tileX = MathUtil.toFixed(x); 
        // X is kept between 0 and one pixel inside the map's right edge; Y has no such limit.
        if (tileX >= MathUtil.toFixed(DeviceInfo.currentMap().pixelWidth)) tileX = MathUtil.toFixed(DeviceInfo.currentMap().pixelWidth-1);
        if (tileX < 0) tileX = 0;
    }
    public final void setTileY(int y) { tileY = MathUtil.toFixed(y); }
    
    public final void setLayer(int nthLayer, boolean b) { this.layer = nthLayer; this.mirrored = b; }
    public final void setFrame(int uh, boolean mirror) { world.reset(); this.frame = uh; this.mirrored = mirror; }
    
    public final boolean isReady() { return world.isFinished(); }
    
    public final short[] queryBoxA(long l) { return world.currentFrame(l, frame, mirrored); }
    public final short[] queryBoxB(long l) { return world.currentBoxes(l, frame, mirrored); }
    
    public final short[] getBox(int which, long l) {
        if (which == 0) {
            short[] f = queryBoxA(l);
            if (f == null) {
                // With no frame box, the buffer keeps its previous contents except that the left
                // edge is copied from the right edge.
                pathBufferA[0] = (short) pathBufferA[2];
            } else {
                System.arraycopy(f, 0, pathBufferA, 0, 4);
            }
            MathUtil.offsetBox(pathBufferA, MathUtil.toPixel(this.tileX), MathUtil.toPixel(this.tileY));
            return pathBufferA;
        } else if (which == 1) {
            short[] b = queryBoxB(l);
            if (b == null) {
                pathBufferB[0] = (short) pathBufferB[2];
            } else {
                System.arraycopy(b, 0, pathBufferB, 0, 4);
            }
            
            // Mirror the box horizontally when facing left
            if (getDirection() < 0) {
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
    public final void setOriginY(int y) { originY = MathUtil.toFixed(y); }
    public final void setOriginX(int x) { originX = MathUtil.toFixed(x); }
    public final void setAnimation(int anim) { world.track.setAnimation(anim); }

    public void update(long l) {
        scanBox(l);
        if (hitType6) {
             // Each actor id is queued at most once; the label table has no bounds check on
             // labelCount.
             if (!DeviceInfo.triggeredIds.contains(new Integer(actorId))) {
                 DeviceInfo.triggeredIds.addElement(new Integer(actorId));
                 DeviceInfo.labelTable[DeviceInfo.labelCount] = label;
                 DeviceInfo.fontTable[DeviceInfo.labelCount] = MainCanvas.activeFont;
                 DeviceInfo.labelCount++;
             }
        }
    }
    
    public final int getDirection() {
        // Bit 0 of orientationBits selects the facing: clear means +1, set means -1.
        return ((orientationBits & 1) == 0) ? 1 : -1;
    }
    
    public final void load(DataInputStream is) throws Exception {
        frame = is.readByte();
        orientationBits = is.readByte();
        byte count = is.readByte();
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
    
    public void draw(Graphics g, long l, int offX, int offY) {
        setAnimation(animState);
        
        // Bits 0 and 1 of orientationBits are swapped to form the flip argument: bit 0 becomes bit
        // 1 and bit 1 becomes bit 0.
        int flip = (orientationBits & 7 & 1) << 1;
        flip |= (orientationBits & 7 & 2) >> 1;
        
        world.play(g, frame, l, getPixelX() - offX, getPixelY() - offY, flip, mirrored);
    }

    public static boolean hitType1, hitType2, hitType4, hitType6;
    public static Actor currentActor;

    public static short[] scratchBox = new short[4];
    public static short[] savedBox = new short[4];

    public static void scanHitTypes(short[] boundingBox2) {
        if (boundingBox2 == null) return;
        TileMap map = DeviceInfo.currentMap();
        hitType1 = false; hitType2 = false; hitType4 = false; hitType6 = false;
        
        // A box whose bottom is above row 1 or at the last pixel row leaves all hit flags false.
        if (boundingBox2[3] >= map.pixelHeight-1 || boundingBox2[3] < 1) {
            return; 
        }
        
        // This changes the caller's array; the top edge is raised to at least 1.
        if (boundingBox2[1] < 1) boundingBox2[1] = 1;
        
        int firstrow = boundingBox2[1] / TileMap.tileWidth;
        int lastrow = boundingBox2[3] / TileMap.tileWidth;
        
        // Only the single column just right of the box edge is scanned, one cell per row from
        // firstrow to lastrow inclusive.
        int col = (boundingBox2[2] + 1) / TileMap.tileWidth;
        int index = firstrow * TileMap.columns + col;
        
        byte[] layer1 = TileMap.zoneTypes;
        
        // Walk down the column from firstrow to lastrow
        for (int k = firstrow - 1; k != lastrow;) {
             k++;
             byte tile = layer1[index];
             switch(tile) {
                 case 1: hitType1 = true; break;
                 case 2: hitType2 = true; break;
                 case 4: hitType4 = true; break;
                 case 6: hitType6 = true; break;
             }
             index += TileMap.columns;
        }
    }
    
    public final void scanBox(long l) { scanHitTypes(getBox(0, l)); }
    
    public static int resolveMove(Actor actor, long l) {
        currentActor = actor;
        resolveCollision(null, currentActor.getBox(0, l), true);
        
        if (pushX != 0) {
            currentActor.tileX += pushX;
            // After a push the fixed-point coordinate is snapped down to a whole pixel by clearing
            // the low 8 fractional bits.
            currentActor.tileX &= ~0xFF;
        }
        
        if (pushY != 0) {
            currentActor.tileY += pushY;
            currentActor.tileY &= ~0xFF;
        }
        
        short[] box = currentActor.getBox(0, l);
        currentActor.getBox(0, l);
        
        scanHitTypes(box);
        
        return 0;
    }

    public static int tileAt(int x, int y) {
        // Cells outside the grid report 100, which never equals 1, so out-of-range corners count
        // as not solid.
        if (x < 0 || x >= TileMap.columns || y < 0 || y >= TileMap.rows) return 100;
        byte b = TileMap.zoneTypes[y * TileMap.columns + x];
        return b;
    }
    
    public static int pushX, pushY;
    
    // Static variables for scan state
    public static int scanStep;
    public static int scanRowStride;
    public static int scanSteps;
    public static int scanLength;
    public static int scanOrigin;
    
    public static void resolveCollision(short[] box, short[] newBox, boolean flag) {
        TileMap map = DeviceInfo.currentMap();
        if (newBox == null) return;
        
        if (box == null) {
             // Build a probe box from newBox
             box = scratchBox;
             int tFeet = Actor.tileAt(newBox[0]/TileMap.tileWidth, newBox[1]/TileMap.tileHeight);
             int tHead = Actor.tileAt(newBox[2]/TileMap.tileWidth, newBox[1]/TileMap.tileHeight);
             
             // When both top corners are alike, the probe is the box centre; otherwise it is the
             // top corner on the open side.
             if ((tFeet == 1) == (tHead == 1)) {
                 // Both corners alike: collapse to the centre point
                 box[0] = box[2] = (short)((newBox[0] + newBox[2]) / 2); 
                 box[3] = box[1] = (short)((newBox[1] + newBox[3]) / 2);
             } else {
                 // Use the corner that is not solid
                 short x1, y1;
                 if (tFeet == 1) {
                      x1 = newBox[2];
                 } else {
                      x1 = newBox[0];
                 }
                 box[0] = box[2] = x1;
                 y1 = newBox[1];
                 box[3] = box[1] = y1;
             }
        }
        
        // pushX and pushY are static, so the results must be read before another call resets them.
        pushX = 0; pushY = 0;
        int maxX = map.pixelWidth;
        
        // Clamp X
        if (newBox[0] < 1) {
            pushX += 1 - newBox[0];
            newBox[0] = 0;
            newBox[2] += pushX;
        } else if (newBox[2] >= maxX - 1) {
            pushX += (maxX - 2) - newBox[2];
            newBox[2] = (short)(maxX - 2);
            newBox[0] += pushX;
        }
        
        boolean clampTop = true;
        boolean clampBot = true;
        
        int rows = TileMap.rows;
        int cols = TileMap.columns;
        
        int colStart = box[0] / TileMap.tileWidth;
        int colEnd = box[2] / TileMap.tileWidth;
        int rowStart = box[1] / TileMap.tileHeight;
        int rowEnd = box[3] / TileMap.tileHeight;
        
        // Rows clipped at the map edges turn off the vertical check on that side.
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
               // Push right so the left edge rests on the first free column found while scanning
               // left.
               pushX += (colStart - dist) * TileMap.tileWidth - newBox[0];
               if (flag) {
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
                 // Push measured from colStart, aligning the right edge with the last pixel of the
                 // last free column.
                 pushX += (colStart + dist) * TileMap.tileWidth + (TileMap.tileWidth - 1) - newBox[2];
                 if (flag) {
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
        // The pixel pushes become fixed point here so callers can add them straight to tileX and
        // tileY.
        pushX = MathUtil.toFixed(pushX);
        pushY = MathUtil.toFixed(pushY);
    }
    
    // Counts the free steps before a blocking tile is met
    public static int scanFreeSteps() {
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
            // k stays at or below scanLength only when the inner loop stopped on a blocking cell.
            if (k <= scanLength)
                break;
            i++;
        }
        return i;
    }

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
