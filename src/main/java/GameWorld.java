import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game world: the levels, their objects and actors, the rules of play and the drawing.
 */
public class GameWorld
{

    IsoRPG game;

    /**
     * Start of the camera's current glide, set by updateCamera(1).
     */
    int pathStartX = 0;

    int pathStartY = 0;

    int cameraX = 0;

    int cameraY = 0;

    /**
     * Camera position that the glide moves toward.
     */
    int targetX = 0;

    int targetY = 0;

    /**
     * Frame of the HUD bar sprite, cycled through 0, 1 and 2 on each level change.
     */
    int animFrame = 0;

    public int rank;

    public long experience;

    public boolean specialMode;

    /**
     * Counted down once per paint while positive; paint shows the flash on alternate stretches of
     * three values.
     */
    public int flashTimer;

    long tickCount = 0;

    /**
     * Indices of the current level's type 11 cells, whose objects run a countdown in update; at
     * most ten are kept.
     */
    short[] spawnCells = new short[10];

    byte spawnCount;

    public boolean paused;

    public String message;

    SpriteSheet tileSheet;

    SpriteSheet effectSprite;

    SpriteSheet barSprite;

    SpriteSheet markerSprite;

    Image topImage;

    Image bottomImage;

    public Random random = new Random();

    UnitSquad[] actors;

    public int currentMap;

    /**
     * Five bytes per map: the cell count low byte first, then width, height and depth.
     */
    byte[] mapInfo;

    int mapCount;

    /**
     * Ten bytes per cell, with one extra record at index cellCount. Bytes 0-2 hold x, y and z, and
     * an x of -1 means the cell is not placed. Byte 3 holds the type in its low seven bits, with
     * bit 7 set when the cell carries an object. Byte 4 holds the tile value, which is drawn as
     * frame value minus 2. Bytes 8-9 hold the object index, low byte first.
     */
    byte[] cellData;

    int cellCount;

    /**
     * For each cell, the index into poolIndex of its link list, or -1 when the cell has none.
     */
    short[] cellLinkIndex;

    /**
     * Packed object records. Each record starts with a length byte n and spans n + 1 bytes. Byte 1
     * holds the type and byte 2 the state, each in its low seven bits; bit 7 of byte 2 marks an
     * object with an effect.
     */
    byte[] objectData;

    /**
     * Byte offset of each record in objectData, indexed by the object index stored in cells and
     * link lists.
     */
    short[] objectOffsets;

    int objectDataLength;

    int playerOffset;

    /**
     * Link lists for the current level. Each list is a count of entries followed by two bytes per
     * entry, giving an object index low byte first.
     */
    byte[] linkPool = new byte[200];

    int poolPos;

    /**
     * Position in linkPool of each list's count byte; it is read back masked to 0-255.
     */
    byte[] poolIndex = new byte[200];

    int poolCount;

    /**
     * Occupancy grid in x, y, z order at x * mapHeight * mapDepth + y * mapDepth + z, holding a
     * cell index or -1 for empty. On a map 4 wide, 3 high and 5 deep, position (2, 1, 3) sits at 2
     * * 15 + 1 * 5 + 3 = 38.
     */
    byte[] grid;

    public int pendingValue;

    byte tileHalfHeight;

    byte tileWidth;

    byte tileHeight;

    byte originX;

    byte originY;

    public byte mapWidth;

    public byte mapHeight;

    public byte mapDepth;

    /**
     * While set, the first placed type 8 cell of the next level becomes the player's position; it
     * is cleared once that happens.
     */
    boolean initialPlacement;

    /**
     * update does nothing while this is 0. loadMap sets it to 1, and update clears it while an
     * actor is not finished.
     */
    public int ready;


    /**
     * Creates the world for the given game.
     * @param game {@code IsoRPG} reference
     */
    public GameWorld(IsoRPG game)
    {
        this.game = game;
        this.rank = 0;
        this.experience = 0;
    }


    /**
     * Extracts lower 7 bits from a packed byte at objectData+2 (state).
     * @param offset Byte offset into packed object data
     * @return 7-bit extracted value
     */
    public byte getKind(int offset)
    {
        // State of the object whose record starts at offset. Bit 7 of the same byte is the effect
        // flag and is masked off.
        return (byte)(this.objectData[offset + 2] & 0x7f);
    }


    /**
     * Writes lower 7 bits of a byte at objectData+2, preserving the top bit.
     * @param offset Byte offset
     * @param value  7-bit value to set
     */
    public void setKind(int offset, int value)
    {
        // value is not masked, so it must stay within 0-127, or it overwrites the effect flag.
        // Callers pass 0 or 1.
        this.objectData[offset + 2] = (byte)((this.objectData[offset + 2] & 0x80) | (byte)value);
    }


    /**
     * Extracts lower 7 bits from a packed byte at objectData+1 (type).
     * @param offset Byte offset
     * @return 7-bit extracted value
     */
    public byte getType(int offset)
    {
        return (byte)(this.objectData[offset + 1] & 0x7f);
    }


    /**
     * Initializes the player's stats for special mode depending on the player's side.
     */
    public void initPlayerStats()
    {
        // Side 1 starts with 50 of 50 health and 0 in byte 8; any other side starts with 100 of
        // 100 and 50. Bytes 5-7 and 9 are the same for both sides.
        if (this.actors[0].side == 1)
        {
            this.objectData[this.playerOffset + 3] = 50;
            this.objectData[this.playerOffset + 4] = 50;
            this.objectData[this.playerOffset + 8] = 0;
        }
        else
        {
            this.objectData[this.playerOffset + 3] = 100;
            this.objectData[this.playerOffset + 4] = 100;
            this.objectData[this.playerOffset + 8] = 50;
        }

        this.objectData[this.playerOffset + 5] = 1;
        this.objectData[this.playerOffset + 6] = 2;
        this.objectData[this.playerOffset + 7] = 15;
        this.objectData[this.playerOffset + 9] = 15;
    }


    /**
     * Game update step: handles the pending key, checks the actors' animations
     * and runs the spawn-cell timers.
     */
    public void update()
    {
        int key;

        // update stays idle until ready is set again.
        if (this.ready == 0)
            return;

        // Returns before keyBusy is set, so these exits leave pendingKey untouched for a later
        // call.
        if (this.game.canvas == null || !this.game.canvas.visible)
            return;

        // 0xffff marks that no key is pending. Every exit after this point resets pendingKey and
        // clears keyBusy.
        key = this.game.pendingKey;
        this.game.keyBusy = true;

        if (key != 0xffff)
        {
            switch (this.game.screen)
            {
            // Keys are handled only on screen 13; on other screens they are still consumed at the
            // end.
            case 13:
                // Key -7 leaves for screen 14 and hides the canvas, which makes later updates
                // return early.
                if (key == -7)
                {
                    this.game.menuMode = 2;
                    this.game.canvas.visible = false;
                    this.game.setScreen(14);
                    this.game.pendingKey = 0xffff;
                    this.game.keyBusy = false;
                    return;
                }
                else if (this.game.phase != 0 && this.game.phase != 1)
                {
                    if (this.game.phase == 3)
                    {
                        // While paused, any key other than NUM0 only unpauses and is then dropped.
                        // NUM0 goes on to the second switch and toggles the pause.
                        switch (key)
                        {
                        case Canvas.KEY_NUM0:
                            break;
                        default:
                            if (this.paused)
                            {
                                this.game.pendingKey = 0xffff;
                                this.game.keyBusy = false;
                                this.paused = false;
                                return;
                            }
                            break;
                        }

                        // Keys are dropped while a message is shown.
                        if (this.message != null)
                        {
                            this.game.pendingKey = 0xffff;
                            this.game.keyBusy = false;
                            return;
                        }

                        // Movement keys act only when getAction(0) returns 0. The step keys also
                        // need isCellFree, which can already carry the player through a link cell.
                        switch (key)
                        {
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            if (this.actors[0].getAction(0) == 0)
                                this.actors[0].setAction(1, 0);
                            break;
                        case -4:
                        case Canvas.KEY_NUM6:
                            if (this.actors[0].getAction(0) == 0)
                                this.actors[0].rotate(9, 0);
                            break;
                        case -3:
                        case Canvas.KEY_NUM4:
                            if (this.actors[0].getAction(0) == 0)
                                this.actors[0].rotate(10, 0);
                            break;
                        case -2:
                        case Canvas.KEY_NUM8:
                            if (this.actors[0].getAction(0) == 0 && this.isCellFree(0, 8, 0))
                                this.actors[0].setAction(8, 0);
                            break;
                        case -1:
                        case Canvas.KEY_NUM2:
                            if (this.actors[0].getAction(0) == 0 && this.isCellFree(0, 7, 0))
                                this.actors[0].setAction(7, 0);
                            break;
                        case Canvas.KEY_NUM0:
                            this.paused = !this.paused;
                            break;
                        case Canvas.KEY_NUM7:
                            if (this.actors[0].getAction(0) == 0 && this.isCellFree(0, 10, 0))
                                this.actors[0].setAction(10, 0);
                            break;
                        case Canvas.KEY_NUM9:
                            if (this.actors[0].getAction(0) == 0 && this.isCellFree(0, 9, 0))
                                this.actors[0].setAction(9, 0);
                            break;
                        default:
                            break;
                        }
                    }
                }
                else
                {
                    // ignoreKey swallows exactly one key and then clears itself.
                    if (this.game.ignoreKey)
                    {
                        this.game.ignoreKey = false;
                        this.game.pendingKey = 0xffff;
                        this.game.keyBusy = false;
                        return;
                    }

                    // Keys -1 to -4 do nothing here. Any other key unpauses, or goes to screen 2
                    // when not paused.
                    switch (key)
                    {
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                        break;
                    default:
                        if (this.paused)
                            this.paused = false;
                        else
                            this.game.setScreen(2);
                        break;
                    }
                }
                break;
            default:
                break;
            }
        }

        // Pause stops the actor checks and the spawn countdowns, but tickCount still advances.
        if (this.paused)
        {
            this.game.pendingKey = 0xffff;
            this.game.keyBusy = false;
            this.tickCount++;
            return;
        }

        // Phases 0-2 skip the actor checks and the spawn countdowns.
        switch (this.game.phase)
        {
        case 0:
        case 1:
        case 2:
            this.game.pendingKey = 0xffff;
            this.game.keyBusy = false;
            this.tickCount++;
            return;
        default:
            break;
        }

        // Any actor that is not finished clears ready, so the following updates return at the
        // first check.
        for (int i = 0; i < this.actors.length; i++)
        {
            if (this.actors[i] != null && !this.actors[i].isFinished())
            {
                this.ready = 0;
                this.game.keyBusy = false;
            }
        }

        for (int j = 0; j < this.spawnCount; j++)
        {
            // Object index from bytes 8-9 of the spawn cell, low byte first.
            int objIdx = (this.cellData[this.spawnCells[j] * 10 + 9] & 0xff) * 256
                    + (this.cellData[this.spawnCells[j] * 10 + 8] & 0xff);

            int sOff = this.objectOffsets[objIdx];

            // Objects in state 1 keep their countdown frozen.
            if (this.getKind(sOff) == 1)
                continue;

            // Byte 5 is the countdown. At zero it is reloaded from byte 3, or with a random value
            // from byte 3 up to byte 4 minus one when byte 4 is nonzero and different from byte 3.
            // Values 20 and 50 give 20 to 49.
            if (this.objectData[sOff + 5] == 0)
            {
                if (this.objectData[sOff + 4] == 0 || this.objectData[sOff + 4] == this.objectData[sOff + 3])
                    this.objectData[sOff + 5] = this.objectData[sOff + 3];
                else
                    this.objectData[sOff + 5] = (byte)(this.objectData[sOff + 3]
                            + (this.random.nextInt() >>> 1) % (this.objectData[sOff + 4] - this.objectData[sOff + 3]));
            }
            else
                this.objectData[sOff + 5]--;

            // This check also runs right after a reload, so a reload value of 0 fires on every
            // update. Otherwise the cell is toggled on the update that counts down to zero.
            if (this.objectData[sOff + 5] == 0)
                this.triggerCell(this.spawnCells[j], 2);
        }

        this.game.pendingKey = 0xffff;
        this.game.keyBusy = false;
        this.tickCount++;
    }


