/*
 * Runs the front-end screens and the in-game flow, keeping all of their state in static fields.
 * Front-end screens are chosen by GameCanvas.stage: loadSpriteState builds a 36-int spriteState,
 * layoutSprites loads and positions what its feature bits ask for, and then updateTick, handleKeys
 * and drawScene run each frame until a leave bit sends the canvas to another stage. The in-game
 * flow is chosen by mode: while phase is 0, runStep performs one loading step per tick, and once
 * setupScene sets phase 1, update and render drive play, card and title modes. Each frame, tile
 * entities (entityFlags), short effects (entityState) and the two actors go into drawOrder, which
 * is sorted by y before drawing. Music is only requested through setLoadId and started later by
 * loadIfReady, and progress lives in the 9-byte saveData record, which is written into saveBuffer
 * behind a header with a checksum.
 */
import javax.microedition.lcdui.Graphics;

public class GameLogic {

    /**
     * Music id most recently requested through setLoadId; -1 means no request, and pause sets it
     * back to that.
     */
    public static int loadedId = -1;
    /**
     * Id of the track loadIfReady last started. A looping request for the same id is ignored while
     * they match; setLoadId with flag 4, or pause, sets it to -1 to force a restart.
     */
    private static int lastLoadedId = -1;
    /**
     * Bit 0 marks a music request that loadIfReady has not yet served; no other bit is used here.
     */
    private static int loadFlags = 0;

    public static ImageSet topOverlay;
    public static ImageSet hudImage;
    public static ImageSet cornerImage;
    public static ImageSet backgroundImage;

    /**
     * Per-screen record of 36 ints, created by loadSpriteState or loadCardIcons and dropped by
     * releaseAssets. Index 3 holds feature bits that choose layout and drawing (0x400 list, 0x800
     * two-choice prompt, 0x4000 scrolling text, 0x200 framed header, bit 0 ready, bits 2 and 4
     * leave requests). Indices 0 and 1 are the two exit stages, 14 to 19 hold counts, scroll line,
     * text x, top y and selection, 27 to 30 the ticker, and 33 the style passed to every Engine
     * text call.
     */
    public static int[] spriteState;
    /**
     * Packed entries of the current list. On front-end screens each int holds a text id in bits
     * 0-7, a target stage in bits 8-15, an icon number in bits 16-23 and a slide offset in bits
     * 24-31. While the pause menu is open, index 0 is the cursor, index 1 the menu id, and the
     * entries start at index 2.
     */
    public static int[] itemList;
    /**
     * Which loading step runStep performs next; resetStep starts it at 0 and exitToMenu at 1.
     */
    public static int stepIndex;
    /**
     * Nine bytes per stage, read by loadSpriteState from stage * 9.
     */
    public static byte[] stateData;
    public static byte[] paletteData;
    /**
     * Twelve bytes per level, addressed as level * 12 + field throughout. For example, byte 3
     * gives the type of actors[1] and byte 10 the music id for modes 1 and 2.
     */
    public static byte[] unitTable;
    /**
     * Rows of five flags indexed as column + row * 5, where the column is a level counted from
     * level 3. syncDeckFlags writes it, and countFlags, rankCards and drawLevelSelect read it.
     */
    public static byte[] deckMap;
    /**
     * Five shorts per entity kind: resource slot (negative means nothing to draw), sprite
     * sequence, flag bits merged into entityFlags, line colour, and line height for kinds 6 and
     * up.
     */
    public static short[] cardInfo;
    /**
     * Entries of four ints: level, action id, mode in bits 1-8 of the third int, and four signed
     * byte adjustments in the fourth. tryAction and applyKeyStat read it.
     */
    public static int[] eventTable;
    /**
     * 28 ints per vehicle type; enterState reads index 3 of a row as the image set for the title
     * card.
     */
    public static int[] vehicleData;
    public static Sprite[] actors;
    public static ImageSet[] sprites;
    /**
     * Engine handles for up to 13 loaded resources, -1 for an empty slot. ensureSprite fills them
     * on demand and clearSprites empties them.
     */
    public static int[] resourceHandles;
    /**
     * Twenty ints of shared working space. It serves as the argument block for actor creation, as
     * output of path queries (from entries 0 and 10), and holds the layer size, zone bounds and
     * card ranks. Its contents do not outlast the call that filled them.
     */
    public static int[] scratch;
    /**
     * One int per tile entity: bit 0 ready, bit 1 on screen, bit 2 loop animation, bit 3 stays
     * marked on screen, bits 4-8 kind, bits 9-16 tick counter, bits 17-24 frame, bits 25-31 tile
     * index.
     */
    public static int[] entityFlags;
    public static short[] entityX;
    public static short[] entityY;
    /**
     * One packed int per effect slot, laid out as in spawnEffect; -1 marks a free slot and
     * entityCount counts the used ones.
     */
    public static int[] entityState;
    public static int entityCount;
    /**
     * Mask of enabled particle kinds. Only bit 1 is animated here, and zero lets initParticles
     * allocate afresh.
     */
    public static int overlayFlags;
    public static int[] particleData;
    public static int animFrame;
    public static char[] textChars;
    public static int[] glyphTable;
    /**
     * 0 while runStep loads a mode, 1 once setupScene has run and update and render handle the
     * mode.
     */
    public static int phase;
    /**
     * Bits of the in-game flow: 0x2 pause menu open, 0x4 Engine menu running, 0x8 transition
     * running, 0x20 move on when the last queued action ends, 0x80 show the title text during the
     * wipe, 0x200000 and 0x400000 win and loss text, 0x4000 and 0x20000 driven by the kind 0
     * entity, 0x2000000 and 0x4000000 card-ranking results.
     */
    public static int stateFlags;
    /**
     * Ticks since setupScene for the current mode; updateCardPick resets it to zero between stat
     * changes.
     */
    public static int frameCounter;
    public static char[] menuChars;
    public static int[] menuGlyphs;
    /**
     * Action id waiting to be opened through Engine.initMenu, -1 for none. flushPendingAction
     * opens it once actionDelay reaches zero.
     */
    public static int pendingAction;
    public static int actionDelay;
    public static int hintX;
    public static int transitionType;
    public static int transitionTime;
    public static int transitionStep;
    public static int cameraX;
    public static int cameraY;
    /**
     * Camera goal in 1/256-pixel units, set by attach; cameraX and cameraY move toward it.
     */
    public static int targetX;
    public static int targetY;
    public static int scrollDivX;
    public static int scrollDivY;
    /**
     * Base look-ahead in pixels that attach mode 0 adds in front of each actor.
     */
    public static int cameraLevel;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTime;
    public static int currentLevel;
    /**
     * Current step of the game flow. enterState sets nextMode from it, and exitToMenu makes
     * nextMode current.
     */
    public static int mode;
    public static int nextMode;
    /**
     * Scene resource id that runStep step 2 waits on until Engine.loadSceneStep returns false; -1
     * skips that wait.
     */
    public static int pendingMenu;
    public static int drawCount;
    public static int listCount;
    public static int hudColor;
    /**
     * Direction that drawTarget compares with compassRange to choose the screen edge for its
     * marker.
     */
    public static int compassAngle;
    public static int compassRange;
    public static int hitSlot;
    /**
     * Ticks counted while stateFlags bit 0x1000 is set; past 356 the round ends through markLoser.
     */
    public static int countdown;
    public static int leader;
    /**
     * On play screens this is the rising message from triggerEvent (text id in bits 16-23, y in
     * bits 0-11, falling when bit 12 is set). On card screens it is the stat-change pair being
     * shown: -1 before the first and -2 after the last.
     */
    public static int cursorState;
    /**
     * Size of one save record in bytes; saveBuffer holds an 8-byte header followed by the records.
     */
    public static int saveRecordSize;
    public static int saveSize;
    public static int saveSlot;
    /**
     * Bit 0 is an on/off option toggled from the menus and stored as header byte 3.
     */
    public static int soundOn;
    /**
     * Packed draw list (x in bits 8-18, y in bits 19-31, slot in the low byte), refilled by render
     * each frame. Its 32 entries cap how many actors, effects and entities appear.
     */
    public static int[] drawOrder;
    /**
     * Entries 0-7 are four pairs of stat deltas from applySaveValues, one pair per reason. Entries
     * 8 and 9 are the two stats as shown on screen, clamped to 0-20.
     */
    public static int[] menuOffsets;
    /**
     * Live save record: byte 0 flags (bit 0 run in progress, bit 1 makes startGame skip modes 11
     * and 12, bit 2 picks mode 7 over 4 after the title), byte 1 level, byte 2 step in the
     * queued-action sequence, byte 4 an alternation counter, bytes 5 and 6 the two stats, byte 7
     * won-level bits from level 3, byte 8 a column chosen by rankCards.
     */
    public static byte[] saveData;
    public static byte[] saveBuffer;
    public static ImageSet[] iconSprites;

    /**
     * Records a music request for loadIfReady and returns whether it was taken; id -1 changes
     * nothing and returns false. Bit 2 of flags makes the track loop, and bit 4 clears the last
     * started id so even the track already playing restarts. For example, setLoadId(5, 6) turns
     * looping on and makes the next loadIfReady start track 5 again.
     */
    public static boolean setLoadId(int id, int flags) {
        if (id != -1) {
            loadedId = id;
            loadFlags |= 1;
            GameUtil.loopMusic = (flags & 2) != 0;
            if ((flags & 4) != 0) {
                lastLoadedId = -1;
            }
            return true;
        }
        return false;
    }

    public static boolean loadIfReady() {
        // A looping request for the track that was last started stays pending without restarting
        // it, so repeated requests with flag 2 leave the music running.
        if ((loadFlags & 1) != 0 && loadedId != -1 && (!GameUtil.loopMusic || loadedId != lastLoadedId)) {
            // The pending bit is cleared before playing, so each request starts its track at most
            // once.
            loadFlags &= ~1;
            lastLoadedId = loadedId;
            GameUtil.stopMusic();
            // The resource name is "/m" followed by the id, so id 3 plays "/m3".
            StringBuffer buffer = new StringBuffer(4).append("/m").append(lastLoadedId);
            GameUtil.playMidi(GameCanvas.midlet, buffer.toString());
            System.gc();
            return true;
        }
        return false;
    }

    /**
     * Stops the music and drops every request, so loadIfReady does nothing until the next
     * setLoadId.
     */
    public static void pause() {
        GameUtil.stopMusic();
        GameUtil.loopMusic = false;
        lastLoadedId = -1;
        loadedId = -1;
        loadFlags &= ~1;
    }

    /**
     * Builds a fresh spriteState for GameCanvas.stage from that stage's nine bytes of stateData
     * (stage 2 reads bytes 18 to 26). It sets the per-stage feature and key bits, requests the
     * screen music and then calls layoutSprites, which depends on all of these being set first.
     */
    public static void loadSpriteState() {
        spriteState = new int[36];
        int base = GameCanvas.stage * 9;
        spriteState[0] = stateData[base + 0];
        spriteState[1] = stateData[base + 1];
        spriteState[5] = stateData[base + 2];
        // Bytes 3 and 8 are masked to read 0-255 as ids. The others stay signed so a stored -1
        // survives as "none" for checks such as spriteState[1] != -1 and spriteState[5] != -1.
        spriteState[6] = stateData[base + 3] & 0xff;
        spriteState[13] = stateData[base + 6];
        spriteState[14] = stateData[base + 7];
        spriteState[9] = stateData[base + 8] & 0xff;
        spriteState[26] = stateData[base + 4];
        byte bgMode = stateData[base + 5];
        // Value 2 gives a white fill (16777215 is 0xFFFFFF); 1 and any other value give black.
        if (bgMode == 1) {
            spriteState[8] = 0;
        } else if (bgMode == 2) {
            spriteState[8] = 16777215;
        } else {
            spriteState[8] = 0;
        }
        spriteState[33] = 0;
        // Byte 4 is requested with looping on, so moving to a screen with the same track keeps it
        // playing.
        setLoadId(spriteState[26], 2);
        // Each case sets the feature bits in index 3 and the key bits in index 4. Stages without a
        // case keep 0 in both, and cases that do not set index 4 leave it 0, so keys 21, 42 and
        // confirm then only reach the list and prompt handling.
        switch (GameCanvas.stage) {
        case 0:
        case 1:
            spriteState[3] = 24;
            spriteState[7] = 32;
            spriteState[4] = 5;
            break;
        case 2:
            spriteState[3] = 34078888;
            spriteState[4] = 3;
            spriteState[20] = 8;
            break;
        case 3:
            spriteState[3] = 134219392;
            spriteState[4] = 2;
            spriteState[22] = 2;
            spriteState[23] = 3;
            spriteState[21] = 11;
            break;
        case 4:
            spriteState[3] = 16896;
            spriteState[4] = 2;
            break;
        case 5:
            spriteState[3] = 1664;
            break;
        case 6:
            spriteState[3] = 524416;
            spriteState[4] = 5;
            break;
        case 7:
            spriteState[3] = 2688;
            break;
        case 8:
            spriteState[3] = 278528;
            break;
        case 9:
            spriteState[3] = 2048;
            break;
        case 10:
            spriteState[3] = 134750976;
            spriteState[4] = 2;
            spriteState[22] = 2;
            spriteState[23] = 3;
            spriteState[21] = 5;
            break;
        }
        layoutSprites();
    }

    /**
     * Frees the front-end images, engine layers and text tables. With spriteState null,
     * updateTick, drawScene and handleKeys return at once until a new screen is built.
     */
    public static void releaseAssets() {
        GameUtil.releaseImageSet(topOverlay);
        topOverlay = null;
        GameUtil.releaseImageSet(hudImage);
        hudImage = null;
        GameUtil.releaseImageSet(cornerImage);
        cornerImage = null;
        GameUtil.releaseImageSet(backgroundImage);
        backgroundImage = null;
        Engine.unloadLayers();
        spriteState = null;
        itemList = null;
        Engine.clearTextTables();
    }

    /**
     * Loads what the screen's feature bits in index 3 ask for, computes positions and counts into
     * spriteState, and finally marks the screen ready with bit 0 so updateTick and drawScene start
     * working on it.
     */
    public static void layoutSprites() {
        int cellSize = Engine.getSpriteWidth(spriteState[33]) - 3;
        int availHeight = Engine.viewHeight;
        if (spriteState == null) {
            return;
        }
        // The 31-pixel framed header and the 18-pixel bottom bar take room from the text. With
        // viewHeight 208, both bars and a cell of 12, maxRows is (208 - 31 - 18) / 12 = 13.
        if ((spriteState[3] & 0x200) != 0) {
            availHeight -= 31;
        }
        if ((spriteState[3] & 0x8000000) != 0) {
            availHeight -= 18;
        }
        int maxRows = availHeight / cellSize;
        if ((spriteState[3] & 8) != 0) {
            hudImage = GameUtil.loadImageSet(spriteState[6], 0);
            // Bit 0x20 starts the image just above the view, so drawScene slides it down 4 pixels
            // a frame to index 20; an index 20 of -1 is replaced by the y that centres it.
            if ((spriteState[3] & 0x20) != 0) {
                spriteState[10] = -hudImage.images[0].getHeight();
            }
            if (spriteState[20] == -1) {
                spriteState[20] = Engine.viewHeight - hudImage.images[0].getHeight() >> 1;
            }
        }
        if ((spriteState[3] & 0x200) != 0) {
            // The framed header needs three images, and this replaces any hudImage loaded just
            // above.
            topOverlay = GameUtil.loadImageSet(33, 0);
            cornerImage = GameUtil.loadImageSet(35, 0);
            hudImage = GameUtil.loadImageSet(19, 0);
        }
        if (spriteState[9] != 0) {
            Engine.loadTextTable(spriteState[9]);
        }
        // Bits 0x80 and 0x100 mark a screen whose overlay needs stage-specific setup from
        // initLevelData.
        if ((spriteState[3] & 0x180) != 0) {
            initLevelData();
        }
        // List screen: cursor movement is enabled (0x2000), with one pixel between items, text 28
        // pixels in, and two pixels of padding.
        if ((spriteState[3] & 0x400) != 0) {
            spriteState[3] |= 0x2000;
            spriteState[35] = 1;
            spriteState[20] = 0;
            spriteState[17] = 28;
            spriteState[34] = 2;
            loadIndexTable();
            spriteState[19] = 0;
            spriteState[14] = spriteState[15] = itemList.length;
            int itemHeight = 19;
            // Height of n items of 19 pixels with one-pixel gaps; five items need 5 * 19 + 4 = 99.
            int itemsHeight = itemHeight * spriteState[14] + spriteState[35] * (spriteState[14] - 1);
            spriteState[18] = 31;
            int fitHeight = Engine.viewHeight - 31 - 18 - 2 * spriteState[34];
            // When the items do not fit, the list clamps instead of wrapping (0x10000000). It then
            // shows only the rows that fit after 12 pixels for scroll marks, and starts 6 pixels
            // lower to leave room for the upper mark.
            if (itemsHeight > fitHeight) {
                spriteState[3] |= 0x10000000;
                int pad = 12;
                spriteState[15] = (fitHeight - pad) / (itemHeight + spriteState[35]);
                itemsHeight = pad + (itemHeight * spriteState[15] + spriteState[35] * (spriteState[15] - 1));
                spriteState[18] += 6;
            }
            // The block is centred in the space below the header. With viewHeight 208 and five
            // items, fitHeight is 208 - 31 - 18 - 4 = 155 and the top is 31 + 2 + (155 - 99) / 2 =
            // 61.
            spriteState[18] += spriteState[34] + (fitHeight - itemsHeight >> 1);
        } else if ((spriteState[3] & 0x800) != 0) {
            spriteState[4] &= ~1;
            spriteState[4] |= 2;
            // Called with null graphics, drawWrappedText's result is taken as the body's line
            // count; one more row is added for the choices.
            spriteState[14] = 1 + Engine.drawWrappedText(null, spriteState[13], 0, 0, 11, Engine.viewWidth, 0, spriteState[33]);
            if (spriteState[14] > maxRows) {
                spriteState[18] = 31;
            } else {
                // When text plus choices fit, the block is centred vertically; otherwise it starts
                // under the header.
                spriteState[18] = Engine.viewHeight - (1 + spriteState[14]) * cellSize >> 1;
            }
            spriteState[19] = 0;
            // From here on, index 14 is the number of choices, which the up and down keys move
            // between.
            spriteState[14] = 2;
        } else if ((spriteState[3] & 0x4000) != 0) {
            spriteState[11] = (spriteState[14] & 0xff) << 24 | (maxRows & 0xff) << 16 | Engine.viewWidth;
            spriteState[16] = 0;
            spriteState[14] = Engine.drawWrappedText(null, spriteState[13], 0, 0, 11, spriteState[11], 0, spriteState[33]);
            // Text that reaches the row limit starts under the header, and index 14 becomes the
            // furthest scroll line (total lines minus visible rows), with 0x8000 turning on scroll
            // keys and marks. Shorter text is centred and cannot scroll.
            if (spriteState[14] >= maxRows) {
                spriteState[18] = 31;
                spriteState[14] -= maxRows;
                spriteState[3] |= 0x8000;
            } else {
                spriteState[18] = Engine.viewHeight - (spriteState[20] + spriteState[14] * cellSize) >> 1;
                spriteState[14] = 0;
            }
        }
        // A positive index 23 starts the one-line ticker under the header, with index 21 as its
        // first text id and index 22 as its number of lines.
        if (spriteState[23] > 0) {
            int dirBits = spriteState[23] - 1;
            setCamera(spriteState[21], spriteState[22], (dirBits & 2) != 0);
        }
        // Clearing keyState and GameCanvas bit 0x40 makes updateTick wait for a fresh key and a
        // newly drawn frame before the screen can be left.
        spriteState[3] |= 1;
        Engine.keyState = 0;
        GameCanvas.flags &= ~0x40;
    }

