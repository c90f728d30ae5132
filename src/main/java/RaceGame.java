/**
 * Runs the physics and scoring for a car that travels a track the way a ball travels a table.
 * Position and velocity are fixed point in 1/1024 of a cell. Each update() applies friction and
 * gravity, then samples a 2-bit-per-cell trackMap around the car to find trigger cells and walls
 * and to bounce off walls. The constructor unpacks trackMap, loads the art and builds triggers,
 * switches, wall sprites and hotspots, in that order. Flipper presses and releases swap pad tiles
 * into trackMap and kick a car that sits inside a pad's triangle; reset(), start() and crash()
 * manage the game and ball lifecycle.
 */
public class RaceGame {

    static final int CAR_WIDTH = 5;
    static final int CAR_LENGTH = 5;
    static final int TRACK_STRIDE = 104;
    static final int TRACK_HEIGHT = 150;
    static final int START_BALLS = 3;
    static final int BLOCK_SIZE = 16;
    static final int CELL_SIZE = 16;

    /**
     * Changed only through addScore, so every award is scaled by gear and speed level.
     */
    int score = 0;
    int ballsLeft = START_BALLS;
    /**
     * Score multiplier: 1 at reset and after each crash, raised to 2 and then 3 by completing the
     * GEAR letters.
     */
    int gear = 1;
    /**
     * One free relaunch per game; crash() spends it only within 260 frames of start().
     */
    boolean spareCar = true;
    /**
     * Score at which the next extra ball is granted; reset() sets it to 50000.
     */
    int extraBallThreshold;

    /**
     * Frame count at which the shields were turned on; update() turns them off once frameCount
     * passes this plus shieldDuration.
     */
    int shieldsOnTime = -100000;
    int shieldDuration = 1024;

    /**
     * Top-left cell of each of the three 16x16 pad tiles in trackMap; buildTiles and drawTile both
     * index from here.
     */
    int[][] tileOrigins = {
            {22, 65},
            {32, 134},
            {52, 134}
    };
    /**
     * tileImages[pad][0] is the saved track under the pad and tileImages[pad][1] is the pad mask,
     * each 256 cells, row-major.
     */
    byte[][][] tileImages;

    Trigger[] zones;
    Hotspot[] hotspots;
    Sprite2[] walls;

    /**
     * Set by checkZones and cleared by checkTimeout; while it is non-null, update() holds the car
     * still.
     */
    Trigger currentZone = null;
    Bitmap[][] switches;
    /**
     * One cell per byte, values 0 to 3, TRACK_STRIDE cells per row. 3 marks trigger cells, 1 and 2
     * mark walls (2 being the kind that scores and kicks), and 0 is open.
     */
    byte[] trackMap;

    // A packed 7x7 grid of direction vectors, one row per line.
    // The high 16 bits hold the x component, low 16 bits hold the y component, each offset by 1024.
    private int[] turnTable = {
            114558676, 104335188, 88278987, 67110912, 45877195, 29820756, 19597012,
            122947128, 114558676, 97060755, 67110912, 37095315, 19597012, 11208248,
            130745667, 127075785, 114558676, 67110912, 19597012, 7079369, 3409219,
            134218752, 134218752, 134218752, 0, 1024, 1024, 1024,
            130745020, 127074870, 114557227, 67108864, 19595563, 7078454, 3408572,
            122945991, 114557227, 97058924, 67108864, 37093484, 19595563, 11207111,
            114557227, 104333483, 88277044, 67108864, 45875252, 29819051, 19595563
    };

    /**
     * posX >> 10 gives the car's cell column; the same holds for posY and the row.
     */
    int posX = 0;
    int posY = 0;
    int velX = 0;
    int velY = 0;

    /**
     * Pads driven by each flipper index: index 0 drives pads 0 and 1, index 1 drives pad 2.
     */
    int[][] zoneIndices = {{0, 1}, {2}};

    byte[] tableImage;
    byte[][] padImages = new byte[3][];

    /**
     * started is true while a ball is in play; gameOver makes start() do nothing until reset().
     */
    boolean started = false;
    boolean gameOver = true;

    PinballCanvas canvas;

    /**
     * zoneBounds[0] is tested on a flipper press and zoneBounds[1] on a release. Each pad entry
     * holds three triangle vertices, then the bounding box's top-left corner, then its size, all
     * in 1/1024-cell units.
     */
    int[][][][] zoneBounds = {{
            {{22528, 69632}, {36864, 62464}, {36864, 81920}, {22528, 62464}, {15360, 20480}},
            {{32768, 141312}, {47104, 134144}, {47104, 153600}, {32768, 134144}, {15360, 20480}},
            {{68608, 141312}, {54272, 153600}, {54272, 134144}, {54272, 134144}, {15360, 20480}}
    },
            {{{24576, 76800}, {35840, 66560}, {35840, 82944}, {24576, 66560}, {12288, 17408}},
             {{34816, 148480}, {46080, 138240}, {46080, 154624}, {34816, 138240}, {12288, 17408}},
             {{66560, 148480}, {55296, 154624}, {55296, 138240}, {55296, 138240}, {12288, 17408}}}};

    /**
     * Frame count of the last launch, used for the spare-car window.
     */
    int startTime = 0;