    /**
     * Loads monster sprite sheet and creates secondary {@code UnitSquad} (actors[1])
     * for the monster faction. Uses different sprites for raven vs guard class types.
     * @param type Sprite type index (0 = raven, non-zero = guard)
     * @throws IOException if not able to open the resource
     */
    public void loadActorSprite(int type) throws IOException
    {
        int unitType;
        String name;

        // Type 0 uses the raven sheet with unit type 1; any other value uses the guard sheet with
        // unit type 2.
        switch (type)
        {
        case 0:
            name = "/images/" + "raven";
            unitType = 1;
            break;
        default:
            name = "/images/" + "guard";
            unitType = 2;
            break;
        }

        // Replaces any existing monster group.
        this.actors[1] = new UnitSquad(this, 1, 3, unitType);
        this.actors[1].setView(new SpriteSheet(Image.createImage(name), 12, 3));

        // Only slots 0 and 1 are set here; loadLevel overwrites the slots it places.
        for (int i = 0; i < 2; i++)
        {
            this.actors[1].kind[i] = 4;
            this.actors[1].action[i] = -2;
            this.actors[1].setFacing(1, i);
        }
    }


    /**
     * Initializes map: reads header from "/map", then loads sprite sheets,
     * sets up the tile metrics and the player, and indexes the object data.
     * @param loadingFirstMap whether to place the player and load the first level
     */
    public void loadMap(boolean loadingFirstMap)
    {
        try
        {
            // Read map data resource
            InputStream is = GameWorld.openResource(this.getClass(), "/map");
            // The file starts with a map count byte, then five bytes per map, then the object data
            // length low byte first, and then the data itself.
            byte[] temp = new byte[1];
            is.read(temp, 0, 1);
            this.mapCount = temp[0];
            this.mapInfo = new byte[5 * this.mapCount];
            is.read(this.mapInfo);
            temp = new byte[2];
            is.read(temp, 0, 2);
            this.objectDataLength = ((temp[1] & 0xff) << 8) | (temp[0] & 0xff);
            this.objectData = new byte[this.objectDataLength];
            is.read(this.objectData, 0, this.objectDataLength);
            is.close();
            // Player and monster actor groups
            this.actors = new UnitSquad[2];

            // Sheets and images are loaded only once and kept across later calls.
            if (this.tileSheet == null)
                this.tileSheet = new SpriteSheet(Image.createImage("/images/" + "c"), 42, 1);

            if (this.markerSprite == null)
                this.markerSprite = new SpriteSheet(Image.createImage("/images/" + "d"), 4, 1);

            if (this.effectSprite == null)
                this.effectSprite = new SpriteSheet(Image.createImage("/images/" + "s"), 5, 1);

            if (this.barSprite == null)
                this.barSprite = new SpriteSheet(Image.createImage("/images/" + "b"), 3, 1);

            if (this.topImage == null)
                this.topImage = Image.createImage("/images/" + "l");

            if (this.bottomImage == null)
                this.bottomImage = Image.createImage("/images/" + "h");

            this.tileHalfHeight = (byte)(this.tileSheet.getRows() / 2);
            this.tileWidth = (byte)this.tileSheet.getWidth();
            this.tileHeight = (byte)this.tileSheet.getRows();
            // Centres the view on the 128 x 160 area that paint clears.
            this.originX = (byte)(64 - this.tileHeight / 2);
            this.originY = (byte)(80 - this.tileWidth / 2);
            this.specialMode = false;
            int unitType = 0;
            String name = "/images/" + "p";

            // A profile name of hgraven or hgguard in any case, together with profile[3] equal to
            // 11, plays with that monster's sheet and sets specialMode.
            if (this.game.profile[2].toLowerCase().compareTo("hgraven") == 0 && this.game.profile[3].compareTo("11") == 0)
            {
                name = "/images/" + "raven";
                unitType = 1;
                this.specialMode = true;
            }
            else if (this.game.profile[2].toLowerCase().compareTo("hgguard") == 0 && this.game.profile[3].compareTo("11") == 0)
            {
                name = "/images/" + "guard";
                unitType = 2;
                this.specialMode = true;
            }

            this.actors[0] = new UnitSquad(this, 1, 1, unitType);
            this.actors[0].setView(new SpriteSheet(Image.createImage(name), 12, 3));
            this.actors[0].setFacing(1, 0);
            this.paused = false;
            int objectCount = 0;
            int countOffset = 0;

            // Two passes over the records: the first counts them to size objectOffsets, the second
            // fills it. Records with length bytes 3 and 5 get offsets 0 and 4.
            while (countOffset < this.objectDataLength)
            {
                objectCount++;
                countOffset += this.objectData[countOffset] + 1;
            }

            this.objectOffsets = new short[objectCount];
            int i = 0;
            int offset = 0;
            this.spawnCount = 0;

            while (offset < this.objectDataLength)
            {
                this.objectOffsets[i++] = (short)offset;
                offset += this.objectData[offset] + 1;
            }

            // Only the first load places the player. Later calls leave initialPlacement clear, so
            // loadLevel treats every type 8 cell as a monster.
            if (loadingFirstMap)
            {
                this.initialPlacement = true;
                this.loadLevel(0);
                this.updateCamera(0);
            }
            else
                this.initialPlacement = false;
        }
        catch (Exception e)
        {
            // ignore
        }

        // Reached whether or not the load finished, because the exceptions above are swallowed.
        this.ready = 1;
        this.flashTimer = 0;
    }


    /**
     * Loads a level: reads its cells and their link lists, builds the grid,
     * places the player (on first placement) and the monsters.
     * @param nextMap Index of the map to be loaded
     * @throws IOException if not able to read the level resource
     */
    public void loadLevel(int nextMap) throws IOException
    {
        // Rank rises while experience exceeds 100 + 100 * rank cubed, up to 5. The limits are 100,
        // 200, 900, 2800 and 6500, so 1000 experience gives rank 3. Rank is never lowered here.
        while (this.experience > 100 + 100 * this.rank * this.rank * this.rank && this.rank < 5)
            this.rank++;

        // Each cell is eight bytes, plus two object index bytes when bit 7 of byte 3 is set. Then
        // comes a link length byte and that many link bytes.
        InputStream is = GameWorld.openResource(this.getClass(), "/" + ("l" + nextMap));
        this.cellCount = ((this.mapInfo[5 * nextMap + 1] & 0xff) << 8) | (this.mapInfo[5 * nextMap] & 0xff);
        // One record more than the level has cells; that last record marks the player's position.
        this.cellData = new byte[10 * (this.cellCount + 1)];
        this.cellLinkIndex = new short[this.cellCount + 1];
        byte[] temp = new byte[8];
        byte[] temp2 = new byte[2];
        int len;
        this.poolPos = 0;
        this.poolCount = 0;

        for (int i = 0; i < this.cellCount; i++)
        {
            if (is.read(temp) != 8)
                throw new IOException();

            System.arraycopy(temp, 0, this.cellData, i * 10, 8);

            if ((temp[3] & 0x80) != 0)
            {
                if (is.read(temp2) == 2)
                    System.arraycopy(temp2, 0, this.cellData, i * 10 + 8, 2);
            }

            len = is.read();

            if (len != 0)
            {
                byte[] links = new byte[len];

                if (is.read(links) != len)
                    throw new IOException();

                // The stored count is entries, not bytes: 6 link bytes give 3 objects.
                this.linkPool[this.poolPos++] = (byte)(len >> 1);
                System.arraycopy(links, 0, this.linkPool, this.poolPos, len);
                // Points at the count byte just written.
                this.poolIndex[this.poolCount] = (byte)(this.poolPos - 1);
                this.cellLinkIndex[i] = (short)this.poolCount;
                this.poolPos += len;
                this.poolCount++;
            }
            else
                this.cellLinkIndex[i] = -1;
        }

        is.close();
        this.mapWidth = this.mapInfo[5 * nextMap + 2];
        this.mapHeight = this.mapInfo[5 * nextMap + 3];
        this.mapDepth = this.mapInfo[5 * nextMap + 4];
        this.actors[0].loadDimensions();
        int gridSize = this.mapWidth * this.mapHeight * this.mapDepth;
        this.grid = new byte[gridSize];

        for (int i = 0; i < gridSize; i++)
            this.grid[i] = -1;

        // Excludes the extra player record.
        int cellCount = this.cellData.length / 10 - 1;
        int firstMonsterIdx = -1;
        this.actors[1] = null;
        this.spawnCount = 0;
        int gateIdx = -1;
        short gateOfs = -1;

        for (int i = 0; i < cellCount; i++)
        {
            // Type 12 cells are kept out of the grid. The last one whose object has byte 3 equal
            // to 1 becomes the gate checked after the loop.
            if ((this.cellData[10 * i + 3] & 0x7f) == 12)
            {
                int ofst = this.objectOffsets[(this.cellData[3 + 10 * i + 6] & 0xff) * 256
                        + (this.cellData[3 + 10 * i + 5] & 0xff)];

                if (this.objectData[ofst + 3] == 1)
                {
                    gateIdx = i;
                    gateOfs = (short)ofst;
                }

                continue;
            }

            // Type 11 cells are not placed either. Up to ten of them get countdowns in update;
            // further ones are ignored.
            if ((this.cellData[10 * i + 3] & 0x7f) == 11)
            {
                if (this.spawnCount < 10)
                    this.spawnCells[this.spawnCount++] = (short)i;

                continue;
            }

            if ((this.cellData[10 * i + 3] & 0x7f) != 5)
            {
                if ((this.cellData[10 * i + 3] & 0x7f) == 8)
                {
                    // The first placed type 8 cell is the player's start: its object gives
                    // playerOffset, and its byte 17 gives the facing. Later type 8 cells go to the
                    // monster branch.
                    if (this.initialPlacement)
                    {
                        if (this.cellData[10 * i] != -1)
                        {
                            this.actors[0].kind[0] = -1;
                            this.actors[0].setPosition(this.cellData[10 * i], this.cellData[10 * i + 1],
                                    this.cellData[10 * i + 2], 0);
                            this.grid[this.cellData[10 * i] * this.mapHeight * this.mapDepth
                                    + this.cellData[10 * i + 1] * this.mapDepth + this.cellData[10 * i + 2]] = (byte)i;
                            // Looks the cell up again through the grid entry just written, so this
                            // is the object of cell i.
                            this.playerOffset =
                                    this.objectOffsets[(this.cellData[3 + 10
                                            * this.grid[this.actors[0].posX[0] * this.mapHeight * this.mapDepth
                                                    + this.actors[0].posY[0] * this.mapDepth + this.actors[0].posZ[0]]
                                            + 6] & 0xff) * 256
                                            + (this.cellData[3 + 10
                                                    * this.grid[this.actors[0].posX[0] * this.mapHeight * this.mapDepth
                                                            + this.actors[0].posY[0] * this.mapDepth
                                                            + this.actors[0].posZ[0]] + 5]
                                                    & 0xff)];
                            this.actors[0].setFacing(this.objectData[this.playerOffset + 17], 0);
                            this.actors[0].syncSprite(0);

                            // In special mode, the stats are reset on the start cell's object.
                            if (this.specialMode)
                            {
                                this.initPlayerStats();
                            }

                            this.initialPlacement = false;
                        }
                    }
                    else if (this.cellData[10 * i] != -1)
                    {
                        int kind;

                        // Tile values 47 and 48 select the two monster sheets. Type 8 cells with
                        // any other tile value are skipped and stay out of the grid.
                        switch (this.cellData[10 * i + 4] - 2)
                        {
                        case 45:
                            kind = 0;
                            break;
                        case 46:
                            kind = 1;
                            break;
                        default:
                            continue;
                        }

                        // The first monster loads the group and its sprite sheet; each further
                        // monster takes the next slot.
                        if (firstMonsterIdx == -1 && kind != -1)
                        {
                            this.loadActorSprite(kind);
                            firstMonsterIdx = 0;
                        }

                        if (firstMonsterIdx != -1)
                        {
                            this.actors[1].kind[firstMonsterIdx] = 4;
                            this.actors[1].setPosition(this.cellData[10 * i], this.cellData[10 * i + 1],
                                    this.cellData[10 * i + 2], firstMonsterIdx);
                            this.grid[this.cellData[10 * i] * this.mapHeight * this.mapDepth
                                    + this.cellData[10 * i + 1] * this.mapDepth + this.cellData[10 * i + 2]] = (byte)i;

                            // A monster whose object is in state 1 starts inactive, with action
                            // -1.
                            if (this.getKind(this.objectOffsets[(this.cellData[3 + 10 * i + 6] & 0xff)
                                    * 256 + (this.cellData[3 + 10 * i + 5] & 0xff)]) == 1)
                                this.actors[1].action[firstMonsterIdx] = -1;
                            else
                                this.actors[1].action[firstMonsterIdx] = 0;

                            this.actors[1].setFacing(
                                    this.objectData[this.objectOffsets[(this.cellData[i * 10 + 9] & 0xff)
                                            * 256 + (this.cellData[i * 10
                                                    + 8] & 0xff)]
                                            + 17],
                                    firstMonsterIdx);
                            this.actors[1].refreshKind(firstMonsterIdx);
                            firstMonsterIdx++;
                        }
                    }
                }
                else if (this.cellData[10 * i] != -1)
                {
                    this.grid[this.cellData[10 * i] * this.mapHeight * this.mapDepth + this.cellData[10 * i + 1]
                            * this.mapDepth + this.cellData[10 * i + 2]] = (byte)i;
                }

                continue;
            }

            // For type 5 cells, bytes 3-4 of the object, low byte first, name a target cell. The
            // target's tile value picks the monster sheet as above.
            int ofst = this.objectOffsets[(this.cellData[3 + 10 * i + 6] & 0xff) * 256
                    + (this.cellData[3 + 10 * i + 5] & 0xff)];

            int monsterKind;
            int targetCell = (this.objectData[ofst + 3] & 0xff) + 256 * (this.objectData[ofst + 4] & 0xff);

            if (targetCell != 0)
            {
                int mOfst = this.objectOffsets[(this.cellData[3 + 10 * targetCell + 6] & 0xff) * 256
                        + (this.cellData[3 + 10 * targetCell + 5] & 0xff)];

                switch (this.cellData[3 + 10 * targetCell + 1] - 2)
                {
                case 45:
                    monsterKind = 0;
                    break;
                case 46:
                    monsterKind = 1;
                    break;
                default:
                    monsterKind = -1;
                    break;
                }

                if (firstMonsterIdx == -1 && monsterKind != -1)
                {
                    this.loadActorSprite(monsterKind);
                    firstMonsterIdx = 0;
                }

                // A slot is reserved for every target cell with a monster tile, even when this
                // cell is skipped below.
                if (firstMonsterIdx != -1 && monsterKind != -1)
                    firstMonsterIdx++;

                // A target object in state 1 keeps this cell out of the grid.
                if (this.getKind(mOfst) == 1)
                    continue;

                // In state 2, this cell's grid position holds the target cell's index instead, and
                // the monster is placed here.
                if (this.getKind(mOfst) == 2)
                {
                    this.grid[this.cellData[10 * i] * this.mapHeight * this.mapDepth + this.cellData[10 * i + 1]
                            * this.mapDepth + this.cellData[10 * i + 2]] = (byte)targetCell;

                    if (monsterKind != -1)
                    {
                        this.actors[1].setPosition(this.cellData[10 * i], this.cellData[10 * i + 1], this.cellData[10 * i
                                + 2], firstMonsterIdx - 1);
                        this.actors[1].kind[firstMonsterIdx - 1] = 4;
                        this.actors[1].setFacing(this.objectData[this.objectOffsets[(this.cellData[i * 10 + 9] & 0xff) * 256
                                + (this.cellData[i * 10 + 8] & 0xff)] + 17], firstMonsterIdx - 1);
                        this.actors[1].syncSprite(firstMonsterIdx - 1);
                        this.actors[1].action[firstMonsterIdx - 1] = 0;
                    }

                    continue;
                }
            }

            // otherwise the cell is placed like a plain one
            if (this.cellData[10 * i] != -1)
            {
                this.grid[this.cellData[10 * i] * this.mapHeight * this.mapDepth + this.cellData[10 * i + 1]
                        * this.mapDepth + this.cellData[10 * i + 2]] = (byte)i;
            }
        }

        this.currentMap = nextMap;
        // -120 is 0x88, which is bit 7 set with type 8. The player's marker record therefore reads
        // as an actor cell carrying an object, and its object index bytes stay zero.
        this.cellData[10 * cellCount + 3] = -120;

        if (gateIdx != -1)
        {
            // The gate level comes from bytes 4-5, low byte first. The gate opens when experience
            // is at least 20 times the level, so level 15 needs 300.
            int gateLevel = (this.objectData[gateOfs + 4 + 1] & 0xff) * 256
                    + (this.objectData[gateOfs + 4] & 0xff);

            if (this.experience >= gateLevel * 20)
                this.triggerCell(gateIdx, 0);
        }
    }