    /**
     * Advances one tick of a front-end screen. It returns true only when the screen has been left
     * with no next stage, after setting GameCanvas bit 0x100. Index 25 counts ticks even before
     * the screen is ready.
     */
    public static boolean updateTick() {
        if (spriteState == null) {
            return false;
        }
        spriteState[25]++;
        if ((spriteState[3] & 1) == 0) {
            return false;
        }
        handleKeys();
        // While 0x1000000 is set, the stage setup reruns every tick and the rest of the tick is
        // skipped.
        if ((spriteState[3] & 0x1000000) != 0) {
            initLevelData();
            return false;
        }
        if ((spriteState[3] & 0x2000000) != 0) {
            skipFrame();
        }
        // Index 7 counts down once per tick. On reaching zero it ends a timed text (0x100000) and,
        // with 0x10, finishes the screen by itself.
        if (spriteState[7] > 0) {
            spriteState[7]--;
            if (spriteState[7] <= 0) {
                spriteState[7] = 0;
                if ((spriteState[3] & 0x100000) != 0) {
                    clearPending();
                }
                if ((spriteState[3] & 0x10) != 0) {
                    spriteState[3] |= 2;
                }
            }
        }
        // Leaving needs a leave bit (2 or 4 in index 3) and GameCanvas bit 0x40, which drawScene
        // sets, so the screen is drawn at least once after layout. Bit 4 alone picks index 1 when
        // that stage exists; bit 2, or index 1 being -1, picks index 0.
        if ((GameCanvas.flags & 0x40) != 0 && (spriteState[3] & 6) != 0) {
            GameCanvas.flags |= 0xa;
            spriteState[3] &= ~1;
            if ((spriteState[3] & 2) == 0 && spriteState[1] != -1) {
                GameCanvas.pendingStage = spriteState[1];
            } else {
                GameCanvas.pendingStage = spriteState[0];
            }
            if ((spriteState[3] & 0x180) != 0) {
                clearHook();
            }
            // Assets are released only after indices 0 and 1 have been read and the stage hook has
            // run, because releaseAssets drops spriteState.
            releaseAssets();
            if (GameCanvas.pendingStage == -1) {
                GameCanvas.flags |= 0x100;
                return true;
            }
        }
        return false;
    }

    /**
     * Centres header text index 5 in the 31-pixel top bar: the first call, with null graphics,
     * gives its row count and the second draws it. The width is the view minus 72 for the corner
     * pieces, or the full view when that goes negative. With a line height of 10 and two rows, the
     * text starts at (31 - 20 + 2) / 2 = 6.
     */
    public static void drawHud(Graphics graphics) {
        int lineH = Engine.getSpriteWidth(spriteState[33]) - 2;
        int hudWidth = Engine.viewWidth - 72;
        if (hudWidth < 0) {
            hudWidth = Engine.viewWidth;
        }
        int rows = Engine.drawWrappedText(null, spriteState[5], Engine.viewWidth >> 1, (31 - lineH >> 1) + 1, 11, 0x1000000 | hudWidth, 0, spriteState[33]);
        Engine.drawWrappedText(graphics, spriteState[5], Engine.viewWidth >> 1, 31 - rows * lineH + 2 >> 1, -501, 0x1000000 | hudWidth, 0, spriteState[33]);
    }

    /**
     * Paints a front-end screen. Nothing happens until layoutSprites has set bit 0, and GameCanvas
     * bit 0x40 tells updateTick that a frame has been shown.
     */
    public static void drawScene(Graphics graphics) {
        if (spriteState == null || (spriteState[3] & 1) == 0) {
            return;
        }
        int cellSize = Engine.getSpriteWidth(spriteState[33]) - 3;
        GameCanvas.flags |= 0x40;
        graphics.setColor(spriteState[8]);
        graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        if ((spriteState[3] & 0x200) != 0) {
            drawBackdrop(graphics, Engine.viewWidth, Engine.viewHeight, false);
            if (spriteState[5] != -1) {
                drawHud(graphics);
            }
            if (spriteState[23] != 0) {
                drawScroller(graphics);
            }
        }
        // The scroll marks blink, hidden on every twentieth frame. One glyph shows that lines lie
        // above the scroll position and the other that lines lie below; each is right-aligned
        // using its measured width.
        if ((spriteState[3] & 0x8000) != 0 && Engine.frameCounter % 20 != 0) {
            if (spriteState[16] > 0) {
                Engine.drawChar(graphics, '\u00b2', Engine.viewWidth - Engine.drawChar(null, '\u00b2', 0, 0, spriteState[33], -1), 31, spriteState[33], -1);
            }
            if (spriteState[16] < spriteState[14]) {
                Engine.drawChar(graphics, '\u00b0', Engine.viewWidth - Engine.drawChar(null, '\u00b0', 0, 0, spriteState[33], -1), Engine.viewHeight - Engine.getSpriteWidth(spriteState[33]), spriteState[33], -1);
            }
        }
        if ((spriteState[3] & 0x80) != 0) {
            drawOverlay(graphics);
        }
        if ((spriteState[3] & 8) != 0) {
            if ((spriteState[3] & 0x20) != 0) {
                // The slide-in image moves 4 pixels a frame until it reaches index 20, so it can
                // end up to 3 pixels past that point. Anchor 20 is Graphics.TOP | Graphics.LEFT.
                if (spriteState[10] < spriteState[20]) {
                    spriteState[10] += 4;
                }
                int imageWidth = hudImage.images[0].getWidth();
                graphics.drawImage(hudImage.images[0], Engine.offsetX + (Engine.viewWidth - imageWidth >> 1), Engine.offsetY + spriteState[10], 20);
            } else {
                Engine.drawAligned(graphics, hudImage, (byte) 15);
            }
        }
        if ((spriteState[3] & 0x400) != 0) {
            int listY = spriteState[18];
            int itemH = 19;
            int first;
            // The window shows index 15 rows. It starts at 0 while the selection fits and
            // otherwise ends on the selection: with 4 visible rows and selection 6, rows 3 to 6
            // are drawn.
            if (spriteState[19] < spriteState[15]) {
                first = 0;
            } else {
                first = spriteState[19] - spriteState[15] + 1;
            }
            int idx = first;
            int shown = 0;
            while (shown < spriteState[15] && idx < itemList.length) {
                drawListItem(graphics, listY, idx, idx == spriteState[19]);
                idx++;
                shown++;
                listY += itemH + spriteState[35];
            }
            // Marks show only when the list is clipped: the upper one when rows above are hidden,
            // the lower one unless the last item is selected.
            if (spriteState[15] != itemList.length && Engine.frameCounter % 20 != 0) {
                listY++;
                if (first > 0) {
                    Engine.drawChar(graphics, '\u00b2', 0, spriteState[18] - 1 - 4 - 3, 0, Engine.viewWidth);
                }
                if (spriteState[19] < itemList.length - 1) {
                    Engine.drawChar(graphics, '\u00b0', 0, listY - 3, 0, Engine.viewWidth);
                }
            }
        } else if ((spriteState[3] & 0x800) != 0) {
            int charW = Engine.drawChar(null, '\u00b1', 0, 0, spriteState[33], -1);
            int rowY = spriteState[18];
            // The body's result is taken as the y below its last line. Half a cell further down
            // come the two choice rows, text ids 1 and 2 of the loaded table.
            int rowBottom = Engine.drawWrappedText(graphics, spriteState[13], Engine.viewWidth >> 1, rowY, 11, Engine.viewWidth, 0, spriteState[33]) + (cellSize >> 1);
            // The choices start where choice 2 would be centred, with the marker one glyph width
            // to their left, next to row 0 or row 1 according to the selection.
            int startX = (Engine.viewWidth - Engine.measureLine(spriteState[33], 2) >> 1) - charW;
            if (Engine.frameCounter % 20 != 0) {
                Engine.drawChar(graphics, '\u00b1', startX, rowBottom + (spriteState[19] == 0 ? 0 : cellSize), spriteState[33], -1);
            }
            int textX = startX + charW;
            Engine.drawWrappedText(graphics, 1, textX, rowBottom, 0, 0, 0, spriteState[33]);
            Engine.drawWrappedText(graphics, 2, textX, rowBottom + cellSize, 0, 0, 0, spriteState[33]);
        } else if ((spriteState[3] & 0x4000) != 0) {
            // Index 24 keeps the result of drawing the body from scroll line index 16.
            spriteState[24] = Engine.drawWrappedText(graphics, spriteState[13], Engine.viewWidth >> 1, spriteState[18], 11, spriteState[11], spriteState[16], spriteState[33]);
        }
        if ((spriteState[3] & 0x100) != 0) {
            drawOverlay(graphics);
        }
        // Screens with 0x40000 ask to leave as soon as they have been drawn once.
        if ((spriteState[3] & 0x40000) != 0) {
            spriteState[3] |= 2;
        }
    }

    /**
     * Handles at most one key per tick, since Engine.keyHeld is cleared on entry. When 0x80000 is
     * set, the stage handler sees the key first and can swallow it. Otherwise keys 21 and 42
     * request an exit, keyState 2 and 4 move up and down, and keyState 1 or key 53 confirms.
     */
    public static void handleKeys() {
        if (!Engine.keyHeld) {
            return;
        }
        Engine.keyHeld = false;
        if (spriteState == null || (spriteState[3] & 1) == 0) {
            return;
        }
        if ((spriteState[3] & 0x80000) != 0 && handleMenuKey(Engine.lastKey, Engine.keyState)) {
            return;
        }
        // Keys 21 and 42 request whichever exit index 4 enables: bit 2 sets leave bit 4, and bit 4
        // sets leave bit 2. With neither set, they do nothing.
        if (Engine.lastKey == 21 || Engine.lastKey == 42) {
            if ((spriteState[4] & 2) != 0) {
                spriteState[3] |= 4;
            } else if ((spriteState[4] & 4) != 0) {
                spriteState[3] |= 2;
            }
        } else if (Engine.keyState == 2) {
            if ((spriteState[3] & 0x2000) != 0) {
                spriteState[19]--;
                // Moving up past the first item wraps to the last unless 0x10000000 clamps the
                // list: with five items, up from 0 gives 4 when wrapping and stays 0 when
                // clamping. Moving down mirrors this.
                if (spriteState[19] < 0) {
                    spriteState[19] = (spriteState[3] & 0x10000000) == 0 ? spriteState[14] - 1 : 0;
                }
            } else if ((spriteState[3] & 0x8000) != 0) {
                if (spriteState[16] > 0) {
                    spriteState[16]--;
                }
            } else if ((spriteState[3] & 0x800) != 0) {
                spriteState[19] = 0;
            }
        } else if (Engine.keyState == 4) {
            if ((spriteState[3] & 0x2000) != 0) {
                spriteState[19]++;
                if (spriteState[19] >= spriteState[14]) {
                    spriteState[19] = (spriteState[3] & 0x10000000) == 0 ? 0 : spriteState[14] - 1;
                }
            } else if ((spriteState[3] & 0x8000) != 0) {
                if (spriteState[16] < spriteState[14]) {
                    spriteState[16]++;
                }
            } else if ((spriteState[3] & 0x800) != 0) {
                spriteState[19] = 1;
            }
        } else if (Engine.keyState == 1 || Engine.lastKey == 53) {
            if ((spriteState[4] & 1) != 0) {
                spriteState[3] |= 2;
            } else if ((spriteState[3] & 0x400) != 0) {
                // A confirmed list item supplies its target stage from bits 8-15 and leaves
                // through index 0 after handleSelect has run.
                spriteState[0] = itemList[spriteState[19]] >> 8 & 0xff;
                spriteState[3] |= 2;
                handleSelect();
            } else if ((spriteState[3] & 0x2800) != 0) {
                handleSelect();
            }
        }
    }

    /**
     * Fills itemList for the two list stages; on other stages it is left as it was. Each value is
     * packed as in itemList: 66820 is 0x10504, giving text id 4, target stage 5 and icon 1.
     */
    public static void loadIndexTable() {
        if (GameCanvas.stage == 3) {
            itemList = new int[5];
            itemList[0] = 66820;
            itemList[1] = 197637;
            itemList[2] = 133638;
            itemList[3] = 263687;
            itemList[4] = 329480;
        } else if (GameCanvas.stage == 5) {
            itemList = new int[3];
            itemList[0] = 2049;
            itemList[1] = 2050;
            itemList[2] = 328451;
        }
    }

    public static void clearHook() {
    }

    /**
     * Acts on a confirmed choice in stages that need more than a stage change, reading the chosen
     * item through index 19.
     */
    public static void handleSelect() {
        switch (GameCanvas.stage) {
        case 3:
            // Text id 4 loads the stored record. When readSaveSlot accepts the buffer and bit 0 of
            // the record is set, the record is kept; otherwise a default record is stored and the
            // screen leaves for stage 8.
            if ((itemList[spriteState[19]] & 0xff) == 4) {
                accessSave(saveSlot, 0);
                if (readSaveSlot() && (!readSaveSlot() || (saveData[0] & 1) != 0)) {
                    // a valid save in progress is kept
                } else {
                    resetSaveData();
                    accessSave(saveSlot, 1);
                    writeSave();
                    spriteState[3] |= 2;
                    spriteState[0] = 8;
                }
            }
            break;
        case 5:
            // Text id 1 loads the stored record into saveData; id 2 replaces it with defaults and
            // stores them.
            if ((itemList[spriteState[19]] & 0xff) == 1) {
                accessSave(saveSlot, 0);
            } else if ((itemList[spriteState[19]] & 0xff) == 2) {
                resetSaveData();
                accessSave(saveSlot, 1);
                writeSave();
            }
            break;
        case 7:
        case 9:
            // Two-choice prompts: choice 0 leaves by index 0 and, on stage 9, turns sound off.
            // Choice 1 on stage 9 turns sound on and leaves; on stage 7 it takes the second exit
            // when index 1 names one.
            if (spriteState[19] == 0) {
                if (GameCanvas.stage == 9) {
                    GameUtil.setSoundEnabled(false);
                }
                spriteState[3] |= 2;
            } else if (GameCanvas.stage == 9) {
                GameUtil.setSoundEnabled(true);
                spriteState[3] |= 2;
            } else if (spriteState[1] != -1) {
                spriteState[3] |= 4;
            }
            break;
        }
    }

    /**
     * Per-stage setup for overlay screens. layoutSprites calls it, and updateTick calls it every
     * tick while 0x1000000 is set.
     */
    public static void initLevelData() {
        switch (GameCanvas.stage) {
        case 2:
            Engine.fillTextNumbers(10, 0, 0, "1.0.5");
            topOverlay = GameUtil.loadImageSet(37, 0);
            break;
        case 6:
            // GameCanvas bit 0x4000 is set by stepTransition type 2. When present, the next stage
            // becomes 3 and the bit is consumed.
            if ((GameCanvas.flags & 0x4000) != 0) {
                GameCanvas.flags &= ~0x4000;
                spriteState[0] = 3;
            }
            // The text's number slots receive the MIDlet-Version attribute from the application
            // descriptor.
            Engine.fillTextNumbers(0, 0, 0, GameCanvas.midlet.getAppProperty("MIDlet-Version"));
            spriteState[16] = 0;
            // The text's line count is measured once, and its top starts at the bottom of the view
            // (index 18) so drawOverlay scrolls it upward; index 11 holds the visible rows plus
            // two.
            spriteState[14] = Engine.drawWrappedText(null, 0, 0, 0, 11, Engine.viewWidth, 0, spriteState[33]);
            spriteState[11] = 2 + Engine.viewHeight / (Engine.getSpriteWidth(spriteState[33]) - 3);
            spriteState[18] = Engine.viewHeight;
            break;
        case 10: {
            // Builds a two-item option list with text ids 3 and 4, and index 14 as its count.
            int idx = 0;
            int size = 1;
            size++;
            itemList = new int[size];
            itemList[idx++] = 3;
            itemList[idx++] = 4;
            spriteState[14] = itemList.length;
            break;
        }
        }
    }