    public RaceGame(PinballCanvas c) {
        canvas = c;
        // Each packed byte holds four 2-bit cells, lowest bits first. 3900 bytes unpack to 15600
        // cells, exactly TRACK_STRIDE * TRACK_HEIGHT.
        byte[] packedMap = PinballCanvas.readResource("/mask.2bpp", 0, 3900);
        trackMap = new byte[TRACK_STRIDE * TRACK_HEIGHT];

        c.setProgress(14);

        for (int i = 0; i < packedMap.length; ++i) {
            for (int j = 0; j < 8; j += 2) {
                // 3 << j binds before &, so the mask keeps bits j and j+1, and >>> brings them
                // down to 0-3 whatever the byte's sign. For example, byte 0xE4 unpacks to 0, 1, 2,
                // 3.
                trackMap[(i << 2) + (j >> 1)] = (byte) ((packedMap[i] & 3 << j) >>> j);
            }
        }

        tableImage = PinballCanvas.readResource("/table.pbm", 41, 1950);

        c.setProgress(19);

        // Load the three pad images.
        padImages[0] = PinballCanvas.readResource("/pad0.pbm", 39, 32);
        padImages[1] = PinballCanvas.readResource("/pad1.pbm", 39, 32);
        padImages[2] = PinballCanvas.readResource("/pad2.pbm", 39, 32);

        // Must follow the unpacking above, because it snapshots the track cells that lie under
        // each pad.
        buildTiles();
        // checkZones scans these in array order and treats index 2 as the tunnel; every other
        // index is a hairpin or chicane.
        zones = new Trigger[4];
        zones[0] = new Trigger(0, 143 << 10, 8 << 10, 8 << 10, 3 << 10, 145 << 10, 0, -3 << 10);
        zones[1] = new Trigger(19 << 10, 16 << 10, 8 << 10, 7 << 10, 23 << 10, 20 << 10, 0, 2 << 10);
        zones[2] = new Trigger(82 << 10, 51 << 10, 8 << 10, 8 << 10, 76 << 10, 24 << 10, -2 << 10, 600);
        zones[3] = new Trigger(73 << 10, 21 << 10, 8 << 10, 8 << 10, 76 << 10, 24 << 10, -2 << 10, 600);

        c.setProgress(23);

        // Load the score drop targets, shield gate, and pit lane indicators.
        switches = new Bitmap[5][];
        // Group 0 holds the GEAR letters, group 1 the ramp rollovers, group 2 the PIT targets,
        // group 3 the 200/300 gear panels, and group 4 the gate, the two shields and the pit
        // light; checkHotspots refers to them by these indices.
        switches[0] = new Bitmap[4];
        switches[0][0] = new Bitmap(PinballCanvas.readResource("/g1.pbm", 37, 5), 31, 23, 5, 5, false, tableImage, TRACK_STRIDE);
        switches[0][1] = new Bitmap(PinballCanvas.readResource("/e.pbm", 37, 5), 41, 23, 5, 5, false, tableImage, TRACK_STRIDE);
        switches[0][2] = new Bitmap(PinballCanvas.readResource("/a.pbm", 37, 5), 51, 23, 5, 5, false, tableImage, TRACK_STRIDE);
        switches[0][3] = new Bitmap(PinballCanvas.readResource("/r.pbm", 37, 5), 61, 23, 5, 5, false, tableImage, TRACK_STRIDE);
        switches[1] = new Bitmap[2];
        switches[1][0] = new Bitmap(PinballCanvas.readResource("/g.pbm", 37, 4), 5, 89, 5, 4, false, tableImage, TRACK_STRIDE);
        switches[1][1] = new Bitmap(PinballCanvas.readResource("/o.pbm", 37, 4), 11, 83, 5, 4, false, tableImage, TRACK_STRIDE);
        switches[2] = new Bitmap[3];
        switches[2][0] = new Bitmap(PinballCanvas.readResource("/p.pbm", 37, 4), 58, 59, 5, 4, false, tableImage, TRACK_STRIDE);
        switches[2][1] = new Bitmap(PinballCanvas.readResource("/i.pbm", 37, 4), 62, 67, 5, 4, false, tableImage, TRACK_STRIDE);
        switches[2][2] = new Bitmap(PinballCanvas.readResource("/t.pbm", 37, 4), 66, 75, 5, 4, false, tableImage, TRACK_STRIDE);
        switches[3] = new Bitmap[2];
        switches[3][0] = new Bitmap(PinballCanvas.readResource("/200.pbm", 39, 30), 42, 77, CELL_SIZE, 15, false, tableImage, TRACK_STRIDE);
        switches[3][1] = new Bitmap(PinballCanvas.readResource("/300.pbm", 39, 30), 42, 77, CELL_SIZE, 15, false, tableImage, TRACK_STRIDE);
        switches[4] = new Bitmap[4];
        switches[4][0] = new Bitmap(PinballCanvas.readResource("/gate.pbm", 37, 8), 12, 63, 6, 8, true, tableImage, TRACK_STRIDE);
        switches[4][1] = new Bitmap(PinballCanvas.readResource("/shield.pbm", 37, 6), 12, 110, 4, 6, false, tableImage, TRACK_STRIDE);
        switches[4][2] = new Bitmap(PinballCanvas.readResource("/shield.pbm", 37, 6), 84, 110, 4, 6, false, tableImage, TRACK_STRIDE);
        switches[4][3] = new Bitmap(PinballCanvas.readResource("/pit.pbm", 38, 11), 1, 60, 6, 11, false, tableImage, TRACK_STRIDE);

        c.setProgress(30);

        // Load the wall sprites
        walls = new Sprite2[5];
        // Walls draw into trackMap rather than the table image, so lighting or unlighting one
        // changes what update() collides with.
        walls[0] = new Sprite2(88, 32, BLOCK_SIZE, BLOCK_SIZE, PinballCanvas.readResource("/wall0.2bpp", 0, BLOCK_SIZE * BLOCK_SIZE / 4), false, trackMap, TRACK_STRIDE);
        walls[1] = new Sprite2(8, 107, BLOCK_SIZE, BLOCK_SIZE / 2, PinballCanvas.readResource("/wall1.2bpp", 0, BLOCK_SIZE * BLOCK_SIZE / 8), false, trackMap, TRACK_STRIDE);
        walls[2] = new Sprite2(80, 105, BLOCK_SIZE, BLOCK_SIZE / 2, PinballCanvas.readResource("/wall2.2bpp", 0, BLOCK_SIZE * BLOCK_SIZE / 8), false, trackMap, TRACK_STRIDE);
        // Walls 3 and 4 are built with their on flag set; opening the ramp unlights them and
        // start() restores them.
        walls[3] = new Sprite2(8, 63, BLOCK_SIZE, BLOCK_SIZE * 5 / 8, PinballCanvas.readResource("/wall3.2bpp", 0, BLOCK_SIZE * BLOCK_SIZE * 5 / 32), true, trackMap, TRACK_STRIDE);
        walls[4] = new Sprite2(24, 2, BLOCK_SIZE / 2, BLOCK_SIZE * 9 / 16, PinballCanvas.readResource("/wall4.2bpp", 0, BLOCK_SIZE * BLOCK_SIZE * 9 / 128), true, trackMap, TRACK_STRIDE);

        c.setProgress(36);

        // Pairs light-up switches with trigger areas in track space.
        hotspots = new Hotspot[12];
        // Order matters: checkHotspots chooses its action by array index.
        hotspots[0] = new Hotspot(30 << 10, 18 << 10, 8 << 10, 4 << 10, switches[0][0], null);
        hotspots[1] = new Hotspot(40 << 10, 18 << 10, 8 << 10, 4 << 10, switches[0][1], null);
        hotspots[2] = new Hotspot(50 << 10, 18 << 10, 8 << 10, 4 << 10, switches[0][2], null);
        hotspots[3] = new Hotspot(60 << 10, 18 << 10, 8 << 10, 4 << 10, switches[0][3], null);
        hotspots[4] = new Hotspot(3 << 10, 83 << 10, 6 << 10, 6 << 10, switches[1][0], null, -1, -1);
        hotspots[5] = new Hotspot(8 << 10, 78 << 10, 6 << 10, 6 << 10, switches[1][1], null, -1, -1);
        hotspots[6] = new Hotspot(62 << 10, 58 << 10, 6 << 10, 7 << 10, switches[2][0], null, 1, -1);
        hotspots[7] = new Hotspot(65 << 10, 65 << 10, 6 << 10, 6 << 10, switches[2][1], null, 1, -1);
        hotspots[8] = new Hotspot(68 << 10, 71 << 10, 6 << 10, 6 << 10, switches[2][2], null, 1, -1);
        hotspots[9] = new Hotspot(84 << 10, 19 << 10, 18 << 10, 13 << 10, null, walls[0]);
        // Hotspot 10 has no action of its own; hotspot 11 reads its state as the frame it was last
        // passed.
        hotspots[10] = new Hotspot(2 << 10, 45 << 10, 11 << 10, 8 << 10, null, null);
        hotspots[11] = new Hotspot(19 << 10, 1 << 10, 10 << 10, 14 << 10, null, null);
    }

