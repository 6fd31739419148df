/*
 * Draws each frame of an isometric field game on a fixed 128 by 160 screen from state held in
 * GameLogic and UiHelper, and loads and frees the images that drawing needs. loadStage is called
 * with stages 0 to 3 to fill the static image and frame-table fields; stage 3 recolors the shadows
 * with the theme index that stage 0 picks, and releaseAssets nulls the fields again. render moves
 * and clamps the camera, then paints the background, pitch lines, shadows and markers, then
 * rebuilds the depth grid and draws the sprites in its order, and last overlays panels and the
 * HUD. World points reach the screen through the projectPoint family, which return results in the
 * shared screenX and screenY fields, so each result must be copied or used before the next
 * projection overwrites it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameRenderer {

    /** Field width in 16-pixel tiles, used to clamp the camera. */
    private static int mapCols;
    /** Field height in 16-pixel tiles, used to clamp the camera. */
    private static int mapRows;
    /** Vertical offset for isometric projection. */
    private static int horizonOffset;
    /** Multiplier converting Z-coordinate to pixel elevation. */
    public static int heightFactor;
    /** Isometric projection scale (diagonal spread). */
    private static int tileScale;
    /** Background colors per theme index. */
    public static final int[] bgColors = {8099386, 9734714, 7566650, 13556669};
    /**
     * Pitch line segments, five values each: style, x1, y1, x2, y2.
     * Style 1 draws a solid line; any other value is the number of dotted segments.
     */
    private static final int[] pitchLines = {1, 0, 0, 0, 131072, 1, 0, 131072, 65536, 131072, 1, 65536, 131072, 65536, 0, 1,
            65536, 0, 0, 0, 1, 0, 20480, 65536, 20480, 1, 0, 110592, 65536, 110592, 1, 0, 43008, 65536, 43008, 1, 0,
            88064, 65536, 88064, 1, 0, 65536, 65536, 65536, 29, 0, 25600, 65536, 25600, 29, 0, 105472, 65536, 105472,
            29, 0, 55296, 65536, 55296, 29, 0, 75776, 65536, 75776, 41, 5120, 20480, 5120, 110592, 41, 60416, 20480,
            60416, 110592};
    /** Screen coordinates of the start point of the line segment being drawn. */
    private static int projX,  projY;
    /** Player sprite sheet. */
    private static Image[] playerImages = new Image[1];
    /** Frame table for the player sprites. */
    private static byte[] playerSpriteData;
    /** Global animation frame counter, advanced while the match screen is shown. */
    private static int animFrame = 0;
    /** Frames for which the field keeps being drawn. */
    public static int flashTimer = 0;
    /** Goal post sprite images. */
    private static Image[] postImages = new Image[1];
    /** Frame table for the goal post sprites. */
    private static byte[] postData;
    /** Depth-sorted draw list indexed by screen row; -1 marks an empty cell. */
    private static byte[] cellGrid = new byte[800];
    /** Raw PNG bytes of the player sheet, patched with a team palette. */
    private static byte[][] playerRawData = new byte[1][];
    /**
     * Palette file for the player sheet. decodePaletteImage reads the patch offset and palette
     * size from its header and the palettes that follow.
     */
    private static byte[] playerPalette;
    /** Player sprite sheets recolored for each team. */
    private static Image[] playerFrames = new Image[1];
    /**
     * Sheet for slots 10 to 19. When both teams pick the same palette index it uses palette 11
     * instead, so the two sides do not share one palette.
     */
    private static Image[] playerFramesAlt = new Image[1];
    /**
     * Shadow sheet, recolored in stage 3 with the theme palette workVars[19].
     */
    private static Image[] shadowImages = new Image[1];
    /**
     * Frame table for the shadows. drawShadowsAndMarkers picks frame 0 or 1 from the parity of the
     * projected screen position.
     */
    private static byte[] shadowData;
    /** Team flag image and data. */
    private static byte[] flagData;
    /**
     * Flag frames are indexed as 3 times a team palette index, and flagData[0] serves as the
     * horizontal space one flag takes in the score line.
     */
    private static Image flagImage;
    /** Corner flag image and data. */
    private static byte[] touchData;
    /**
     * Frame 0 is drawn at each of the four corner points.
     */
    private static Image[] touchImages = new Image[1];
    /** Loose ball animation frames and data. */
    private static byte[] ballData;
    /**
     * Three loose-ball frames, 0 to 2, stepped by animPhase.
     */
    private static Image[] ballImages = new Image[1];
    /** Loose ball animation phase counter. */
    private static int animPhase;
    /** Boost orb image. */
    private static Image orbImage;
    /** Overlay drawn over the boost orb. */
    private static Image orbOverlayImage;
    /** Time panel image for HUD. */
    private static Image timeImage;
    /** Conversion backdrop images indexed by direction. */
    private static Image[] northImages = new Image[3];
    /** Ball sprite for the conversion kick. */
    private static Image[] conversionImages = new Image[1];
    /**
     * drawConversionBall picks the frame from GameLogic.currentLane after clamping it to 0..12.
     */
    private static byte[] conversionData;
    /** Marker drawn over players with a pending move. */
    private static Image backMoveImage;
    /**
     * Five marker frames, cycled by animFrame.
     */
    private static byte[] backMoveData;
    /** Highlight image variants for slot marker. */
    private static Image hlImage;
    /**
     * Same art as hlImage recolored with palette 1; it marks a ball holder in slots 10 to 19.
     */
    private static Image hlImageAlt;
    private static byte[] hlData;
    /**
     * Read again from the same file rather than shared with hlData.
     */
    private static byte[] hlDataAlt;
    /** Active shot indicator image and data. */
    private static Image spActiveImage;
    private static byte[] spActiveData;
    /**
     * Palette 1 variant of the shot indicator, used for shotTimerB.
     */
    private static Image spActiveImageAlt;
    /**
     * Shares the frame table of spActiveData.
     */
    private static byte[] spActiveDataAlt;
    /** Kicking tee shown on the conversion backdrop. */
    private static Image teeImage;
    /** Power bar image. */
    private static Image barImage;
    /** Accuracy/curve bar image and data. */
    private static Image accBarImage;
    /**
     * Byte 0 is the bar span in pixels, used by drawBallMarker and drawAccuracyBar to place
     * markers.
     */
    private static byte[] accBarData;
    /** Half-height of the power bar, used for clipping. */
    private static int barHalfHeight;
    /** Panel frame images and data. */
    private static Image[] boxImages = new Image[1];
    /**
     * Eight border frames that drawTiledFrame uses: 0 to 1 bottom corners, 2 to 3 bottom and top
     * edges, 4 to 5 top corners, 6 to 7 left and right edges.
     */
    private static byte[] boxData;
    /** Sprite drawn over the full boost orb. */
    private static Image[] ballcImages = new Image[1];
    /**
     * Five frames, stepped by how far boostMeter is above 0x1000.
     */
    private static byte[] ballcData;
    /** Scroll arrow images and data. */
    private static Image scrollImage;
    /**
     * Frame 1 is the up arrow and frame 0 the down arrow.
     */
    private static byte[] scrollData;
    /** Commentary band image. */
    private static Image commImage;
    /**
     * Whether commentary scroll-up arrow should be shown.
     */
    public static boolean hasScrollUp = false;
    /** Whether commentary scroll-down arrow should be shown. */
    public static boolean hasScrollDown = false;
    /** Set once a frame has been drawn since the last asset load. */
    public static boolean rendered = false;
    /** Camera position in screen-space pixels. */
    public static int camX = 0,  camY = 0;
    /** Small lateral camera offset for team-side view shift. */
    public static int camOffsetX = 0,  camOffsetY = 0;
    /** Screen-space coordinates of the last projected world point. */
    public static int screenX,  screenY;
    
    /**
     * Initializes projection parameters.
     */
    public static void init() {
        // render clamps the camera with these: 60 * 16 - 128 = 832 is the largest camX and 15 * 16
        // - 160 = 80 the largest camY.
        mapCols = 60;
        mapRows = 15;
        // horizonOffset is added to every projected row. With tileScale 80, a world x of 4194304
        // maps to 4194304 * 80 >> 20 = 320 pixels.
        horizonOffset = 160;
        heightFactor = 8;
        tileScale = 80;
    }

    /**
     * Loads stage-specific assets.
     *
     * @param stage  0=theme, 1=player-art, 2=ball-and-hud, 3=indicators
     */
    public static void loadStage(int stage) {
        // Cleared before any loading, so the flag stays false until render completes a frame with
        // the new assets.
        rendered = false;
        try {
            // Each stage loads its own group of assets, but stage 3 recolors the shadows with
            // workVars[19] from stage 0, so stage 0 has to run first.
            switch(stage) {
                case 0:
                    // Unless workVars[17] is 1, a random theme index from 0 to 3 is chosen; it
                    // indexes bgColors and picks the shadow palette loaded in stage 3.
                    if (UiHelper.workVars[17] != 1)
                        UiHelper.workVars[19] = GameLogic.absoluteValue(
                                GameLogic.nextRandom() & 3);
                    break;

                case 1:
                    playerImages[0] = ResourceLoader.loadImage("/player.png");
                    playerRawData[0] = ResourceLoader.loadFileBytes("/player.png");
                    playerPalette = ResourceLoader.loadFileBytes("/playerpal.bin");
                    playerSpriteData = decodeFrames(ResourceLoader.loadFileBytes("/player.mbn"));
                    // The first team's palette, workVars[4], is copied into the raw PNG bytes
                    // before decoding. getFileSize supplies the byte count that Image.createImage
                    // reads.
                    playerFrames[0] = decodePaletteImage(playerRawData[0], playerPalette, ResourceLoader.getFileSize("/player.png"), UiHelper.workVars[4]);

                    // The second sheet patches the same raw bytes again. This is safe because the
                    // first Image has already been built from them.
                    if (UiHelper.workVars[4] == UiHelper.workVars[5]) {
                        playerFramesAlt[0] = decodePaletteImage(playerRawData[0], playerPalette, ResourceLoader.getFileSize("/player.png"), 11);
                    } else {
                        playerFramesAlt[0] = decodePaletteImage(playerRawData[0], playerPalette, ResourceLoader.getFileSize("/player.png"), UiHelper.workVars[5]);
                    }
              
                    // The raw bytes are dropped once both recolored images exist.
                    playerRawData[0] = null;
                    postImages[0] = ResourceLoader.loadImage("/posts.png");
                    postData = decodeFrames(ResourceLoader.loadFileBytes("/posts.mbn"));
                    flagImage = ResourceLoader.loadImage("/flags.png");
                    flagData = ResourceLoader.loadFileBytes("/flags.bin");
                    touchImages[0] = ResourceLoader.loadImage("/touchflag.png");
                    touchData = decodeFrames(ResourceLoader.loadFileBytes("/touchflag.mbn"));
                    ballcImages[0] = ResourceLoader.loadImage("/ballc.png");
                    ballcData = decodeFrames(ResourceLoader.loadFileBytes("/ballc.mbn"));
                    break;

                case 2:
                    ballImages[0] = ResourceLoader.loadImage("/ball.png");
                    ballData = decodeFrames(ResourceLoader.loadFileBytes("/ball.mbn"));
                    orbImage = ResourceLoader.loadImage("/orb.png");
                    orbOverlayImage = ResourceLoader.loadImage("/orb_overlay.png");
                    timeImage = ResourceLoader.loadImage("/hudtime.png");
                    // A single image fills all three direction slots, so drawBackdrop can index by
                    // GameLogic.direction 0 to 2.
                    northImages[0] = ResourceLoader.loadImage("/north.png");
                    northImages[1] = northImages[0];
                    northImages[2] = northImages[0];
                   conversionImages[0] = ResourceLoader.loadImage("/conversions_ball0_mb.png");
                    conversionData = decodeFrames(ResourceLoader.loadFileBytes("/conversions_ball_mb.mbn"));
                    backMoveImage = ResourceLoader.loadImage("/back_move.png");
                    backMoveData = ResourceLoader.loadFileBytes("/back_move.bin");
                    break;

                case 3:
                    // Each call reads a fresh copy of hl.png, so the palette 0 and palette 1
                    // images are patched from separate byte arrays.
                    hlImage = decodePaletteImage(ResourceLoader.loadFileBytes("/hl.png"), ResourceLoader.loadFileBytes("/hlpal.bin"), ResourceLoader.getFileSize("/hl.png"), 0);
                    hlImageAlt = decodePaletteImage(ResourceLoader.loadFileBytes("/hl.png"), ResourceLoader.loadFileBytes("/hlpal.bin"), ResourceLoader.getFileSize("/hl.png"), 1);
                    hlData = ResourceLoader.loadFileBytes("/hl.bin");
                    hlDataAlt = ResourceLoader.loadFileBytes("/hl.bin");
                    spActiveImage = decodePaletteImage(ResourceLoader.loadFileBytes("/spactive.png"), ResourceLoader.loadFileBytes("/spactivepal.bin"), ResourceLoader.getFileSize("/spactive.png"), 0);
                    spActiveData = ResourceLoader.loadFileBytes("/spactive.bin");
                    spActiveImageAlt = decodePaletteImage(ResourceLoader.loadFileBytes("/spactive.png"), ResourceLoader.loadFileBytes("/spactivepal.bin"), ResourceLoader.getFileSize("/spactive.png"), 1);
                    spActiveDataAlt = spActiveData;
                    teeImage = ResourceLoader.loadImage("/tee.png");
                    barImage = ResourceLoader.loadImage("/bb.png");
                    accBarImage = ResourceLoader.loadImage("/acc_bar.png");
                    accBarData = ResourceLoader.loadFileBytes("/acc_bar.bin");
                    boxImages[0] = ResourceLoader.loadImage("/box.png");
                    boxData = decodeFrames(ResourceLoader.loadFileBytes("/box.mbn"));
                    commImage = ResourceLoader.loadImage("/comm.png");
                    scrollImage = ResourceLoader.loadImage("/scroll.png");
                    scrollData = ResourceLoader.loadFileBytes("/scroll.bin");
                    // The shadow palette follows the theme index that also picks the background
                    // color in bgColors.
                    shadowImages[0] = decodePaletteImage(ResourceLoader.loadFileBytes("/shadow.png"),ResourceLoader.loadFileBytes("/shadowpal.bin"), ResourceLoader.getFileSize("/shadow.png"),UiHelper.workVars[19]);
                    shadowData = decodeFrames(ResourceLoader.loadFileBytes("/p_shd_mb.mbn"));
                    // This can only be computed after bb.png has loaded. drawStatus and
                    // drawPowerBar scale the bar clip by it.
                    barHalfHeight = barImage.getHeight() >> 1;
                    break;
            }
        } catch (Exception e) {
            // On any failure the stage only prints the trace and sets AppState.waitFrames to 1.
            // Fields assigned before the failure keep their new values, and the rest keep whatever
            // they held before.
            e.printStackTrace();
            AppState.waitFrames = 1;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            AppState.waitFrames = 1;
        } catch (Error e) {
            e.printStackTrace();
            AppState.waitFrames = 1;
        }
    }

    /**
     * Releases all image and animation data resources.
     * Frees memory by nulling all image and byte array fields.
     */
    public static void releaseAssets() {
        // Every image and table set by loadStage is nulled here, so assets must be loaded again
        // before the next render.
        playerImages[0] = null;
        playerRawData[0] = null;
        playerPalette = null;
        playerSpriteData = null;
        playerFrames[0] = null;
        playerFramesAlt[0] = null;
        postImages[0] = null;
        postData = null;
        flagImage = null;
        flagData = null;
        touchImages[0] = null;
        touchData = null;
        ballcImages[0] = null;
        ballcData = null;
        ballImages[0] = null;
        ballData = null;
        orbImage = null;
        orbOverlayImage = null;
        timeImage = null;
        northImages[0] = null;
        northImages[1] = null;
        northImages[2] = null;
        conversionImages[0] = null;
        conversionData = null;
        backMoveImage = null;
        backMoveData = null;
        hlImage = null;
        hlImageAlt = null;
        hlData = null;
        hlDataAlt = null;
        spActiveImage = null;
        spActiveData = null;
        spActiveImageAlt = null;
        spActiveDataAlt = null;
        teeImage = null;
        barImage = null;
        accBarImage = null;
        accBarData = null;
        commImage = null;
        scrollImage = null;
        scrollData = null;
        shadowImages[0] = null;
        shadowData = null;
    }

    /**
     * Main render loop: clears screen, draws field, sprites, UI, and effects.
     *
     * @param g  graphics context to render into
     */
    public static void render(Graphics g) {
        // updateCamera writes camX and camY from the game camera. The clamp below then limits them
        // to 0..832 and 0..80. For example, a computed camX of 900 becomes 832.
        updateCamera();
        if(camX < 0 ) {
            camX = 0; }
        else if (camX > mapCols * 16- 128) {
            camX = mapCols* 16-128;
        }
        
        if(camY < 0 ) {
            camY = 0; }
        else if (camY > mapRows * 16 -160) {
            camY = mapRows * 16 - 160;
        }

        // Field layers are painted only while menuState is 0 or flashTimer is still positive. The
        // conversion screens in drawStatus paint their own backdrop instead.
        if (GameLogic.menuState == 0 || flashTimer > 0) {
            // Decremented on every frame that enters this block, including frames entered because
            // menuState is 0.
            flashTimer--;
            g.setColor(bgColors[UiHelper.workVars[19]]);
            g.fillRect(0, 0, 128, 160);
            g.setColor(0xffffff);
            drawPitchLines(g);
            if(GameLogic.isCommandActive(0, -2)) drawPathLines(g);
            drawShadowsAndMarkers(g);
            // The grid is rebuilt from the current positions on every frame before drawCells reads
            // it.
            buildDepthGrid();
            drawCells(g);
            drawIdleBall(g);
        }
        // The round-over panel takes precedence over a pending command panel.
        if (GameLogic.roundOver == 1) {
            drawRoundOverPanel(g);
        } else if (GameLogic.transition == 1 && GameLogic.commandType[GameLogic.commandIndex] != -1) {
            drawMenuPanel(g,GameLogic.commandType[GameLogic.commandIndex], GameLogic.commandArg[GameLogic.commandIndex]);
        }
        // Drawn last, so the HUD sits above the field and the panels.
        drawStatus(g);
       
        rendered = true;
    }

    /**
     * Outlines a red rectangle whose world corners are x 1245184 or 2883584 and y 5111808 or
     * 6750208. Each corner is projected and joined to the previous one, and the last line returns
     * to the first corner.
     */
    private static void drawPathLines(Graphics g) {
        if(GameLogic.isCommandActive(0, -2)){
            g.setColor(0xFF0000);
            projectPoint(2883584, 5111808);
            // The corner is copied out because the next projectPoint overwrites screenX and
            // screenY.
            int bpx = screenX;
            int bpy = screenY;
            projectPoint(1245184, 5111808);
            g.drawLine(bpx,bpy, screenX, screenY);
            bpx = screenX;
            bpy = screenY;
            projectPoint(1245184, 6750208);
            g.drawLine(bpx,bpy, screenX, screenY);
            bpx = screenX;
            bpy = screenY;
            projectPoint(2883584, 6750208);
            g.drawLine(bpx,bpy, screenX, screenY);
            bpx = screenX;
            bpy = screenY;
            projectPoint(2883584, 5111808);
            g.drawLine(bpx,bpy, screenX, screenY);
        }

    }

    /**
     * Draws all pitch line segments (solid or dotted depending on style).
     *
     * @param g  graphics context
     */
    private static void drawPitchLines(Graphics g) {
        g.setColor(0xffffff);
        // The table holds 15 segments of 5 values each, 75 entries in all.
        for (int w = 0; w < 15; w++) {
            projectPointScaled(pitchLines[w * 5 + 1], pitchLines[w * 5 + 2]);
            // The start point is saved in projX and projY because the second projection overwrites
            // screenX and screenY.
            projX = screenX;
            projY = screenY;
            projectPointScaled(pitchLines[w * 5 + 3], pitchLines[w * 5 + 4]);
            if (pitchLines[w * 5] == 1) {
                g.setColor(0xffffff);
                g.drawLine(screenX, screenY, projX, projY);
            } else {
                // Non-solid styles give the dash count. Style 29 splits the line into 29 pieces
                // and draws 15 of them.
                drawDottedLine(g, screenX, screenY, projX, projY, pitchLines[w * 5]);
            }
        }
    }

    /**
     * Draws the shadows and markers of all 20 players.
     *
     * @param g  graphics context
     */
    private static void drawShadowsAndMarkers(Graphics g) {
        // animFrame only advances while AppState.subState is 4. The marker frame (animFrame / 4) %
        // 5 changes every fourth frame, so animFrame 23 gives frame 0 and 24 gives frame 1.
        if (AppState.subState == 4) {
            animFrame++;
        }
        g.setClip(0, 0, 128, 160);
        for (int idx = 0; idx < 20; idx++) {
            projectPoint(GameLogic.slotData[idx * 20 + 0], GameLogic.slotData[idx * 20 + 1]);
            // The shadow is drawn 2 pixels above the projected ground point, with frame 0 or 1
            // taken from the parity of screenX + screenY.
            SpriteDrawer.drawFrame(g, shadowImages, shadowData, (screenX + screenY) & 1, screenX, screenY - 2);

            // The pending-move marker applies to slots 0 to 9 only. Its edge color scales with
            // slotData[17]: 1 gives 0x440000, 2 gives 0x880000 and 3 gives 0xCC0000.
            if (GameLogic.slotData[idx * 20 + 17] > 0 && idx < 10) {
                g.setColor(0x440000 * GameLogic.slotData[idx * 20 + 17]);
                // More than 8 pixels off the left or right side, a small square is pinned at x 2
                // or x 119 on the player's row, so the player can still be located.
                if (screenX < -8) {
                    g.fillRect(2, screenY - 2, 5, 5);
                } else if (screenX > 128 + 8) {
                    g.fillRect(119, screenY - 2, 5, 5);
                } else {
                    ResourceLoader.drawSprite(g, backMoveImage, backMoveData, (animFrame / 4) % 5, screenX, screenY - 2, 6);
                }
            }

            if (GameLogic.shotTimerA > 0 && idx == GameLogic.lastSlotA) {
                // The frame counts up as the timer runs down: a timer of 0x1000 gives frame 0,
                // 0x800 gives frame 2, and 1 gives frame 4.
                ResourceLoader.drawSprite(g, spActiveImage, spActiveData, ((0x1000 - GameLogic.shotTimerA) * 5 / 0x1000), screenX, screenY - 2, 6);
            }

            if (GameLogic.shotTimerB > 0 && idx == GameLogic.lastSlotB) {
                ResourceLoader.drawSprite(g, spActiveImageAlt, spActiveDataAlt, ((0x1000 - GameLogic.shotTimerB) * 5 / 0x1000), screenX, screenY - 2, 6);
            } else if (idx == GameLogic.focusSlot) {
                g.setColor(0xff0000);
                if (screenX < -8) {
                    g.fillRect(2, screenY - 3, 7, 7);
                } else if (screenX > 128 + 8) {
                    g.fillRect(119, screenY - 3, 7, 7);
                } else {
                    ResourceLoader.drawSprite(g, hlImage, hlData, (animFrame / 4) % 5, screenX, screenY - 2, 6);
                }
            }
        }

        // playerData[9] is the slot holding the ball. Only holders in slots 10 to 19 get this blue
        // marker, and a negative value lets drawIdleBall draw a loose ball instead.
        if (GameLogic.playerData[9] >= 10) {
            int idx = GameLogic.playerData[9];
            projectPoint(GameLogic.slotData[idx * 20 + 0], GameLogic.slotData[idx * 20 + 1]);
            g.setColor(0xff);
            if (screenX < -8) {
                g.fillRect(2, screenY - 3, 7, 7);
            } else if (screenX > 128 + 8) {
                g.fillRect(119, screenY - 3, 7, 7);
            } else {
                ResourceLoader.drawSprite(g, hlImageAlt, hlDataAlt, (animFrame / 4) % 5, screenX, screenY - 2, 6);
            }
        }
    }

    /**
     * Builds the depth-sorted cell grid for proper rendering order of sprites and field features.
     */
    private static void buildDepthGrid() {
        // All 800 cells are reset to -1. Four cells are kept for each screen row from -20 to 179.
        for (int i = 799; i >= 0; i--) {
            cellGrid[i] = -1;
        }
        for (int idx = 0; idx < 20; idx++) {
            projectPoint(GameLogic.slotData[idx * 20 + 0], GameLogic.slotData[idx * 20 + 1]);
            // Players far off screen are skipped. The row test keeps screenY in -20..179, so the
            // slot computed next stays within 0..796.
            if (screenX <= -50 || screenX >= 128 + 50 || screenY <= -50 || screenY >= 160 + 50 || screenY + 20 < 0 || screenY - 20 >= 160) {
                continue;
            }
            // The slot is the row offset by 20, times 4. For example, screenY 50 gives slot 280,
            // and a second sprite on the same row probes forward to 281.
            int slot = (screenY + 20) * 4;
            if (slot < 0) {
                slot = 0;
            }
            if (slot < 800) {
                // Linear probe to the next free cell, stopping at 799.
                while (slot < 799 && cellGrid[slot] != -1) {
                    slot++;
                }
            }
            // Player codes are the slot numbers 0 to 19, which keep bits 5 and 6 clear so
            // drawCells reads them as kind 0.
            cellGrid[slot] = (byte)idx;
        }

        // Corner flags
        projectPoint(4194304, 7077888);
        if (screenY + 20 >= 0 && screenY - 20 < 160) {
            int slot = (screenY + 20) * 4;
            if (slot < 0) {
                slot = 0;
            }
            if (slot < 800) {
                while (slot < 799 && cellGrid[slot] != -1) {
                    slot++;
                }
            }
            cellGrid[slot] = 32;
        }

        projectPoint(0, 1310720);
        if (screenY + 20 >= 0 && screenY - 20 < 160) {
            int slot = (screenY + 20) * 4;
            if (slot < 0) {
                slot = 0;
            }
            if (slot < 800) {
                while (slot < 799 && cellGrid[slot] != -1) {
                    slot++;
                }
            }
            cellGrid[slot] = 33;
        }

        projectPoint(4194304, 1310720);
        if (screenY + 20 >= 0 && screenY - 20 < 160) {
            int slot = (screenY + 20) * 4;
            if (slot < 0) {
                slot = 0;
            }
            if (slot < 800) {
                while (slot < 799 && cellGrid[slot] != -1) {
                    slot++;
                }
            }
            cellGrid[slot] = 34;
        }

        projectPoint(0, 7077888);
        if (screenY + 20 >= 0 && screenY - 20 < 160) {
            int slot = (screenY + 20) * 4;
            if (slot < 0) {
                slot = 0;
            }
            if (slot < 800) {
                while (slot < 799 && cellGrid[slot] != -1) {
                    slot++;
                }
            }
            cellGrid[slot] = 35;
        }

        // Goal posts
        projectPoint(1769472, 7077888);
        if (screenY + 20 >= 0 && screenY - 20 < 160) {
            int slot = (screenY + 20) * 4;
            if (slot < 0) {
                slot = 0;
            }
            if (slot < 800) {
                while (slot < 799 && cellGrid[slot] != -1) {
                    slot++;
                }
            }
            cellGrid[slot] = 64;
        }

        projectPoint(2424832, 7077888);
        if (screenY + 20 >= 0 && screenY - 20 < 160) {
            int slot = (screenY + 20) * 4;
            if (slot < 0) {
                slot = 0;
            }
            if (slot < 800) {
                while (slot < 799 && cellGrid[slot] != -1) {
                    slot++;
                }
            }
            cellGrid[slot] = 65;
        }

        projectPoint(1769472, 1310720);
        if (screenY + 20 >= 0 && screenY - 20 < 160) {
            int slot = (screenY + 20) * 4;
            if (slot < 0) {
                slot = 0;
            }
            if (slot < 800) {
                while (slot < 799 && cellGrid[slot] != -1) {
                    slot++;
                }
            }
            cellGrid[slot] = 66;
        }

        projectPoint(2424832, 1310720);
        if (screenY + 20 >= 0 && screenY - 20 < 160) {
            int slot = (screenY + 20) * 4;
            if (slot < 0) {
                slot = 0;
            }
            if (slot < 800) {
                while (slot < 799 && cellGrid[slot] != -1) {
                    slot++;
                }
            }
            cellGrid[slot] = 67;
        }
    }
    
    /**
     * Renders all entities in depth-sorted cell grid order: players,
     * corner flags and goal posts.
     *
     * @param g  graphics context
     */
    private static void drawCells(Graphics g) {
        int kind;
        int cellX = 0;
        int cellY = 0;
        int i = 0;
        // Cells are scanned from the top screen row down, so sprites lower on screen are painted
        // later and cover those behind them.
        for (i = 0; i < 800; i++) {
            if (cellGrid[i] == -1) {
                continue;
            }
            byte cell = cellGrid[i];
            // Bits 5 and 6 give the kind: codes 0 to 31 are players, 32 to 63 corner flags, 64 to
            // 95 goal features.
            if (((kind = (cell >> 5) & 3)) == 0) {
                // Players are raised by their height slotData[18] and culled with the same
                // 50-pixel margin as buildDepthGrid.
                projectPointHeight(GameLogic.slotData[cell * 20 + 0], GameLogic.slotData[cell * 20 + 1], GameLogic.slotData[cell * 20 + 18]);
                if (screenX > -50 && screenX < 128 + 50 && screenY > -50 && screenY < 160 + 50) {
                    int frameIndex = frameIndexOf(cell);
                    if (frameIndex != -1) {
                        // Slots 0 to 9 use the first team's recolored sheet, and all others use
                        // the second.
                        if (cell < 10) {
                            SpriteDrawer.drawFrame(g, playerFrames, playerSpriteData, frameIndex, screenX, screenY);
                        } else {
                            SpriteDrawer.drawFrame(g, playerFramesAlt, playerSpriteData, frameIndex, screenX, screenY);
                        }
                    }
                }
            } else if (kind == 1) {
                // Subtracting 32 gives the flag index 0 to 3. Each index projects the same point
                // it was sorted under in buildDepthGrid.
                switch (cell - (kind << 5)) {

                    case 0:
                        projectPoint(4194304, 7077888);
                        break;
                    case 1:
                        projectPoint(0, 1310720);
                        break;
                    case 2:
                        projectPoint(4194304, 1310720);
                        break;
                    case 3:
                        projectPoint(0, 7077888);
                        break;
                }
                if (screenX > -50 && screenX < 128 + 50 && screenY > -50 && screenY < 160 + 50) {
                    SpriteDrawer.drawFrame(g, touchImages, touchData, 0, screenX, screenY);
                }
            } else if (kind == 2) {
                switch (cell - (kind << 5)) {
                    // For each goal, the even code draws frames 0, 1 and a 3 raised 120 pixels,
                    // and the odd code draws frames 2 and a raised 4. Both project the same
                    // midpoint, so the goal's parts are layered at the depths of its two uprights.
                    case 0: {
                        projectPoint(2097152, 7077888);
                        SpriteDrawer.drawFrame(g, postImages, postData, 0, screenX, screenY);
                        SpriteDrawer.drawFrame(g, postImages, postData, 1, screenX, screenY);
                        SpriteDrawer.drawFrame(g, postImages, postData, 3, screenX, screenY - 120);
                        break;
                    }
                    case 1: {
                        projectPoint(2097152, 7077888);
                        SpriteDrawer.drawFrame(g, postImages, postData, 2, screenX, screenY);
                        SpriteDrawer.drawFrame(g, postImages, postData, 4, screenX, screenY - 120);
                        break;
                    }
                    case 2: {
                        projectPoint(2097152, 1310720);
                        SpriteDrawer.drawFrame(g, postImages, postData, 0, screenX, screenY);
                        SpriteDrawer.drawFrame(g, postImages, postData, 1, screenX, screenY);
                        SpriteDrawer.drawFrame(g, postImages, postData, 3, screenX, screenY - 120);
                        break;
                    }
                    case 3: {
                        projectPoint(2097152, 1310720);
                        SpriteDrawer.drawFrame(g, postImages, postData, 2, screenX, screenY);
                        SpriteDrawer.drawFrame(g, postImages, postData, 4, screenX, screenY - 120);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Draws the ball position marker on the accuracy bar, when it lies inside the bar.
     *
     * @param g
     * @param x
     * @param y
     */
    private static void drawBallMarker(Graphics g, int x, int y) {
        // The span is 270 << 16 = 17694720. For pos 2097152 the offset is 0, the bar centre. With
        // a bar of 60 pixels and pos a quarter span lower, (4423680 + 8847360) * 60 / 17694720 -
        // 30 = 15, so the marker moves right as pos falls.
        int pos = GameLogic.playerData[0];
        int span = 270 << 16;
        g.setColor(0);
        int offset = (((2097152 - pos) + (span / 2)) * accBarData[0]) / span - accBarData[0] / 2;
        // The marker is drawn only when it lies more than 3 pixels inside either end of the bar.
        if (offset > -accBarData[0] / 2 + 3 && offset < accBarData[0] / 2 - 3)
            ResourceLoader.drawSprite(g, accBarImage, accBarData, 3, x + offset, y, 6);
    }

    /**
     * Draws the loose ball animation when no player holds the ball.
     *
     * @param g  graphics context
     */
    private static void drawIdleBall(Graphics g) {
        // A negative holder slot means the ball is loose.
        if (GameLogic.playerData[9] < 0) {
            animPhase++;
            // animPhase runs 1 to 23 and resets at 24, so animPhase >> 3 shows frames 0, 1 and 2
            // for eight calls each.
            if (animPhase >> 3 > 2) {
                animPhase = 0;
            }
            projectPoint(GameLogic.playerData[0], GameLogic.playerData[1]);
            // The ball is raised by playerData[6] * 8 >> 16 pixels. A height of 65536 lifts it 8
            // pixels.
            projectPointHeight(GameLogic.playerData[0], GameLogic.playerData[1], GameLogic.playerData[6]);
            SpriteDrawer.drawFrame(g, ballImages, ballData, animPhase >> 3, screenX, screenY);
        }
    }

    /**
     * Draws the round-over panel with a message chosen by the game mode setting.
     *
     * @param g
     */
    private static void drawRoundOverPanel(Graphics g) {
        int menuIcon = 0;
        // Setting values 0 to 3 choose icons 19 to 22. Any other value leaves icon 0.
        switch (UiHelper.workVars[18]) {
            case 0:
                menuIcon = 19;
                break;
            case 1:
                menuIcon = 20;
                break;
            case 2:
                menuIcon = 21;
                break;
            case 3:
                menuIcon = 22;
                break;
        }
        drawMenuPanel(g,menuIcon, GameLogic.roundCount);
    }

     /**
      * Draws the message panel with the commentary band and scroll arrows.
      *
      * @param g
      * @param icon
      * @param value
      */
    private static void drawMenuPanel(Graphics g,int icon, int value){
        // The scroll text is laid out first, because the boxes below are sized from
        // UiHelper.scrollPixels after this call.
        UiHelper.drawScrollText(108,1,icon,value,5);
        // The text box starts at y 140 - scrollPixels and is scrollPixels + 8 high. With
        // scrollPixels 30 it spans rows 110 to 148, 124 pixels wide.
        drawTiledFrame(g, 2, 150 - UiHelper.scrollPixels - 10, 124, UiHelper.scrollPixels + 8, 4, 4, 0, boxImages, boxData);
        // holdTimer is passed in and replaced by the value drawScrollPanel returns, so the panel's
        // timing carries over between frames.
        GameLogic.holdTimer = UiHelper.drawScrollPanel(g, 64, 146, 1, 0, icon, value, GameLogic.holdTimer, 5, 17);
        // The commentary band gets its own framed box, stacked above the text box with a 4-pixel
        // border.
        drawTiledFrame(g, 2, 150 - UiHelper.scrollPixels - 8 - commImage.getHeight() - 10, 8 + commImage.getWidth(), 8 + commImage.getHeight(), 4, 4, 0, boxImages, boxData);
        g.drawImage(commImage, 6, 150 - UiHelper.scrollPixels - 4 - commImage.getHeight() - 10, Graphics.TOP | Graphics.LEFT);
        // Both arrows sit at x 118: the up arrow near the top of the text box, the down arrow at
        // row 140.
        if(hasScrollUp) ResourceLoader.drawSprite(g,scrollImage,scrollData,1, 118, 160 - UiHelper.scrollPixels - 10, 6);
        if(hasScrollDown) ResourceLoader.drawSprite(g,scrollImage,scrollData,0, 118, 140, 6);
        UiHelper.drawTextLine(g, 2, 158, 1, 0, 6, 0, 36);
    }

    /**
     * Draws score, timer, boost orb, and game state overlays (power bar, conversion kick).
     *
     * @param g
     */
    private static void drawStatus(Graphics g) {
        int pad = 0;
        int orbX = 0;
        int orbY = 0;
        int pos = 0;
        // These overlays are shown only outside transitions and round-over.
        if (GameLogic.transition == 0 && GameLogic.roundOver == 0) {
            // Inline power bar. It fills from row 80 upward for positive playerMotion[3] and
            // downward for negative. With barHalfHeight 30, a value of 128 shows 128 * 30 / 255 =
            // 15 pixels.
            if (GameLogic.playerMotion[2] == 1 && GameLogic.playerMotion[3] > -255 && GameLogic.playerMotion[3] < 255) {
                int width = barImage.getWidth();
                int height = barImage.getHeight();
                g.setClip(0, 0, 128, 160);
                g.setColor(0xffffff);
                g.fillRect((128 - width) >> 1, ((160 - height) >> 1) - 1, width + 2, height + 2);
                g.setColor(0xaaaaaa);
                g.fillRect(((128 - width) >> 1) + 1, (160 - height) >> 1, width,
                        height);
                if (GameLogic.playerMotion[3] > 0) {
                    int clipH = GameLogic.playerMotion[3] * barHalfHeight / 255;
                    g.setClip(54, 80 - clipH, 20, clipH);
                } else {
                    g.setClip(54, 80, 20, -GameLogic.playerMotion[3] * barHalfHeight / 255);
                }
                g.drawImage(barImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                g.setClip(0, 0, 128, 160);
            }
            // Only one overlay is chosen per frame: the latched accuracy bar with the ball marker,
            // the active-phase backdrop and bar, or the conversion screen once pauseTimer is 0.
            if (GameLogic.phaseLatch == 1) {
                drawAccuracyBar(g, 64, 80, true);
            } else if (GameLogic.phaseActive == 1 && GameLogic.pendingSide == -1 && GameLogic.roundOver == 0) {
                drawBackdrop(g);
                drawAccuracyBar(g, 64, 80, false);
            } else if (GameLogic.menuState != 0 && GameLogic.pauseTimer == 0) {
                drawBackdrop(g);
                drawAccuracyBar(g, 96, 140, false);
                if (GameLogic.menuState == 2)
                    drawPowerBar(g);
                drawConversionBall(g);
            }
            // With workVars[17] at 3, shuffleCounter is printed at row 140.
            if (UiHelper.workVars[17] == 3) {
                UiHelper.workArr[9] = GameLogic.shuffleCounter;
                UiHelper.drawTextLine(g, 0, 140, 0, 0, 9, 0, 20);
            }
        }
        // Needs the stage 1 flag table, since it is read even when the score line is skipped.
        byte flagPad = flagData[0];
        UiHelper.layoutText(UiHelper.textBuffer, 0, 2, 0);
        // Measuring one character of textBuffer gives the advance used for each score digit.
        int digitWidth = UiHelper.measureText(1, UiHelper.textBuffer, 0, 1);
        if (UiHelper.workVars[17] != 2) {
            if (GameLogic.menuState == 0) {
                g.setClip(0, 0, 128, 160);
                g.drawImage(timeImage, 126, 0, Graphics.TOP | Graphics.RIGHT);

                // actionTimer is in milliseconds. For example, 125000 gives workArr[9] = 2,
                // workArr[8] = (125 - 120) / 10 = 0 and workArr[7] = 5.
                UiHelper.workArr[9] = GameLogic.actionTimer / 60000;
                UiHelper.workArr[8] = ((GameLogic.actionTimer / 1000) - (UiHelper.workArr[9] * 60)) / 10;
                UiHelper.workArr[7] = (GameLogic.actionTimer / 1000) % 10;

                UiHelper.drawTextLine(g, 109, 4, 1, 0, 8, 0, 17);
            }
            int yp = 0;
            ResourceLoader.drawSprite(g, flagImage, flagData, 3 * UiHelper.workVars[4], 0, 2, 4);
            UiHelper.drawTextLine(g, 2, 4, 1, 0, 18, UiHelper.workVars[4], 20);
            // The digit count of the first score is 1 below 10, 2 below 100, and 3 otherwise. It
            // shifts where the next items start.
            if (UiHelper.workVars[13] < 10) {
                pos = 1;
            } else if (UiHelper.workVars[13] < 100) {
                pos = 2;
            } else {
                pos = 3;
            }
            // Example: with a flag width of 12, a digit width of 5 and scores 7 and 15, the first
            // score is drawn at 17. The second score is at 22 and the second flag at 32, and pad
            // ends at 44.
            pad = 0 + (flagPad + digitWidth * pos);
            UiHelper.workArr[9] = UiHelper.workVars[13];
            UiHelper.drawTextLine(g, pad, 4, 1, 0, 9, 0, 24);
            pad += digitWidth;
            UiHelper.workArr[9] = UiHelper.workVars[14];
            UiHelper.drawTextLine(g, pad, 4, 1, 0, 9, 0, 20);
            if (UiHelper.workVars[14] < 10) {
                pos = 1;
            } else if (UiHelper.workVars[14] < 100) {
                pos = 2;
            } else {
                pos = 3;
            }
            pad = pad + (digitWidth * pos);
            ResourceLoader.drawSprite(g, flagImage, flagData, 3 * UiHelper.workVars[5], pad, 2, 4);
            UiHelper.drawTextLine(g, pad + 2, 4, 1, 0, 18, UiHelper.workVars[5], 20);
            pad += flagPad;
        } else
            pad = 128/2;
        // The orb appears only on the field screen, and only when the score line is shown or
        // workVars[18] is 1.
        if ((UiHelper.workVars[17] != 2 || UiHelper.workVars[18] == 1) && GameLogic.menuState == 0) {
            // The orb is centred between pad and the time panel. For example, pad 44, a time panel
            // 30 wide and an orb 20 wide give 44 + 27 - 10 = 61.
            int orbLeft = pad + ((128 - pad - timeImage.getWidth()) >> 1) - (orbImage.getWidth() >> 1);
            if (GameLogic.boostMeter < 0x1000) {
                // Partial boost clips the orb to the filled fraction plus 2 pixels. 0x800 on a
                // 20-pixel orb shows 12 pixels.
                g.setClip(orbLeft, 2, GameLogic.boostMeter * orbImage.getWidth() / 0x1000 + 2, orbImage.getHeight());
                g.drawImage(orbImage, orbLeft, 2, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 128, 160);
                g.drawImage(orbOverlayImage, orbLeft, 2, Graphics.TOP | Graphics.LEFT);
            } else {
                // A full orb shakes by a random offset
                orbX = GameLogic.nextRandom() & 3;
                orbY = GameLogic.nextRandom() & 1;
                g.setClip(0, 0, 128, 160);
                g.drawImage(orbImage, orbLeft + orbX, 2 + orbY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(orbOverlayImage, orbLeft + orbX, 2 + orbY, Graphics.TOP | Graphics.LEFT);
                // Above full, the spark frame steps every 64 units of boost and wraps after 5.
                // 0x1000 + 128 gives frame 2, and 0x1000 + 320 gives frame 0.
                SpriteDrawer.drawFrame(g, ballcImages, ballcData, (GameLogic.boostMeter - 0x1000) / 64 % 5, orbLeft + orbX, 4 + orbY);
            }
        }
        UiHelper.drawTextLine(g, 126, 158, 1, 0, 1, 0, 40);
    }
    
    /**
     * Draws the accuracy bar with its aim marker.
     *
     * @param g
     * @param x
     * @param y
     * @param markBall  whether to mark the ball position on the bar
     */
    private static void drawAccuracyBar(Graphics g, int x, int y, boolean markBall) {
        g.setClip(0, 0, 128, 160);
        // The swing marker is offset from x by swingAngle * span / 510 + span / 2 - 1. A
        // swingAngle of 0 on a 60-pixel bar puts it at x + 29.
        ResourceLoader.drawSprite(g, accBarImage, accBarData, 4, x + (GameLogic.swingAngle * accBarData[0] / 510) + accBarData[0] / 2 - 1, y + 1, 6);
        if (markBall) {
            drawBallMarker(g, x, y);
        } else if (GameLogic.menuState > 0) {
            ResourceLoader.drawSprite(g, accBarImage, accBarData, 3, x, y, 6);
        } else {
            ResourceLoader.drawSprite(g, accBarImage, accBarData, 5, x, y, 6);
            ResourceLoader.drawSprite(g, accBarImage, accBarData, 6, x, y, 6);
        }
        // Frames 0 to 2 go on last, over the markers.
        ResourceLoader.drawSprite(g, accBarImage, accBarData, 0, x, y, 6);
        ResourceLoader.drawSprite(g, accBarImage, accBarData, 1, x, y, 6);
        ResourceLoader.drawSprite(g, accBarImage, accBarData, 2, x, y, 6);
    }

    /**
     * Draws the conversion backdrop with the direction image and the tee.
     */
    private static void drawBackdrop(Graphics g) {
        g.setClip(0, 0, 128, 160);
        // The backdrop image is chosen by GameLogic.direction, which must be 0 to 2 to index
        // northImages.
        if (GameLogic.menuState != 0) {
            g.setColor(bgColors[UiHelper.workVars[19]]);
            g.fillRect(0, 0, 128, 160);
            g.drawImage(northImages[GameLogic.direction], 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(teeImage, 64, 150, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    /**
     * Draws the shooting power meter bar.
     *
     * @param g
     */
    private static void drawPowerBar(Graphics g) {
        int height = barImage.getHeight();
        // The bar fills from its bottom edge. A playerMotion[3] of 255 shows 2 * barHalfHeight
        // pixels, the full height when that height is even.
        int clipH = GameLogic.playerMotion[3] * 2 * barHalfHeight / 255;
        int width = barImage.getWidth();
        g.setClip(0, 0, 128, 160);
        g.setColor(0xffffff);
        g.fillRect((128 - width) >> 1, ((160 - height) >> 1) - 1, width + 2, height + 2);
        g.setColor(0xaaaaaa);
        g.fillRect(((128 - width) >> 1) + 1, (160 - height) >> 1, width, height);
        g.setColor(0x333333);
        g.fillRect(((128 - width) >> 1) + 1, (160 - height) >> 1, width, height);
        // The clip's top is moved up from row 80 + height / 2 as clipH grows.
        g.setClip(54, 80 + height / 2 - clipH, 20, clipH);
        g.drawImage(barImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws the conversion ball in flight and resolves the kick once it arrives.
     */
    private static void drawConversionBall(Graphics g) {
        int barH = 0;
        int padding = 0;
        // The horizontal drift is 5 * kickVelocity[0] / kickVelocity[2], and 0 while
        // kickVelocity[2] is not positive, which avoids dividing by zero. For example, 1024 and
        // 512 give 10, so the ball is drawn at x 74.
        int barStep = GameLogic.kickVelocity[2] > 0 ? 5 * GameLogic.kickVelocity[0] / GameLogic.kickVelocity[2] : 0;
        // The lane is clamped to 0..12 before it picks a conversion ball frame.
        if (GameLogic.currentLane < 0) {
            GameLogic.currentLane = 0;
        }
        if (GameLogic.currentLane > 12) {
            GameLogic.currentLane = 12;
        }
        if (GameLogic.kickVelocity[2] > 0) {
            // The ball's climb is the sum of two terms. Example: with laneTable[...][3] = 40,
            // laneTable[...][4] = 4 (so 1024 after the shift), kickVelocity[1] = 0 and
            // kickVelocity[2] = 512, barH is 512 * 100 / 1024 = 50 and the ball is drawn at y 90.
            barH = 160 * GameLogic.kickVelocity[1] / GameLogic.kickVelocity[2] + GameLogic.kickVelocity[2] * (160 - GameLogic.laneTable[GameLogic.direction][3] - 20) / (GameLogic.laneTable[GameLogic.direction][4] << 8);
        }
        int targetX = 64 + barStep;
        int targetY = 140 - barH;
        SpriteDrawer.drawFrame(g, conversionImages, conversionData, GameLogic.currentLane, targetX, targetY);
        g.setClip(0, 0, 128, 160);
        g.setColor(0xffffff);
        if (GameLogic.menuState == 3) {
            // The kick is judged once kickVelocity[2] reaches laneTable[...][4] << 8. It scores
            // only when the ball lies strictly between the lane's x bounds and above its y limit.
            if (GameLogic.kickVelocity[2] >= GameLogic.laneTable[GameLogic.direction][4] << 8) {
                if (targetX > GameLogic.laneTable[GameLogic.direction][0] && targetX < GameLogic.laneTable[GameLogic.direction][1] && targetY < GameLogic.laneTable[GameLogic.direction][2]) {
                    // A successful conversion adds 2 to the kicking side's score, workVars[13] or
                    // workVars[14].
                    UiHelper.workVars[13 + GameLogic.sideChosen] += 2;
                    GameLogic.menuState = 4;
                } else {
                    GameLogic.menuState = 5;
                }
            }
            // Runs after the arrival test in the same frame: a zero kickDelta[1] sets the miss
            // state and restarts elapsedSegment.
            if (GameLogic.kickDelta[1] == 0) {
                GameLogic.menuState = 5;
                GameLogic.elapsedSegment = 0;
            }
        } else if (GameLogic.menuState > 3) {
            if (GameLogic.menuState == 4) {
                // Both result states wait for command (0, 4) and show their message until then. A
                // success adds 1 to roundCount and a miss adds 2.
                if (GameLogic.isCommandActive(0, 4)) {
                    GameLogic.roundOver = 1;
                    GameLogic.roundCount += 1;
                    GameLogic.menuState = 0;
                } else
                    UiHelper.drawTextLine(g, 64, 60, 0, 0, 10, 0, 17);
                
            } else if (GameLogic.menuState == 5) {
                if (GameLogic.isCommandActive(0, 4)) {
                    GameLogic.roundOver = 1;
                    GameLogic.roundCount += 2;
                    GameLogic.menuState = 0;
                } else
                    UiHelper.drawTextLine(g, 64, 60, 0, 0, 11, 0, 17);
            }
            // After more than 5000 of elapsedSegment, the result state gives way to menuState -1.
            if (GameLogic.elapsedSegment > 4000 + 1000) {
                GameLogic.menuState = -1;
            }
        }
    }
        
    /**
     * Computes the animation frame index for a player slot based on state.
     *
     * @param idx  player slot index
     * @return animation frame index
     */
    private static int frameIndexOf(int idx) {
        int frame;
        // A player counts as moving when any of slotData[6], [7] or [8] is non-zero.
        if (GameLogic.slotData[idx * 20 + 6] != 0 || GameLogic.slotData[idx * 20 + 7] != 0 || GameLogic.slotData[idx * 20 + 8] != 0) {
            // The facing is refreshed for types 1 and 88, and for type 0 when slotData[8] is not 1
            // and the velocity is non-zero.
            if (GameLogic.slotData[idx * 20 + 14] == 1 || GameLogic.slotData[idx * 20 + 14] == 88 || (GameLogic.slotData[idx * 20 + 14] == 0 && GameLogic.slotData[idx * 20 + 8] != 1 && (GameLogic.slotData[idx * 20 + 6] != 0 || GameLogic.slotData[idx * 20 + 7] != 0))) {
                updateSpriteDir(idx);
            }
            int type = GameLogic.slotData[idx * 20 + 14];
            int dir = GameLogic.slotData[idx * 20 + 10];
            // Types 288, 296 and 306 collapse directions 0..7 to 0..1, and types 224 and 240 snap
            // them to 0 or 4.
            if (type == 288 || type == 296 || type == 306)
                dir /= 4;
            if (type == 224 || type == 240)
                dir = (dir / 4) * 4;
            int elapsed = 0;
            // While phaseActive is 1, only type 288 keeps its elapsed time. Every other type
            // restarts at its first step.
            if (GameLogic.phaseActive == 1 && (GameLogic.slotData[idx * 20 + 14] == 296 || GameLogic.slotData[idx * 20 + 14] != 288)) {
                elapsed = 0;
            } else {
                elapsed = GameLogic.slotData[idx * 20 + 9];
            }
            // Example: type 0, stride slotData[16] = 4, dir 3 and elapsed 480 give frame 0 + 12 +
            // 3 = 15.
            frame = type + GameLogic.slotData[idx * 20 + 16] * dir + elapsed / 160;
        } else {
            int type = GameLogic.slotData[idx * 20 + 14];
            // For slots 0 to 19, idx / 20 is 0, so a standing player uses direction 0 and the
            // frame depends on the type alone.
            int dir = idx / 20 * 4;
            if (type == 288 || type == 296 || type == 306)
                dir /= 4;
            if (type == 224 || type == 240)
                dir = (dir / 4) * 4;
            frame = type + GameLogic.slotData[idx * 20 + 16] * dir;
        }
        return frame;
    }

    /**
     * Updates a player sprite's facing direction based on movement vector or team orientation.
     *
     * @param idx  player slot index
     */
    public static void updateSpriteDir(int idx) {
        // A slotData[8] of 8 skips the velocity rule and faces the player along the field instead.
        if (GameLogic.slotData[idx * 20 + 8] != 8) {
            int dir;
            if (GameLogic.playerMotion[2] == 1 && GameLogic.slotData[idx * 20 + 4] < 16384 && GameLogic.slotData[idx * 20 + 4] > -16384 && GameLogic.slotData[idx * 20 + 5] < 32768 && GameLogic.slotData[idx * 20 + 5] > -32768
                    || GameLogic.slotData[idx * 20 + 5] == 0 && GameLogic.slotData[idx * 20 + 4] == 0) {
                // A near-still player during the power phase, or one with zero slotData[4] and
                // [5], faces its team's default: 0 for slots 0 to 9 and 4 for the rest.
                dir = (idx < 10 ? 0 : 1) * 4;
            } else {
                int a = GameLogic.angleOf(GameLogic.slotData[idx * 20 + 6], GameLogic.slotData[idx * 20 + 7]);
                // The angle is cut into eight 32-wide sectors with integer division truncating
                // toward zero. An angle of 16 gives 32 / 32 = 1, and an angle of 80 gives -32 / 32
                // = -1, masked to 7.
                dir = (-a + 48) / 32 & 7;
            }
            GameLogic.slotData[idx * 20 + 10] = dir;
        } else {
            if (idx == GameLogic.playerData[9]) {
                // 15 << 17 is 1966080. The holder faces 6 on that side of the ball and 2
                // otherwise, while other players take the opposite facing for the same ball x.
                if (GameLogic.playerData[0] >= (15 << 17)) {
                    GameLogic.slotData[idx * 20 + 10] = 6;
                } else {
                    GameLogic.slotData[idx * 20 + 10] = 2;
                }
            } else if (GameLogic.playerData[0] < (15 << 17)) {
                GameLogic.slotData[idx * 20 + 10] = 6;
            } else {
                GameLogic.slotData[idx * 20 + 10] = 2;
            }
        }
    }
    
    /**
     * Diagonal projection: x and y both push right, x pushes down and y pushes up, each at a
     * quarter of the horizontal rate. Example: world (4194304, 0) gives screenX 320 - camX and
     * screenY 80 - camY + 160.
     */
    private static void projectPoint(int x, int y) {
        screenX = ((x * tileScale) >> 20) + ((y * tileScale) >> 20) - GameRenderer.camX;
        screenY = ((x * (tileScale / 4)) >> 20) - ((y * (tileScale / 4)) >> 20) - GameRenderer.camY + horizonOffset;
    }

    private static void projectPointScaled(int x, int y) {
        // The pitch line table stores coordinates 64 times smaller than world units, so the scale
        // is raised by << 6 to put them in the same screen space as projectPoint. Example: 65536
        // here lines up with 4194304 in world units.
        screenX = ((x * (tileScale << 6)) >> 20) + ((y * (tileScale << 6)) >> 20) - GameRenderer.camX;
        screenY = ((x * ((tileScale << 6) / 4)) >> 20) - ((y * ((tileScale << 6) / 4)) >> 20) - GameRenderer.camY + horizonOffset;
    }

    /**
     * Same projection as projectPoint, lifted by h * 8 >> 16 pixels, so a height of 131072 raises
     * the point 16 pixels.
     */
    private static void projectPointHeight(int x, int y, int h) {
        screenX = ((x * tileScale) >> 20) + ((y * tileScale) >> 20) - GameRenderer.camX;
        screenY = ((x * (tileScale / 4)) >> 20) - ((y * (tileScale / 4)) >> 20) - GameRenderer.camY + horizonOffset - ((h * GameRenderer.heightFactor) >> 16);
    }
    
    /**
     * The side offsets ease by one pixel per frame toward (18, -22) for team 1 or (-18, 22) for
     * team 0. Any other activeTeam value leaves them where they are.
     */
    private static void updateCamera() {
        if (GameLogic.activeTeam == 1) {
            if (GameRenderer.camOffsetX < 18) {
                GameRenderer.camOffsetX++;
            }
            if (GameRenderer.camOffsetY > -22) {
                GameRenderer.camOffsetY--;
            }
        } else if (GameLogic.activeTeam == 0) {
            if (GameRenderer.camOffsetX > -18) {
                GameRenderer.camOffsetX--;
            }
            if (GameRenderer.camOffsetY < 22) {
                GameRenderer.camOffsetY++;
            }
        }
        // The game camera point is projected and moved by half the screen (64, 80) so it lands at
        // the centre. Example: cameraX 4194304, cameraY 0 and zero offsets give camX 256 and camY
        // 160, and render then clamps camY to 80.
        GameRenderer.camX = ((GameLogic.cameraX * tileScale) >> 20) + ((GameLogic.cameraY * tileScale) >> 20) - GameRenderer.camOffsetX - 64;
        GameRenderer.camY = ((GameLogic.cameraX * (tileScale / 4)) >> 20) - ((GameLogic.cameraY * (tileScale / 4)) >> 20) + horizonOffset - GameRenderer.camOffsetY - 80;
    }
   
    private static void drawDottedLine(Graphics g, int x0, int y0, int x1, int y1, int segments) {
        int toggle = 1;
        int prevX = x0;
        int prevY = y0;
        // Each dash end is computed from the start point rather than from the previous end, so
        // rounding does not build up. Even-numbered pieces are drawn and odd ones skipped, and a
        // count of 0 draws nothing.
        for (int s = 0; s < segments; s++) {
            int nx = x0 + (x1 - x0) * (s + 1) / segments;
            int ny = y0 + (y1 - y0) * (s + 1) / segments;
            if (toggle == 1) {
                g.drawLine(prevX, prevY, nx, ny);
            }
            prevX = nx;
            prevY = ny;
            toggle ^= 1;
        }
    }

    /**
     * Replaces the frame table of an animation file in place with byte offsets to each frame.
     */
    private static byte[] decodeFrames(byte[] src) {
        byte[] frames = null;
        // The frame count is a little-endian 16-bit value in bytes 1 and 2, and the table of
        // 2-byte entries starts at byte 4.
        int count = ((src[1] & 0xff) << 0) | ((src[2] & 0xff) << 8);
        frames = src;
        // Frame records begin after the table. For example, with 3 frames the first record is at
        // byte 10.
        int offset = 4 + (count << 1);
        for (int f = 0; f < count; f++) {
            // A record whose first byte has the high bit set is 4 bytes long. Any other record is
            // 2 bytes plus 6 per part in its low 6 bits, so a first byte of 2 spans 14 bytes and
            // the next record starts at 24.
            if ((src[offset + 0] & 0x80) != 0) {

                frames[4 + (f << 1) + 0] = (byte) (offset & 0xff);
                frames[4 + (f << 1) + 1] = (byte) ((offset >> 8) & 0xff);
                offset += 4;
            } else {

                frames[4 + (f << 1) + 0] = (byte) (offset & 0xff);
                frames[4 + (f << 1) + 1] = (byte) ((offset >> 8) & 0xff);
                offset += 2 + (src[offset + 0] & 0x3f) * 6;
            }
        }
        // The input array itself is returned, with each table entry now holding the little-endian
        // offset of its frame record.
        return frames;
    }
    
    /**
     * Builds an image after copying one palette from the palette file into the PNG bytes.
     *
     * @param target
     * @param src
     * @param length
     * @param frame
     */
    public static Image decodePaletteImage(byte[] target, byte[] src, int length, int frame) {
        // The header gives the patch offset (bytes 0 and 1) and the palette size (bytes 4 and 5),
        // both little-endian. Palettes start at byte 8. Example: size 48 and palette 2 copy bytes
        // 104 to 151 over the PNG at the stored offset.
        int size = src[4] & 0xff | (src[5] & 0xff) << 8;
        System.arraycopy(src, 8 + size * frame, target, src[0] & 0xff | (src[1] & 0xff) << 8, size);
        // target is changed in place. Only the first length bytes are decoded.
        return Image.createImage(target, 0, length);
    }

    /**
     * Draws a 9-slice tiled frame from a frame set.
     *
     * @param g
     * @param x
     * @param y
     * @param w
     * @param h
     * @param tileW
     * @param tileH
     * @param color
     * @param images
     * @param data
     */
    private static void drawTiledFrame(Graphics g, int x, int y, int w, int h, int tileW, int tileH, int color, Image[] images, byte[] data) {
        // Everything is clipped to the box, so edge tiles that run past the far side are cut off.
        // The interior is filled with the given color before the border tiles go on top.
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x + tileW, y + tileH, w - (2 *tileW), h - (2 *tileH));
        // Edge tiles step by tileW between the corners. A box 124 wide with 4-pixel tiles gets 29
        // tiles on the top edge and 29 on the bottom.
        for (int px = x + tileW; px < x + w - tileW; px += tileW) {
            SpriteDrawer.drawFrame(g, images, data, 3, px, y);
            SpriteDrawer.drawFrame(g, images, data, 2, px, y + h - tileH);
        }
        for (int py = y + tileH; py < y + h - tileH; py += tileH) {
            SpriteDrawer.drawFrame(g, images, data, 6,x, py);
            SpriteDrawer.drawFrame(g, images, data, 7,x + w - tileW, py);
        }

        // Corners are drawn after the edges so they cover any edge tile that overlaps them.
        SpriteDrawer.drawFrame(g, images, data, 4, x, y);
        SpriteDrawer.drawFrame(g, images, data, 5, x + w - tileW, y);
        SpriteDrawer.drawFrame(g, images, data, 0, x, y + h - tileH);
        SpriteDrawer.drawFrame(g, images, data, 1, x + w - tileW, y + h - tileH);
    }

}