    /**
     * On stage 2, switches the overlay text from id 10 back to id 9 when the timer started by
     * handleMenuKey runs out.
     */
    public static void clearPending() {
        if (GameCanvas.stage == 2) {
            spriteState[3] &= ~0x200000;
        }
    }

    public static void skipFrame() {
    }

    /**
     * Stage-specific keys, tried before normal handling when 0x80000 is set; a true result stops
     * handleKeys for this tick.
     */
    public static boolean handleMenuKey(int key, int keyState) {
        if (GameCanvas.stage == 2) {
            if (key == 35) {
                // Sets the timed-text bit and the text-10 bit and starts a 48-tick timer.
                // updateTick clears the text bit through clearPending when the timer ends;
                // returning false lets normal handling continue.
                spriteState[3] |= 0x300000;
                spriteState[7] = 48;
            }
        } else if (GameCanvas.stage == 6) {
            if (key == 21) {
                spriteState[3] |= 2;
            }
        } else if (GameCanvas.stage == 10) {
            // Keys 22, 8 and 53 store the header with the current options and leave. Returning
            // true keeps handleKeys from treating the key again.
            if (key == 22 || key == 8 || key == 53) {
                writeSave();
                spriteState[3] |= 2;
                return true;
            }
            if (keyState == 8 || keyState == 16) {
                switch (itemList[spriteState[19]] & 0xff) {
                case 3:
                    // A false result from toggleSound re-requests this screen's music with looping
                    // and a forced restart.
                    if (!GameUtil.toggleSound()) {
                        setLoadId(spriteState[26], 6);
                    }
                    break;
                case 4:
                    soundOn ^= 1;
                    break;
                }
            }
        }
        return false;
    }

    public static void drawOverlay(Graphics graphics) {
        switch (GameCanvas.stage) {
        case 2: {
            if (backgroundImage != null) {
                int imgW = backgroundImage.images[0].getWidth();
                int imgH = backgroundImage.images[0].getHeight();
                // The background scrolls half a pixel a frame: index 11 holds the offset in 1/256
                // pixels and wraps at the image width.
                spriteState[11] += 128;
                if (spriteState[11] >= imgW << 8) {
                    spriteState[11] = 0;
                }
                int srcX = spriteState[11] >> 8;
                int rightW = imgW - srcX;
                int offY = 0;
                if (imgH < Engine.viewHeight) {
                    offY = Engine.viewHeight - imgH >> 1;
                }
                graphics.drawRegion(backgroundImage.images[0], srcX, 0, Math.min(rightW, Engine.viewWidth), imgH, 0, Engine.offsetX, Engine.offsetY + offY, 20);
                // Past the wrap point the image is drawn in two pieces. With width 176, view 176
                // and offset 50, the first 126 pixels come from x 50 and the remaining 50 from x
                // 0, placed at 126.
                if (rightW < Engine.viewWidth) {
                    graphics.drawRegion(backgroundImage.images[0], 0, 0, Engine.viewWidth - rightW, imgH, 0, Engine.offsetX + rightW, Engine.offsetY + offY, 20);
                }
            }
            int overX = Engine.viewWidth - topOverlay.images[0].getWidth();
            int overY = Engine.viewHeight - topOverlay.images[0].getHeight();
            graphics.drawImage(topOverlay.images[0], Engine.offsetX + overX, Engine.offsetY + overY, 20);
            int textId = (spriteState[3] & 0x200000) == 0 ? 9 : 10;
            // The text's row count is measured first so its last line ends at the bottom of the
            // view.
            int textH = Engine.drawWrappedText(null, textId, 0, 0, 11, 0x1010000 | Engine.viewWidth, 0, spriteState[33]);
            Engine.drawWrappedText(graphics, textId, Engine.viewWidth >> 1, Engine.viewHeight - textH * Engine.getSpriteWidth(spriteState[33]), 11, 0x1000000 | textH << 16 | Engine.viewWidth, 0, spriteState[33]);
            break;
        }
        case 6: {
            int cell = Engine.getSpriteWidth(spriteState[33]) - 3;
            // The text moves up one pixel a frame. After a full cell, top line index 16 advances
            // and the offset gains a cell back so the motion stays smooth; the screen finishes
            // when the line reaches the count.
            spriteState[18]--;
            if (spriteState[18] < -cell) {
                spriteState[18] += cell;
                spriteState[16]++;
                if (spriteState[16] >= spriteState[14]) {
                    spriteState[3] |= 2;
                }
            }
            Engine.drawWrappedText(graphics, 0, Engine.viewWidth >> 1, spriteState[18], 11, spriteState[11] << 16 | Engine.viewWidth, spriteState[16], spriteState[33]);
            break;
        }
        case 10: {
            int leftW = Engine.measureLine(spriteState[33], 1);
            int rightW = Engine.measureLine(spriteState[33], 2);
            int maxW = 0;
            for (int k = 0; k < itemList.length; k++) {
                int w = Engine.measureLine(spriteState[33], itemList[k]);
                if (w > maxW) {
                    maxW = w;
                }
            }
            // Row width is the widest label, plus the wider of the two value texts, two marker
            // glyphs and 11 pixels of gaps; the block is centred in the view.
            int totalW = maxW + Math.max(leftW, rightW) + Engine.drawChar(null, '\u00b3', 0, 0, spriteState[33], -1) * 2 + 5 + 6;
            int left = Engine.viewWidth - totalW >> 1;
            int rowStep = 2 + Engine.getSpriteWidth(spriteState[33]) - 3;
            // Rows are centred between 31-pixel margins at the top and bottom.
            int top = 31 + (Engine.viewHeight - 62 - itemList.length * rowStep >> 1);
            int row = 0;
            int valueId = 0;
            while (row < itemList.length) {
                int rowX = left;
                Engine.drawWrappedText(graphics, itemList[row], rowX, top, 0, 0, 0, spriteState[33]);
                // drawChar's result is used as the x after the glyph. Passing null graphics on
                // unselected rows keeps the spacing, so the marks appear only on the selected row.
                int labelW = Engine.drawChar(spriteState[19] == row ? graphics : null, '\u00b3', rowX + (maxW + 5), top, spriteState[33], -1);
                labelW += 2;
                switch (itemList[row]) {
                case 3:
                    // Value text 1 or 2 shows the option's state: sound for item 3, bit 0 of
                    // soundOn for item 4.
                    valueId = !GameUtil.isSoundOn() ? 1 : 2;
                    break;
                case 4:
                    valueId = (soundOn & 1) != 0 ? 1 : 2;
                    break;
                }
                int valueW = Engine.drawWrappedText(graphics, valueId, labelW, top, 65536, 0, 0, spriteState[33]);
                valueW += 2;
                Engine.drawChar(spriteState[19] == row ? graphics : null, '\u00b1', valueW, top, spriteState[33], -1);
                row++;
                top += rowStep;
            }
            break;
        }
        }
    }

    /**
     * Draws the framed header and bottom bar of front-end and card screens from pieces of
     * topOverlay; noFrame skips the frame and keeps only the bar.
     */
    public static void drawBackdrop(Graphics graphics, int x, int y, boolean noFrame) {
        int viewW = Engine.viewWidth;
        int viewH = Engine.viewHeight;
        int baseX = Engine.offsetX;
        int cursorX = baseX;
        int baseY = Engine.offsetY;
        int cursorY = baseY;
        if (!noFrame) {
            // 0x4000000 tiles cornerImage over the whole view first.
            if ((spriteState[3] & 0x4000000) != 0) {
                Engine.tileFill(graphics, 0, 0, viewW, viewH, cornerImage, 0, cornerImage.images[0].getWidth(), cornerImage.images[0].getHeight());
            }
            // Transform 2 is Sprite.TRANS_MIRROR, so each cap is drawn once as stored and once
            // mirrored; the right end repeats the left end's pieces in reverse order.
            graphics.drawRegion(topOverlay.images[0], 129, 0, 19, 35, 0, cursorX, cursorY, 20);
            cursorX += 19;
            graphics.drawRegion(topOverlay.images[0], 129, 0, 19, 35, 2, cursorX, cursorY, 20);
            cursorX += 19;
            graphics.drawRegion(topOverlay.images[0], 110, 0, 19, 31, 2, cursorX, cursorY, 20);
            cursorX += 19;
            // The gap between the left 57 pixels and the right 57 is filled with 2-pixel pieces,
            // rounded up so no gap remains. With viewW 176, (176 - 114 + 1) / 2 = 31 pieces cover
            // x 57 to 119, where the right end starts.
            int segCount = (viewW - 76 - 38 + 2 - 1) / 2;
            int seg = 0;
            while (seg < segCount) {
                graphics.drawRegion(topOverlay.images[0], 108, 0, 2, 31, 0, cursorX, cursorY, 20);
                seg++;
                cursorX += 2;
            }
            int rightX = baseX + viewW - 38 - 19;
            graphics.drawRegion(topOverlay.images[0], 110, 0, 19, 31, 0, rightX, cursorY, 20);
            rightX += 19;
            graphics.drawRegion(topOverlay.images[0], 129, 0, 19, 35, 0, rightX, cursorY, 20);
            rightX += 19;
            graphics.drawRegion(topOverlay.images[0], 129, 0, 19, 35, 2, rightX, cursorY, 20);
            cursorY += 5;
            graphics.drawRegion(topOverlay.images[0], 168, 0, 24, 24, 0, baseX + 8, cursorY, 20);
            graphics.drawRegion(topOverlay.images[0], 168, 0, 24, 24, 0, baseX + viewW - 8 - 24 + 2, cursorY, 20);
        }
        // The bar is one text line plus 5 pixels high: a 1-pixel white line, a 2-pixel line, then
        // the fill, each across the whole view.
        if ((spriteState[3] & 0x8000000) != 0) {
            int barH = 3 + Engine.getSpriteWidth(spriteState[33]) + 2;
            int barY = baseY + viewH - barH;
            graphics.setColor(16777215);
            graphics.fillRect(baseX, barY, viewW, 1);
            barY++;
            barH--;
            graphics.setColor(14561668);
            graphics.fillRect(baseX, barY, viewW, 2);
            barY += 2;
            barH -= 2;
            graphics.setColor(6488132);
            graphics.fillRect(baseX, barY, viewW, barH);
        }
    }

    /**
     * Starts the ticker. Index 30 packs the line count in its high 16 bits and the first text id
     * in its low 16, index 29 is the current line, index 27 the x in 1/256 pixels starting at the
     * right edge, and index 28 the x at which the line has fully left on the left, its negated
     * width.
     */
    public static void setCamera(int baseIndex, int count, boolean unused) {
        spriteState[30] = (count & 0xffff) << 16 | baseIndex & 0xffff;
        spriteState[29] = 0;
        spriteState[27] = Engine.viewWidth << 8;
        spriteState[28] = -Engine.measureLine(spriteState[33], baseIndex + spriteState[29]) << 8;
    }

    /**
     * Draws the bottom bar and moves the ticker line left 2 pixels per frame (512 / 256). It
     * returns true on the frame it switches lines.
     */
    public static boolean drawScroller(Graphics graphics) {
        boolean wrapped = false;
        drawBackdrop(graphics, Engine.viewWidth, Engine.viewHeight, true);
        int count = spriteState[30] >> 16;
        int textY = Engine.viewHeight - 13;
        spriteState[27] -= 512;
        if (spriteState[27] < spriteState[28]) {
            wrapped = true;
            spriteState[29]++;
            if (spriteState[29] >= count) {
                spriteState[29] = 0;
            }
            spriteState[27] = Engine.viewWidth << 8;
            spriteState[28] = -Engine.measureLine(spriteState[33], (spriteState[30] & 0xffff) + spriteState[29]) << 8;
        }
        int textX = spriteState[27] >> 8;
        Engine.drawWrappedText(graphics, spriteState[29] + (spriteState[30] & 0xffff), textX, textY, 0, 0, 0, spriteState[33]);
        return wrapped;
    }

    /**
     * Draws one list item at y and updates the slide offset kept in bits 24-31 of its entry.
     */
    public static void drawListItem(Graphics graphics, int y, int index, boolean selected) {
        int baseY = Engine.offsetY;
        int x;
        if (selected) {
            // The selected item snaps back to x 0 and gets the highlight pieces, with its icon
            // taken from hudImage.
            itemList[index] &= 0xffffff;
            x = 0;
            itemList[index] |= (x & 0xff) << 24;
            int drawX = x + Engine.offsetX;
            graphics.drawRegion(topOverlay.images[0], 24, 18, 18, 13, 0, drawX, baseY + y + 3, 20);
            graphics.drawRegion(topOverlay.images[0], 0, 18, 24, 18, 0, drawX + 18, baseY + y, 20);
            graphics.drawRegion(topOverlay.images[0], 24, 0, 84, 18, 0, drawX + 18 + 24, Engine.offsetY + y, 20);
            // Icons are numbered from 1 in bits 16-23, each 24 pixels wide in the strip; 0 means
            // no icon.
            if ((itemList[index] >> 16 & 0xff) > 0) {
                graphics.drawRegion(hudImage.images[0], 0 + ((itemList[index] >> 16 & 0xff) - 1) * 24, 0, 24, 18, 0, drawX + 98, baseY + y + 1, 20);
            }
        } else {
            // Other items slide 4 pixels left per frame until they are 16 pixels in, so a newly
            // deselected item eases away over four frames; their icons come from row 36 of
            // topOverlay.
            int fade = itemList[index] >> 24 & 0xff;
            if (fade < 16) {
                fade += 4;
            }
            itemList[index] &= 0xffffff;
            itemList[index] |= (fade & 0xff) << 24;
            x = -fade;
            int drawX = x + Engine.offsetX;
            graphics.setColor(6488132);
            graphics.fillRect(drawX, baseY + y + 3, 18, 13);
            graphics.drawRegion(topOverlay.images[0], 0, 0, 24, 18, 0, drawX + 18, baseY + y, 20);
            graphics.drawRegion(topOverlay.images[0], 24, 0, 84, 18, 0, drawX + 18 + 24, Engine.offsetY + y, 20);
            if ((itemList[index] >> 16 & 0xff) > 0) {
                graphics.drawRegion(topOverlay.images[0], 0 + ((itemList[index] >> 16 & 0xff) - 1) * 24, 36, 24, 18, 0, drawX + 98, baseY + y + 1, 20);
            }
        }
        Engine.drawWrappedText(graphics, itemList[index] & 0xff, x + spriteState[17], y + 2, 0, 0, 0, spriteState[33]);
    }

    /**
     * Loads the shared data tables by engine resource id. The tables loaded with id 125 are also
     * kept in textChars and glyphTable, so drawStatusBar can switch to them after other tables
     * have been loaded.
     */
    public static void loadTables() {
        stateData = Engine.loadBytes(139);
        paletteData = Engine.loadBytes(138);
        unitTable = Engine.loadBytes(141);
        cardInfo = Engine.loadShortTable(140);
        eventTable = Engine.loadIntArray(143);
        vehicleData = Engine.loadIntArray(144);
        Engine.loadTextTable(125);
        textChars = Engine.textChars;
        glyphTable = Engine.lineInfo;
    }

    public static void freeTables() {
        textChars = null;
        glyphTable = null;
        stateData = null;
        paletteData = null;
        unitTable = null;
        cardInfo = null;
        eventTable = null;
        vehicleData = null;
    }

    public static void resetStep() {
        stepIndex = 0;
    }

    /**
     * Performs one loading step per call while phase is 0, then moves to the next. setupScene ends
     * the sequence by setting phase to 1, so no step runs twice in one load.
     */
    public static void runStep() {
        switch (stepIndex) {
        case 0:
            allocStageData();
            initActors();
            break;
        case 1:
            enterState();
            break;
        case 2:
            if (pendingMenu != -1) {
                // While checkAction returns true, the step returns without advancing and runStep
                // retries it next tick.
                if (checkAction()) {
                    return;
                }
                buildEntityList();
            }
            break;
        case 3:
            setupStageSprites();
            break;
        case 4:
            setupScene();
            break;
        }
        stepIndex++;
    }

    /**
     * The arrays are created before clearSprites(true), so it can mark all 13 handles empty
     * without freeing anything.
     */
    public static void allocStageData() {
        deckMap = Engine.loadBytes(142);
        scratch = new int[20];
        sprites = new ImageSet[2];
        resourceHandles = new int[13];
        clearSprites(true);
        actors = new Sprite[2];
        allocEntities(30);
    }

    /**
     * Releases effects, sprite sets and handles while their arrays still exist, then actors and
     * tables.
     */
    public static void freeResources() {
        freeEntities();
        clearSprites(false);
        resourceHandles = null;
        sprites = null;
        scratch = null;
        freeActors();
        actors = null;
        deckMap = null;
        entityFlags = null;
    }

    /**
     * With keepResources false, each handle is passed to Engine.freeResource. Either way every
     * slot ends at -1, so ensureSprite loads it again when needed.
     */
    public static void clearSprites(boolean keepResources) {
        if (scratch != null) {
            for (int k = 0; k < scratch.length; k++) {
                scratch[k] = 0;
            }
        }
        if (sprites != null) {
            for (int k = 0; k < sprites.length; k++) {
                GameUtil.releaseImageSet(sprites[k]);
                sprites[k] = null;
            }
        }
        if (resourceHandles != null) {
            for (int k = 0; k < resourceHandles.length; k++) {
                if (!keepResources) {
                    Engine.freeResource(resourceHandles[k], 3);
                }
                resourceHandles[k] = -1;
            }
        }
    }