    /**
     * Clears score and lives for a new game but leaves started false, so start() must still launch
     * the first ball. Switch lights are restored by start(), not here.
     */
    public void reset() {
        score = 0;
        ballsLeft = START_BALLS;
        spareCar = true;

        velX = 0;
        velY = 0;
        posX = 96 << 10;
        posY = 140 << 10;

        extraBallThreshold = 50000;
        gear = 1;

        started = false;
        gameOver = false;
    }

    /**
     * A crash within 260 frames of start() uses up the spare car instead of a ball, once per game.
     * Otherwise a ball is lost, and reaching zero ends the game. For example, ballsLeft 3 with the
     * spare unused and a crash 100 frames after launch keeps 3 and shows "3 balls left". In every
     * case the car returns to the launch spot at gear 1 and waits for start().
     */
    public void crash() {
        Sound2.playSound(Sound2.LOST);

        if (spareCar && (PinballCanvas.frameCount - startTime) < 260) {
            spareCar = false;
            canvas.addMessage("Using spare car");
            if (ballsLeft == 1) {
                canvas.addMessage("Final ball");
            } else {
                canvas.addMessage((ballsLeft) + " balls left");
            }
        } else if (--ballsLeft <= 0) {
            gameOver = true;
            canvas.addMessage("Game over!");
        } else {
            canvas.addMessage("Crash");
            if (ballsLeft == 1) {
                canvas.addMessage("Final ball");
            } else {
                canvas.addMessage((ballsLeft) + " balls left");
            }
        }

        velX = 0;
        velY = 0;
        posX = 96 << 10;
        posY = 140 << 10;
        gear = 1;
        started = false;
    }