    /**
     * Moves monsters off the player's grid cell. For each monster standing on the
     * player's cell whose object is not in state 1, tries the four neighbouring
     * cells and moves it to the first walkable one.
     */
    public void moveMonsters()
    {

        if (this.actors[1] != null)
        {
            for (int i = 0; i < this.actors[1].count; i++)
            {
                int mx = this.actors[1].posX[i];
                byte my = this.actors[1].posY[i];
                int mz = this.actors[1].posZ[i];

                // Only monsters on the player's own cell are moved.
                if (mx != this.actors[0].posX[0] || my != this.actors[0].posY[0] || mz != this.actors[0].posZ[0])
                    continue;

                byte cellIdx = this.grid[mx * this.mapHeight * this.mapDepth + my * this.mapDepth + mz];
                int objOfs = this.objectOffsets[(this.cellData[3 + 10 * cellIdx + 6] & 0xff) * 256
                        + (this.cellData[3 + 10 * cellIdx + 5] & 0xff)];

                if (this.getKind(objOfs) == 1)
                    continue;

                // Neighbours are tried in the order -x, +x, -z, +z. With none walkable the method
                // returns, and any later monsters stay where they are.
                if (this.isWalkable(mx - 1, my, mz))
                    mx--;
                else if (this.isWalkable(mx + 1, my, mz))
                    mx++;
                else if (this.isWalkable(mx, my, mz - 1))
                    mz--;
                else if (this.isWalkable(mx, my, mz + 1))
                    mz++;
                else
                    return;

                this.actors[1].setPosition(mx, my, mz, i);
                // The cell at the new spot is stashed before the monster's cell index is written
                // over it; the old spot is left as it is.
                this.actors[1].stash[i] = this.grid[mx * this.mapHeight * this.mapDepth + my * this.mapDepth + mz];
                this.grid[mx * this.mapHeight * this.mapDepth + my * this.mapDepth + mz] = cellIdx;
            }
        }
    }


    /**
     * Computes the target position of an actor's step and checks it. For the player,
     * a link cell (type 7) at the target is entered.
     * @param actorType Actor's group
     * @param actionType Action to apply
     * @param index Index of the actor inside the group
     * @return -1 if the step is free, 0xffff otherwise
     */
    public int moveActor(int actorType, int actionType, int index)
    {
        int tx = this.actors[actorType].posX[index]; // target x
        byte ty = this.actors[actorType].posY[index]; // target y
        int tz = this.actors[actorType].posZ[index]; // target z
        int tileX = 0;
        int tileZ = 0;
        switch (actionType) // 7/8 and 9/10 step along the two axes
        {
        case 10:
            tileX = -1;
            break;
        case 9:
            tileX = 1;
            break;
        case 8:
            tileZ = -1;
            break;
        case 7:
            tileZ = 1;
            break;
        default:
            break;
        }
        switch (this.actors[actorType].getFacing(index)) // turn the step by the actor's facing
        {
        // With facing 0, action 7 goes to z - 1 and action 9 to x + 1. With facing 1, action 9
        // goes to z + 1 and action 7 to x + 1.
        case 0:
            tz -= tileZ;
            tx += tileX;
            break;
        case 1:
            tz += tileX;
            tx += tileZ;
            break;
        case 2:
            tz += tileZ;
            tx -= tileX;
            break;
        case 3:
            tz -= tileX;
            tx -= tileZ;
            break;
        default:
            break;
        }
        int result = -1;

        // A blocked step only sets the result; the link check below still runs.
        if (!this.isWalkable(tx, ty, tz))
            result = 0xffff;

        // An actor already stepping into the target blocks the step outright, before any link is
        // entered.
        if (this.findActorAt(tx, ty, tz) != -1) // another actor is moving into this cell
            return 0xffff;

        // kind -1 marks the player, as set in loadLevel. A link cell here is entered even when the
        // target was not walkable. isCellFree also ends up here, so merely testing a step can
        // already move the player to another place or level.
        if (this.actors[actorType].kind[index] == -1 && this.isInBounds(tx, ty, tz) && // the player steps onto
                this.grid[tx * this.mapHeight * this.mapDepth + ty * this.mapDepth + tz] != -1) // an existing cell
            switch (this.cellData[10 * this.grid[tx * this.mapHeight * this.mapDepth + ty * this.mapDepth + tz] + 3] // cell type
                    & 0x7f)
            {
            case 7: // link cell
                int cell = (this.cellData[3 + 10 * this.grid[tx * this.mapHeight * this.mapDepth + ty * this.mapDepth
                        + tz] + 6] & 0xff) * 256
                        + (this.cellData[3 + 10 * this.grid[tx * this.mapHeight * this.mapDepth + ty * this.mapDepth
                                + tz] + 5] & 0xff);
                int ofst = this.objectOffsets[cell];
                // Links with tile value 28 or 29 in state 1 play sound 8 and block; any other link
                // in state 1 is ignored.
                if ((this.cellData[10 * this.grid[tx * this.mapHeight * this.mapDepth + ty * this.mapDepth + tz] + 4] == 28
                        || this.cellData[10
                                * this.grid[tx * this.mapHeight * this.mapDepth + ty * this.mapDepth + tz] + 4] == 29)
                        && this.getKind(ofst) == 1)
                {
                    this.game.playSound(8);
                    result = 0xffff;
                    break;
                }
                if (this.getKind(ofst) == 1)
                {
                    break;
                }
                // enterTile may load another level, so grid, cellData and objectOffsets can differ
                // after this call.
                this.enterTile(ofst);
                break;
            default:
                break;
            }

        return result;
    }


    /**
     * Checks whether the given coordinates lie within the grid bounds.
     * @param x X coordinate
     * @param y Y coordinate
     * @param z Z coordinate
     * @return {@code true} the given coordinates are in the map grid, {@code false} otherwise
     */
    public boolean isInBounds(int x, int y, int z) {
        if (x >= 0 && x <= this.mapWidth - 1 && y >= 0 && y <= this.mapHeight - 1 && z >= 0 && z <= this.mapDepth - 1)
            return true;
        return false;

    }


    /**
     * Determines if a cell is walkable: an occupied cell must hold an open object
     * (state 1) that is neither the player's cell nor a 28/29 link, and the cell
     * below must exist and not be an open object.
     * @param x X coordinate
     * @param y Y coordinate
     * @param z Z coordinate
     * @return {@code true} if the cell can be walked, {@code false} otherwise
     */
    public boolean isWalkable(int x, int y, int z)
    {
        int mdz = this.mapHeight * this.mapDepth;

        // y 0 is never walkable, since there is no layer below it to stand on.
        if (!this.isInBounds(x, y, z) || y == 0)
            return false;

        // Check the cell in the given position, if any
        if (this.grid[x * mdz + y * this.mapDepth + z] != -1)
        {
            // An occupied position passes only when its cell carries an object in state 1, the
            // player does not stand there, and the cell is not a link with tile 28 or 29.
            if ((this.cellData[10 * this.grid[x * mdz + y * this.mapDepth + z] + 3] & 0x80) == 0
                    || (this.actors[0].posX[0] == x && this.actors[0].posY[0] == y && this.actors[0].posZ[0] == z)
                    || this.getKind(this.objectOffsets[(this.cellData[3 + 10 * this.grid[x * mdz + y * this.mapDepth + z] + 6] & 0xff)
                            * 256 + (this.cellData[3 + 10 * this.grid[x * mdz + y * this.mapDepth + z] + 5] & 0xff)]) != 1
                    || ((this.cellData[10 * this.grid[x * mdz + y * this.mapDepth + z] + 3] & 0x7f) == 7
                            && (this.cellData[10 * this.grid[x * mdz + y * this.mapDepth + z] + 4] == 28
                                    || this.cellData[10 * this.grid[x * mdz + y * this.mapDepth + z] + 4] == 29)
                            && this.getKind(this.objectOffsets[(this.cellData[3 + 10 * this.grid[x * mdz + y * this.mapDepth + z] + 6]
                                    & 0xff) * 256
                                    + (this.cellData[3 + 10 * this.grid[x * mdz + y * this.mapDepth + z] + 5]
                                            & 0xff)]) == 1))
                return false;
        }

        // The position below must hold a cell, and that cell must not carry an object in state 1.
        if (this.grid[x * mdz + (y - 1) * this.mapDepth + z] == -1)
            return false;

        return (this.cellData[10 * this.grid[x * mdz + (y - 1) * this.mapDepth + z] + 3] & 0x80) == 0 || this.getKind(this.objectOffsets[
                (this.cellData[3 + 10 * this.grid[x * mdz + (y - 1) * this.mapDepth + z] + 6] & 0xff) * 256
                        + (this.cellData[3 + 10 * this.grid[x * mdz + (y - 1) * this.mapDepth + z]
                                + 5]
                                & 0xff)]) != 1;
    }