    /**
     * Reads byte 9 of the saved level's row as the scene action, masked to 0-255 unless it is -1,
     * and returns Engine.loadSceneStep's result for pendingMenu; true holds runStep at step 2.
     */
    public static boolean checkAction() {
        int actionId = unitTable[saveData[1] * 12 + 9];
        if (actionId != -1) {
            actionId &= 0xff;
        }
        return Engine.loadSceneStep(pendingMenu, -1, actionId, 4);
    }

    /**
     * Loads resource slot index only once. Its engine id is the third of three bytes per slot in
     * paletteData, read as 0-255.
     */
    public static void ensureSprite(int index) {
        if (resourceHandles[index] == -1) {
            resourceHandles[index] = Engine.loadResource(paletteData[index * 3 + 2] & 0xff, -1, 3);
        }
    }

    /**
     * Modes 0 to 2 load the play sprites, set the vehicle types (0 for actors[0], row byte 3 for
     * actors[1]) and load image 36. Mode 1 also reads the first byte of slot 4 into animFrame, the
     * frame count of kind 2 entities. Other modes put one image set 35 into both cornerImage and
     * backgroundImage, so render fills their view with black.
     */
    public static void setupStageSprites() {
        if (mode <= 2) {
            ensureSprite(0);
            ensureSprite(1);
            ensureSprite(5);
            ((Vehicle) actors[0]).setType(0);
            ((Vehicle) actors[1]).setType(unitTable[saveData[1] * 12 + 3] & 0xff);
            sprites[0] = GameUtil.loadImageSet(36, 0);
            if (mode == 1) {
                ensureSprite(4);
                animFrame = Engine.readByteAt(0, (byte[]) (byte[]) Engine.resourceObjects[resourceHandles[4]]);
            } else {
                ensureSprite(3);
            }
        } else {
            cornerImage = backgroundImage = GameUtil.loadImageSet(35, 0);
        }
    }

    /**
     * scratch serves as the argument block for create: entry 0 is the actor index and entry 1 is
     * zero.
     */
    public static void initActors() {
        actors[0] = new Vehicle();
        scratch[0] = 0;
        scratch[1] = 0;
        actors[0].create(scratch);
        actors[1] = new Vehicle();
        scratch[0] = 1;
        scratch[1] = 0;
        actors[1].create(scratch);
    }

    public static void tickActors() {
        if (actors != null) {
            for (int k = 0; k < actors.length; k++) {
                if (actors[k] != null) {
                    actors[k].reset();
                }
            }
        }
    }

    public static void freeActors() {
        if (actors != null) {
            for (int k = 0; k < actors.length; k++) {
                if (actors[k] != null) {
                    actors[k].onStop();
                    actors[k] = null;
                }
            }
        }
    }

    public static void loadActorSprite(int index, int handle) {
        actors[index].data = (byte[]) (byte[]) Engine.resourceObjects[resourceHandles[handle]];
        actors[index].resetState(0);
    }