    /**
     * Runs after trackMap is filled. It saves the track cells under each pad, then unpacks each
     * pad's mask resource into the second slot, so drawTile can switch between the two.
     */
    public void buildTiles() {
        tileImages = new byte[3][2][];
        for (int i = 0; i < 3; ++i) {
            tileImages[i][0] = new byte[BLOCK_SIZE * BLOCK_SIZE];
            for (int k = 0; k < BLOCK_SIZE; ++k) {
                for (int j = 0; j < BLOCK_SIZE; ++j) {
                    // (k << 4) + j is k * 16 + j, which assumes BLOCK_SIZE is 16.
                    tileImages[i][0][(k << 4) + j] = trackMap[(k + tileOrigins[i][1]) * TRACK_STRIDE + tileOrigins[i][0] + j];
                }
            }
        }

        for (int i = 0; i < 3; ++i) {
            tileImages[i][1] = new byte[BLOCK_SIZE * BLOCK_SIZE];

            // Each mask is 64 bytes with four cells per byte, packed like the track map.
            byte[] packedMap = PinballCanvas.readResource("/pad" + (i) + "_mask.2bpp", 0, BLOCK_SIZE * BLOCK_SIZE / 4);
            for (int j = 0; j < BLOCK_SIZE; ++j) {
                for (int k = 0; k < BLOCK_SIZE / 4; ++k) {
                    for (int l = 0; l < 8; l += 2) {
                        // Row j reads bytes j*4 to j*4+3, and byte k covers columns 4k to 4k+3.
                        // For example, j 2, k 1, l 4 writes cell 32 + 4 + 2 = 38 from byte 9.
                        tileImages[i][1][(j << 4) + (k << 2) + (l >> 1)] = (byte) ((packedMap[(j << 2) + k] & 3 << l) >>> l);
                    }
                }
            }
        }
    }

    // Swap in pre-built scanlines, either the saved track or the pad tile for a track block.
    public void drawTile(int idx, int offset) {
        // offset 0 restores the saved track and 1 writes the pad mask. Rows are copied one at a
        // time because trackMap rows lie TRACK_STRIDE cells apart.
        int vidPos = tileOrigins[idx][0] + tileOrigins[idx][1] * TRACK_STRIDE;
        int tilePos = 0;
        for (int i = 0; i < BLOCK_SIZE; ++i) {
            System.arraycopy(tileImages[idx][offset], tilePos, trackMap, vidPos, BLOCK_SIZE);
            vidPos += TRACK_STRIDE;
            tilePos += BLOCK_SIZE;
        }
    }

    /**
     * Rejects points outside the bounding box first. A point inside the box must then be on the
     * non-negative side of all three triangle edges, so points on an edge count as inside, and the
     * vertex order decides which side is inside. For example, zoneBounds[0][0] accepts x from
     * 22528 to 37887 and y from 62464 to 82943 before the triangle test.
     */
    boolean insideZone(int[][] info, int x, int y) {
        if (y < info[3][1] || x < info[3][0] || x >= info[3][0] + info[4][0] || y >= info[3][1] + info[4][1]) {
            return false;
        }
        return (sideOf(info[0][0], info[0][1], info[1][0], info[1][1], x, y) && sideOf(info[1][0], info[1][1], info[2][0], info[2][1], x, y) && sideOf(info[2][0], info[2][1], info[0][0], info[0][1], x, y));
    }

    /**
     * Rotates the lit states around the group. Direction 0 gives each switch its successor's state
     * and wraps the first into the last; direction 1 shifts the other way; any other value does
     * nothing. For example, on, off, off, off with direction 0 becomes off, off, off, on. Groups
     * with one or no switch are left unchanged.
     */
    public void toggleSwitchGroup(int id, int direction) {
        if (switches[id].length <= 1) {
            return;
        }
        if (direction == 0) {
            boolean tmp = switches[id][0].lit;
            for (int i = 0; i < switches[id].length - 1; ++i) {
                switches[id][i].setLit(switches[id][i + 1].lit);
            }
            switches[id][switches[id].length - 1].setLit(tmp);
            return;
        }
        if (direction == 1) {
            boolean tmp = switches[id][switches[id].length - 1].lit;
            for (int i = switches[id].length - 1; i > 0; --i) {
                switches[id][i].setLit(switches[id][i - 1].lit);
            }
            switches[id][0].setLit(tmp);
            return;
        }
    }

    /**
     * Speed level 2 pays in full, level 1 pays three quarters, and any other level pays half. For
     * example, inc 200 at gear 3 and level 1 gives 600 * 3 >> 2 = 450, and at level 0 gives 300.
     */
    public void addScore(int inc) {
        if (PinballCanvas.speedLevel == 2) {
            score += inc * gear;
        } else if (PinballCanvas.speedLevel == 1) {
            score += (inc * gear * 3) >> 2;
        } else {
            score += (inc * gear) >> 1;
        }
    }