    /**
     * Tests whether an action moves to a free position (using {@code moveActor}
     * return code is -1 when allowed).
     * @param actorType Actor's group
     * @param actionType Action to apply
     * @param index Index of the actor inside the group
     * @return    {@code true} if moveActor returned -1 (free), {@code false} otherwise
     */
    public boolean isCellFree(int actorType, int actionType, int index)
    {
        return this.moveActor(actorType, actionType, index) == -1;
    }


    /**
     * Finds the actor moving into a grid position, accounting for each actor's current
     * action offset (animation movement).
     * @param x X coordinate
     * @param y Y coordinate
     * @param z Z coordinate
     * @return Encoded index (actorType<<8 | index), or -1
     */
    public int findActorAt(int x, int y, int z)
    {
        int px; // position x
        byte py; // position y
        int pz; // position z
        int tx;
        int tz;

        for (int i = 0; i < this.actors.length; i++) // loop through every actor group
        {
            if (this.actors[i] != null)
            {
                for (int j = 0; j < this.actors[i].count; j++) // loop through actors in the group
                {
                    px = this.actors[i].posX[j]; // get the position
                    py = this.actors[i].posY[j];
                    pz = this.actors[i].posZ[j];
                    tx = 0;
                    tz = 0;
                    // Only actors in a step action (7-10) count, and only at the cell they are
                    // stepping into. An actor standing still is never found.
                    switch (this.actors[i].action[j])
                    {
                    case 7:
                        tz = 1;
                        break;
                    case 8:
                        tz = -1;
                        break;
                    case 9:
                        tx = 1;
                        break;
                    case 10:
                        tx = -1;
                        break;
                    default:
                        continue;
                    }

                    // Same facing rules as moveActor, so both agree on which cell a step enters.
                    switch (this.actors[i].getFacing(j))
                    {
                    case 0:
                        pz -= tz;
                        px += tx;
                        break;
                    case 1:
                        pz += tx;
                        px += tz;
                        break;
                    case 2:
                        pz += tz;
                        px -= tx;
                        break;
                    case 3:
                        pz -= tx;
                        px -= tz;
                        break;
                    default:
                        break;
                    }

                    // Group in the high byte, slot in the low byte: group 1, slot 2 gives 258.
                    if (x == px && y == py && z == pz)
                        return i << 8 | j;
                }
            }
        }

        return -1;
    }


    /**
     * Switches the state of an object between 0 and 1, moving a monster that
     * belongs to it out of the way when needed.
     * @param objectOffset Object's index to change
     * @param mode         {@code true} for state 0, {@code false} for state 1
     * @return {@code true} if a monster was handled, {@code false} otherwise
     */
    public boolean setObjectMode(int objectOffset, boolean mode)
    {
        boolean found = false;

        if (this.actors[1] != null)
        {
            for (int i = 0; i < this.actors[1].count; i++)
            {
                // First pass: inactive monsters whose cell carries this object. Slots with a posX
                // of -1 are skipped.
                if (this.actors[1].action[i] != -1 || this.actors[1].posX[i] == -1)
                    continue;

                byte x = this.actors[1].posX[i];
                byte y = this.actors[1].posY[i];
                byte z = this.actors[1].posZ[i];
                byte cellIdx = this.grid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z];
                // objectOffset is compared as an object index, not as a byte offset.
                int objIdx = (this.cellData[3 + 10 * cellIdx + 6] & 0xff) * 256
                        + (this.cellData[3 + 10 * cellIdx + 5] & 0xff);

                if (objIdx != objectOffset)
                    continue;

                if (mode)
                {
                    // If an actor is stepping into the monster's cell, the monster first moves to
                    // a free neighbour, swapping grid entries with its stash. With no free
                    // neighbour the first pass ends without a change, and the second pass runs.
                    if (this.findActorAt(x, y, z) != -1)
                    {
                        int nx = 0;
                        int nz = 0;

                        if (this.isWalkable(x - 1, y, z) && this.findActorAt(x - 1, y, z) == -1)
                            nx = -1;
                        else if (this.isWalkable(x + 1, y, z) && this.findActorAt(x + 1, y, z) == -1)
                            nx = 1;
                        else if (this.isWalkable(x, y, z - 1) && this.findActorAt(x, y, z - 1) == -1)
                            nz = -1;
                        else if (this.isWalkable(x, y, z + 1) && this.findActorAt(x, y, z + 1) == -1)
                            nz = 1;
                        else
                            break;

                        byte tmp = this.grid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z];
                        this.grid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] = this.actors[1].stash[i];
                        this.actors[1].stash[i] = this.grid[(x + nx) * this.mapHeight * this.mapDepth + y * this.mapDepth
                                + z + nz];
                        this.actors[1].setPosition(x + nx, y, z + nz, i);
                        this.grid[(x + nx) * this.mapHeight * this.mapDepth + y * this.mapDepth + z + nz] = tmp;
                    }

                    this.actors[1].action[i] = 0;
                    this.setKind(this.objectOffsets[objIdx], 0);
                }
                else
                {
                    this.actors[1].action[i] = -1;
                    this.setKind(this.objectOffsets[objIdx], 1);
                }