    /**
     * Tiles are five shorts: a header, then left, top, right and bottom. A header whose top three
     * bits are 110 (0xC000) is an entity, with its kind in bits 8-11 and its slot in the low byte.
     * Slots must be below the number of such tiles, because the array has exactly that length.
     */
    public static void buildEntityList() {
        int unused = 0;
        int count = 0;
        // first pass counts matching tiles, second pass fills the table
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) {
                entityFlags = new int[count];
            }
            int tileOff = 0;
            int tile = 0;
            while (tile < Engine.tileCount) {
                if ((Engine.tileData[tileOff] & 0xe000) == 49152) {
                    if (pass == 1) {
                        int cardType = (Engine.tileData[tileOff] & 0xf00) >> 8;
                        int slot = (Engine.tileData[tileOff] & 0xff) >> 0;
                        // The tile index keeps only 7 bits, so tiles 0 to 127 are recorded
                        // exactly. Bit 0 starts set, and the kind's flag bits from cardInfo are
                        // merged in.
                        entityFlags[slot] = (tile & 0x7f) << 25 | (cardType & 0x1f) << 4 | 0x1;
                        entityFlags[slot] |= cardInfo[cardType * 5 + 2];
                    }
                    count++;
                }
                tile++;
                tileOff += 5;
            }
        }
    }

    /**
     * Marks which entities are near the view, lets each actor with a non-zero hold use the
     * entities it touches, then advances animations.
     */
    public static void updateEntities() {
        for (int k = 0; k < entityFlags.length; k++) {
            // The on-screen bit is cleared each frame except for entities with bit 3, then set
            // again for tiles found in the view widened by 32 pixels on every side.
            if ((entityFlags[k] & 0x8) == 0) {
                entityFlags[k] &= ~0x2;
            }
        }
        int hitCount = Engine.queryPaths(-32, -32, Engine.viewWidth + 64, Engine.viewHeight + 64, 49152, scratch, 0, true);
        for (int k = 0; k < hitCount; k++) {
            int off = scratch[k] * 5;
            int slot = (Engine.tileData[off] & 0xff) >> 0;
            entityFlags[slot] |= 0x2;
        }
        for (int k = 0; k < 2; k++) {
            Vehicle vehicle = (Vehicle) actors[k];
            if (vehicle.hold != 0) {
                int left, right, top, bottom;
                // Each actor with a non-zero hold tests a 12x12 box centred on (worldX>>8,
                // worldY>>8) against every ready tile entity's rectangle.
                left = right = (vehicle.worldX >> 8) - 6;
                right += 12;
                top = bottom = (vehicle.worldY >> 8) - 6;
                bottom += 12;
                // This query writes from index 10 of scratch, and the count it returns is read
                // as the end index.
                int hits = Engine.queryPaths(left - 6, top - 6, 18, 18, 49152, scratch, 10, false);
                for (int m = 10; m < hits; m++) {
                    int off = scratch[m] * 5;
                    int slot = (Engine.tileData[off] & 0xff) >> 0;
                    // Only ready entities (bit 0) count, and the box test is inclusive on all four
                    // sides.
                    if ((entityFlags[slot] >> 0 & 1) != 0 && right >= Engine.tileData[off + 1] && bottom >= Engine.tileData[off + 2] && left <= Engine.tileData[off + 3] && top <= Engine.tileData[off + 4]) {
                        vehicle.useItem(slot);
                    }
                }
            }
        }
        advanceAnimations();
    }

    /**
     * Appends every ready, on-screen entity to the draw list from index start, returning the new
     * length and dropping entries once the buffer is full. Kinds below 6 sort by their bottom
     * edge, kinds 6 and up by their centre. The tag is added to the index so slots separate the
     * sources: with tag 32, entity 3 gets slot 35.
     */
    public static int collectSprites(int start, int[] buffer, int tag) {
        int outIdx = start;
        for (int k = 0; k < entityFlags.length; k++) {
            if ((entityFlags[k] & 0x3) == 3) {
                int off = (entityFlags[k] >> 25 & 0x7f) * 5;
                int cx = Engine.tileData[off + 1] + Engine.tileData[off + 3] >> 1;
                int cy;
                if ((entityFlags[k] >> 4 & 0x1f) >= 6) {
                    cy = Engine.tileData[off + 2] + Engine.tileData[off + 4] >> 1;
                } else {
                    cy = Engine.tileData[off + 4];
                }
                if (outIdx < buffer.length) {
                    // x in bits 8-18, y (sort key) in bits 19-31, draw slot in the low byte
                    buffer[outIdx++] = (cx & 0x7ff) << 8 | (cy & 0x1fff) << 19 | (k + tag & 0xff) << 0;
                }
            }
        }
        return outIdx;
    }

    /**
     * Kinds 4 and 5 are skipped by drawSortedSprites and drawn here, after the actors, when byte
     * 11 of the level row has bit 1. In mode 0, while 0x20000 is set, frame 4 of sequence 0 of
     * slot 0 is drawn at the view centre.
     */
    public static void drawEntities(Graphics graphics, int count, int[] buffer) {
        int total = count;
        if ((unitTable[currentLevel * 12 + 11] & 0x2) != 0) {
            for (int k = 0; k < total; k++) {
                int packed = buffer[k];
                int slot = packed >> 0 & 0xff;
                if (slot >= 32) {
                    int idx = slot - 32;
                    int kind = entityFlags[idx] >> 4 & 0x1f;
                    if (kind == 4 || kind == 5) {
                        drawEntity(graphics, idx, packed >> 8 & 0x7ff, packed >> 19 & 0x1fff, true);
                    }
                }
            }
        }
        if (mode == 0 && (stateFlags & 0x20000) != 0) {
            Engine.drawSprite(graphics, Engine.viewWidth >> 1, Engine.viewHeight >> 1, 0, 4, -1, true, 0, (byte[]) (byte[]) Engine.resourceObjects[resourceHandles[0]]);
        }
    }

    /**
     * Steps each on-screen entity. Until bit 0 is set, bits 9-16 count down, and reaching zero
     * sets bit 0; kinds 4, 5, 14 and 15 skip this countdown. Once ready, bits 9-16 count ticks of
     * the current frame and bits 17-24 hold the frame, which loops with bit 2 and otherwise stays
     * on the last frame.
     */
    public static void advanceAnimations() {
        int unused = 0;
        for (int k = 0; k < entityFlags.length; k++) {
            if ((entityFlags[k] & 2) != 0) {
                int frames = entityFlags[k] >> 9 & 0xff;
                int kind = entityFlags[k] >> 4 & 0x1f;
                if ((entityFlags[k] & 1) == 0) {
                    if (kind != 14 && kind != 15 && kind != 4 && kind != 5) {
                        if (--frames <= 0) {
                            frames = 0;
                            entityFlags[k] |= 1;
                        }
                        entityFlags[k] &= ~0x1fe00;
                        entityFlags[k] |= (frames & 0xff) << 9;
                    }
                } else {
                    short resSlot = cardInfo[kind * 5 + 0];
                    if (resSlot >= 0) {
                        short sequence = cardInfo[kind * 5 + 1];
                        int frame = entityFlags[k] >> 17 & 0xff;
                        int steps = Engine.getFrameValueB(frame, sequence, (byte[]) (byte[]) Engine.resourceObjects[resourceHandles[resSlot]]);
                        if (++frames <= steps) {
                            entityFlags[k] &= ~0x1fe00;
                            entityFlags[k] |= (frames & 0xff) << 9;
                        } else {
                            int frameCount = Engine.readByteAt(sequence, (byte[]) (byte[]) Engine.resourceObjects[resourceHandles[resSlot]]);
                            int wrapped = ++frame >= frameCount ? 1 : 0;
                            if (wrapped != 0) {
                                if ((entityFlags[k] & 4) != 0) {
                                    entityFlags[k] &= ~0x1fe00;
                                    frame = 0;
                                } else {
                                    frame = frameCount - 1;
                                }
                            }
                            // The kind 0 entity drives the flow. Before tick 16 it stays on frame
                            // 0; after that, until 0x4000 is set, it raises 0x20000 on frames
                            // whose value is non-zero, and its first wrap sets 0x4000.
                            if (kind == 0) {
                                stateFlags &= ~0x20000;
                                if (frameCounter < 16) {
                                    frame = 0;
                                } else if ((stateFlags & 0x4000) == 0) {
                                    if (wrapped == 0) {
                                        if (Engine.getFrameValue(frame, sequence, (byte[]) (byte[]) Engine.resourceObjects[resourceHandles[resSlot]]) != 0) {
                                            stateFlags |= 0x20000;
                                        }
                                    } else {
                                        stateFlags |= 0x4000;
                                    }
                                }
                            }
                            entityFlags[k] &= 0xfe01ffff;
                            entityFlags[k] |= (frame & 0xff) << 17;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws entity idx at (x, y); kinds 4 and 5 are drawn only with force. Kind 2 takes its frame
     * from frameCounter modulo animFrame.
     */
    public static void drawEntity(Graphics graphics, int idx, int x, int y, boolean force) {
        int kind = entityFlags[idx] >> 4 & 0x1f;
        if (!force && (kind == 4 || kind == 5)) {
            return;
        }
        short resSlot = cardInfo[kind * 5 + 0];
        short sequence = cardInfo[kind * 5 + 1];
        int frame = entityFlags[idx] >> 17 & 0xff;
        int dx = Engine.toScreenX(0, x);
        int dy = Engine.toScreenY(0, y);
        if (kind == 2) {
            frame = frameCounter % animFrame;
        }
        if (resSlot >= 0) {
            // Kinds 6 and up also get a vertical line rising from the point, with the colour and
            // length from their cardInfo entry.
            if (kind >= 6) {
                graphics.setColor(cardInfo[kind * 5 + 3]);
                graphics.drawLine(Engine.offsetX + dx, Engine.offsetY + dy, Engine.offsetX + dx, Engine.offsetY + dy - cardInfo[kind * 5 + 4]);
            }
            Engine.drawSprite(graphics, dx, dy, sequence, frame, -1, true, 0, (byte[]) (byte[]) Engine.resourceObjects[resourceHandles[resSlot]]);
        }
        if (mode == 0) {
            // In mode 0, kind 3 redraws its tile rectangle from layer 0, relative to the origin in
            // nodeData 10 and 11, until 0x4000 is set. Kind 0 is held at frame 0 for the first 16
            // ticks.
            if (kind == 3 && (stateFlags & 0x4000) == 0) {
                int off = (entityFlags[idx] >> 25 & 0x7f) * 5;
                Engine.drawTiles(0, graphics, Engine.tileData[off + 1] - Engine.nodeData[10], Engine.tileData[off + 2] - Engine.nodeData[11], Engine.tileData[off + 3] - Engine.tileData[off + 1], Engine.tileData[off + 4] - Engine.tileData[off + 2], false, 0, 0);
            } else if (kind == 0 && frameCounter < 16) {
                int zero = 0;
                entityFlags[idx] &= 0xfe01ffff;
                entityFlags[idx] |= (zero & 0xff) << 17;
            }
        }
    }

    public static void allocEntities(int size) {
        entityX = new short[size];
        entityY = new short[size];
        entityState = new int[size];
        clearEntities();
    }

    public static void freeEntities() {
        entityX = null;
        entityY = null;
        entityState = null;
    }

    /**
     * Marks every effect slot free and zeroes the count.
     */
    public static void clearEntities() {
        entityCount = 0;
        for (int k = 0; k < entityState.length; k++) {
            entityState[k] = -1;
        }
    }

    /**
     * Starts an effect in the first free slot, doing nothing when all slots are used or x or y is
     * negative. Fields are cut to their widths: frame 0-127, resource 0-63, sequence 0-255,
     * counter 0-255, flags 0-7. Flag 1 anchors the effect to the actor whose index is passed as
     * counter, flag 2 loops, and flag 4 holds frames for their listed durations.
     */
    public static void spawnEffect(int x, int y, int resIndex, int seq, int frame, int flags, int counter) {
        if (entityCount < entityState.length && x >= 0 && y >= 0) {
            int slot = 0;
            for (int k = 0; k < entityState.length && entityState[slot] != -1; k++) {
                slot++;
                if (slot >= entityState.length) {
                    slot = 0;
                }
            }
            entityX[slot] = (short) x;
            entityY[slot] = (short) y;
            // frame, resource, sequence, counter and flags share one int
            entityState[slot] = (frame & 0x7f) << 0 | (resIndex & 0x3f) << 7 | (seq & 0xff) << 13 | (counter & 0xff) << 21 | (flags & 0x7) << 29;
            entityCount++;
        }
    }

    /**
     * Appends each live effect to the draw list. With tag 2, effect k gets slot k + 2, which lies
     * above the actors' 0 and 1 and below the entities' 32.
     */
    public static int collectEntities(int start, int[] buffer, int tag) {
        for (int k = 0; k < entityState.length; k++) {
            if (entityState[k] != -1 && start < buffer.length) {
                buffer[start++] = (entityX[k] & 0x7ff) << 8 | (entityY[k] & 0x1fff) << 19 | (k + tag & 0xff) << 0;
            }
        }
        return start;
    }

    public static void updateEntityAnim() {
        for (int k = 0; k < entityState.length; k++) {
            int st = entityState[k];
            if (st != -1) {
                int resIndex = st >> 7 & 0x3f;
                int frame = st >> 0 & 0x7f;
                int seq = st >> 13 & 0xff;
                int flags = st >> 29 & 0x7;
                int counter = st >> 21 & 0xff;
                if ((flags & 4) != 0) {
                    int steps = Engine.getFrameValueB(frame, seq, (byte[]) (byte[]) Engine.resourceObjects[resourceHandles[resIndex]]);
                    // A listed duration of -1 means the frame does not wait.
                    if (steps != -1 && ++counter <= steps) {
                        entityState[k] &= 0xe01fffff;
                        entityState[k] |= (counter & 0xff) << 21;
                        continue;
                    }
                }
                frame++;
                if (frame >= Engine.readByteAt(seq, (byte[]) (byte[]) Engine.resourceObjects[resourceHandles[resIndex]])) {
                    // Without flag 2 the effect is freed after its last frame; with it, the
                    // sequence restarts at frame 0.
                    if ((flags & 2) == 0) {
                        entityState[k] = -1;
                        entityCount--;
                        continue;
                    }
                    frame = 0;
                }
                entityState[k] &= ~0x7f;
                entityState[k] |= (frame & 0x7f) << 0;
            }
        }
    }

    /**
     * With flag 1, the stored position is an offset from the actor named in bits 21-28, moved by
     * that actor's lift and by its speed.
     */
    public static void drawEntityAt(Graphics graphics, int idx, int x, int y) {
        int spare = 1;
        int state = entityState[idx];
        if (state == -1) {
            return;
        }
        int frame = state >> 0 & 0x7f;
        int resIndex = state >> 7 & 0x3f;
        int seq = state >> 13 & 0xff;
        int flags = state >> 29 & 0x7;
        int actorIdx = state >> 21 & 0xff;
        int dx, dy;
        if ((flags & 1) != 0) {
            int ax = x + (actors[actorIdx].worldX >> 8);
            int ay = y + (actors[actorIdx].worldY >> 8);
            dx = Engine.toScreenX(0, ax) - actors[actorIdx].liftX;
            dy = Engine.toScreenY(0, ay) - actors[actorIdx].liftY - (actors[actorIdx].speed >> 8);
        } else {
            dx = Engine.toScreenX(0, x);
            dy = Engine.toScreenY(0, y);
        }
        Engine.drawSprite(graphics, dx, dy, seq, frame, -1, true, 0, (byte[]) (byte[]) Engine.resourceObjects[resourceHandles[resIndex]]);
    }

    /**
     * Sets up twelve particles of seven ints each: x, y, x speed, y speed, trail x, trail y and
     * life. They start anywhere in the area widened by 24 pixels on each side. The trail is life
     * times speed over 256, so life 128 with speeds 4 and 36 gives a trail of 2 by 18.
     */
    public static void initParticles(int mask) {
        if (overlayFlags == 0) {
            particleData = new int[84];
        }
        overlayFlags |= mask;
        int areaX = Engine.nodeData[10];
        int areaY = Engine.nodeData[11];
        int areaW = Engine.nodeData[12];
        int areaH = Engine.nodeData[13];
        if ((overlayFlags & 1) != 0) {
            for (int p = 0; p < 84; p += 7) {
                particleData[p + 0] = Engine.randomInRange(areaX - 24, areaX + areaW + 24);
                particleData[p + 1] = Engine.randomInRange(areaY, areaY + areaH);
                int vx = Engine.randomInRange(4, 5);
                particleData[p + 2] = vx;
                int vy = Engine.randomInRange(32, 40);
                particleData[p + 3] = vy;
                int life = Engine.randomInRange(80, 200);
                particleData[p + 4] = life * vx >> 8;
                particleData[p + 5] = life * vy >> 8;
                particleData[p + 6] = 32;
            }
        }
    }

    public static void freeParticles() {
        particleData = null;
        overlayFlags = 0;
    }

    /**
     * Each frame draws each particle as a line from its position along its trail while it has life
     * left, then moves it by its speed.
     */
    public static void drawParticles(Graphics graphics) {
        if (overlayFlags == 0 || particleData == null) {
            return;
        }
        int areaX = Engine.nodeData[10];
        int areaY = Engine.nodeData[11];
        int areaW = Engine.nodeData[12];
        int areaH = Engine.nodeData[13];
        int baseX = Engine.offsetX;
        int baseY = Engine.offsetY;
        if ((overlayFlags & 1) != 0) {
            graphics.setColor(14540253);
            int minX = areaX - 24;
            int maxX = areaX + areaW + 24;
            for (int p = 0; p < 84; p += 7) {
                int x0, y0, x, y;
                x = x0 = baseX + Engine.toScreenX(0, particleData[p + 0]);
                y = y0 = baseY + Engine.toScreenY(0, particleData[p + 1]);
                particleData[p + 6]--;
                if (particleData[p + 6] > 0) {
                    x += particleData[p + 4];
                    y += particleData[p + 5];
                }
                graphics.drawLine(x0, y0, x, y);
                particleData[p + 0] += particleData[p + 2];
                particleData[p + 1] += particleData[p + 3];
                // A particle is reborn on the area's top edge at a random x when it leaves the
                // widened area sideways, falls below the area, or its line has no width, as
                // happens once its 32 ticks run out.
                if (particleData[p + 0] < minX || particleData[p + 0] > maxX || x == x0 || particleData[p + 1] > areaY + areaH) {
                    particleData[p + 6] = 32;
                    particleData[p + 0] = Engine.randomInRange(minX, maxX);
                    particleData[p + 1] = areaY;
                }
            }
        }
    }

    /**
     * The 32-entry draw list bounds how many objects can be drawn in one frame.
     */
    public static void initLevelBuffers() {
        drawOrder = new int[32];
        loadTables();
    }

    public static void freeLevelBuffers() {
        freeTables();
        drawOrder = null;
    }

    /**
     * Prepares a new play session. A level byte of 9 or more resets the record and stores it.
     * compassRange becomes the angle from the view centre to the corner, which drawTarget uses as
     * edge thresholds. Bit 1 of the record picks mode 3 directly over the 11, 12 chain.
     */
    public static void startGame() {
        if (saveData[1] >= 9) {
            resetSaveData();
            accessSave(saveSlot, 1);
            writeSave();
        }
        GameCanvas.flags &= ~0x4000;
        menuOffsets = new int[10];
        pendingAction = -1;
        actionDelay = 0;
        stateFlags = 1;
        compassRange = GameUtil.angle((Engine.viewWidth >> 1) * 1024, (Engine.viewHeight >> 1) * 1024);
        phase = 0;
        leader = -1;
        countdown = 0;
        drawCount = 0;
        cursorState = 0;
        shakeTime = 0;
        if ((saveData[0] & 2) != 0) {
            mode = 3;
        } else {
            mode = 11;
        }
        resetStep();
    }

    /**
     * Ends the session; GameCanvas bit 0x20000 is raised here, as it is when a mode finishes
     * loading.
     */
    public static void endGame() {
        releaseGameAssets();
        menuOffsets = null;
        freeResources();
        GameCanvas.flags |= 0x20000;
    }

    /**
     * freeCardIcons also runs releaseAssets, so spriteState and itemList are gone afterwards.
     * clearSprites(false) releases every resource handle so the next mode loads its own, and phase
     * 0 hands control back to runStep.
     */
    public static void releaseGameAssets() {
        onAbort();
        freeCardIcons();
        freeIcons();
        GameUtil.releaseImageSet(sprites[1]);
        sprites[1] = null;
        freeParticles();
        GameUtil.releaseImageSet(cornerImage);
        cornerImage = null;
        GameUtil.releaseImageSet(backgroundImage);
        backgroundImage = null;
        Engine.unloadLayers();
        Engine.clearTextTables();
        menuChars = null;
        menuGlyphs = null;
        tickActors();
        clearSprites(false);
        phase = 0;
    }

    /**
     * Sets up the current mode: it chooses nextMode, loads the mode's images, lets handleAction(1)
     * queue the first action, and loads the mode's text table (126 unless a case changes it).
     */
    public static void enterState() {
        int textTable = 126;
        pendingMenu = -1;
        // Clears 0x20, 0x80, the win, loss and timed-text bits, and 0x10000000 left from the
        // previous mode.
        stateFlags &= 0xef8fff5f;
        Engine.setMenuColors(4594816, 16777215);
        // The shown stats start from the stored record.
        menuOffsets[8] = saveData[5];
        menuOffsets[9] = saveData[6];
        switch (mode) {
        case 0:
            // Modes 0 to 2 each take their own scene byte of the level row and chain 0 to 1 to 2;
            // cameraLevel sets the look-ahead that attach uses.
            pendingMenu = unitTable[currentLevel * 12 + 0] & 0xff;
            nextMode = 1;
            cameraLevel = 0;
            stateFlags |= 0x20000080;
            break;
        case 1:
            pendingMenu = unitTable[currentLevel * 12 + 1] & 0xff;
            nextMode = 2;
            cameraLevel = 30;
            stateFlags |= 0x80;
            break;
        case 2:
            pendingMenu = unitTable[currentLevel * 12 + 2] & 0xff;
            break;
        case 3:
            if ((saveData[0] & 4) != 0) {
                nextMode = 7;
            } else {
                nextMode = 4;
            }
            textTable = 134;
            currentLevel = saveData[1];
            // Level 8 copies the row of level 3 + byte 8 of the record over its own row (offset 96
            // is 8 * 12), so it replays the level chosen by rankCards.
            if (currentLevel == 8) {
                int srcBase = (3 + saveData[8]) * 12;
                for (int k = 0; k < 12; k++) {
                    unitTable[96 + k] = unitTable[srcBase + k];
                }
            }
            iconSprites = new ImageSet[1];
            iconSprites[0] = GameUtil.loadImageSet(vehicleData[unitTable[saveData[1] * 12 + 3] * 28 + 3], 0);
            break;
        case 4:
        case 15:
            // On level 2, mode 15 is inserted between modes 4 and 7.
            if (currentLevel == 2 && mode == 4) {
                nextMode = 15;
            } else {
                nextMode = 7;
            }
            stateFlags |= 0x20;
            break;
        case 5:
        case 6:
            stateFlags &= ~0x600000;
            if (currentLevel >= 3) {
                nextMode = 10;
            } else {
                nextMode = 8;
            }
            stateFlags |= 0x20;
            break;
        case 7:
            stateFlags &= 0xdfffffff;
            loadCardIcons();
            if (currentLevel == 2) {
                nextMode = 14;
            } else {
                nextMode = 0;
            }
            textTable = 124;
            stateFlags |= 0x80;
            break;
        case 8:
            loadCardIcons();
            if (saveData[1] == 3) {
                nextMode = 13;
            } else {
                nextMode = 3;
            }
            textTable = 124;
            break;
        case 9:
            pendingAction = 70;
            // From level 3, and on level 8 only without 0x100, the action depends on the group
            // that rankCards gives column 0: groups 1 to 3 pick actions 71 to 73 and keep
            // 0x2000000, which later makes handleAction use transition type 2.
            if (currentLevel >= 3 && (currentLevel < 8 || (stateFlags & 0x100) == 0)) {
                stateFlags |= 0x2000000;
                switch (rankCards(scratch, currentLevel - 3 + 1)) {
                case 1:
                    pendingAction = 71;
                    break;
                case 2:
                    pendingAction = 72;
                    break;
                case 3:
                    pendingAction = 73;
                    break;
                default:
                    stateFlags &= 0xfdffffff;
                    break;
                }
            }
            break;
        case 10:
            textTable = 134;
            nextMode = 8;
            loadPickIcons();
            // From level 7, unless the ranking sets 0x4000000, the progress bit is cleared and the
            // flow goes to mode 9.
            if (currentLevel >= 7) {
                rankCards(scratch, currentLevel - 3 + 1);
                if ((stateFlags & 0x4000000) == 0) {
                    saveData[0] &= ~1;
                    saveProgress();
                    nextMode = 9;
                }
            }
            break;
        case 11:
            currentLevel = saveData[1];
            stateFlags |= 0x20;
            nextMode = 12;
            break;
        case 12:
        case 13:
            currentLevel = saveData[1];
            stateFlags |= 0x20;
            nextMode = 3;
            Engine.setMenuColors(0, 0);
            break;
        case 14:
            nextMode = 1;
            stateFlags |= 0x20;
            break;
        case 16:
            // Picks action 76 when the first stat is 0 or less, 75 otherwise, and sets the step
            // count to 1.
            pendingAction = saveData[5] <= 0 ? 76 : 75;
            nextMode = 9;
            saveData[2] = 1;
            stateFlags |= 0x20;
            break;
        case 17:
            stateFlags &= ~0x600000;
            nextMode = 18;
            stateFlags |= 0x20;
            break;
        case 18:
            loadCardIcons();
            if (currentLevel == 2) {
                nextMode = 14;
            } else {
                nextMode = 0;
            }
            textTable = 124;
            break;
        case 19:
            loadCardIcons();
            nextMode = 16;
            textTable = 124;
            break;
        }
        // menuChars and menuGlyphs keep the new tables so render and drawStatusBar can switch back
        // to them.
        handleAction(1);
        Engine.loadTextTable(textTable);
        menuChars = Engine.textChars;
        menuGlyphs = Engine.lineInfo;
    }

    /**
     * Last loading step: it sets up the view and actors for play modes, clears effects, resets
     * Engine, requests the mode's music and sets phase 1.
     */
    public static void setupScene() {
        int none = -1;
        int afterAction = 2;
        byte mapId;
        if (mode <= 2) {
            stateFlags &= 0xfa9c12ff;
            // The play layer is at most 128 by 128 pixels and is centred in the view with padding.
            int min = Math.min(128, Engine.viewWidth);
            int minH = Math.min(128, Engine.viewHeight);
            Engine.setLayerViewSize(0, min, minH, true);
            Engine.getLayerViewSize(0, scratch);
            Engine.setPadding(Engine.viewWidth - scratch[0] >> 1, Engine.viewHeight - scratch[1] >> 1, min, minH);
            scrollDivY = 6;
            scrollDivX = 6;
            for (int k = 0; k < actors.length; k++) {
                ((Vehicle) actors[k]).resetForRace();
            }
            if (mode == 0) {
                attach(null, false, 0);
            }
            int particleMask = unitTable[currentLevel * 12 + 8] & 0xff;
            if (particleMask != 0) {
                initParticles(particleMask);
            }
            if (mode == 0) {
                // This value goes to setLoadId as the music id: 1 for mode 0, byte 10 of the level
                // row for modes 1 and 2, and 3 for all other modes.
                mapId = 1;
            } else {
                mapId = unitTable[currentLevel * 12 + 10];
            }
        } else {
            mapId = 3;
        }
        clearEntities();
        Engine.reset();
        shakeTime = 0;
        shakeY = 0;
        shakeX = 0;
        phase = 1;
        frameCounter = 0;
        int ok = 1;
        // Modes 5, 6, 17 and 9 make no music request. When a request is accepted, ok becomes 0 and
        // 0x10 is set; with id -1 or no request, ok stays 1.
        if (mode != 5 && mode != 6 && mode != 17 && mode != 9) {
            ok = !setLoadId(mapId, afterAction) ? 1 : 0;
            if (ok == 0) {
                stateFlags |= 0x10;
            }
        }
        // With no action waiting and no accepted music request, the cache is cleared and
        // GameCanvas bit 0x20000 is raised.
        if (pendingAction == -1 && ok != 0) {
            GameUtil.clearCache(2);
            GameCanvas.flags |= 0x20000;
        }
    }

    /**
     * Called with 1 when a mode starts and with 2 after each Engine menu ends. When tryAction
     * queues nothing, and the step count is not negative or the mode is just starting, the mode's
     * results are stored.
     */
    public static void handleAction(int action) {
        if (!tryAction(action) && (saveData[2] >= 0 || action == 1)) {
            // Modes 0 and 4 store the shown stats and set bit 2 of the record; mode 12 sets bit 1.
            if (mode == 4 || mode == 0) {
                saveData[5] = (byte) menuOffsets[8];
                saveData[6] = (byte) menuOffsets[9];
                saveData[0] |= 4;
            }
            if (mode == 12) {
                saveData[0] |= 2;
            }
            // Mode 9 counts its steps in byte 2, while every other mode restarts the count at 0.
            if (mode == 9) {
                saveData[2]++;
            } else {
                saveData[2] = 0;
            }
            saveProgress();
            // After the last queued action, modes with 0x20 move on through a type 1 transition.
            if (action == 2 && (stateFlags & 0x20) != 0) {
                startTransition(1);
            }
        }
        // In mode 9 the last action ends the run: with 0x2000000 set it goes to stage 6 (type 2),
        // otherwise to stage 2 (type 0), and the bit is cleared first.
        if (action == 2 && mode == 9 && pendingAction == -1) {
            if ((stateFlags & 0x2000000) != 0) {
                stateFlags &= 0xfdffffff;
                startTransition(2);
            } else {
                startTransition(0);
            }
        }
    }

    /**
     * Queues the next action for the mode and returns true when one was queued; byte 2 of the
     * record counts the actions already shown in this mode.
     */
    public static boolean tryAction(int action) {
        byte step = saveData[2];
        if (mode == 9) {
            if (action == 2 && (stateFlags & 0x2000000) != 0 && saveData[2] == 1) {
                pendingAction = 69;
            }
        } else if (mode == 5) {
            // Mode 5 gives one action at step 0: 67 after a level 7 ranking result, 68 when
            // actors[1] has no hold left, otherwise byte 5 of the level row.
            if (step == 0) {
                if (currentLevel == 7 && (stateFlags & 0x4000000) != 0) {
                    pendingAction = 67;
                } else if (currentLevel >= -1 && actors[1].hold <= 0) {
                    pendingAction = 68;
                } else {
                    pendingAction = unitTable[currentLevel * 12 + 5];
                    if (pendingAction != -1) {
                        pendingAction &= 0xff;
                    }
                }
                saveData[2]++;
                return true;
            }
        } else if (mode == 6 || mode == 17) {
            if (step == 0) {
                if (currentLevel == 7 && (stateFlags & 0x4000000) != 0) {
                    pendingAction = 67;
                } else if (currentLevel < 3) {
                    pendingAction = 70;
                } else {
                    // From level 3, modes 6 and 17 alternate between actions 59 and 60, keeping
                    // the count in byte 4 of the record.
                    pendingAction = 59 + saveData[4]++ % 2;
                }
                saveData[2]++;
                return true;
            }
        } else {
            int matchIdx = 0;
            // Other modes take the step-th entry of a run of eventTable entries matching both
            // level and mode; an entry for the same level with another mode resets the run. With
            // two matching entries, step 0 gives the first, step 1 the second, and step 2 none.
            for (int k = 0; k < eventTable.length; k += 4) {
                if (eventTable[k + 0] == currentLevel) {
                    if ((eventTable[k + 2] >> 1 & 0xff) == mode) {
                        if (step == matchIdx) {
                            pendingAction = eventTable[k + 1];
                            // Action 120 becomes 121 when the deck flag at the column chosen by
                            // rankCards is set.
                            if (pendingAction == 120 && deckMap[saveData[8]] == 1) {
                                pendingAction = 121;
                            }
                            saveData[2]++;
                            return true;
                        }
                        matchIdx++;
                    } else {
                        matchIdx = 0;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Waits actionDelay ticks, then opens the pending action and clears it.
     */
    public static void flushPendingAction() {
        if (pendingAction == -1) {
            return;
        }
        if (actionDelay > 0) {
            actionDelay--;
            return;
        }
        dispatchAction(pendingAction);
        pendingAction = -1;
    }

    /**
     * Takes at most one key per tick and routes it: to the pause menu first, then, during play
     * with no transition, to the Engine menu, to actors[0] or to the title screen. In modes 0 to
     * 2, keys 35 and 21 open the pause menu after actors[0] has seen them.
     */
    public static void processInput() {
        if (!Engine.keyHeld) {
            return;
        }
        Engine.keyHeld = false;
        if ((stateFlags & 0x2) != 0) {
            handleMenuInput();
        } else if (phase == 1 && (stateFlags & 0x8) == 0) {
            if ((stateFlags & 0x4) != 0) {
                Engine.updateMenuKeys(Engine.lastKey);
            } else if (mode <= 2) {
                Vehicle vehicle = (Vehicle) actors[0];
                if (vehicle != null) {
                    vehicle.handleTrigger(Engine.lastKey);
                }
                if (Engine.lastKey == 35 || Engine.lastKey == 21) {
                    setMenuActive(true);
                }
            } else if (mode == 3 && (Engine.keyState & 0x1) != 0) {
                startTransition(1);
            }
        }
    }

    /**
     * One tick of the game flow; it always returns false.
     */
    public static boolean update() {
        // Bit 0x10000 asks for the music of Engine.loadedImageIndex to restart; it stays set until
        // setLoadId accepts an id.
        if ((GameCanvas.flags & 0x10000) != 0 && setLoadId(Engine.loadedImageIndex, 6)) {
            GameCanvas.flags &= ~0x10000;
        }
        if (phase == 0) {
            runStep();
            return false;
        }
        processInput();
        if ((stateFlags & 0x4) != 0) {
            // A true result from updateMenuState leads to abortGame. While it returns false,
            // menuState 31 resets the hint position and 33 applies the option unpacked from
            // cursorPacked.
            if (!Engine.updateMenuState()) {
                if (Engine.menuState == 31) {
                    resetCursorTimer();
                    Engine.menuState = 34;
                } else if (Engine.menuState == 33) {
                    applyKeyStat(Engine.startIndex, Engine.cursorPacked >> 8 & 0xff, Engine.cursorPacked & 0xff, (Engine.cursorPacked >> 16 & 0xff) == 0);
                }
            } else {
                abortGame();
            }
        }
        if ((stateFlags & 0x8) != 0) {
            stepTransition();
        } else {
            // While the pause menu is open, play, timers and frameCounter stand still.
            if ((stateFlags & 0x2) != 0) {
                return false;
            }
            flushPendingAction();
            if ((stateFlags & 0x4) == 0) {
                if ((stateFlags & 0x40) != 0) {
                    stateFlags &= ~0x40;
                    exitToMenu();
                } else if (mode <= 2) {
                    // With 0x1000 set, more than 356 ticks ends the round as a loss, except on
                    // level -1.
                    if ((stateFlags & 0x1000) != 0) {
                        countdown++;
                        if (countdown > 356 && currentLevel != -1) {
                            markLoser();
                            return false;
                        }
                    }
                    // Effects advance first, then the actors, then entities test against the new
                    // actor positions, then the rising message moves.
                    updateEntityAnim();
                    actors[0].getState();
                    actors[1].getState();
                    updateEntities();
                    moveCursor();
                } else if (mode == 7 || mode == 8 || mode == 18 || mode == 19) {
                    updateCardPick();
                } else if (mode == 10) {
                    onSelectPressed();
                } else if (mode == 3) {
                    stateFlags |= 0x1;
                    if (frameCounter >= 64) {
                        startTransition(1);
                    }
                }
                frameCounter++;
            }
        }
        return false;
    }

    public static void render(Graphics graphics) {
        // The mode's text tables are set at the start of each frame; drawStatusBar switches away
        // from them and back.
        Engine.setTextTables(menuChars, menuGlyphs);
        // Bit 0 or 0x1000000 clears the view to black; bit 0 is one-shot, and update sets it again
        // in modes that need it every frame.
        if ((stateFlags & 0x1000001) != 0) {
            stateFlags &= ~0x1;
            graphics.setColor(0);
            graphics.fillRect(Engine.offsetX, Engine.offsetY, Engine.viewWidth, Engine.viewHeight);
        }
        if (phase == 1) {
            // 0x800000 fills the view with hudColor for one frame in place of the scene.
            if ((stateFlags & 0x800000) != 0) {
                graphics.setColor(hudColor);
                graphics.fillRect(Engine.offsetX, Engine.offsetY, Engine.viewWidth, Engine.viewHeight);
                stateFlags &= ~0x800000;
            } else if (mode <= 2) {
                if ((stateFlags & 0x1000000) == 0) {
                    Engine.drawLayer(0, graphics, shakeX, shakeY, false);
                }
                // The draw list is rebuilt every frame: entities with tag 32, effects with tag 2,
                // then both actors.
                drawCount = 0;
                drawCount = collectSprites(drawCount, drawOrder, 32);
                drawCount = collectEntities(drawCount, drawOrder, 2);
                drawCount = ((Vehicle) actors[0]).addToDrawList(drawCount, drawOrder, 0);
                drawCount = ((Vehicle) actors[1]).addToDrawList(drawCount, drawOrder, 0);
                for (int k = 0; k < actors.length; k++) {
                    ((Vehicle) actors[k]).drawMarker(graphics);
                }
                drawSortedSprites(graphics, drawCount, drawOrder);
                if ((stateFlags & 0x1000000) == 0) {
                    Engine.drawOverlay(0, graphics, shakeX, shakeY);
                }
                // With both actors shown, the one with the larger worldY is painted first.
                int ready0 = actors[0].liftY >= 24 ? 1 : 0;
                int ready1 = actors[1].liftY >= 24 ? 1 : 0;
                // An actor counts as raised when its liftY is at least 24, and raised actors are
                // painted after the overlay layer.
                if (ready0 != 0 && ready1 != 0) {
                    if (actors[0].worldY > actors[1].worldY) {
                        actors[0].paint(graphics);
                        actors[1].paint(graphics);
                    } else {
                        actors[1].paint(graphics);
                        actors[0].paint(graphics);
                    }
                } else if (ready0 != 0) {
                    actors[0].paint(graphics);
                } else if (ready1 != 0) {
                    actors[1].paint(graphics);
                }
                for (int k = 0; k < actors.length; k++) {
                    ((Vehicle) actors[k]).drawOverlay(graphics);
                }
                drawEntities(graphics, drawCount, drawOrder);
                drawParticles(graphics);
                if ((stateFlags & 0x600000) != 0) {
                    Engine.drawWrappedText(graphics, (stateFlags & 0x200000) != 0 ? 9 : 10, Engine.viewWidth >> 1, Engine.viewHeight >> 1, 15, 0, 0, 0);
                    // The result text shows while either bit is set. 0x10000000 limits the music
                    // call to the first such frame.
                    if ((stateFlags & 0x10000000) == 0) {
                        stateFlags |= 0x10000000;
                        stateFlags &= ~0x100000;
                        if ((stateFlags & 0x200000) != 0) {
                            setLoadId(-1, 2);
                        } else {
                            setLoadId(-1, 2);
                        }
                    }
                }
                Engine.drawEdges(graphics, 0);
                ((Vehicle) actors[0]).drawHud(graphics);
                // The target marker is hidden in mode 0 and while 0x40000 is set.
                if (mode > 0 && (stateFlags & 0x40000) == 0) {
                    drawTarget(graphics);
                }
                drawCursor(graphics);
            } else if (mode == 7 || mode == 8 || mode == 18 || mode == 19) {
                drawCardStage(graphics);
            } else if (mode == 10) {
                drawLevelSelect(graphics);
            } else if (mode == 3) {
                int labelId;
                int levelBase;
                // From level 3 the title uses label 1 and counts from level 3, so level 5 shows as
                // 3; earlier levels use label 0 and count from 0, so level 0 shows as 1.
                if (currentLevel >= 3) {
                    labelId = 1;
                    levelBase = 3;
                } else {
                    labelId = 0;
                    levelBase = 0;
                }
                int lineH = Engine.getSpriteWidth(0) - 3;
                int labelX = Engine.viewWidth - (Engine.measureLine(0, labelId) + 8) >> 1;
                // Label, name line and icon are centred vertically as one block.
                int labelY = Engine.viewHeight - 2 * lineH - iconSprites[0].images[0].getHeight() >> 1;
                int numX = Engine.drawWrappedText(graphics, labelId, labelX, labelY, 65536, 0, 0, 0);
                Engine.drawNumber(graphics, currentLevel - levelBase + 1, numX, labelY, 0, false, -1, 0);
                int iconY = Engine.drawWrappedText(graphics, unitTable[currentLevel * 12 + 4], Engine.viewWidth >> 1, labelY + lineH, 11, 0x1000000 | Engine.viewWidth, 0, 0);
                int iconW = iconSprites[0].images[0].getWidth();
                graphics.drawImage(iconSprites[0].images[0], Engine.offsetX + (Engine.viewWidth - iconW >> 1), Engine.offsetY + iconY + 1, 20);
            } else if (cornerImage != null) {
                if (backgroundImage != null) {
                    graphics.setColor(0);
                    graphics.fillRect(Engine.offsetX, Engine.offsetY, Engine.viewWidth, Engine.viewHeight);
                } else {
                    Engine.tileFill(graphics, 0, 0, Engine.viewWidth, Engine.viewHeight, cornerImage, 0, cornerImage.images[0].getWidth(), cornerImage.images[0].getHeight());
                }
            }
            // The Engine menu with its status box, or the pause menu, is drawn over the scene, and
            // the transition bars over everything.
            if ((stateFlags & 0x4) != 0) {
                Engine.drawMenu(graphics, Engine.frameCounter, 0, Engine.viewHeight - Engine.boxHeight);
                drawStatusBar(graphics);
            } else if ((stateFlags & 0x2) != 0) {
                drawMenu(graphics);
            }
            if ((stateFlags & 0x8) != 0) {
                drawFade(graphics);
            }
        } else if (phase == 0 && mode <= 2) {
            if (menuGlyphs != null && menuGlyphs.length >= 1) {
                Engine.drawWrappedText(graphics, 0, Engine.viewWidth >> 1, Engine.viewHeight >> 1, 15, 0, 0, 0);
            }
        }
    }

    /**
     * Shows a red (0xFF0000) bar at the screen edge toward compassAngle while actors[1] has state
     * bit 1 but not 0x400, and its loopIndex is neither 5 nor 8.
     */
    public static void drawTarget(Graphics graphics) {
        Vehicle vehicle = (Vehicle) actors[1];
        if ((vehicle.state & 0x1) != 0 && (vehicle.state & 0x400) == 0 && vehicle.loopIndex != 5 && vehicle.loopIndex != 8) {
            // Angles from compassRange to 128 - compassRange put the bar on the bottom edge,
            // angles around 128 on the left edge, angles up to 256 - compassRange on the top edge,
            // and all others on the right edge. The position along the edge is half the view times
            // the sine or cosine.
            if (compassAngle > compassRange && compassAngle < 256 - compassRange) {
                if (compassAngle < 128 - compassRange) {
                    int tx = Engine.offsetX + (Engine.viewWidth >> 1) + (GameUtil.mulSin((long) (Engine.viewWidth >> 1 << 8), compassAngle) >> 8);
                    graphics.setColor(16711680);
                    graphics.fillRect(tx - 2, Engine.offsetY + Engine.viewHeight - 10, 4, 10);
                } else if (compassAngle < 128 + compassRange) {
                    int ty = (Engine.viewHeight >> 1) + (GameUtil.mulCos((long) (Engine.viewHeight >> 1 << 8), compassAngle) >> 8);
                    graphics.setColor(16711680);
                    graphics.fillRect(Engine.offsetX, ty - 2, 10, 4);
                } else {
                    int tx = Engine.offsetX + (Engine.viewWidth >> 1) + (GameUtil.mulSin((long) (Engine.viewWidth >> 1 << 8), compassAngle) >> 8);
                    graphics.setColor(16711680);
                    graphics.fillRect(tx - 2, Engine.offsetY, 4, 10);
                }
            } else {
                int ty = (Engine.viewHeight >> 1) + (GameUtil.mulCos((long) (Engine.viewHeight >> 1 << 8), compassAngle) >> 8);
                graphics.setColor(16711680);
                graphics.fillRect(Engine.offsetX + Engine.viewWidth - 10, ty - 2, 10, 4);
            }
        }
    }

    /**
     * Moves the camera toward a goal in 1/256-pixel units and scrolls layer 0 there. Mode 0 aims
     * at the mean of all actors, each pushed ahead along its angle by cameraLevel pixels plus four
     * times its speed. Mode 1 aims at the centre of a zone found by Engine.findZone. Mode 2 aims
     * ahead of target by 7 times its speed, plus 1024 when moving and 4096 when its angle is 128
     * or more, or at target itself while 0x800 is set.
     */
    public static void attach(Vehicle target, boolean smooth, int mode) {
        if (mode == 0) {
            targetX = 0;
            targetY = 0;
            for (int k = 0; k < actors.length; k++) {
                Vehicle v = (Vehicle) actors[k];
                int ang = (cameraLevel << 8) + v.speed * 4;
                targetX += v.worldX + GameUtil.mulSin((long) ang, v.angle);
                targetY += v.worldY + GameUtil.mulCos((long) ang, v.angle);
            }
            targetX /= actors.length;
            targetY /= actors.length;
        } else if (mode == 1) {
            if (Engine.findZone(49152, 8, 3840, 0, scratch)) {
                targetX = scratch[0] + scratch[2] >> 1 << 8;
                targetY = scratch[1] + scratch[3] >> 1 << 8;
            }
        } else if (mode == 2 && target != null) {
            int off;
            if ((stateFlags & 0x800) == 0) {
                off = target.speed * 7;
                if (target.speed > 0) {
                    off += 1024;
                }
                if (target.angle >= 128) {
                    off += 4096;
                }
            } else {
                off = 0;
            }
            targetX = target.worldX + GameUtil.mulSin((long) off, target.angle);
            targetY = target.worldY + GameUtil.mulCos((long) off, target.angle);
        }
        // A smooth move covers 1/scrollDiv of the distance per call, at most 2048 (8 pixels): with
        // divisor 6, a gap of 6000 moves 1000 and a gap of 30000 moves 2048. 0x400 forces one snap
        // and is then cleared.
        if (smooth && (stateFlags & 0x400) == 0) {
            int dx = (targetX - cameraX) / scrollDivX;
            if (Math.abs(dx) > 2048) {
                dx = dx < 0 ? -2048 : 2048;
            }
            cameraX += dx;
            int dy = (targetY - cameraY) / scrollDivY;
            if (Math.abs(dy) > 2048) {
                dy = dy < 0 ? -2048 : 2048;
            }
            cameraY += dy;
        } else {
            stateFlags &= ~0x400;
            cameraX = targetX;
            cameraY = targetY;
        }
        Engine.scrollLayer(0, cameraX >> 8, cameraY >> 8, false, true);
        // shakeTime runs down once per call and clears the shake at zero; until then the shake
        // alternates by 2 pixels.
        if (shakeTime > 0) {
            shakeTime--;
            if (shakeTime <= 0) {
                shakeY = 0;
                shakeX = 0;
            } else {
                setShake(true, true, 2);
            }
        }
    }

    /**
     * Sorts the draw list by ascending y and draws each entry by its slot range: actors 0-1,
     * effects 2-31, entities 32 and up.
     */
    public static void drawSortedSprites(Graphics graphics, int count, int[] buffer) {
        int total = count;
        // sort by y so nearer objects are drawn last
        for (int i = 0; i < total - 1; i++) {
            for (int j = i + 1; j < total; j++) {
                int a = buffer[i];
                int b = buffer[j];
                if ((a >> 19 & 0x1fff) > (b >> 19 & 0x1fff)) {
                    buffer[i] = b;
                    buffer[j] = a;
                }
            }
        }
        for (int k = 0; k < total; k++) {
            int packed = buffer[k];
            int slot = packed >> 0 & 0xff;
            int x = (packed >> 8 & 0x7ff) + shakeX;
            int y = (packed >> 19 & 0x1fff) + shakeY;
            if (slot < 2) {
                // An actor entry is painted only when its y, shake included, is below 8191, the
                // top value of the 13-bit field.
                if (y < 8191) {
                    actors[slot].paint(graphics);
                }
            } else if (slot < 32) {
                drawEntityAt(graphics, slot - 2, x, y);
            } else {
                drawEntity(graphics, slot - 32, x, y, false);
            }
        }
    }

    /**
     * Computes the round's stat changes. Each reason's delta pair goes into menuOffsets 0-7 for
     * updateCardPick, entries 8 and 9 keep the old stats for display, and the new stats are
     * written clamped to 0-20. Byte 7 of the level row equal to 1 selects the alternate rules.
     */
    public static void applySaveValues(boolean flag) {
        int variant = unitTable[currentLevel * 12 + 7] == 1 ? 1 : 0;
        int saveX = saveData[5];
        int saveY = saveData[6];
        for (int k = 0; k < 8; k++) {
            menuOffsets[k] = 0;
        }
        menuOffsets[8] = saveX;
        menuOffsets[9] = saveY;
        // Stats 10 and 10, a win under the normal rules and actors[1] still holding something give
        // 14 and 11, with pairs (1,1), (3,0), (0,0), (0,0).
        if (flag || variant == 0) {
            saveX++;
            saveY++;
            menuOffsets[0] = 1;
            menuOffsets[1] = 1;
        }
        if (flag && variant == 0) {
            saveX += 3;
            menuOffsets[2] = 3;
        }
        if (!flag && variant != 0) {
            saveX -= 5;
            saveY -= 5;
            menuOffsets[4] = -5;
            menuOffsets[5] = -5;
        }
        if (actors[1].hold <= 0) {
            saveY += 3;
            menuOffsets[7] = 3;
        }
        saveData[5] = (byte) Engine.clamp(saveX, 0, 20);
        saveData[6] = (byte) Engine.clamp(saveY, 0, 20);
    }

    /**
     * Ends a round as a win: the stats are updated and the level advanced, and from level 3 the
     * won bit is set and the deck and ranking refreshed. After level 8 the run closes and mode 9
     * follows; otherwise mode 5 follows.
     */
    public static void markWinner() {
        Vehicle first = (Vehicle) actors[0];
        stateFlags |= 0x200000;
        applySaveValues(true);
        saveData[0] &= ~4;
        saveData[2] = 0;
        saveData[1]++;
        if (currentLevel >= 3) {
            // Bit level - 3 of byte 7 marks a won level, so level 3 uses bit 0.
            saveData[7] |= 1 << currentLevel - 3;
            syncDeckFlags();
            checkTimedEvent();
        }
        if (currentLevel >= 8) {
            saveData[0] &= ~1;
            nextMode = 9;
        } else {
            nextMode = 5;
        }
        saveProgress();
        startTransition(1);
    }

    /**
     * Ends a round as a loss, showing the loss text during the wipe instead of the title.
     */
    public static void markLoser() {
        stateFlags |= 0x400100;
        stateFlags &= ~0x80;
        applySaveValues(false);
        saveData[0] &= ~4;
        saveData[2] = 0;
        // While both stats stay above zero the run goes on. From level 3 the level's won bit is
        // cleared and the level still advances, and after level 8 the run closes and mode 9
        // follows. Below level 3 mode 18 follows. When either stat is 0, the run is reset to level
        // 0 and mode 19 follows.
        if (saveData[5] > 0 && saveData[6] > 0) {
            if (currentLevel >= 3) {
                saveData[7] &= ~(1 << currentLevel - 3);
                syncDeckFlags();
                saveData[1]++;
            }
            if (currentLevel >= 3) {
                checkTimedEvent();
                if (currentLevel >= 8) {
                    saveData[0] &= ~1;
                    saveData[1] = 0;
                    nextMode = 9;
                } else {
                    nextMode = 6;
                }
            } else {
                nextMode = 18;
            }
        } else {
            saveData[0] &= ~1;
            saveData[1] = 0;
            nextMode = 19;
        }
        saveProgress();
        startTransition(1);
    }

    /**
     * Only level 7 recomputes the ranking. The result is bit 0x4000000, which stays in stateFlags
     * for enterState and tryAction.
     */
    public static boolean checkTimedEvent() {
        if (currentLevel == 7) {
            rankCards(scratch, currentLevel - 3 + 1);
            if ((stateFlags & 0x4000000) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the pause menu with a fresh five-entry itemList, or closes it and drops the list.
     */
    public static void setMenuActive(boolean active) {
        if (active) {
            stateFlags |= 0x2;
            itemList = new int[5];
            initMenu(0);
        } else {
            stateFlags &= ~0x2;
            itemList = null;
        }
    }

    /**
     * listCount includes the two header entries, so each menu has three choices: 1 to 3 for the
     * main menu and 6 to 8 for the options.
     */
    public static void initMenu(int menu) {
        itemList[0] = 0;
        itemList[1] = menu;
        listCount = 2;
        if (menu == 0) {
            itemList[listCount++] = 1;
            itemList[listCount++] = 2;
            itemList[listCount++] = 3;
        } else {
            itemList[listCount++] = 6;
            itemList[listCount++] = 7;
            itemList[listCount++] = 8;
        }
    }

    public static void handleMenuInput() {
        // Keys 35 and 21 close the main menu; in the options menu they fall through, and 21 then
        // acts as choice 8.
        if (Engine.lastKey == 35 || Engine.lastKey == 21) {
            if (itemList[1] == 0) {
                setMenuActive(false);
                return;
            }
        }
        if (Engine.keyState == 2) {
            // The cursor wraps over listCount - 2 entries, so up from 0 goes to 2.
            itemList[0]--;
            if (itemList[0] < 0) {
                itemList[0] = listCount - 2 - 1;
            }
        } else if (Engine.keyState == 4) {
            itemList[0]++;
            if (itemList[0] >= listCount - 2) {
                itemList[0] = 0;
            }
        } else if (Engine.lastKey == 8 || Engine.lastKey == 21) {
            int choice = itemList[2 + itemList[0]];
            if (itemList[1] == 0) {
                if (Engine.lastKey == 21) {
                    choice = 1;
                }
                switch (choice) {
                case 1:
                    setMenuActive(false);
                    break;
                case 2:
                    initMenu(1);
                    break;
                // Choice 3 quits to stage 2 through a type 0 transition without the title text.
                case 3:
                    setMenuActive(false);
                    stateFlags &= ~0x80;
                    startTransition(0);
                    break;
                }
            } else {
                if (Engine.lastKey == 21) {
                    choice = 8;
                }
                switch (choice) {
                case 6:
                    if (!GameUtil.toggleSound()) {
                        setLoadId(Engine.loadedImageIndex, 6);
                    }
                    break;
                case 7:
                    soundOn ^= 1;
                    break;
                // Choice 8 stores the record and returns to the main menu.
                case 8:
                    saveProgress();
                    initMenu(0);
                    break;
                }
            }
        }
    }

    /**
     * Draws the pause menu as a 98-pixel box, 8 pixels plus one line per choice tall, black with a
     * red border and centred. Option rows also show text 4 or 5 for their state, and the cursor
     * blinks off every twentieth frame.
     */
    public static void drawMenu(Graphics graphics) {
        int lineH = Engine.getSpriteWidth(0) - 3;
        int charW = Engine.drawChar(null, '\u00b1', 0, 0, 0, -1);
        int maxW = Math.max(Engine.measureLine(0, 4), Engine.measureLine(0, 5));
        int menuW = 98;
        int menuH = 8 + lineH * (listCount - 2);
        int menuX = Engine.viewWidth - menuW >> 1;
        int menuY = Engine.viewHeight - menuH >> 1;
        graphics.setColor(0);
        graphics.fillRect(Engine.offsetX + menuX, Engine.offsetY + menuY, menuW, menuH);
        graphics.setColor(16711680);
        graphics.drawRect(Engine.offsetX + menuX, Engine.offsetY + menuY, menuW, menuH);
        menuX += 4;
        menuY += 4;
        int row = 0;
        while (row < listCount - 2) {
            int entry = itemList[2 + row];
            Engine.drawWrappedText(graphics, entry, menuX + charW + 1, menuY, 0, 0x10000 | menuW, 0, 0);
            if (entry == 6 || entry == 7) {
                if (entry == 6) {
                    entry = !GameUtil.isSoundOn() ? 4 : 5;
                }
                if (entry == 7) {
                    entry = (soundOn & 0x1) != 0 ? 4 : 5;
                }
                Engine.drawWrappedText(graphics, entry, menuX + menuW - maxW - 2 * charW - 8, menuY, 65536, 0, 0, 0);
            }
            if (itemList[0] == row && Engine.frameCounter % 20 != 0) {
                Engine.drawChar(graphics, '\u00b1', menuX, menuY, 0, -1);
            }
            row++;
            menuY += lineH;
        }
    }

    /**
     * Starts the rising message: bit index - 11 counted from bit 24, the text id in bits 16-23,
     * and y at the bottom of the view.
     */
    public static void triggerEvent(int index) {
        cursorState = 1 << index - 11 << 24 | index << 16 | Engine.viewHeight;
    }

    public static void moveCursor() {
        if ((cursorState >> 16 & 0xff) != 0) {
            int y = cursorState & 0xfff;
            if ((cursorState & 0x1000) == 0) {
                y--;
                if (y < Engine.viewHeight - 12 - 64) {
                    y = Engine.viewHeight - 12;
                    cursorState |= 0x1000;
                }
            } else {
                y++;
                if (y >= Engine.viewHeight) {
                    y = 0;
                    cursorState &= ~0xff0000;
                }
            }
            cursorState &= ~0xfff;
            cursorState |= y;
        }
    }

    /**
     * While below the resting line the message is drawn at its own y; while higher, it is drawn at
     * the resting line and blinks, hidden two frames in every eight.
     */
    public static void drawCursor(Graphics graphics) {
        if ((cursorState >> 16 & 0xff) != 0) {
            int y = cursorState & 0xfff;
            if (y < Engine.viewHeight - 12) {
                if ((frameCounter & 7) < 2) {
                    return;
                }
                y = Engine.viewHeight - 12;
            }
            Engine.drawWrappedText(graphics, cursorState >> 16 & 0xff, 2, y, -1, 0, 0, 0);
        }
    }

    /**
     * Starts the bar wipe of drawFade; bit 8 makes update call stepTransition until the wipe ends.
     */
    public static void startTransition(int type) {
        transitionStep = 0;
        transitionTime = 0;
        transitionType = type;
        stateFlags |= 8;
    }

    /**
     * The bars grow by 1, 2, 3 and so on up to 16 pixels per frame, and the wipe ends once they
     * pass the view width plus 16. With view 176, the total is 136 after 16 frames and 200 after
     * 20. Type 0 returns to stage 2, type 1 goes to nextMode, and type 2 goes to stage 6 with
     * GameCanvas bit 0x4000.
     */
    public static void stepTransition() {
        transitionStep++;
        if (transitionStep > 16) {
            transitionStep = 16;
        }
        transitionTime += transitionStep;
        if (transitionTime >= Engine.viewWidth + 16) {
            transitionTime = Engine.viewWidth;
            stateFlags &= ~8;
            switch (transitionType) {
            case 0:
                GameCanvas.pendingStage = 2;
                GameCanvas.flags |= 0xa;
                endGame();
                break;
            case 1:
                exitToMenu();
                break;
            case 2:
                GameCanvas.pendingStage = 6;
                GameCanvas.flags |= 0x400a;
                endGame();
                break;
            }
            GameCanvas.flags |= 0x20000;
        }
    }

    /**
     * Starting at step 1 skips allocation, so the next mode begins at enterState with the same
     * actors and arrays.
     */
    public static void exitToMenu() {
        releaseGameAssets();
        phase = 0;
        stepIndex = 1;
        mode = nextMode;
    }

    /**
     * Covers the view with 8-pixel rows, even rows growing from the left and odd rows from the
     * right, each as wide as transitionTime; a shorter last row covers the remainder. Loss text
     * takes precedence over win text, and the title text appears only from halfway.
     */
    public static void drawFade(Graphics graphics) {
        int overlay = -1;
        int barW = transitionTime;
        if (barW > Engine.viewWidth) {
            barW = Engine.viewWidth;
        }
        int baseX = Engine.offsetX;
        int rowY = Engine.offsetY;
        int rows = Engine.viewHeight / 8;
        int rem = Engine.viewHeight - rows * 8;
        graphics.setColor(2236962);
        // even rows grow from the left, odd rows from the right
        int row = 0;
        while (row < rows) {
            graphics.fillRect((row & 1) == 0 ? baseX : baseX + Engine.viewWidth - barW, rowY, barW, 8);
            row++;
            rowY += 8;
        }
        if (rem > 0) {
            graphics.fillRect((row & 1) == 0 ? baseX : baseX + Engine.viewWidth - barW, rowY, barW, rem);
        }
        if ((stateFlags & 0x400000) != 0) {
            overlay = 10;
        } else if ((stateFlags & 0x200000) != 0) {
            overlay = 9;
        } else if ((stateFlags & 0x80) != 0 && transitionTime >= Engine.viewWidth >> 1) {
            overlay = 0;
        }
        if (overlay != -1) {
            Engine.drawWrappedText(graphics, overlay, Engine.viewWidth >> 1, Engine.viewHeight >> 1, 15, 0, 0, 0);
        }
    }

    /**
     * Loads five column images 21 to 26, skipping 25, so slots 0 to 4 hold 21, 22, 23, 24 and 26;
     * the dot image 32 goes in slot 5.
     */
    public static void loadPickIcons() {
        iconSprites = new ImageSet[6];
        int id = 0;
        int slot = 0;
        while (slot < 5) {
            if (id == 4) {
                id++;
            }
            iconSprites[slot] = GameUtil.loadImageSet(21 + id, 0);
            slot++;
            id++;
        }
        iconSprites[5] = GameUtil.loadImageSet(32, 0);
    }

    public static void freeIcons() {
        if (iconSprites != null) {
            for (int k = 0; k < iconSprites.length; k++) {
                GameUtil.releaseImageSet(iconSprites[k]);
                iconSprites[k] = null;
            }
        }
        iconSprites = null;
    }

    /**
     * Leaves after a confirm key or after 256 ticks.
     */
    public static void onSelectPressed() {
        stateFlags |= 1;
        if ((Engine.keyState & 1) != 0 || frameCounter > 256) {
            startTransition(1);
        }
    }

    /**
     * Shows the level number counted from 3, and five column icons on a ring that opens over the
     * first 16 ticks.
     */
    public static void drawLevelSelect(Graphics graphics) {
        int numberX = Engine.drawWrappedText(graphics, 1, Engine.viewWidth - (Engine.measureLine(0, 1) + 8) >> 1, 0, 65536, 0, 0, 0);
        Engine.drawNumber(graphics, currentLevel - 3 + 1, numberX, 0, 0, false, -1, 0);
        int width = iconSprites[0].images[0].getWidth();
        int height = iconSprites[0].images[0].getHeight();
        // The ring radius in 1/256 pixels is half the view width minus 8, minus an icon width plus
        // 4.
        int spread = (Engine.viewWidth >> 1) - 8 - (width + 4) << 8;
        int offset;
        if (frameCounter < 16) {
            offset = spread / 16 * frameCounter;
        } else {
            offset = spread;
        }
        for (int k = 0; k < 5; k++) {
            // 13107 * k >> 8 gives 0, 51, 102, 153 and 204, a fifth of 256 apart, and each is then
            // shifted back by 12.
            int ang = 13107 * k >> 8;
            int cx, cy, ix, iy, dot, ang2, dotX, dotY;
            ang -= 12;
            cx = Engine.offsetX + (Engine.viewWidth >> 1);
            cy = Engine.offsetY + (Engine.viewHeight >> 1);
            ix = cx + ((GameUtil.mulSin((long) offset, ang) >> 8) - (width >> 1));
            iy = cy + ((GameUtil.mulCos((long) offset, ang) >> 8) - (height >> 1));
            graphics.drawImage(iconSprites[k].images[0], ix, iy, 20);
            cx = ix + (width >> 1);
            cy = iy + (height >> 1);
            // the newest dot blinks in after a short delay
            for (dot = 0; dot < currentLevel - 3 + 1 && (dot != currentLevel - 3 || frameCounter >= 24 && (frameCounter % 4 != 0 || frameCounter >= 88)); dot++) {
                // Each set flag in the icon's row adds a dot 12 pixels (3072 / 256) from the icon
                // centre, at the angle given by the number of set flags before it.
                if (deckMap[dot + k * 5] == 1) {
                    ang2 = 13107 * countFlags(k, dot) >> 8;
                    dotX = cx + (GameUtil.mulSin((long) 3072, ang2) >> 8) - 2;
                    dotY = cy + (GameUtil.mulCos((long) 3072, ang2) >> 8) - 2;
                    graphics.drawImage(iconSprites[5].images[0], dotX, dotY, 20);
                }
            }
        }
    }

    /**
     * Counts set flags among the first limit entries of a row; limit 0 gives 0.
     */
    public static int countFlags(int row, int limit) {
        int count = 0;
        for (int k = 0; k < limit; k++) {
            if (deckMap[k + row * 5] == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * For each of the five levels from 3, a won level sets its flag in row 0 and clears it in the
     * row named by byte 6 of that level's row; a level not won does the reverse. When byte 6 is 0,
     * both writes hit the same entry and the second one stands.
     */
    public static void syncDeckFlags() {
        for (int k = 0; k < 5; k++) {
            int onIdx = k + 0;
            int offIdx = k + unitTable[(3 + k) * 12 + 6] * 5;
            if ((saveData[7] & 1 << k) != 0) {
                deckMap[onIdx] = 1;
                deckMap[offIdx] = 0;
            } else {
                deckMap[onIdx] = 0;
                deckMap[offIdx] = 1;
            }
        }
    }

    /**
     * Scores each of the five rows by its set flags among the first count levels (at most 5) and
     * stores score << 16 | row in ranks, sorted high to low. Each entry is tagged with a dense
     * group number from 1 in bits 8-15, and the result is row 0's group, or -1 when no entry has
     * low byte 0. ranks needs at least five entries.
     */
    public static int rankCards(int[] ranks, int count) {
        syncDeckFlags();
        if (count > 5) {
            count = 5;
        }
        int cardCount = 5;
        for (int k = 0; k < cardCount; k++) {
            ranks[k] = countFlags(k, count) << 16 | k;
        }
        for (int k = 0; k < cardCount - 1; k++) {
            for (int m = k + 1; m < cardCount; m++) {
                int a = ranks[k];
                int b = ranks[m];
                if (a >> 16 < b >> 16) {
                    ranks[k] = b;
                    ranks[m] = a;
                }
            }
        }
        int threes = 0;
        int twos = 0;
        int ones = 0;
        int group = 0;
        int zeroGroup = -1;
        int prevRank = -1;
        for (int k = 0; k < cardCount; k++) {
            if (ranks[k] >> 16 != prevRank) {
                group++;
            }
            ranks[k] |= group << 8;
            prevRank = ranks[k] >> 16;
            if ((ranks[k] & 0xff) == 0) {
                zeroGroup = group;
            }
            if (group == 1) {
                ones++;
            }
            if (group == 2) {
                twos++;
            }
            if (group == 3) {
                threes++;
            }
        }
        stateFlags &= 0xfbffffff;
        // Row 0 gets 0x4000000 and a chosen row when it shares its group. With rows 0 to 4 scoring
        // 2, 3, 2, 2, 1, the order is 1, 0, 2, 3, 4 with groups 1, 2, 2, 2, 3. Row 0 is then in
        // group 2 with three members, and row 2, the first other member, makes byte 8 equal 1.
        if (zeroGroup == 2 && twos > 2 || zeroGroup == 3 && threes >= 2) {
            for (int k = 0; k < cardCount; k++) {
                if ((ranks[k] & 0xff) != 0 && (ranks[k] >> 8 & 0xff) == zeroGroup) {
                    stateFlags |= 0x4000000;
                    saveData[8] = (byte) Engine.clamp((ranks[k] & 0xff) - 1, 0, 4);
                    return zeroGroup;
                }
            }
            return zeroGroup;
        }
        return zeroGroup;
    }

    /**
     * Sets up the card screens: the two stat images, the rank strip, and a small spriteState for
     * the header (text 2 in mode 7, 3 otherwise) and the bottom bar. cursorState -1 means no stat
     * change has been shown yet, and index 9 of -1 means no message.
     */
    public static void loadCardIcons() {
        iconSprites = new ImageSet[3];
        iconSprites[0] = GameUtil.loadImageSet(15, 0);
        iconSprites[1] = GameUtil.loadImageSet(16, 0);
        iconSprites[2] = GameUtil.loadImageSet(34, 0);
        spriteState = new int[36];
        spriteState[9] = -1;
        spriteState[8] = 0;
        spriteState[33] = 0;
        spriteState[3] = 134217728;
        spriteState[5] = mode == 7 ? 2 : 3;
        topOverlay = GameUtil.loadImageSet(33, 0);
        cursorState = -1;
    }

    /**
     * Releases the card images and, through releaseAssets, the header images and spriteState.
     */
    public static void freeCardIcons() {
        if (iconSprites != null) {
            for (int k = 0; k < iconSprites.length; k++) {
                GameUtil.releaseImageSet(iconSprites[k]);
                iconSprites[k] = null;
            }
        }
        iconSprites = null;
        releaseAssets();
        cursorState = 0;
    }

    public static void updateCardPick() {
        stateFlags |= 1;
        // A confirm key while changes remain skips ahead: a sliding message jumps to its place and
        // a held one ends at once. When no changes remain, or in mode 7, confirm leaves.
        if ((Engine.keyState & 1) != 0) {
            if (cursorState != -2 && (mode == 8 || mode == 18 || mode == 19)) {
                if (spriteState[29] == 0) {
                    spriteState[17] = spriteState[28];
                } else {
                    spriteState[29] = 16;
                }
            } else {
                startTransition(1);
            }
        }
        if (mode == 8 || mode == 18 || mode == 19) {
            stateFlags |= 1;
            if (cursorState == -2) {
                return;
            }
            // The message slides in 4 pixels a frame. On arrival, the pair's deltas are added to
            // the shown stats, clamped to 0-20, and the message is held for 16 frames; then
            // frameCounter restarts at 0 so the next pair is picked.
            if (cursorState >= 0) {
                if (spriteState[29] == 0) {
                    spriteState[17] += 4;
                    if (spriteState[17] > spriteState[28]) {
                        spriteState[17] = spriteState[28];
                        spriteState[29] = 1;
                        menuOffsets[8] = Engine.clamp(menuOffsets[8] + menuOffsets[cursorState * 2 + 0], 0, 20);
                        menuOffsets[9] = Engine.clamp(menuOffsets[9] + menuOffsets[cursorState * 2 + 1], 0, 20);
                    }
                } else {
                    spriteState[29]++;
                    if (spriteState[29] >= 16) {
                        spriteState[29] = 0;
                        spriteState[9] = -1;
                        frameCounter = 0;
                    }
                }
            }
            if (frameCounter == 0) {
                // Pairs whose two deltas are both zero are skipped. After pair 3, cursorState
                // becomes -2 and the screen waits for confirm; message 5 + pair is the text for
                // that pair.
                do {
                    cursorState++;
                    if (cursorState >= 4) {
                        cursorState = -2;
                        return;
                    }
                } while (menuOffsets[cursorState * 2 + 0] == 0 && menuOffsets[cursorState * 2 + 1] == 0);
                spriteState[9] = 5 + cursorState;
                spriteState[27] = Engine.measureLine(0, spriteState[9]);
                spriteState[17] = -spriteState[27];
                spriteState[28] = Engine.viewWidth - spriteState[27] >> 1;
                spriteState[29] = 0;
            }
        } else {
            spriteState[9] = 4;
            spriteState[17] = Engine.viewWidth - Engine.measureLine(0, spriteState[9]) >> 1;
        }
    }

    /**
     * Draws two stat images stacked 5 pixels apart between the header and bottom bar, each with a
     * rank icon for its shown value. While a change is held, each non-zero delta appears to the
     * right, with a plus sign for gains.
     */
    public static void drawCardStage(Graphics graphics) {
        drawBackdrop(graphics, Engine.viewWidth, Engine.viewHeight, false);
        drawHud(graphics);
        int width = iconSprites[0].images[0].getWidth();
        int height = iconSprites[0].images[0].getHeight();
        int x0 = Engine.offsetX + (Engine.viewWidth - (width + 16 + 16) >> 1);
        int y0 = Engine.offsetY + 31 + (Engine.viewHeight - 18 - 31 - (2 * height + 5) >> 1);
        graphics.drawImage(iconSprites[0].images[0], x0, y0, 20);
        drawRankIcon(graphics, x0 + width + 16, y0 + (height - 16 >> 1), iconSprites[2], menuOffsets[8]);
        graphics.drawImage(iconSprites[1].images[0], x0, y0 + height + 5, 20);
        drawRankIcon(graphics, x0 + width + 16, y0 + height + 5 + (height - 16 >> 1), iconSprites[2], menuOffsets[9]);
        if (spriteState[9] >= 0) {
            Engine.drawWrappedText(graphics, spriteState[9], spriteState[17], Engine.viewHeight - 13, 0, 0, 0, 0);
        }
        if (cursorState >= 0 && spriteState[29] != 0) {
            int relX = x0 - Engine.offsetX;
            int relY = y0 - Engine.offsetY;
            for (int k = 0; k < 2; k++) {
                int delta = menuOffsets[cursorState * 2 + k];
                if (delta != 0) {
                    int numX = relX + width + 16 + 16 + 8;
                    int numY = relY + (height - (Engine.getSpriteWidth(0) - 3) >> 1) + k * (height + 5);
                    if (delta > 0) {
                        numX = Engine.drawChar(graphics, '+', numX, numY, 0, -1);
                    }
                    Engine.drawNumber(graphics, delta, numX, numY, 0, false, -1, 0);
                }
            }
        }
    }

    /**
     * Picks a 16-pixel column by value bands 0-4, 5-8, 9-12, 13-17 and 18 up; a value of 10 gives
     * column 32.
     */
    public static void drawRankIcon(Graphics graphics, int x, int y, ImageSet icon, int value) {
        int srcX;
        if (value <= 4) {
            srcX = 0;
        } else if (value <= 8) {
            srcX = 16;
        } else if (value <= 12) {
            srcX = 32;
        } else if (value <= 17) {
            srcX = 48;
        } else {
            srcX = 64;
        }
        graphics.drawRegion(icon.images[0], srcX, 0, 16, 16, 0, x, y, 20);
    }

    public static void dispatchAction(int action) {
        if (1 != 0) {
            queueAction(action);
        }
    }

    /**
     * Opens the action through Engine.initMenu and sets 0x4 so update polls Engine.updateMenuState
     * each tick.
     */
    public static void queueAction(int action) {
        stateFlags |= 4;
        Engine.initMenu(action, -1, Engine.viewWidth, 0, 0, 16);
    }

    /**
     * Runs when the Engine menu ends: it clears 0x4, clears the view next frame, lets
     * handleAction(2) queue the next action or move on, and resets Engine.
     */
    public static void abortGame() {
        onAbort();
        GameUtil.clearCache(2);
        GameCanvas.flags |= 0x20000;
        stateFlags &= ~4;
        stateFlags |= 1;
        handleAction(2);
        Engine.reset();
    }

    public static void resetCursorTimer() {
        hintX = 0;
        Engine.menuFlags &= ~0x40;
    }

    public static void onAbort() {
    }

    /**
     * Shows line Engine.prevIndex of the tables kept by loadTables in a box above the Engine menu,
     * then switches back to the menu tables. Menu flag 0x40 moves the box between the left and
     * right edges.
     */
    public static void drawStatusBar(Graphics graphics) {
        if (Engine.prevIndex < 0) {
            return;
        }
        int bottomY = Engine.viewHeight - Engine.boxHeight;
        if (glyphTable != null && Engine.prevIndex < glyphTable.length) {
            Engine.setTextTables(textChars, glyphTable);
            int boxW = Engine.measureLine(0, Engine.prevIndex) + 2 + 4;
            if ((Engine.menuFlags & 0x40) != 0) {
                hintX = hintX == 0 ? Engine.viewWidth - boxW : 0;
                Engine.menuFlags &= ~0x40;
            }
            int boxH = Engine.getSpriteWidth(0) - 3 + 2;
            int boxY = bottomY - boxH;
            graphics.setColor(Engine.fillColor);
            graphics.fillRect(Engine.offsetX + hintX, Engine.offsetY + boxY, boxW, boxH);
            graphics.setColor(Engine.strokeColor);
            graphics.drawRect(Engine.offsetX + hintX, Engine.offsetY + boxY, boxW - 1, boxH);
            Engine.drawWrappedText(graphics, Engine.prevIndex, hintX + 2, boxY + 1, 0, 0, 0, 0);
            Engine.setTextTables(menuChars, menuGlyphs);
        }
    }

    /**
     * Applies an Engine menu choice. Key 'a' advances the step count when not pressed and sets
     * 0x8000000 when pressed; 'T' and 'V' also advance it when pressed. The first eventTable entry
     * whose action equals key gives four signed bytes: pressed applies bytes 0 and 2 to the two
     * stats, otherwise bytes 1 and 3. With delta 0x00FE0003 and pressed, the first stat gains 3
     * and the second loses 2.
     */
    public static void applyKeyStat(int key, int arg1, int arg2, boolean pressed) {
        int delta = 0;
        if (key == 'a') {
            if (!pressed) {
                saveData[2]++;
            } else {
                stateFlags |= 0x8000000;
            }
        } else {
            if ((key == 'T' || key == 'V') && pressed) {
                saveData[2]++;
            }
            for (int k = 0; k < eventTable.length; k += 4) {
                if (key == eventTable[k + 1]) {
                    delta = eventTable[k + 3];
                    break;
                }
            }
            int shiftLo, shiftHi;
            if (pressed) {
                shiftLo = 0;
                shiftHi = 16;
            } else {
                shiftLo = 8;
                shiftHi = 24;
            }
            // each byte of delta is a signed adjustment
            int nx = menuOffsets[8] + ((delta >> shiftLo & 0xff) << 24 >> 24);
            menuOffsets[8] = Engine.clamp(nx, 0, 20);
            int ny = menuOffsets[9] + ((delta >> shiftHi & 0xff) << 24 >> 24);
            menuOffsets[9] = Engine.clamp(ny, 0, 20);
        }
        Engine.pendingAction = pressed ? 3 : 4;
    }

    /**
     * For 16 ticks the camera snaps to the actors. After that it sets 0x2000 and eases toward the
     * zone, and once 0x4000 is set it gives both vehicles loop indices by 0x8000, with a timer 8
     * ticks ahead for the one set to 8.
     */
    public static void updateCardRoute() {
        Vehicle first = (Vehicle) actors[0];
        Vehicle second = (Vehicle) actors[1];
        if (frameCounter < 16) {
            attach(null, false, 0);
        } else {
            stateFlags |= 0x2000;
            attach(null, true, 1);
            if ((stateFlags & 0x4000) != 0) {
                if ((stateFlags & 0x8000) != 0) {
                    first.loopIndex = 3;
                    second.loopIndex = 8;
                    second.stateTimer = frameCounter + 8;
                    first.boostLevel = 64;
                } else {
                    first.loopIndex = 8;
                    first.stateTimer = frameCounter + 8;
                    second.loopIndex = 3;
                }
            }
        }
    }

    /**
     * Flips the sign every tick: amount 2 gives -2 on even ticks and 2 on odd ones.
     */
    public static void setShake(boolean shakeXOn, boolean shakeYOn, int amount) {
        int signed = amount;
        if ((frameCounter & 1) == 0) {
            signed = -signed;
        }
        if (shakeXOn) {
            shakeX = signed;
        }
        if (shakeYOn) {
            shakeY = signed;
        }
    }

    /**
     * One slot of nine bytes after an 8-byte header. saveData receives defaults before flushSave
     * runs, so it holds them until accessSave reads a record.
     */
    public static void initSave() {
        soundOn = 1;
        saveRecordSize = 9;
        saveSize = 1 * saveRecordSize;
        saveBuffer = new byte[saveSize + 8];
        saveData = new byte[saveRecordSize];
        saveSlot = 0;
        resetSaveData();
        flushSave();
    }

    public static void freeSave() {
        saveData = null;
        saveBuffer = null;
    }

    /**
     * Checks the buffer's header and checksum without changing saveData; on success it takes the
     * stored option byte into soundOn.
     */
    public static boolean readSaveSlot() {
        GameUtil.setBitBuffer(saveBuffer);
        GameUtil.bitPosition = 0;
        // header: three marker bytes, the sound setting and a checksum over the records
        byte tag1 = (byte) GameUtil.readBits(8);
        byte tag2 = (byte) GameUtil.readBits(8);
        byte tag3 = (byte) GameUtil.readBits(8);
        byte soundValue = (byte) GameUtil.readBits(8);
        // The 32-bit checksum is stored as two 16-bit halves, high half first.
        int storedSum = (GameUtil.readBits(16) << 16) + GameUtil.readBits(16);
        if (tag1 == 6 && tag2 == 13 && tag3 == 3) {
            if (checksumSave(8, saveSize) != storedSum) {
                return false;
            }
            soundOn = soundValue;
            return true;
        }
        return false;
    }

    /**
     * Moves the bit cursor to the record of slot, at byte 8 + slot * 9 counted in bits, and copies
     * nine bytes into saveData (mode 0) or out of it (mode 1); any other mode only moves the
     * cursor.
     */
    public static void accessSave(int slot, int mode) {
        GameUtil.setBitBuffer(saveBuffer);
        GameUtil.bitPosition = 8 + slot * saveRecordSize << 3;
        if (mode == 0) {
            for (int k = 0; k < saveRecordSize; k++) {
                saveData[k] = (byte) GameUtil.readBits(8);
            }
        } else if (mode == 1) {
            for (int k = 0; k < saveRecordSize; k++) {
                GameUtil.writeBits(saveData[k] & 0xff, 8);
            }
        }
    }

    public static void flushSave() {
        GameUtil.loadRecord(saveBuffer);
    }

    /**
     * Writes the header over the first 8 bytes, with a checksum of the record bytes as they are in
     * the buffer, then stores the buffer. A record therefore has to be written with accessSave
     * before this call to be covered.
     */
    public static void writeSave() {
        GameUtil.setBitBuffer(saveBuffer);
        GameUtil.bitPosition = 0;
        GameUtil.writeBits(6, 8);
        GameUtil.writeBits(13, 8);
        GameUtil.writeBits(3, 8);
        GameUtil.writeBits(soundOn, 8);
        int checksum = checksumSave(8, saveSize);
        GameUtil.writeBits(checksum >> 16, 16);
        GameUtil.writeBits(checksum & 0xffff, 16);
        GameUtil.saveRecord(saveBuffer);
    }

    /**
     * Reloads the buffer, writes the live record into it, then writes the header and stores
     * everything.
     */
    public static void saveProgress() {
        flushSave();
        accessSave(saveSlot, 1);
        writeSave();
    }

    /**
     * Sums signed bytes: a default record 1, 0, 0, 0, 0, 10, 10, 0, 0 gives 21, and a byte of 200
     * counts as -56.
     */
    public static int checksumSave(int start, int length) {
        int sum = 0;
        for (int k = start; k < start + length; k++) {
            sum += saveBuffer[k];
        }
        return sum;
    }

    /**
     * Defaults: a run in progress, level 0, both stats at 10, and no won levels.
     */
    public static void resetSaveData() {
        for (int k = 0; k < saveData.length; k++) {
            saveData[k] = 0;
        }
        saveData[0] = 1;
        saveData[5] = 10;
        saveData[6] = 10;
        saveData[7] = 0;
    }
}