    /**
     * Grants at most one ball per call, so a score that jumps past two thresholds at once collects
     * the second on a later frame.
     */
    public void checkExtraBall() {
        if (score >= extraBallThreshold) {
            canvas.addMessage("Extra ball!");
            ballsLeft++;
            // The threshold doubles each time (50000, 100000, 200000...), so one crossing gives
            // only one ball and one message.
            extraBallThreshold <<= 1;
            Sound2.playSound(Sound2.EXTRA);
        }
    }

    /**
     * Sign of the cross product of (P - A) and (P - B). It is true when P lies on the line through
     * A and B or on its non-negative side.
     */
    public boolean sideOf(int x1, int y1, int x2, int y2, int x, int y) {
        return (x - x1) * (y - y2) - (x - x2) * (y - y1) >= 0;
    }

    /**
     * Only the first zone whose touch() accepts the position fires. The car is moved to that
     * zone's exit, and currentZone then makes update() hold it until checkTimeout releases it.
     * Returns whether a zone fired.
     */
    public boolean checkZones() {
        for (int i = 0; i < zones.length; ++i) {
            if (zones[i].touch(posX, posY)) {
                currentZone = zones[i];
                posX = currentZone.exitX;
                posY = currentZone.exitY;
                // The ball leaves at the zone's exit velocity plus up to ±1/4 cell per frame of
                // random jitter.
                velX = (currentZone.exitVelX) + PinballCanvas.randomInt(-256, 257);
                velY = (currentZone.exitVelY) + PinballCanvas.randomInt(-256, 257);
                // Zone 2 pays 100 as the tunnel; the others pay 50 under one of two randomly
                // chosen names.
                if (i == 2) {
                    addScore(100);
                    canvas.addMessage("Tunnel");
                } else {
                    addScore(50);
                    if (PinballCanvas.randomInt(0, 10) < 5) {
                        canvas.addMessage("Hairpin");
                    } else {
                        canvas.addMessage("Chicane");
                    }
                }
                Sound2.playSound(Sound2.SHOOTER_IN);
                return true;
            }
        }
        return false;
    }