                found = true;
                break;
            }
        }

        if (found)
            return true;

        // Second pass: an actor whose stashed cell carries the object. An inactive monster on that
        // actor's position is moved off, takes the stash into the grid and is activated. Only the
        // first matching monster is tried.
        for (int i = 0; i < this.actors.length; i++)
        {
            if (this.actors[i] != null)
            {
                search:
                for (int j = 0; j < this.actors[i].count; j++)
                {
                    byte ref = this.actors[i].stash[j];

                    if (ref != -1 && ((this.cellData[10 * ref + 9] & 0xff) * 256
                            + (this.cellData[10 * ref + 8] & 0xff)) == objectOffset)
                    {
                        for (int k = 0; k < this.actors[1].count; k++)
                        {
                            int px = this.actors[1].posX[k];
                            byte py = this.actors[1].posY[k];
                            int pz = this.actors[1].posZ[k];

                            if (this.actors[1].action[k] == -1 && px == this.actors[i].posX[j]
                                    && py == this.actors[i].posY[j] && pz == this.actors[i].posZ[j] && mode)
                            {
                                move:
                                {
                                    if (this.isWalkable(px - 1, py, pz) && this.findActorAt(px - 1, py, pz) == -1)
                                        px--;
                                    else if (this.isWalkable(px + 1, py, pz) && this.findActorAt(px + 1, py, pz) == -1)
                                        px++;
                                    else if (this.isWalkable(px, py, pz - 1) && this.findActorAt(px, py, pz - 1) == -1)
                                        pz--;
                                    else if (this.isWalkable(px, py, pz + 1) && this.findActorAt(px, py, pz + 1) == -1)
                                        pz++;
                                    else
                                        break move;

                                    this.actors[1].stash[k] = this.grid[px * this.mapHeight * this.mapDepth + py * this.mapDepth + pz];
                                    this.actors[1].setPosition(px, py, pz, k);
                                    this.grid[px * this.mapHeight * this.mapDepth + py * this.mapDepth + pz] = this.actors[i].stash[j];
                                    this.actors[1].action[k] = 0;
                                    this.actors[i].stash[j] = -1;
                                    this.setKind(this.objectOffsets[objectOffset], 0);
                                    found = true;
                                }

                                if (found)
                                    break search;

                                break;
                            }
                        }
                    }
                }
            }

            if (found)
                break;
        }

        // With no monster involved, the object's state is set directly.
        if (!found)
        {
            if (mode)
                this.setKind(this.objectOffsets[objectOffset], 0);
            else
                this.setKind(this.objectOffsets[objectOffset], 1);
        }

        return found;
    }


    /**
     * Triggers the cell at a grid position.
     * @param x X coordinate
     * @param y Y coordinate
     * @param z Z coordinate
     * @return result of {@link #triggerCell(int, int)}
     */
    public int interactCell(int x, int y, int z)
    {
        // The position must hold a cell, since the grid value is used as a cell index.
        return this.triggerCell(
                this.grid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z], 0);
    }


    /**
     * Activates every object linked to the cell. Objects with an effect are handled
     * by {@code applyCellEffect}, the others switch state. Collected effect flags
     * are passed to the game.
     * @param actionCell Cell to trigger
     * @param actionType 0 switches state 1 to 0, 1 switches 0 to 1, 2 toggles
     * @return A number stating the result of the trigger
     * <p>
     * 1 - the last plain object changed state
     * </p>
     * <p>
     * 0 - the last plain object kept its state
     * </p>
     * <p>
     * -1 - no plain object was switched
     * </p>
     */
    public int triggerCell(int actionCell, int actionType)
    {
        int objectOffset;
        byte linkCount;
        short listIndex = this.cellLinkIndex[actionCell];
        int result = -1;
        int soundFlags = 0;// collected effect flags

        if (listIndex != -1)// if there is a link list for the cell
        {
            // linkPool at listOffset holds the entry count.
            int listOffset = this.poolIndex[listIndex] & 0xff;// position of the link list
            linkCount = this.linkPool[listOffset];
            for (byte i = 0; i < linkCount; i++)// loop through the linked objects
            {
                // Entry i starts at listOffset + 2i + 1, low byte first.
                objectOffset = (this.linkPool[listOffset + i * 2 + 2] & 0xff) * 256
                        + (this.linkPool[listOffset + i * 2 + 1] & 0xff);
                if ((this.objectData[this.objectOffsets[objectOffset] + 2]
                        & 0x80) != 0) {// object with an effect
                    // An effect object whose type has no effect returns -1; it then falls through
                    // and is switched like a plain object. applyCellEffect triggers the object's
                    // own cell, so effects can chain.
                    int id = this.applyCellEffect(objectOffset, actionType);
                    if(id != -1){
                        soundFlags |= id;
                        continue;
                    }

                }
                switch (actionType)
                {
                case 0:// switch from state 1 to 0
                    if (this.getKind(this.objectOffsets[objectOffset]) == 1)
                    {
                        if (this.getType(this.objectOffsets[objectOffset]) == 7)
                            soundFlags |= 0x10;
                        // Type 8 objects go through setObjectMode, so a monster tied to them moves
                        // or changes activity as well.
                        if (this.getType(this.objectOffsets[objectOffset]) == 8)
                            this.setObjectMode(objectOffset, true);
                        else
                            this.setKind(this.objectOffsets[objectOffset], 0);
                        result = 1;
                    } else
                        result = 0;
                    break;
                case 1: // switch from state 0 to 1
                    if (this.getKind(this.objectOffsets[objectOffset]) != 1) {
                        if (this.getType(this.objectOffsets[objectOffset]) == 8)
                            this.setObjectMode(objectOffset, false);
                        else
                            this.setKind(this.objectOffsets[objectOffset], 1);
                        result = 1;
                    } else
                        result = 0;
                    break;
                // Toggle always reports 1.
                case 2:// toggle

                    if (this.getKind(this.objectOffsets[objectOffset]) == 1) {
                        if (this.getType(this.objectOffsets[objectOffset]) == 7)
                            soundFlags |= 0x10;
                        if (this.getType(this.objectOffsets[objectOffset]) == 8)
                            this.setObjectMode(objectOffset, true);
                        else
                            this.setKind(this.objectOffsets[objectOffset], 0);

                    } else if (this.getType(this.objectOffsets[objectOffset]) == 8)
                        this.setObjectMode(objectOffset, false);
                    else
                        this.setKind(this.objectOffsets[objectOffset], 1);
                    result = 1;
                    break;
                default:
                    break;
                }
            }
        }
        // Flags from all linked objects are combined and played once.
        if (soundFlags != 0)
            this.game.playSound(soundFlags);
        return result;
    }


    /**
     * Applies the effect of an object (screen, link, pickup or counter) and then
     * triggers the cell that carries the object.
     * @param objectOffset Index of the object
     * @param actionType   Code of the triggering action
     * @return Effect flags
     * <p>
     * 2 - modifies player's status
     * </p>
     * <p>
     * a single bit for a type 2 counter
     * </p>
     * <p>
     * 0 - no flags
     * </p>
     * <p>
     * -1 - the object has no effect
     * </p>
     */
    public int applyCellEffect(int objectOffset, int actionType) {
        int state = 0;
        int offset = this.objectOffsets[objectOffset];
        // Type 2 stores bytes 3-4, low byte first, in pendingValue before going to screen 0.
        switch (this.getType(offset)) {
            case 2:
                this.pendingValue = (this.objectData[offset + 3] & 0xff) + 256 * (this.objectData[offset + 4] & 0xff);
                this.game.setScreen(0);
                break;
            case 7:
                this.enterTile(offset);
                break;
            // Type 9 adds signed bytes to the player: byte 7 to health, and bytes 6, 5, 4 and 3 to
            // the player's bytes 9, 8, 7 and 6, each kept within 0-100. Byte 8 is added to
            // experience.
            case 9:
                state = 2;
                this.actors[0].adjustHealth(0, this.objectData[offset + 7]);
                this.adjustClamped(this.playerOffset + 9, this.objectData[offset + 6], 0, 100);
                this.adjustClamped(this.playerOffset + 8, this.objectData[offset + 5], 0, 100);
                this.adjustClamped(this.playerOffset + 7, this.objectData[offset + 4], 0, 100);
                this.adjustClamped(this.playerOffset + 6, this.objectData[offset + 3], 0, 100);
                if (0 > this.experience + this.objectData[offset + 8])// experience never drops below zero
                    this.experience = 0;
                else
                    this.experience += this.objectData[offset + 8];
                break;
            case 12:
            {
                byte counterType = this.objectData[offset + 3];
                // The counter is bytes 4-5, low byte first.
                int counter = (this.objectData[offset + 4 + 1] & 0xff) << 8 | this.objectData[offset + 4] & 0xff;
                switch (counterType) {
                    case 2:
                        // A type 2 counter reports a single bit: counter 3 gives 8.
                        state = 1 << counter;
                        break;
                    case 3:
                        // count down; the cell is only triggered once the counter reaches zero
                        if (counter != 0) {
                            // Counter 3 needs three triggers. The first two return 0; the third
                            // reaches zero and goes on. From then on, every trigger goes on.
                            counter--;
                            this.objectData[offset + 4] = (byte)(counter & 0xff);
                            this.objectData[offset + 4 + 1] = (byte)(counter >> 8);
                            if (counter != 0)
                                return 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                // -1 makes triggerCell switch the object like a plain one.
                return -1;
        }
        // Triggers only the first cell that carries this object, with action 0.
        for (int i = 0; i < this.cellCount; i++) {
            if (((this.cellData[10 * i + 9] & 0xff) * 256 + (this.cellData[10 * i + 8] & 0xff)) == objectOffset) {
                this.triggerCell(i, 0);
                break;
            }
        }
        return state;
    }


    /**
     * Moves the player to the target of a link object. Loads another level if needed
     * and places the player at the target map location; target map 255 ends the game.
     * @param offset offset of the link object
     */
    public void enterTile(int offset)
    {
        int oldMap = 0;
        int newMap = 0;
        int pos = 0;
        int x = 0;
        int y = 0; // y coordinate of the new position
        int z = 0;
        try
        {
            // Byte 3 is the target map; bytes 4-5 are the target position, low byte first.
            newMap = this.objectData[offset + 3] & 0xff;
            pos = (this.objectData[offset + 5] & 0xff) * 256 + (this.objectData[offset + 4] & 0xff);

            // Map 255 ends the game. Outside special mode, the score is encoded, the names are
            // saved to record 1 and record 2 is cleared.
            if (newMap == 255)
            {
                if (!this.specialMode)
                {
                    this.game.profile[1] = IsoRPG.encodeScore(this.game.profile[0], this.experience);
                    this.saveNames(1);
                    this.clearSave(2);
                }

                this.pendingValue = 17;
                this.game.setScreen(4);
                return;
            }

            // keep the current level to decide how the camera follows
            oldMap = this.currentMap;

            // The message is painted synchronously before the level is read, so it shows during
            // the load. Within the same level, the grid entry the player covered is restored from
            // the stash instead.
            if (newMap != this.currentMap)
            {
                this.game.loadingState = 2;
                this.message = IsoRPG.getString(49);
                this.game.canvas.repaint();
                this.game.canvas.serviceRepaints();
                // Keeps loadLevel from moving the player to a type 8 start cell, because the
                // player is placed below.
                this.initialPlacement = false;
                this.loadLevel(newMap);
                this.animFrame = (this.animFrame + 1) % 3;
            }
            else
                this.grid[this.actors[0].posX[0] * this.mapHeight * this.mapDepth
                        + this.actors[0].posY[0] * this.mapDepth + this.actors[0].posZ[0]] =
                        this.actors[0].stash[0];

            // pos packs x, y - 1 and z like a grid index. With height 4 and depth 5, pos 47 gives
            // x 2, y 2, z 2. The + 1 puts the player one layer above the stored cell.
            x = pos / this.mapHeight / this.mapDepth;
            y = (pos - x * this.mapHeight * this.mapDepth) / this.mapDepth + 1;
            z = pos % this.mapDepth;
            this.actors[0].setPosition(x, y, z, 0);

            if (newMap != oldMap) // a new level snaps the camera, the same level lets it glide
                this.updateCamera(0);
            else
                this.updateCamera(1);

            // Monsters are pushed off the new spot before the player stashes the cell there and
            // writes the marker.
            this.moveMonsters();
            this.actors[0].stash[0] =
                    this.grid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z];
            // mark the cell in which the player is standing
            this.grid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] =
                    (byte)(this.cellData.length / 10 - 1);
            this.game.loadingState = 1;
        }
        catch (IOException e)
        {
            // ignore
        }
    }


    /**
     * Adds a value to a byte of the object data, keeping the result within a range.
     * @param offset offset into the object data
     * @param value positive or negative to be added to the target value
     * @param lowerLimit lower border where the value cannot go
     * @param higherLimit higher border where the value cannot go
     */
    public void adjustClamped(int offset, int value, int lowerLimit, int higherLimit)
    {
        // Byte values are widened to int before the comparison, so 95 + 10 with a limit of 100
        // stores 100 instead of wrapping. Both limits must fit in a byte.
        if (objectData[offset] + value > higherLimit)
            objectData[offset] = (byte)higherLimit;
        else if (objectData[offset] + value < lowerLimit)
            objectData[offset] = (byte)lowerLimit;
        else
            objectData[offset] += value;
    }


    /**
     * Advances the moving object at the given cell. On a new start it aims at the
     * player; it then moves on until it hits an actor, a blocking cell or the map edge.
     * @param x X position of the object
     * @param y Y position of the object
     * @param z Z position of the object
     */
    private void stepMonster(int x, int y, int z)
    {
        int nx = 0;
        int nz = 0;
        byte dxn = 0;// direction step along x
        byte dzn = 0;// direction step along z
        byte tx;
        byte tz;
        // Record of a moving object. Bytes 3 and 5 are the x and z steps, bytes 4 and 6 the
        // progress along x and z, byte 9 the restart flag, and byte 10 the swap flag used by
        // drawScene.
        short ofst = this.objectOffsets[(this.cellData[3
                + 10 * this.grid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] + 6]
                & 0xff) * 256 + (this.cellData[3
                + 10 * this.grid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] + 5] & 0xff)];

        dxn = this.objectData[ofst + 3];
        dzn = this.objectData[ofst + 5];

        tx = this.objectData[ofst + 4];
        tz = this.objectData[ofst + 6];

        if (this.objectData[ofst + 9] != 0)
        { // a new start: aim at the player
            dxn = dzn = 0;
            nx = x - this.actors[0].posX[0];
            nz = z - this.actors[0].posZ[0];

            // Steps are always 5 on x and 2 on z, with signs. Equal signs move along x and
            // opposite signs along z. The second assignment in each branch wins, so the object
            // moves along the axis with the larger distance to the player, and ties go to z.
            if ((nx < 0 ? -nx : nx) > (nz < 0 ? -nz : nz)) // the x distance wins
            {
                if (nz < 0)
                {
                    dzn = 2;
                    dxn = -5;
                } else if (nz > 0)
                {
                    dzn = -2;
                    dxn = 5;
                }
                if (nx < 0)
                {
                    dxn = 5;
                    dzn = 2;
                } else if (nx > 0)
                {
                    dxn = -5;
                    dzn = -2;
                }
            } else {
                if (nx < 0)
                {
                    dxn = 5;
                    dzn = 2;
                } else if (nx > 0)
                {
                    dxn = -5;
                    dzn = -2;
                }
                if (nz < 0)
                {
                    dzn = 2;
                    dxn = -5;
                } else if (nz > 0)
                {
                    dzn = -2;
                    dxn = 5;
                }
            }

            this.objectData[ofst + 3] = dxn;
            this.objectData[ofst + 5] = dzn;
            this.objectData[ofst + 9] = 0;
            // Progress starts one step back, so the first step lands on 0. That counts as a border
            // with dx and dz of 0, and the object's own type 10 cell lets it pass.
            tx = (byte)-dxn;
            tz = (byte)-dzn;
            this.game.playSound(4);
        }

        nx = nz = 1;

        // With steps of 5 and 2, both progress values reach a border together every fourth step:
        // 20 on x, 8 on z.
        if ((tx + dxn) % 20 == 0 || (tz + dzn) % 8 == 0)
        { // the object reaches the border of a cell
            byte dx;// direction x
            byte dz;// direction z
            dz = dx = 0;

            // dx and dz count whole cells from the object's own cell, since progress is not reset
            // while it moves. An x progress of 40 means two cells along x.
            if ((dxn < 0 ? -1 : dxn > 0 ? 1 : 0) == (dzn < 0 ? -1 : dzn > 0 ? 1 : 0))
                dx = (byte)((tx + dxn) / 20);
            else
                dz = (byte)((tz + dzn) / 8);

            if (this.isInBounds(x + dx, y, z + dz))
            {
                int actorIdx = this.findActorAt(x + dx, y, z + dz); // an actor moving into the next cell
                if (actorIdx != -1)
                {
                    // An actor stepping into the next cell is hit, and the object stops.
                    this.killActor(actorIdx >> 8, actorIdx & 0xff);
                    nx = 0;
                } else if (this.grid[(x + dx) * this.mapHeight * this.mapDepth + y * this.mapDepth
                        + z + dz] != -1) // there is a cell
                {
                    if ((this.cellData[10 * this.grid[(x + dx) * this.mapHeight * this.mapDepth
                            + y * this.mapDepth + z + dz] + 3] & 0x80) != 0) // and it holds an object
                        switch (this.cellData[10 * this.grid[(x + dx) * this.mapHeight * this.mapDepth
                                + y * this.mapDepth + z + dz] + 3] & 0x7F)
                        { // cell type

                        case 8:// actor cell

                            this.triggerActorsAt(x + dx, y, z + dz);
                            nx = 0;
                            break;
                        case 10:
                            break;

                        default:

                            int nextOfst = this.objectOffsets[(this.cellData[3
                                    + 10 * this.grid[(x + dx) * this.mapHeight * this.mapDepth + y * this.mapDepth
                                            + z + dz]
                                    + 6] & 0xff) * 256 + (this.cellData[3
                                            + 10 * this.grid[(x + dx) * this.mapHeight * this.mapDepth
                                                    + y * this.mapDepth + z + dz]
                                            + 5] & 0xff)];

                            if (this.getKind(nextOfst) != 1)// a closed object blocks
                                nx = 0;
                            break;
                        }
                    else// a plain cell blocks
                        nx = 0;
                }
            }
            else// the map edge blocks
                nx = 0;

            // check the cell below the next one
            if (nx != 0 && this.isInBounds(x + dx, y - 1, z + dz))
            {
                int actorIdx = this.findActorAt(x + dx, y - 1, z + dz);

                if (actorIdx != -1) {
                    this.killActor(actorIdx >> 8, actorIdx & 0xff);
                    nx = 0;
                } else if (this.grid[(x + dx) * this.mapHeight * this.mapDepth
                        + (y - 1) * this.mapDepth + z + dz] != -1) {
                    if ((this.cellData[10 * this.grid[(x + dx) * this.mapHeight * this.mapDepth
                            + (y - 1) * this.mapDepth + z + dz] + 3] & 0x80) != 0)
                        if ((this.cellData[10 * this.grid[(x + dx) * this.mapHeight
                                * this.mapDepth + (y - 1) * this.mapDepth
                                + z + dz] + 3] & 0x7F) == 8) {
                            this.triggerActorsAt(x + dx, y - 1, z + dz);
                            nx = 0;
                        }
                }
            }

        }// moving or stopping
        if (nx != 0) {

            this.objectData[ofst + 4] = (byte)(tx + dxn);
            this.objectData[ofst + 6] = (byte)(tz + dzn);
        } else {
            // A stopped object aims at the player again on its next step, and drawScene steps it
            // on every paint.
            this.objectData[ofst + 9] = 1;// stopped: start anew next time
            this.objectData[ofst + 4] = 0;
            this.objectData[ofst + 6] = 0;
        }
    }


    /**
     * Marks an actor as hit; for the player, lowers health and plays effects.
     * @param type Actor type
     * @param index Index of the actor inside the group
     */
    public void killActor(int type, int index)
    {
        this.actors[type].frames[index] = 3;
        if (type == 0) {
            // The player loses 5 health; the sound depends on specialMode and side.
            this.actors[0].adjustHealth(0, -5);
            if (this.specialMode) {
                if (this.actors[0].side == 1)
                    this.game.playSound(512);
                else
                    this.game.playSound(64);
            } else {
                this.game.playSound(128);

                // settings[1] enables a 60 ms vibration outside special mode.
                if (IsoRPG.settings[1])
                    Display.getDisplay(this.game).vibrate(60);
            }
        }
    }


    /**
     * Hits all actors at a specific grid position.
     * @param x X coordinate
     * @param y Y coordinate
     * @param z Z coordinate
     */
    public void triggerActorsAt(int x, int y, int z)
    {
        for (int i = 0; i < this.actors.length; i++)
        {
            if (this.actors[i] != null)
            {
                for (int j = 0; j < this.actors[i].count; j++)
                    if (this.actors[i].posX[j] == x && this.actors[i].posY[j] == y && this.actors[i].posZ[j] == z)
                        this.killActor(i, j);
            }
        }
    }


    /**
     * Renders the ground cells (types 0, 4 and 10) as sprites at isometric pixel positions.
     * Skips objects in state 1.
     * @param graphics Java Graphics object
     */
    public void drawCells(Graphics graphics)
    {
        int value;
        int objectOffset;

        // Ground pass, drawn before drawScene, layer by layer from y 0 upward.
        for (int y = 0; y < this.mapHeight; y++)
        {
            for (int x = 0; x < this.mapWidth; x++)
            {
                for (int z = 0; z < this.mapDepth; z++)
                {
                    if (this.grid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] == -1) // if no cell
                        continue;

                    switch (this.cellData[10 * this.grid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] + 3] & 0x7f)
                    {
                    case 10:
                    case 4:
                        objectOffset = (this.cellData[3 + 10
                                * this.grid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] + 6] & 0xff) * 256
                                + (this.cellData[3 + 10
                                        * this.grid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z]
                                        + 5] & 0xff);

                        // Types 10 and 4 with an object in state 1 are skipped; otherwise they
                        // fall through to the type 0 drawing.
                        if (this.getKind(this.objectOffsets[objectOffset]) == 1)
                            break;  // -> not drawn

                    case 0:
                        value = this.cellData[10 * this.grid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] + 4] - 2;

                        // Isometric position: x is (x - z) * tileWidth / 2, and y is (x + z) *
                        // tileHalfHeight / 2 minus y * (tileHeight - tileHalfHeight). With
                        // tileWidth 32, tileHeight 32 and tileHalfHeight 16, cell (2, 1, 1) lands
                        // 16 right and 8 down of the origin before the camera offset.
                        this.drawSprite(graphics, 0, value,
                                (x - z) * (this.tileWidth >> 1) + this.originX + this.cameraX,
                                (x + z) * (this.tileHalfHeight >> 1) - y * (this.tileHeight - this.tileHalfHeight)
                                        + this.originY + this.cameraY);
                        break;
                    default:
                        continue;
                    }
                }
            }
        }
    }


    /**
     * Draws a single cell conditionally. Handles the various cell types
     * (plain, door, link, actor, moving object). Positions sprites using isometric
     * projection with camera offsets.
     * @param graphics Java Graphics object
     * @param x X coordinate
     * @param y Y coordinate
     * @param z Z coordinate
     */
    private void drawCell(Graphics graphics, int x, int y, int z)
    {
        int value;
        int ofst;
        boolean walkable;

        if (this.grid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] == -1)
            return;

        // walkable stays true unless the cell's object is in state 1. Cells without an object keep
        // it true, with ofst 0.
        walkable = true;
        ofst = 0;

        // Check if the cell holds an object
        if ((this.cellData[10 * this.grid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] + 3] & 0x80) != 0)
        {
            ofst = this.objectOffsets[(this.cellData[3 + 10 * this.grid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] + 6]
                    & 0xff) * 256
                    + (this.cellData[3 + 10 * this.grid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] + 5]
                            & 0xff)];

            if (this.getKind(ofst) == 1) // object in state 1
                walkable = false;
        }

        switch (this.cellData[10 * this.grid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z]
                + 3] & 0x7f) // cell type
        {
        case 1:
        case 2:
        case 5:
        case 6:
        case 9:
            if (!walkable)
                break;

            value = this.cellData[10 * this.grid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z]
                    + 4] - 2;

            this.drawSprite(graphics, 0, value,
                    (x - z) * (this.tileWidth >> 1) + this.originX + this.cameraX,
                    (x + z) * (this.tileHalfHeight >> 1) - y * (this.tileHeight - this.tileHalfHeight) + this
                            .originY + this.cameraY);
            break;
        case 3:// doors

            if (!walkable)
                break;

            value = this.cellData[10 * this.grid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z]
                    + 4] - 2;

            // Door frames 15 and 16 swap when byte 4 is nonzero and byte 3 is not 1, or when byte
            // 4 is zero and byte 3 is 1.
            if (value == 15)
                if (this.objectData[ofst + 4] != 0) {
                    if (this.objectData[ofst + 3] != 1)
                        value = 16;
                } else if (this.objectData[ofst + 3] == 1)
                    value = 16;
                else
                    ;
            else if (value == 16) // swap between the two door frames
                if (this.objectData[ofst + 4] != 0) {
                    if (this.objectData[ofst + 3] != 1)
                        value = 15;
                } else if (this.objectData[ofst + 3] == 1)
                    value = 15;

            this.drawSprite(graphics, 0, value,
                    (x - z) * (this.tileWidth >> 1) + this.originX + this.cameraX,
                    (x + z) * (this.tileHalfHeight >> 1) - y * (this.tileHeight - this.tileHalfHeight) + this
                            .originY + this.cameraY);
            break;
        case 7:// link cells
            value = -1;

            // Tile values past the sheet's frame count draw nothing.
            if (this.cellData[10 * this.grid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z]
                    + 4] - 2 < this.tileSheet.getFrameCount())
            {
                // tiles 28 and 29 are drawn from the marker sprite
                if (this.cellData[10
                        * this.grid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z]
                        + 4] == 28
                        || this.cellData[10
                                * this.grid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z]
                                + 4] == 29) {
                    if (this.cellData[10 * this.grid[x * this.mapHeight * this.mapDepth + y * this.mapDepth
                            + z] + 4] == 28)
                        value = 0;
                    else
                        value = 1;
                    if (!walkable) // state 1 uses the second pair of frames
                        value += 2;
                }

                if (value == -1) {
                    if (walkable)
                        this.drawSprite(graphics, 0, this.cellData[10
                                * this.grid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z]
                                + 4] - 2,
                                (x - z) * (this.tileWidth >> 1) + this.originX + this.cameraX,
                                (x + z) * (this.tileHalfHeight >> 1)
                                        - y * (this.tileHeight - this.tileHalfHeight)
                                        + this.originY + this.cameraY);
                    break;
                }

                // Raised by half the marker width.
                this.markerSprite.draw(graphics, 0, value,
                        (x - z) * (this.tileWidth >> 1) + this.originX + this.cameraX,
                        (x + z) * (this.tileHalfHeight >> 1) - y * (this.tileHeight - this.tileHalfHeight)
                                - this.markerSprite.getWidth() / 2
                                + this.originY + this.cameraY);
            }
            break;
        case 8:// actor cell
            // The player's marker cell draws the player; any other actor cell draws the monster
            // standing on it.
            if (x == this.actors[0].posX[0] && y == this.actors[0].posY[0] && z == this.actors[0].posZ[0]) {

                this.actors[0].render(graphics, 0);

            } else
                for (int i = 0; i < this.actors[1].count; i++) {
                    if (x == this.actors[1].posX[i] && y == this.actors[1].posY[i]
                            && z == this.actors[1].posZ[i]) {
                        // Active monsters are hidden while their cell's object is in state 1.
                        if (this.actors[1].action[i] != -1)
                        {
                            if (walkable) {
                                this.actors[1].render(graphics, i);
                                break;
                            }
                        } else
                            // inactive monsters blink
                            if ((this.actors[1].frames[i] % 4) != 0) {
                                // Hidden whenever frames is a multiple of 4, so three of every
                                // four values draw.
                                this.actors[1].render(graphics, i);
                                break;
                            }
                    }
                }
            break;
        case 10:
            // The effectSprite frame alternates with tickCount, and the offsets place the sprite
            // by its progress within the cell. The shift binds after the subtraction, so the
            // sprite is centred in the tile.
            if (walkable)
                this.effectSprite.draw(graphics, 0, (int)(this.tickCount % 2),
                        (x - z) * (this.tileWidth >> 1) + this.originX
                                + this.objectData[ofst + 4] % 20
                                + (this.tileWidth - this.effectSprite.getWidth() >> 1) + this.cameraX,
                        (x + z) * (this.tileHalfHeight >> 1) - y * (this.tileHeight - this.tileHalfHeight) + this
                                .originY
                                + this.objectData[ofst + 6] % 8
                                + (this.tileHeight - this.effectSprite.getRows() >> 1) + this.cameraY);
            break;
        default:// not drawn
            break;
        }
    }


    /**
     * Renders the scene: advances the moving objects and moves them in the grid,
     * draws cells and actors in depth order, then moves the objects back.
     * @param	graphics Java Graphics object
     */
    public void drawScene(Graphics graphics)
    {
        byte s, t, ox, oz;
        short ofst;
        int dx, dz;

        // First pass: step each active moving object once, then move its grid entry into the cell
        // it has reached. This way the drawing pass draws it in that cell's depth slot.
        for (int d = 0; d < this.mapDepth; d++)
        {
            for (int w = 0; w < this.mapWidth; w++)
            {
                for (int h = 0; h < this.mapHeight; h++)
                {
                    if (this.grid[w * this.mapHeight * this.mapDepth + h * this.mapDepth + d] == -1)
                        continue;

                    switch (this.cellData[10 * this.grid[w * this.mapHeight * this.mapDepth + h * this.mapDepth + d] + 3] & 0x7f)
                    {
                    case 10:
                        int objectOffset = (this.cellData[3 + 10
                                * this.grid[w * this.mapHeight * this.mapDepth + h * this.mapDepth + d] + 6] & 0xff) * 256
                                + (this.cellData[3 + 10
                                        * this.grid[w * this.mapHeight * this.mapDepth + h * this.mapDepth + d]
                                        + 5] & 0xff);

                        ofst = this.objectOffsets[objectOffset];

                        // A byte 10 of 0 marks an object not yet stepped in this pass. It is set
                        // to -1 after the move, so the object is not stepped again when the loops
                        // reach the cell it was moved into.
                        if (this.getKind(ofst) != 1 && this.objectData[ofst + 10] == 0)
                        {
                            this.stepMonster(w, h, d);

                            // direction and progress decide whether the object leans into x or z
                            s = this.objectData[ofst + 3];
                            t = this.objectData[ofst + 5];
                            ox = this.objectData[ofst + 4];
                            oz = this.objectData[ofst + 6];

                            if ((s < 0 ? -1 : s > 0 ? 1 : 0) == (t < 0 ? -1 : t > 0 ? 1 : 0))
                            {
                                dz = 0;
                                dx = ox / 20;
                            } else {
                                dx = 0;
                                dz = oz / 8;
                            }

                            // temporarily move the object into the cell it is entering, for drawing order
                            byte tmp = this.grid[(w + dx) * this.mapHeight * this.mapDepth + h * this.mapDepth + d + dz];
                            this.grid[(w + dx) * this.mapHeight * this.mapDepth + h * this.mapDepth
                                    + d + dz] =
                                    this.grid[w * this.mapHeight * this.mapDepth + h * this.mapDepth + d];

                            this.grid[w * this.mapHeight * this.mapDepth + h * this.mapDepth + d] = tmp;
                            this.objectData[ofst + 10] = -1;
                        }
                    // Reached by falling through from case 10; it only breaks.
                    default:
                        break;
                    }
                }
            }
        }

        // Draws back to front by diagonals of x + z. A map 8 wide and 6 deep has 13 diagonals,
        // numbered 0 to 12.
        for (int d = 0; d < this.mapWidth + this.mapDepth - 1; d++)
        {
            for (int group = 0; group < this.actors.length; group++)
            {
                if (this.actors[group] != null)
                {
                    for (int a = 0; a < this.actors[group].count; a++)
                    {
                        // Actors with a negative offsetY are drawn before the cells of their
                        // diagonal; the others are drawn after.
                        if (this.actors[group].posX[a] + this.actors[group].posZ[a] == d &&
                                this.actors[group].offsetY[a] < 0)
                            this.drawCell(graphics, this.actors[group].posX[a], this.actors[group].posY[a],
                                    this.actors[group].posZ[a]);
                    }
                }
            }

            for (int z = 0; z < this.mapDepth; z++)
            {
                int a = d - z;
                // Within a diagonal, cells go from low z to high z and bottom to top. Actor cells
                // are left to the actor loops.
                if (a >= 0 && a < this.mapWidth)
                    for (int h = 0; h < this.mapHeight; h++)
                        if (this.grid[a * this.mapHeight * this.mapDepth + h * this.mapDepth + z] != -1 &&
                                (this.cellData[10 * this.grid[a * this.mapHeight * this.mapDepth + h * this.mapDepth + z]
                                        + 3] & 0x7f) != 8)
                            this.drawCell(graphics, a, h, z);
            }

            for (int group = 0; group < this.actors.length; group++)
            {
                if (this.actors[group] != null)
                {
                    for (int a = 0; a < this.actors[group].count; a++)
                    {
                        if (this.actors[group].posX[a] + this.actors[group].posZ[a] == d &&
                                this.actors[group].offsetY[a] >= 0)
                            this.drawCell(graphics, this.actors[group].posX[a], this.actors[group].posY[a],
                                    this.actors[group].posZ[a]);
                    }

                }
            }
        }
        // move the objects back to their own cells
        for (int d = 0; d < this.mapDepth; d++)
        {
            for (int w = 0; w < this.mapWidth; w++)
            {
                for (int h = 0; h < this.mapHeight; h++)
                {
                    if (this.grid[w * this.mapHeight * this.mapDepth + h * this.mapDepth + d] == -1)
                        continue;

                    switch (this.cellData[10 * this.grid[w * this.mapHeight * this.mapDepth + h
                            * this.mapDepth + d] + 3] & 0x7f)
                    {
                    case 10:// moving object
                        int objectOffset = (this.cellData[3 + 10 * this.grid[w * this.mapHeight
                                * this.mapDepth + h * this.mapDepth + d] + 6] & 0xff) * 256
                                + (this.cellData[3
                                        + 10 * this.grid[w * this.mapHeight * this.mapDepth + h * this.mapDepth + d]
                                        + 5] & 0xff);

                        ofst = this.objectOffsets[objectOffset];

                        // Uses the same progress as the first pass, because nothing steps objects
                        // in between. The swap therefore returns the entry to its own cell, and
                        // byte 10 goes back to 0.
                        if (this.getKind(ofst) != 1)
                            if (this.objectData[ofst + 10] == -1) {
                                s = this.objectData[ofst + 3];
                                t = this.objectData[ofst + 5];
                                ox = this.objectData[ofst + 4];
                                oz = this.objectData[ofst + 6];
                                if ((s < 0 ? -1 : s > 0 ? 1 : 0) == (t < 0 ? -1 : t > 0 ? 1 : 0)) {
                                    dz = 0;
                                    dx = ox / 20;
                                } else {
                                    dx = 0;
                                    dz = oz / 8;
                                }

                                byte tmp = this.grid[(w - dx) * this.mapHeight * this.mapDepth + h * this.mapDepth + d - dz];
                                this.grid[(w - dx) * this.mapHeight * this.mapDepth + h * this.mapDepth + d - dz] =
                                        this.grid[w * this.mapHeight * this.mapDepth + h
                                                * this.mapDepth + d];
                                this.grid[w * this.mapHeight * this.mapDepth + h * this.mapDepth + d] = tmp;
                                this.objectData[ofst + 10] = 0;
                            }
                    default:
                        break;
                    }
                }
            }
        }
    }


    /**
     * Renders the top HUD bar composed of tiled segments across the screen width.
     * @param	graphics Java Graphics object
     */
    public void drawHud(Graphics graphics)
    {
        // Eleven segments of the bar sprite across the top, all in frame animFrame.
        for (int i = 0; i < 11; i++)
            this.barSprite.draw(graphics, 0, this.animFrame,
                    this.barSprite.getWidth() * i, 0);

    }


    /**
     * Draws the top and bottom images and the player's health as a bar
     * made of three filled rectangles.
     * @param	graphics Java Graphics object
     */
    public void drawHealthBar(Graphics graphics)
    {
        // The top image is right-aligned to x 128, and the bottom image sits on y 160.
        graphics.drawImage(this.topImage, 128 - this.topImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.bottomImage, 0, 160 - this.bottomImage.getHeight(), Graphics.TOP | Graphics.LEFT);

        byte hp = this.objectData[this.playerOffset + 4];
        byte maxHp = this.objectData[this.playerOffset + 3];

        // Orange health bar edge
        graphics.setColor(0xF7941D);
        // The width scales 105 pixels by health over byte 3, which must not be 0. 50 of 100 gives
        // 52, then 51 and 50 for the inner layers.
        graphics.fillRect(19, 152, 105 * hp / maxHp, 5);
        // Dark red
        graphics.setColor(0x790000);
        graphics.fillRect(19, 152, 105 * hp / maxHp - 1, 4);
        // Red health bar
        graphics.setColor(0xff0000);
        graphics.fillRect(20, 153, 105 * hp / maxHp - 2, 3);
    }


    /**
     * Updates the camera position.
     * @param	mode camera update mode
     * <p>
     * 0 -> snaps the camera to the target
     * </p>
     * <p>
     * 1 -> starts a new path from the current camera position
     * </p>
     * <p>
     * other -> moves the camera along the path towards the target
     * </p>
     */
    public void updateCamera(int mode)
    {
        if (mode == 0) {
            this.cameraX = this.targetX;
            this.cameraY = this.targetY;
        } else if (mode == 1)
            // start a new path from the current camera position
        {
            this.pathStartX = this.cameraX;
            this.pathStartY = this.cameraY;
        } else {
            // walk the line from the path start in 16.16 fixed point; once the current
            // camera point is found, move on by a fifth of the remaining distance
            int step = 0;
            // The walk advances one pixel per step on the major axis and adds step, in 16.16 fixed
            // point, to the minor axis. When the walk passes the current camera point, countdown
            // is set to a fifth of the remaining major distance, and the camera is placed where
            // the countdown runs out. Gliding from 0 toward 100 on x, the camera lands at 21, then
            // 37.
            int accum = 0;
            int count = 0;
            // Starting at -1 keeps countdown from reaching 0 until the camera point is found. If
            // the point is never found, the camera snaps to the target after the loop.
            int countdown = -1;
            int dx = this.targetX - this.pathStartX;// distance
            int dy = this.targetY - this.pathStartY;// distance
            int sx = dx < 0 ? -1 : dx > 0 ? 1 : 0; // direction x
            int sy = dy < 0 ? -1 : dy > 0 ? 1 : 0; // direction y
            int adx = dx < 0 ? -dx : dx; // abs distance x
            int ady = dy < 0 ? -dy : dy; // abs distance y

            if (adx < ady) {
                int end = ady * sy;
                int rise = adx * sx;
                if (end != 0)
                    step = (rise << 16) / ady;

                while (count != end) {
                    int px = this.pathStartX + (accum >> 16);
                    int py = this.pathStartY + count;
                    if (countdown == 0) {
                        this.cameraX = px;
                        this.cameraY = py;
                        return;
                    }

                    countdown--;
                    if (px == this.cameraX && py == this.cameraY) {
                        // With under 5 pixels left this gives 0, so the camera still moves one
                        // point.
                        int rest = (this.targetY - py) / 5;
                        countdown = rest < 0 ? -rest : rest;
                    }

                    count += sy;
                    accum += step;
                }
            } else {
                int end = adx * sx;
                int rise = ady * sy;
                // end is 0 only when start and target are the same point; the loop then does not
                // run and the camera snaps to the target.
                if (end != 0)
                    step = (rise << 16) / adx;

                while (count != end) {
                    int px = this.pathStartX + count;
                    int py = this.pathStartY + (accum >> 16);
                    if (countdown == 0) {
                        this.cameraX = px;
                        this.cameraY = py;
                        return;
                    }

                    countdown--;
                    if (px == this.cameraX && py == this.cameraY) {
                        int rest = (this.targetX - px) / 5;
                        countdown = rest < 0 ? -rest : rest;
                    }

                    count += sx;
                    accum += step;
                }
            }

            this.cameraX = this.targetX;
            this.cameraY = this.targetY;
        }
    }


    /**
     * Main paint function: renders the entire game frame. If not paused, draws
     * the scene and health bar and handles the flash effect. If paused, renders the
     * pause screen with stats, character name and the experience bar.
     * @param	graphics Java Graphics object
     */
    public void paint(Graphics graphics)
    {
        // The camera glides one stage per painted frame.
        this.updateCamera(2);
        graphics.setColor(0);// black color
        graphics.fillRect(0, 0, 128, 160);
        this.drawHud(graphics);

        if (this.paused) {
            this.actors[0].view.draw(graphics, 0, 3, 3, 6);
            graphics.setColor(0xFFFFFF);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.drawString(this.game.profile[2], 39, 43, Graphics.TOP | Graphics.LEFT);

            // Byte 6 draws at most 10 icons, byte 8 at most 6, and rank up to 5.
            byte val = this.objectData[this.playerOffset + 6] > 10 ? 10 : this.objectData[this.playerOffset + 6];
            this.drawSprite(graphics, 0, 36, -4, 58);
            graphics.drawLine(24, 75, 27, 75);
            graphics.drawLine(24, 77, 27, 77);

            for (int i = val - 1; i >= 0; i--)
                this.drawSprite(graphics, 0, 36, 8 * i + 43 - 18, 58);

            val = this.objectData[this.playerOffset + 8] > 6 ? 6 : this.objectData[this.playerOffset + 8];
            this.drawSprite(graphics, 0, 33, -6, 86);
            graphics.drawLine(24, 99, 27, 99);
            graphics.drawLine(24, 101, 27, 101);

            for (int i = val - 1; i >= 0; i--)
                this.drawSprite(graphics, 0, 33, 15 * i + 41 - 18, 86);

            val = (byte)this.rank;
            this.drawSprite(graphics, 0, 29, -6, 106);
            graphics.drawLine(24, 121, 27, 121);
            graphics.drawLine(24, 123, 27, 123);

            for (int i = 0; i < val; i++)
                this.drawSprite(graphics, 0, 29, 16 * i + 41 - 18, 106);

            long maxVal = 100 + 100 * this.rank * this.rank * this.rank;
            // Experience over the next rank limit, scaled to 80 pixels and capped: 50 of 200 at
            // rank 1 gives 20.
            val = (byte)(80L > this.experience * 80L / maxVal ? this.experience * 80L / maxVal : 80L);
            graphics.setColor(0x008000);
            graphics.drawRect(32, 134, 80, 1);
            graphics.setColor(0x00FF00);

            if (this.experience > 0)
                graphics.drawRect(32, 134, val, 1);

            // Xp value green print
            graphics.setColor(0x00FF00);

            // From rank 5 on only the experience is shown, as rank no longer rises.
            if (this.rank < 5) {
                graphics.drawString(this.experience + "/"
                        + (100 + 100 * this.rank * this.rank * this.rank), 72, 135,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.drawString("" + this.experience, 72, 135, Graphics.TOP | Graphics.HCENTER);
            }

            this.drawHealthBar(graphics);
        } else {
            this.drawCells(graphics);
            this.drawScene(graphics);
            this.drawHealthBar(graphics);
            if (this.flashTimer > 0) {
                // blinking flash
                if (((this.flashTimer / 3) & 1) == 1) {
                    this.drawSprite(graphics, 0, 29, 0, 0);
                }
                this.flashTimer--;
            }
        }
    }


    /**
     * Convenience wrapper to draw a tile sprite from the tileSheet at position (x, y).
     * @param graphics Java Graphics object
     * @param  mode passed on to the sprite sheet
     * @param value frame index
     * @param x         X coordinate
     * @param y         Y coordinate
     */
    private void drawSprite(Graphics graphics, int mode, int value, int x, int y)
    {
        this.tileSheet.draw(graphics, mode, value, x, y);
    }


    /**
     * Checks if a save slot exists and is valid by reading the flag byte.
     * @param id id of the save
     * @return {@code true} if the game was saved, {@code false} if not
     */
    protected boolean hasSave(int id) {
        byte[] byteArray = this.game.readRecord(id);
        if (byteArray == null)
            return false;
        try {
            // Flag byte 1 marks a saved game. An empty record throws and counts as no save.
            if (byteArray[0] == 1)
                return true;
        } catch (Exception ex)
        {
            return false;
        }
        return false;
    }


    /**
     * Clears a specific save slot by writing a zero flag into the first byte.
     * @param id number of the slot
     */
    protected void clearSave(int id)
    {
        byte[] record = this.game.readRecord(id);
        if (record == null)
            return;
        record[0] = 0; // -> set as not saved the game
        // Only the flag changes; the rest of the record is written back as read.
        this.game.writeRecord(record, id);
    }


    /**
     * Saves game to a slot. Serializes a flag byte, 8-byte experience, map id (2),
     * player offset (4), position (x,y,z), facing, and object data with a 2-byte length prefix.
     * @param id number of the save
     * @return result of writing the record
     */
    protected int saveGame(int id)
    {
        int l;
        int i;
        byte buffer[];
        l = 0;
        l++;
        l += 8;
        l += 2;
        l += 4;
        l += 4;
        // The header is 21 bytes: flag at 0, experience at 1-8, map at 9-10, playerOffset at
        // 11-14, x, y and z at 15-17, facing at 18 and data length at 19-20, all high byte first.
        // loadGame reads them in the same order.
        buffer = new byte[(l + 2) + objectData.length];
        byte pos = 0;
        buffer[pos++] = 1;  // set the flag 1
        buffer[pos++] = (byte)((experience >> 56) & 0xffL); // first byte of the experience
        buffer[pos++] = (byte)((experience >> 48) & 0xffL); // second byte of the experience
        buffer[pos++] = (byte)((experience >> 40) & 0xffL); // third byte of the experience
        buffer[pos++] = (byte)((experience >> 32) & 0xffL); // fourth byte of the experience
        buffer[pos++] = (byte)((experience >> 24) & 0xffL); // fifth byte of the experience
        buffer[pos++] = (byte)((experience >> 16) & 0xffL); // sixth byte of the experience
        buffer[pos++] = (byte)((experience >> 8) & 0xffL); // seventh byte of the experience
        buffer[pos++] = (byte)(experience & 0xffL);  // eighth byte of the experience

        buffer[pos++] = (byte)((currentMap >> 8)); // high byte of the current map
        buffer[pos++] = (byte)(currentMap & 0xff); // low byte of the current map

        buffer[pos++] = (byte)(playerOffset >> 24); // first 8 bits of the current player offset
        buffer[pos++] = (byte)((playerOffset >> 16) & 0xff); // second 8 bits of the current player offset
        buffer[pos++] = (byte)((playerOffset >> 8) & 0xff); // third 8 bits of the current player offset
        buffer[pos++] = (byte)(playerOffset & 0xff); // fourth 8 bits of the current player offset

        buffer[pos++] = actors[0].posX[0]; // player coordinate on the map
        buffer[pos++] = actors[0].posY[0]; // player coordinate on the map
        buffer[pos++] = actors[0].posZ[0]; // player coordinate on the map
        buffer[pos++] = actors[0].getFacing(0); // player facing

        i = objectData.length;
        // The length field holds 16 bits, so objectData must stay under 65536 bytes.
        buffer[pos++] = (byte)(i >> 8); // high byte of the object data length
        buffer[pos++] = (byte)(i & 0xFF); // low byte of the object data length
        System.arraycopy(objectData, 0, buffer, pos, i); // append the object data
        return game.writeRecord(buffer, id);

    }


    /**
     * Saves the two profile strings to save storage, each with a 2-byte length prefix.
     * @param id number of the save
     * @return result of writing the record
     */
    protected int saveNames(int id) {
        int lenName;
        int lenScoreCode;
        lenName = 0;
        // A null string is written with length 0 and reads back as an empty string. getBytes uses
        // the default encoding, as does loadNames when rebuilding the strings.
        if (game.profile[0] != null)
            lenName = game.profile[0].getBytes().length;
        lenName += 2;
        lenScoreCode = 0;
        if (game.profile[1] != null)
            lenScoreCode = game.profile[1].getBytes().length;
        lenScoreCode += 2;
        byte byteArray[] = new byte[lenName + lenScoreCode];
        int idx = 0;
        int nameLen = 0;

        if (game.profile[0] != null)
            nameLen = game.profile[0].getBytes().length;
        byteArray[idx++] = (byte)(nameLen >> 8);
        byteArray[idx++] = (byte)(nameLen & 0xFF);
        if (game.profile[0] != null && nameLen != 0)
            System.arraycopy(game.profile[0].getBytes(), 0, byteArray, idx, nameLen);

        idx += nameLen;
        nameLen = 0;
        if (game.profile[1] != null)
            nameLen = game.profile[1].getBytes().length;
        byteArray[idx++] = (byte)(nameLen >> 8);
        byteArray[idx++] = (byte)(nameLen & 0xFF);
        if (game.profile[1] != null && nameLen != 0)
            System.arraycopy(game.profile[1].getBytes(), 0, byteArray, idx, nameLen);
        return game.writeRecord(byteArray, id);
    }


    /**
     * Reads a save slot containing the two profile strings.
     * @param id number of the save
     * @return {@code true} for success, {@code false} for failure
     */
    protected boolean loadNames(int id) {
        byte[] byteArray;
        String name;
        String scoreCode;

        byteArray = game.readRecord(id);
        if (byteArray == null) {
            return false;
        }
        try {
            int sPos = 0;
            // Layout: a two-byte length, high byte first, then that many bytes, for profile[0] and
            // then profile[1].
            int nameLen = ((byteArray[sPos++] & 0xFF) << 8) | (byteArray[sPos++] & 0xFF);
            int tLen;
            if (nameLen != 0) {
                name = new String(byteArray, sPos, nameLen);
            } else {
                name = "";
            }
            sPos += nameLen;
            tLen = ((byteArray[sPos++] & 0xFF) << 8) | (byteArray[sPos++] & 0xFF);
            if (tLen != 0) {
                scoreCode = new String(byteArray, sPos, tLen);
            } else {
                scoreCode = "";
            }
        } catch (Exception e) {
            return false;
        }
        // profile is changed only after both strings have been read.
        game.profile[0] = name;
        game.profile[1] = scoreCode;
        return true;
    }


    /**
     * Restores game state from a save slot: experience, map, player offset,
     * position/facing, and object data.
     * @param id number of the save
     * @return {@code true} for success, {@code false} if the record is missing or malformed
     */
    protected boolean loadGame(int id) {
        long xp;
        int gameMap;
        int savedOffset;
        int posX;
        int posY;
        int posZ;
        int facing;
        byte[] savedData;
        byte[] byteArray;
        byteArray = game.readRecord(id);
        if (byteArray == null) {
            return false;
        }
        try {
            int a = 0;

            // Skips the flag byte, which hasSave checks separately.
            a++;
            xp = ((byteArray[a++] & 0xFF) << 56) | ((byteArray[a++] & 0xFF) << 48) |
                    ((byteArray[a++] & 0xFF) << 40) | ((byteArray[a++] & 0xFF) << 32) |
                    ((byteArray[a++] & 0xFF) << 24) | ((byteArray[a++] & 0xFF) << 16) |
                    ((byteArray[a++] & 0xFF) << 8) | (byteArray[a++] & 0xFF);
            gameMap = ((byteArray[a++] & 0xFF) << 8) | (byteArray[a++] & 0xFF);    //read short
            savedOffset = ((byteArray[a++] & 0xFF) << 24) |
                    ((byteArray[a++] & 0xFF) << 16) |
                    ((byteArray[a++] & 0xFF) << 8) |
                    (byteArray[a++] & 0xFF);

            posX = byteArray[a++] & 0xFF;
            posY = byteArray[a++] & 0xFF;
            posZ = byteArray[a++] & 0xFF;
            facing = byteArray[a++] & 0xFF;
            int len = ((byteArray[a++] & 0xFF) << 8) | (byteArray[a++] & 0xFF);

            savedData = new byte[len];
            System.arraycopy(byteArray, a, savedData, 0, len);
        } catch (Exception e) {
            return false;
        }
        // Fields are assigned only after the whole record has been parsed, so a short record
        // leaves the state unchanged. The level itself is not loaded here.
        currentMap = gameMap;
        actors[0].posX[0] = (byte)posX;
        actors[0].posY[0] = (byte)posY;
        actors[0].posZ[0] = (byte)posZ;
        actors[0].setFacing(facing, 0);
        objectData = savedData;
        playerOffset = savedOffset;
        experience = xp;
        return true;
    }
//	----------------------------------------------------- Resource utils ---------------------------------------------


    /**
     * Utility method for determining the size of a resource by reading it
     * byte by byte.
     * @param owner   class reference
     * @param resName resource name
     * @return number of bytes, or -1 if the resource could not be opened
     */
    public static int resourceSize(Class owner, String resName) {
        // Starts at -1 because the final read returning -1 is counted too: a 3 byte resource is
        // read 4 times and gives 3. A missing resource fails on the first read and keeps -1.
        int size = -1, ac;
        InputStream is;
        try {
            is = owner.getResourceAsStream(resName);
            ac = 0;
            while (ac != -1) {
                ac = is.read();
                size++;
            }
            is.close();
        } catch (Exception e) {
            // ignore
        }

        return (size);
    }


    /**
     * Reads a resource fully into memory and returns it as an input stream.
     * @param owner   class reference
     * @param resName resource name
     * @return stream over the resource data, or {@code null} if it is empty or unreadable
     */
    public static InputStream openResource(Class owner, String resName) {
        InputStream is, bais = null;
        byte[] tmp;

        int size = GameWorld
                .resourceSize(owner, resName);
        // Empty or missing resources return null.
        if (size > 0) {
            try {
                // is set to the resource:
                is = owner.getResourceAsStream(resName);

                // the resource is read byte by byte:
                tmp = new byte[size];
                // The whole resource is read into memory, so callers read from a buffered copy.
                for (int accum = 0; accum < size; accum++) {
                    is.read(tmp, accum, 1);
                }
                // the stream closed:
                is.close();
                // the resource returned as a stream
                bais = new ByteArrayInputStream(tmp);
            } catch (Exception ex) {
                // ignore
            }
        }
        return (bais);
    }
}
