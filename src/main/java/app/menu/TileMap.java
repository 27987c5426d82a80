/*
 * Loads the two-layer tile map "level<index>.map" through ResourceLoader and draws it scrolled
 * against a 240x320 view. The file holds column and row counts, tile size, one tile-set id per
 * layer, a 16-bit cell word per cell and layer, and packed zone types. Tile size, map size and
 * zone types are static, so the most recently loaded map's values apply to every instance and to
 * the zone markers. A failure while reading is printed and leaves later fields unset. drawLayers
 * paints both layers with layer 0 scrolling slower; drawBaseLayer paints layer 0 only. Both
 * overlay zone markers and skip cells outside the view.
 */
package app.menu;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class  TileMap {
    public static int             tileWidth;
    public static int             tileHeight;
    public static int             columns;
    public static int             rows;
    public        int             pixelWidth;
    public        int             pixelHeight;
    private       int[]           tileSetIds;
    public        short[][]       tileIds;
    public        byte[][]        tileFlags;
    public static byte[]          zoneTypes;
    public        Image[]         tileSets;
            
    public TileMap(int index) {
        DataInputStream input;
        int i;
        try {
            input = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().readResource("level" + index + ".map")));
            columns = input.readShort();
            rows = input.readShort();
            tileWidth = input.readByte();
            tileHeight = input.readByte();
            pixelWidth = columns * tileWidth;
            pixelHeight = rows * tileHeight;
            tileSetIds = new int[2];
            for ( int layer = 0; layer < 2; layer++ ) {
                tileSetIds[layer] = input.readByte();
            }

            int numTiles = columns * rows;
            tileIds = new short[2][numTiles];
            tileFlags = new byte[2][numTiles];
            for ( byte layer = 0; layer < 2; layer++ ) {
                for ( int cell = 0; cell < numTiles; cell++) {
                    // low 12 bits: tile id + 1, high 4 bits: drawing transform
                    short currentId = input.readShort();
                    // Example: a raw word 0x3005 gives tile id 4 and transform 3. A raw word of 0
                    // gives id -1, an empty cell that drawing skips.
                    tileIds[layer][cell] = (short) ((currentId & 0x0FFF) - 1);
                    tileFlags[layer][cell] = (byte) ((currentId >> 12) & 0x000F);
                }
            }

            // zone types are packed two per byte, low nibble first
            zoneTypes =  new byte[columns*rows];
            byte packed = 0;
            for (i = 0; i < zoneTypes.length; i++) {
                if (i % 2 == 0) {
                    // Example: a packed byte 0x52 gives zone 2 to the even cell and zone 5 to the
                    // following odd cell.
                    packed = input.readByte();
                    zoneTypes[i] = (byte) (packed & 0x000f);
                } else {
                    zoneTypes[i] = (byte) ((packed >>> 4) & 0x000f);
                }
            }
            input.close();
            System.gc();
            loadTileSets();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        try{
            // The 5 ms pause runs after loading whether or not it succeeded.
            Thread.sleep(5);
        }catch (Exception e){
            
        }
    }

    private void loadTileSets() {
        this.tileSets = new Image[2];
        
        // On platform 2 only the layer 0 image is loaded, from a fixed 12x12 set name, independent
        // of the stored tile-set ids; tileSets[1] stays null.
        if (DeviceInfo.getPlatform() == 2){
            try {
                this.tileSets[0] = ResourceLoader.getInstance().loadImage("tileSet02_12X12.png");
            } catch (Exception e) {
                System.out.println("Exception e=" + e);
            } 
        } else {
            for (int i = 0; i < 2; i++) {
                System.out.println("tileSet0" + tileSetIds[i] + "_" + tileWidth + "X" + tileHeight + ".png");
                try {
                    // Names combine the set id and tile size; for example id 1 with 16x16 tiles
                    // gives "tileSet01_16X16.png".
                    this.tileSets[i] = ResourceLoader.getInstance().loadImage("tileSet0" + tileSetIds[i] + "_" + tileWidth + "X" + tileHeight + ".png");
                } catch (Exception e) {
                    System.out.println("Exception e=" + e);
                }
            }
        }
    }

    public final void drawLayers(Graphics g, int clipX, int clipY) {
        for ( int layer = 0; layer < 2; layer++ ) {
            // Tiles are numbered row-major in the set image. With a 192-pixel-wide set and
            // 16-pixel tiles there are 12 per row, so id 25 sits at tx=16, ty=32.
            int tilesPerRow = this.tileSets[layer].getWidth() / tileWidth;
            for ( int col = 0; col < columns; col++ ) {
                // the first layer scrolls slower for a parallax effect
                int x = col * tileWidth - ((layer == 0) ? (clipX * 3 / 4) : clipX);
                for ( int j = 0; j < rows; j++ ) {
                    int y = j * tileHeight - clipY;
                    // Cells lying wholly outside the 240x320 view are skipped, along with their
                    // zone marker.
                    if ( (x + tileWidth < 0) | (x > 240) | (y + tileHeight < 0) | (y > 320) )
                        continue;
                    int cell = j * columns + col;
                    short tileId = this.tileIds[layer][cell];
                    int flipFlag = this.tileFlags[layer][cell];
                    if ( tileId >= 0 ) {
                        int tx = (tileId % tilesPerRow) * tileWidth;
                        int ty = (tileId / tilesPerRow) * tileHeight;
                        if ( flipFlag == 0 ) {
                            // Untransformed tiles are drawn by clipping the whole set image to the
                            // cell and offsetting it. Transformed ones go through drawRegion,
                            // which takes the flag as its transform argument.
                            g.setClip(x, y, tileWidth, tileHeight);
                            g.drawImage(this.tileSets[layer], x - tx, y - ty, 0);
                            // The clip is restored after every tile so the next cell's clip starts
                            // from the full view.
                            g.setClip(0, 0, 240, 320);
                        }
                        else {
                            g.drawRegion(this.tileSets[layer], tx, ty, tileWidth, tileHeight, flipFlag, x, y, 0);
                        }
                    }
                    // Called inside the layer loop, so each visible cell's marker is painted once
                    // per layer.
                    drawZoneMarker(g, col, j, x, y);
                }
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    public final void drawBaseLayer(Graphics g, int clipX, int clipY) {
        for ( int i = 0; i < columns; i++ ) {
            for ( int j = 0; j < rows; j++ ) {
                int x = i * tileWidth - clipX;
                int y = j * tileHeight - clipY;

                if ( (x + tileWidth < 0) | (x > 240) | (y + tileHeight < 0) | (y > 320) )
                    continue;
                // The bound of 1 limits this loop to layer 0.
                for ( int m = 0; m < 1; m++ ) {
                    short tileId = this.tileIds[m][j * columns + i];
                    int tilesPerRow = (this.tileSets[m].getWidth() / tileWidth);
                    if ( tileId >= 0 ) {
                        int tx = (tileId % tilesPerRow) * tileWidth;
                        int ty = (tileId / tilesPerRow) * tileHeight;
                        // drawRegion is used for every tile here; a flag of 0 draws it
                        // untransformed.
                        g.drawRegion(this.tileSets[m], tx, ty, tileWidth, tileHeight, this.tileFlags[m][j * columns + i], x, y, 0);
                    }
                }
                drawZoneMarker(g, i, j, x, y);
            }
        }
    }

    private static void drawZoneMarker(Graphics g, int zx, int zy, int x, int y) {
        // Markers are painted only after MainCanvas reports its assets loaded; zone types other than 1,
        // 2, 4 and 6 draw nothing.
        if ( !MainCanvas.assetsLoaded )
            return;
        // Zones use the same row-major cell index as the tile layers.
        switch ( zoneTypes[zx + zy * columns] ) {
            default:
                return;

            case 1:
                g.setColor(0xFF0000);
                break;
            case 4:
                g.setColor(0xFF00);
                break;
            case 6:
                g.setColor(0xFF);
                break;
            case 2:
                g.setColor(0xF00F0F);
                break;
        }
        g.fillRect(x, y, tileWidth, tileHeight);
    }

}