    /**
     * Acts on the first hotspot whose hit() accepts the car's position and velocity. It returns
     * true for that hotspot even when its case does nothing, as for hotspot 10 or a target that is
     * already lit, and update() then skips checkZones for that frame.
     */
    public boolean checkHotspots() {
        for (int i = 0; i < hotspots.length; ++i) {
            if (hotspots[i].hit(posX, posY, velX, velY)) {
                Bitmap bmp = hotspots[i].bitmap;
                Sprite2 spr = hotspots[i].animation;
                switch (i) {
                    // The four drop targets that spell out GEAR.
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        // Lit targets are ignored, so each letter scores once per spelling.
                        if (!bmp.lit) {
                            PinballCanvas.vibrate(10);
                            bmp.setLit(true);
                            addScore(200);
                            boolean allLit = true;
                            for (int j = 0; j < 4; ++j) {
                                if (!switches[0][j].lit) {
                                    allLit = false;
                                    break;
                                }
                            }
                            if (!allLit) {
                                Sound2.playSound(Sound2.LETTER);
                            } else {
                                Sound2.playSound(Sound2.WORD);
                                // Gear steps from 1 to 2 by lighting the 200 panel, then from 2 to
                                // 3 by swapping to the 300 panel. Once the 300 panel is lit, gear
                                // stays at 3, but the word still pays and the letters still clear.
                                if (!switches[3][1].lit) {
                                    if (switches[3][0].lit) {
                                        switches[3][0].setLit(false);
                                        switches[3][1].setLit(true);
                                        gear = 3;
                                    } else {
                                        switches[3][0].setLit(true);
                                        gear = 2;
                                    }
                                }
                                addScore(200);
                                canvas.addMessage("Gear up!");
                                for (int j = 0; j < 4; ++j) {
                                    switches[0][j].setLit(false);
                                }
                            }
                        }
                        break;
                    }
                    // The two rollover lights that open the ramp.
                    case 4:
                    case 5: {
                        if (!bmp.lit) {
                            PinballCanvas.vibrate(10);
                            bmp.setLit(true);
                            addScore(200);
                            // With both rollovers lit, walls 3 and 4 leave trackMap, the gate goes
                            // dark, and both rollovers clear for the next round.
                            if (switches[1][0].lit && switches[1][1].lit) {
                                Sound2.playSound(Sound2.GATE);
                                addScore(200);
                                canvas.addMessage("Ramp open!");
                                walls[3].setLit(false);
                                walls[4].setLit(false);
                                switches[4][0].setLit(false);
                                switches[1][0].setLit(false);
                                switches[1][1].setLit(false);
                            } else {
                                Sound2.playSound(Sound2.LETTER);
                            }
                        }
                        break;
                    }
                    // The three P-I-T targets that open the pitstop.
                    case 6:
                    case 7:
                    case 8: {
                        if (!bmp.lit) {
                            PinballCanvas.vibrate(10);
                            bmp.setLit(true);
                            addScore(200);
                            if (switches[2][0].lit && switches[2][1].lit && switches[2][2].lit) {
                                Sound2.playSound(Sound2.WORD);
                                addScore(200);
                                canvas.addMessage("Pitstop open!");
                                // The pit light stays on until hotspot 11 collects it.
                                switches[4][3].setLit(true);
                                switches[2][0].setLit(false);
                                switches[2][1].setLit(false);
                                switches[2][2].setLit(false);
                            } else {
                                Sound2.playSound(Sound2.LETTER);
                            }
                        }
                        break;
                    }
                    // Light the wall sprite.
                    case 9: {
                        // spr is walls[0], the only wall tied to a hotspot; start() restores it to
                        // its unlit initial state.
                        spr.setLit(true);
                        break;
                    }
                    // Passing here shortly after hotspot 10: award pitstop, fastest lap or overtaking.
                    case 11: {
                        // hotspots[10].state holds a frame count, so passing here within 24 frames
                        // means the car came straight from hotspot 10. Setting it to -100000 moves
                        // that frame far into the past, so one pass pays only once.
                        if (PinballCanvas.frameCount - hotspots[10].state < 24) {
                            hotspots[10].state = -100000;
                            addScore(1000);
                            boolean noAward = true;
                            // The pitstop and fastest-lap awards can both pay on one pass. noAward
                            // lets only one RAMP_BONUS sound play, and "Overtaking" appears only
                            // when neither award applies.
                            if (switches[4][3].lit) {
                                addScore(2000);
                                canvas.addMessage("Pitstop");
                                switches[4][3].setLit(false);
                                Sound2.playSound(Sound2.RAMP_BONUS);
                                noAward = false;
                            }
                            // Needs the 300 panel, that is gear 3. It lights both shields and
                            // walls 1 and 2 until update() times them out.
                            if (switches[3][1].lit) {
                                addScore(4000);
                                switches[4][1].setLit(true);
                                switches[4][2].setLit(true);
                                walls[1].setLit(true);
                                walls[2].setLit(true);
                                canvas.addMessage("Fastest lap");
                                canvas.addMessage("Shields on");
                                shieldsOnTime = PinballCanvas.frameCount;
                                if (noAward) {
                                    Sound2.playSound(Sound2.RAMP_BONUS);
                                }
                                noAward = false;
                            }
                            if (noAward) {
                                Sound2.playSound(Sound2.RAMP);
                                canvas.addMessage("Overtaking");
                            }
                        }
                        break;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * While currentZone is set, it returns true for 1000 ms of wall-clock time after the zone's
     * lastHitTime, and update() skips movement during that time. After that it clears the zone,
     * plays the exit cues and returns false, so motion resumes on the same frame.
     */
    public boolean checkTimeout() {
        if (currentZone!=null) {
            if (currentZone.lastHitTime + 1000L < System.currentTimeMillis()) {
                currentZone = null;
                Sound2.playSound(Sound2.SHOOTER_OUT);
                PinballCanvas.vibrate(10);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * idx must be 0 or 1, because it indexes zoneIndices and is also passed as the rotation
     * direction. The break means only the first pad whose press triangle holds the car kicks it.
     */
    public void pressFlipper(int idx) {
        // Rotate switch group 0 and repaint the pad tiles involved; a ball on a pad gets kicked.
        toggleSwitchGroup(0, idx);
        for (int i = 0; i < zoneIndices[idx].length; ++i) {
            int n = zoneIndices[idx][i];
            drawTile(n, 1);
            if (!insideZone(zoneBounds[0][n], posX, posY)) {
                continue;
            }

            int dx;
            int dy;
            int dist;
            int scale;
            int velDX;
            int velDY;
            int[][] bounds = zoneBounds[0][n];
            if (idx == 0) {
                // The pivot is the triangle's first vertex, taken one cell lower. The kick (dy,
                // -dx) is perpendicular to the car's offset from that pivot, so the car is flung
                // around it.
                dx = (posX - bounds[0][0]);
                dy = (posY - bounds[0][1]) + (1 << 10);
                dist = PinballCanvas.integerSqrt(((dx) * (dx) + (dy) * (dy)) >> 12);
                dist <<= 2;
                // scale starts at 1 << 10 and grows by 3 << 10 for each 16 << 10 of dist, so a car
                // further from the pivot leaves faster.
                scale = (1 << 10) + (3 * (1 << 10)) * dist / (16 << 10);
                velDX = dy * scale / dist;
                velDY = -dx * scale / dist;

                velX += velDX;
                // velY is replaced rather than added to, while velX keeps its old value plus the
                // kick. The car is then placed one cell above the top of the box.
                velY = velDY;
                posY = bounds[3][1] - (1 << 10);
            } else {
                // Mirrors x for the right-hand pad, so the kick's x component flips sign as well.
                dx = -(posX - bounds[0][0]);
                dy = (posY - bounds[0][1]) + (1 << 10);
                dist = PinballCanvas.integerSqrt(((dx) * (dx) + (dy) * (dy)) >> 12);
                dist <<= 2;
                scale = (1 << 10) + (3 * (1 << 10)) * dist / (16 << 10);
                velDX = -dy * scale / dist;
                velDY = -dx * scale / dist;

                velX += velDX;
                velY = velDY;
                posY = bounds[3][1] - (1 << 10);
            }

            PinballCanvas.playTone(700, 80);
            PinballCanvas.vibrate(10);

            break;
        }
    }

    /**
     * Uses the release triangles in zoneBounds[1], and has no break, so every listed pad is
     * restored and tested.
     */
    public void releaseFlipper(int idx) {
        // Restore the saved track tiles, and if the car sits inside a pad zone, bounce it back.
        for (int n = 0; n < zoneIndices[idx].length; ++n) {
            int pad = zoneIndices[idx][n];
            drawTile(pad, 0);

            if (!insideZone(zoneBounds[1][pad], posX, posY)) {
                continue;
            }

            int[][] bounds = zoneBounds[1][pad];
            if (idx == 0) {
                // Sends the car up at half its current vertical speed plus 2048, for example velY
                // 1000 becomes -500 - 2048 = -2548. The car is then set on the bottom edge of the
                // box.
                velY = -Math.abs(velY >> 1) - (8 << 8);
                posY = bounds[3][1] + bounds[4][1];
            } else {
                velY = -Math.abs(velY >> 1) - (8 << 8);
                posY = bounds[3][1] + bounds[4][1];
            }
        }
    }

    /**
     * Does nothing while a ball is in play or after game over. Otherwise it launches from cell 96,
     * 140 straight up at 3 << 10 plus a random extra, and returns every switch and wall to its
     * initial state.
     */
    public void start() {
        if (started || gameOver) {
            return;
        }
        Sound2.playSound(Sound2.SHOOT);
        velX = 0;
        velY = -(3 << 10) - PinballCanvas.randomInt(0, 257);
        posX = 96 << 10;
        posY = 140 << 10;
        started = true;
        for (int i = 0; i < switches.length; ++i) {
            for (int j = 0; j < switches[i].length; ++j) {
                // Sets every switch back to its startsLit state, so the gate starts lit.
                switches[i][j].setLit(switches[i][j].startsLit);
            }
        }
        for (int i = 0; i < walls.length; ++i) {
            walls[i].setLit(walls[i].on);
        }
        PinballCanvas.vibrate(10);
        // Marks the launch so crash() can measure the spare-car window.
        startTime = PinballCanvas.frameCount;
    }

    /**
     * One frame, in order: shield expiry, the zone hold, the position step, friction, gravity,
     * track sampling, trigger handling, then the bounce. Every path past the hold runs
     * checkExtraBall, except the crash and the two early exits before the bounce.
     */
    public void update() {
        // shieldsOnTime is stamped by the fastest-lap award; after shieldDuration frames (1024)
        // both shields and their walls drop.
        if (switches[4][1].lit && (shieldsOnTime + shieldDuration) < PinballCanvas.frameCount) {
            switches[4][1].setLit(false);
            switches[4][2].setLit(false);
            walls[1].setLit(false);
            walls[2].setLit(false);
            canvas.addMessage("Shields off");
        }
        if (checkTimeout()) {
            checkExtraBall();
            return;
        }

        // Position moves by the old velocity, before friction and gravity change it.
        posX += velX;
        posY += velY;

        {
            // Apply a small friction to the velocity.
            int speed = PinballCanvas.integerSqrt(((velX * velX) + (velY * velY)) >> 4);
            if (speed != 0) {
                // invSpeed is speed * 1023 / 1024 rounded down. Speed 100 gives 99, so velX 400
                // becomes 396. Speed 1 gives 0, which stops the car.
                int invSpeed = ((speed << 10) - speed) >> 10;
                velX = velX * invSpeed / speed;
                velY = velY * invSpeed / speed;
            }
        }
        // Gravity adds 22 to velY every frame; positive y is down the track, since launches use
        // negative velY.
        velY += 22;

        // Sample the turn table around the car to build a steering vector.
        boolean hardTrack = false;
        boolean trackTouched = false;
        int sumDX = 0;
        int sumDY = 0;
        int nTrackPoints = 0;
        int hardPoints = 0;

        // curX is the left column and curY + 1 the top row of a 7x7 sample window around the car.
        // The inner 5x5 is the body and the outer ring is edges only.
        int curX = (posX >> 10) - 3;
        int curY = (posY >> 10) - 3;

        // Leaving past the bottom of the track costs the car.
        if (curY >= TRACK_HEIGHT) {
            crash();
            return;
        }

        // Body pass over rows and columns 1 to 5 of the 7x7 window. Rows above the map read as
        // wall (1) and rows below it as open (0).
        for (int j = 1, py = curY + j + 1, vidPos = py * TRACK_STRIDE; j < CAR_LENGTH + 1; ++j, ++py, vidPos += TRACK_STRIDE) {
            for (int i = 1; i < CAR_WIDTH + 1; ++i) {
                int px = curX + i;
                byte value;
                if (py < 0) {
                    value = 1;
                } else if (py >= TRACK_HEIGHT) {
                    value = 0;
                } else {
                    value = trackMap[vidPos + px];
                }
                if (value == 3) {
                    trackTouched = true;
                } else if (value > 0) {
                    // (j << 3) - j + i is 7 * j + i, this window cell's entry in turnTable; for
                    // example, j 2, i 3 gives 17.
                    int dirRaw = turnTable[(j << 3) - j + i];
                    if (value == 2) {
                        hardTrack = true;
                    }
                    sumDX += (dirRaw >> 16) - (1 << 10);
                    sumDY += (dirRaw & 0xFFFF) - (1 << 10);
                    nTrackPoints++;
                    // True when the column or the row is interior, so every body cell counts
                    // except the four corners. For example, i 1, j 3 counts, but i 1, j 1 does
                    // not.
                    if (i != 1 && i != CAR_WIDTH || j != 1 && j != CAR_LENGTH) {
                        hardPoints++;
                    }
                }
            }
        }
        // Trigger cells go to the hotspots first; zones are tried only when no hotspot fired.
        if (trackTouched && !checkHotspots()) {
            checkZones();
        }
        // With no wall under the body proper, corners excluded, there is no bounce this frame and
        // the ring is not read.
        if (hardPoints == 0) {
            checkExtraBall();
            return;
        }

        // Left and right ring columns, i 0 and 6, over all seven rows, corners included. They add
        // steering but not hardPoints.
        for (int j = 0; j < CAR_LENGTH + 2; ++j) {
            int py = curY + j + 1, vidPos = py * TRACK_STRIDE;
            for (int i = 0; i < CAR_WIDTH + 2; i += CAR_WIDTH + 1) {
                int px = curX + i;
                byte value;
                if (py < 0) {
                    value = 1;
                } else if (py >= TRACK_HEIGHT) {
                    value = 0;
                } else {
                    value = trackMap[vidPos + px];
                }
                if (value != 3) {
                    if (value <= 0) {
                        continue;
                    }

                    int dirRaw = turnTable[(j << 3) - j + i];
                    if (value == 2) {
                        hardTrack = true;
                    }
                    sumDX += (dirRaw >> 16) - (1 << 10);
                    sumDY += (dirRaw & 0xFFFF) - (1 << 10);
                    nTrackPoints++;
                }
            }
        }
        // Top and bottom rows of the ring, just above and below the body. Here i is the row and j
        // the column, so the turnTable index swaps roles.
        for (int i = 0; i < CAR_WIDTH + 2; i += CAR_WIDTH + 1) {
            int py = curY + i + 1;
            int vidPos = py * TRACK_STRIDE;
            for (int j = 1; j < CAR_WIDTH + 1; ++j) {
                int px = curX + j;
                byte value;
                if (py < 0) {
                    value = 1;
                } else if (py >= TRACK_HEIGHT) {
                    value = 0;
                } else {
                    value = trackMap[vidPos + px];
                }
                if (value != 3) {
                    if (value <= 0) {
                        continue;
                    }

                    int dirRaw = turnTable[(i << 3) - i + j];
                    if (value == 2) {
                        hardTrack = true;
                    }
                    sumDX += (dirRaw >> 16) - (1 << 10);
                    sumDY += (dirRaw & 0xFFFF) - (1 << 10);
                    nTrackPoints++;
                }
            }
        }

        // nTrackPoints is at least hardPoints, so it is non-zero here.
        sumDX /= nTrackPoints;
        sumDY /= nTrackPoints;
        // Walls on opposite sides cancel out and leave no direction to bounce in.
        if (sumDX == 0 && sumDY == 0) {
            return;
        }

        // scale is minus the dot product of velocity and steering vector, divided by the vector's
        // squared length, in 20-bit fixed point. delta = scale * sum below is therefore minus the
        // velocity's projection onto that vector.
        long scale = -((long) (sumDX * velX + sumDY * velY) << 20) / (sumDX * sumDX + sumDY * sumDY);

        // A negative scale means the car already moves along the steering vector, so it is left
        // alone.
        if (scale < 0) {
            return;
        }

        int deltaX = (int) ((scale * sumDX) >> 20);
        int deltaY = (int) ((scale * sumDY) >> 20);

        if (hardTrack) {
            // deltaX + (deltaX << 1) is 3 * delta, so the velocity's component along the steering
            // vector is reversed and doubled, plus a little jitter. For example, an inbound
            // component of -400 becomes -400 + 1200 = 800.
            velX += (deltaX + (deltaX << 1)) + PinballCanvas.randomInt(-64, 65);
            velY += (deltaY + (deltaY << 1)) + PinballCanvas.randomInt(-64, 65);

            // 2170 is below 3072 divided by the square root of two, so a velocity with both
            // components within ±2170 cannot exceed 3072 and skips the square root.
            if (velX < -2170 || velX > 2170 || velY < -2170 || velY > 2170) {
                int newMagnitude = PinballCanvas.integerSqrt(((velX * velX) + (velY * velY)) >> 12);
                newMagnitude <<= 2;
                if (newMagnitude > 3072) {
                    velX = velX * 3072 / newMagnitude;
                    velY = velY * 3072 / newMagnitude;
                }
            }


            addScore(10);
            Sound2.playSound(Sound2.BUMPER);
            PinballCanvas.vibrate(100);
        } else {
            // + binds tighter than >>, so this is delta + (3 * delta >> 3), about 1.375 * delta,
            // which reverses the inbound component at roughly 3/8 of its size. For example, delta
            // 800 adds 800 + 300 = 1100.
            velX += (deltaX + (deltaX + deltaX + deltaX >> 3)) + PinballCanvas.randomInt(-4, 5);
            velY += (deltaY + (deltaY + deltaY + deltaY >> 3)) + PinballCanvas.randomInt(-4, 5);
        }

        checkExtraBall();
    }
}
