import javax.microedition.lcdui.Graphics;

/**
 * One game object, or the player when type is 196608. Positions and velocities are fixed point
 * with 8 fractional bits, so 256 is one pixel. The many statics hold scene-wide state such as the
 * player, the camera and the checkpoint snapshot.
 */
public final class Actor {

    public int slot;
    public int type;
    public int flags;
    /**
     * Positions and velocities are in 1/256 pixel units, so shifting by 8 gives pixels. Tiles are
     * 20 pixels.
     */
    public int posX;
    public int posY;
    public static int drawOffsetX;
    public static int drawOffsetY;
    public int depth;
    public int mode;
    public int subMode;
    public static int commandCountdown;
    public SpriteSet sprite;
    public int animId;
    public int frame;
    public int frameTimer;
    public int[] bounds = new int[4];
    public short[] extents = new short[4];
    public int[] params;
    public int health;
    public int velX;
    public int velY;
    public int behaviorFlags;
    public boolean resolving;
    public int stateTimer;
    /**
     * Shared scratch buffer. isOnScreen puts the viewport box in entries 0-3 and the object box in
     * entries 4-7.
     */
    public static int[] scratch = new int[32];
    public byte[][] hitTiles = new byte[3][8];
    public int actionFlags;
    public static Actor player;
    public static Actor companion;
    public static Actor activeOwner;
    public static Actor carried;
    public static Actor attacker;
    public static Actor focusTarget;
    public static int holdFlags;
    public static int invincibleTimer;
    public static int effectTimer;
    public static int cameraOverride;
    public static int powerUp;
    public static int savedMode;
    public static int savedModeParam;
    public static int lives;
    // Pairs of (animation, replacement animation) used while the companion is active
    public static final int[] ALT_ANIM_MAP = {6, 36, 0, 24, 33, 25, 35, 26, 20, 27};
    public static int[][] segments = new int[100][];
    public static int segmentCount;
    // endpoints of the segment last loaded by loadSegment
    public static int segX1;
    public static int segX2;
    public static int segY1;
    public static int segY2;
    public int pathIndex = -1;
    public int pathPos;
    public int pathX;
    public int pathY;
    public boolean forward;
    public int speed;
    public int slopePull;
    /** Segment group filter used while attaching, -1 for any. */
    public static int trackGroup = -1;
    public static Actor probe;
    public static int score;
    public static int coinsCollected;
    public static int continues;
    public static int deathCount;
    public static boolean hasCheckpoint;
    public static int checkpointX;
    public static int checkpointY;
    public static int checkpointScore;
    /**
     * Indexed by object index, so every index that reaches initFromType must stay below 300.
     */
    public static byte[] savedCollected = new byte[300];
    public static byte[] collected = new byte[300];
    public static int checkpointStatusFlags;
    public static int checkpointPowerUp;
    public static boolean keepProgress;
    public static int savedLives;
    public static int savedScore;
    public static boolean needsRedraw = true;
    /** Packed key (object << 16 | segment) of a segment that may not be attached to. */
    public static int ignoredSegmentKey = -1;
    public boolean animFinished;
    public static int lastPressTime;
    public static boolean quickPress;
    public static Actor triggeredActor;
    public static final byte[] transitionTable = {3, 1, 0, 8, 5, 7, 9, -1, 4, 5, 6, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1,
            -1, 0, 6, 2, 5, 7, 8, 2, 3, 4};

    /**
     * x and y are fixed point and physicsOffset points at the object's record in
     * GameView.objectData, laid out as writeState writes it. The visible area is 240 by 280
     * pixels, and its top-left corner is at -(scrollX >> 8), -(scrollY >> 8).
     */
    public static boolean isOnScreen(int slot, int type, int x, int y, int physicsOffset) {
        x = x >> 8;
        y = y >> 8;
        int offset = physicsOffset + 11;
        // Record word 4 is the stored flags. Bit 0x40000000, set from init flag 4 in
        // initFromType, makes the object count as visible everywhere.
        if ((GameView.objectData[physicsOffset + 4] & 0x40000000) != 0) {
            return true;
        }
        // An explicit bounding box is stored for this object
        if (GameView.objectData[offset] != 0) {
            int x0 = -(GameView.scrollX >> 8);
            int y0 = -(GameView.scrollY >> 8);
            int x1 = x0 + 240;
            int y1 = y0 + 280;
            int minX = GameView.objectData[offset] & 0xffff;
            int minY = GameView.objectData[offset] >> 16;
            int maxX = GameView.objectData[offset + 1] & 0xffff;
            int maxY = GameView.objectData[offset + 1] >> 16;
            return minX < x1 && maxX > x0 && minY < y1 && maxY > y0;
        }
        // This type has no movement words, so params start at record word 13, and params[3..6]
        // give a box relative to the object. If both ends on an axis are zero, that axis defaults
        // to -100..100 pixels.
        if (type == 65572) {
            scratch[0] = -(GameView.scrollX >> 8);
            scratch[1] = -(GameView.scrollY >> 8);
            scratch[2] = -(GameView.scrollX >> 8) + 240;
            scratch[3] = -(GameView.scrollY >> 8) + 280;
            int relMinX = GameView.objectData[physicsOffset + 13 + 3];
            int relMinY = GameView.objectData[physicsOffset + 13 + 4];
            int relMaxX = GameView.objectData[physicsOffset + 13 + 5];
            int relMaxY = GameView.objectData[physicsOffset + 13 + 6];

            if (relMinX == 0 && relMaxX == 0) {
                relMinX = -100;
                relMaxX = 100;
            }

            if (relMinY == 0 && relMaxY == 0) {
                relMinY = -100;
                relMaxY = 100;
            }

            scratch[4] = x + relMinX;
            scratch[5] = y + relMinY;
            scratch[6] = x + relMaxX;
            scratch[7] = y + relMaxY;

            if (boxesOverlap(scratch, 0, scratch, 4)) {
                return true;
            }

            return false;
        }

        int testDistance = 120;

        // Checks on the live actor come first: the focused actor, and some types in particular
        // states, are always treated as visible.
        if (slot >= 0 && GameView.slotMap[slot] >= 0) {
            Actor actor = GameView.objectPool[GameView.slotMap[slot]];
            if (actor == activeOwner) {
                return true;
            }
            switch (actor.type) {
                case 65554:
                    if (actor.animId == 2) {
                        return true;
                    }
                    break;
                case 65558:
                    if ((actor.flags & 0x800000) == 0) {
                        return true;
                    }
                    break;
                case 65571:
                    if (actor.animId == 12) {
                        testDistance = 20;
                    }
                    break;
                default:
                    break;
            }
        }

        // Most types get a wider margin so they activate before they scroll into view. For types
        // with movement words, record word 17 is params[1] (the stored state) and word 21 is
        // params[5].
        switch (type) {
            case 65537:
            case 65538:
            case 65549:
            case 65551:
            case 65553:
            case 65554:
            case 65560:
            case 65562:
            case 65569:
                testDistance = 480;
                break;
            case 65539:
                testDistance = 200;
                break;
            case 65542:
                if (GameView.objectData[physicsOffset + 3 + 13 + 5] == 3) {
                    testDistance = 480;
                }
                break;
            case 65548:
                switch (GameView.objectData[physicsOffset + 13 + 3 + 1]) {
                    case 19:
                        return spawnAreaVisible(slot, physicsOffset, 3, true, true);
                    case 24:
                        testDistance = 480;
                        break;
                    default:
                        break;
                }
                break;
            case 65552:
            case 65558:
            case 65559:
            case 65568:
                testDistance = 160;
                break;
            case 65556:
                testDistance = 480;
                break;
            case 65564:
                switch (GameView.objectData[physicsOffset + 13 + 3 + 1]) {
                    case 16:
                    case 17:
                        testDistance = 200;
                        break;
                    default:
                        break;
                }
                break;
            case 65565: {
                boolean visible = spawnAreaVisible(slot, physicsOffset, 3, false, true);
                if (visible) {
                    int linkId = GameView.objectData[physicsOffset + 13 + 7];
                    if (linkId > 0) {
                        int linkedIndex = player.findPieceWithId(linkId);
                        if (linkedIndex >= 0) {
                            Actor linked = GameView.objectPool[linkedIndex];
                            if (linked.type == 65564 && linked.animId == 6) {
                                visible = player.mode == 16;
                            } else if (linked.type == 65571) {
                                visible = linked.animId != 12;
                            }
                        }
                    }
                } else if (slot >= 0 && GameView.slotMap[slot] >= 0) {
                    GameView.removeFromList(GameView.objectPool[GameView.slotMap[slot]]);
                }
                return visible;
            }
            default:
                break;
        }

        int viewRight = 240 - (GameView.scrollX >> 8);
        int viewBottom = 280 - (GameView.scrollY >> 8);

        // Margin test in pixels. Example: scrollX = -25600 is a view left edge of 100, the right
        // edge is 340, and with a margin of 120 x is accepted from -20 up to but not including
        // 460.
        if (x < viewRight + testDistance && x >= -(GameView.scrollX >> 8) - testDistance && y < viewBottom + testDistance && y >= -(GameView.scrollY >> 8) - testDistance) {
            return true;
        }
        return false;
    }

    public Actor() {
        params = new int[11];
    }

    /**
     * Spawns from a type and frame set at pixel position x, y. reset(-1) clears most fields but
     * keeps params, sprite and health, so params[1..5] read below still hold whatever was loaded
     * earlier.
     */
    public final void initFromType(int type, int frameSet, int x, int y) {
        boolean resolvesCollisions = true;

        reset(-1);

        posX = x << 8;
        posY = y << 8;
        this.type = type;
        this.sprite = getSpriteSet(frameSet);

        // Types with bit 0x200000 skip the common setup. Otherwise params[2] holds init flags: bit
        // 1 sets status 0x1, bit 2 sets 0x800000 and 0x200000, and bit 4 sets the always-visible
        // bit tested by isOnScreen.
        if ((this.type & 0x200000) == 0) {
            flags = 0x2000000;
            int initFlags = params[2];
            if ((initFlags & 1) != 0) {
                flags |= 0x01;
            }
            if ((initFlags & 2) != 0) {
                flags |= 0x800000;
                flags |= 0x200000;
            }
            if ((initFlags & 4) != 0) {
                flags |= 0x40000000;
            }
            depth = 1;
            actionFlags = 123;
            behaviorFlags |= 0x80000000;

            setAnimation(params[1], 16);
        }

        if (this.type == 65543 || this.type == 65546 || this.type == 65544 || this.type == 65559) {
            flags |= 0x100000;
        }

        switch (this.type) {
            case 65537:
                params[9] = animId;
                flags &= 0xfdffffff;
                depth = 90;
                actionFlags &= ~3;
                behaviorFlags |= 0x01000000;
                behaviorFlags |= 0x4001;
                setAnimation(params[1], 0);
                if (animId == 1) {
                    params[1] = 0;
                    params[5] = 0;

                    if (params[3] == 0) {
                        int claimed = resolveSegmentParam(0x7);
                        if (claimed >= 0) {
                            chooseRouteDirection(claimed);
                            posX = pathX;
                            posY = pathY;
                            // Packs the start position in whole pixels, x in the high 16 bits and
                            // y in the low 16. Example: 100 px, 50 px becomes 6553650.
                            params[8] = (posX >> 8 << 16) + (posY >> 8);
                        }
                    }
                }

                if (animId == 0) {
                    behaviorFlags |= 0x420;
                    if (animId == 0) {
                        int claimed = resolveSegmentParam(0x7);
                        if (claimed >= 0) {
                            pathIndex = claimed;
                            // params[8] is in pixels and speed is in fixed point, hence the
                            // shift.
                            speed = params[8] << 8;
                            if (params[5] == 0) {
                                behaviorFlags |= 0x01020000;
                            } else if (pathIndex >= 0) {
                                chooseRouteDirection(pathIndex);
                                posX = pathX;
                                posY = pathY;
                            }
                        }
                    }
                }
                break;

            case 65538:
                if (animId == 3 || animId == 0 || animId == 2 || animId == 4) {
                    behaviorFlags |= 0xc;
                }
                if (animId == 4) {
                    params[10] |= 0x8;
                }
                break;

            case 65539:
                if (animId == 0) {
                    behaviorFlags |= 0x3;
                }

                if (animId != 2 && animId != 3) {
                    frame = params[5];
                    updateBounds();
                    flags |= 0x20000000;
                } else {
                    behaviorFlags |= 0xf;
                    int claimed = resolveSegmentParam(0x7);
                    chooseRouteDirection(claimed);
                    posX = pathX;
                    posY = pathY;
                    depth = 101;
                    if (animId == 3) {
                        behaviorFlags |= 0x1000;
                    }
                }
                break;

            case 65540:
                if (animId == 0) {
                    flags |= 0x40800000;
                    companion = this;
                } else if (animId == 7) {
                    behaviorFlags |= 0xf;
                }
                depth = 102;
                break;

            case 65541: {
                int anim = animId;
                if (anim != 6 && anim != 7) {
                    behaviorFlags |= 0xf;
                } else {
                    behaviorFlags |= 0x81a0;
                }
                break;
            }

            case 65542:
            case 65571:
                flags |= 0x10000000;
                actionFlags |= 4;
                behaviorFlags |= 0x4118f;
                depth = 100;

                health = 3;

                if (this.type == 65542) {
                    behaviorFlags |= 0x2000;
                    int variant = params[5];
                    if (animId == 2 || variant == 3) {
                        if (variant == 3) {
                            behaviorFlags &= ~0x1180;
                        }

                        setMode(2, 0);
                        params[7] = 1;
                    } else if (variant == 5) {
                        System.out.println("Assert failure at file ..\\source\\MotorolaV8\\..\\cObject\\constructor.h line 668 Expression: false");

                        setMode(16, 0);
                        behaviorFlags |= 0x10;
                    } else {
                        dropToGround();
                    }
                    break;
                }

                if (this.type == 65571) {
                    flags |= 0x20000;
                    behaviorFlags |= 0x1000000;

                    if (this.type == 65571 && animId == 12) {
                        this.mode = 22;
                    } else if (params[5] != 0 && this.type != 65571 && params[5] == 5) {
                        setMode(16, 0);
                        behaviorFlags &= ~0x180;
                    }

                    if (this.mode != 22) {
                        dropToGround();
                    }

                    if (pathIndex < 0) {
                        flags &= ~0x20000;
                        behaviorFlags &= 0xfeffffff;
                    }
                }
                break;

            case 65543:
                flags |= 0x10000000;
                behaviorFlags |= 0x1000001f;
                if (params[4] > 0) {
                    flags |= 0x800000;
                }
                depth = 92;
                params[5] = -1;
                break;

            case 65544:
                depth = 0;
                break;

            case 65548: {
                int anim = animId;
                if (anim != 0 && anim != 11 && anim != 13 && anim != 18) {
                    if (anim != 3) {
                        if (anim == 4) {
                            actionFlags = 0;
                            behaviorFlags |= 0x2000000d;
                        } else if (anim == 15 || anim == 17) {
                            behaviorFlags |= 0x2000001f;
                        } else if (anim == 19) {
                            behaviorFlags |= 0x1f;
                        } else if (anim == 20) {
                            depth = 102;
                        } else if (anim == 21 || anim == 22 || anim == 24) {
                            pathIndex = resolveSegmentParam(0x7);
                            speed = params[4] << 8;
                            behaviorFlags |= 0x1020000;
                        } else if (anim == 23) {
                            pathIndex = resolveSegmentParam(0x7);
                            speed = params[4] << 8;
                            behaviorFlags |= 0x2102001f;
                        }
                    } else {
                        pathIndex = resolveSegmentParam(0x7);
                        speed = params[4] << 8;
                        behaviorFlags |= 0x10201a0;
                    }
                } else {
                    behaviorFlags |= 0x40000;
                }
                break;
            }

            case 65550:
                if (animId == 0 && (params[7] & 4) == 0) {
                    behaviorFlags |= 0x1000;
                }

                if (animId == 2) {
                    params[7] |= 4;

                    setAnimation(0, 0);
                    chooseRouteDirection(resolveSegmentParam(0x4));
                    posX = pathX;
                    posY = pathY;
                }
                depth = 90;
                break;

            case 65551: {
                int anim = animId;
                if (anim == 0 || anim == 1) {
                    if (anim == 0) {
                        behaviorFlags |= 1;
                    }
                    behaviorFlags |= 0xc;
                } else if (anim == 2) {
                    behaviorFlags |= 0xc;
                    depth = 102;
                } else if (anim == 4) {
                    behaviorFlags |= 3;
                    depth = 102;
                } else {
                    depth = 100;
                }
                break;
            }

            case 65552:
                if (animId == 4 || animId == 5) {
                    if (animId == 4) {
                        behaviorFlags |= 0x41000;
                    }
                    behaviorFlags |= 0xc1ac;
                } else {
                    behaviorFlags |= 0x8001000;
                }
                break;

            case 65554:
                health = 12;
                flags |= 0x20000;
                behaviorFlags |= 0x1000000;
                if (animId == 3) {
                    behaviorFlags |= 0x20000000;
                }
                actionFlags |= 4;
                behaviorFlags |= 0x100f;
                if (animId != 5 && animId != 3) {
                    int startY = posY;
                    dropToGround();
                    // Do not let it drop too far when placed
                    if (animId == 1 && posY - startY > 10240) {
                        posY = startY;
                        params[4] = 2;
                    }
                }
                switch (animId) {
                    case 3:
                    case 5:
                        depth = 102;
                        break;
                    case 6:
                    case 12:
                        params[7] = posY;
                        setMode(3, 0);
                        break;
                    default:
                        break;
                }
                break;

            case 65555:
                flags |= 0x10000000;
                params[5] = posY;
                health = 9;
                actionFlags |= 4;
                behaviorFlags |= 0x4118f;
                depth = 97;
                dropToGround();
                if (params[3] == 2) {
                    this.mode = 0;
                }
                break;

            case 65556:
                behaviorFlags |= 0x1000001;
                if (animId == 2) {
                    pathIndex = resolveSegmentParam(0x4);
                    speed = params[3] << 8;
                    if (params[6] == 0) {
                        behaviorFlags |= 0x20000;
                        break;
                    }
                    flags &= 0xfdffffff;
                    if (pathIndex >= 0) {
                        chooseRouteDirection(pathIndex);
                        posX = pathX;
                        posY = pathY;
                    }
                    behaviorFlags |= 0x420;
                    break;
                }
                if ((flags & 1) != 0) {
                    this.mode = 1;
                    flags &= ~1;
                    break;
                }
                this.mode = 0;
                break;

            case 65557: {
                boolean isMoving = false;
                int anim = animId;
                if (anim == 0) {
                    behaviorFlags |= 0x200081a1;
                } else if (anim == 1) {
                    behaviorFlags |= 0x21020181;
                    isMoving = true;
                }

                if (isMoving) {
                    pathIndex = resolveSegmentParam(0x4);
                    speed = params[3] << 8;
                }
                break;
            }

            case 65559:
                behaviorFlags |= 0x1f;
                break;

            case 65560: {
                depth = 102;
                int anim = animId;
                if (anim == 0 || anim == 3) {
                    depth = 102;
                    behaviorFlags |= 0x89;
                    flags &= ~0x200000;
                } else if (anim == 2) {
                    behaviorFlags |= 2;
                }
                break;
            }

            case 65561:
                switch (animId) {
                    case 0:
                    case 5:
                    case 13:
                    case 20:
                    case 21:
                        depth = 102;
                        behaviorFlags |= 0xf;
                        break;
                    case 12:
                        actionFlags = 0;
                        // fall through
                    case 16:
                        behaviorFlags |= 0x1f;
                        depth = 100;
                        break;
                    case 15:
                        depth = 100;
                        break;
                    case 18:
                        behaviorFlags |= 0x2000001f;
                        break;
                    default:
                        depth = 100;
                        flags |= 0x400000;
                        actionFlags |= 4;
                        break;
                }
                break;

            case 65562:
                behaviorFlags |= 0xd;
                depth = 102;
                break;

            case 65563:
                if (animId == 4) {
                    behaviorFlags |= 0x1000001f;
                }
                depth = 102;
                break;

            case 65565:
                depth = 101;
                break;

            case 65566:
                if (animId == 1) {
                    behaviorFlags |= 0xf;
                }
                break;

            case 65568:
                health = 2;
                flags |= 0x10000000;
                actionFlags |= 4;
                behaviorFlags |= 0x4000f;
                depth = 100;
                dropToGround();
                // Remembers the ground y, then lifts the object 120 pixels (30720).
                params[9] = posY;
                posY -= 30720;
                // Turns the pixel distances in params[3] and params[4] into absolute fixed-point
                // left and right bounds. Example: posX 25600 (100 px) with params[3] = 20 gives a
                // left bound of 20480. A nonzero params[6] replaces the left bound as given, then
                // is cleared.
                params[3] = posX - (params[3] << 8);
                params[4] = posX + (params[4] << 8);
                if (params[6] != 0) {
                    params[3] = params[6];
                    params[6] = 0;
                }
                break;

            case 65569:
                if (animId == 1) {
                    resolvesCollisions = false;
                } else if (animId == 0) {
                    depth = 100;
                }
                break;

            case 65572:
            case 6291490:
                flags |= 0x10000000;
                break;

            case 196608:
                // Health is 4, then 3 after one death, and 1 after two or more deaths.
                health = 4 - deathCount;
                if (deathCount >= 2) {
                    health = 1;
                }

                needsRedraw = true;
                // Only one spare actor is ever created, and later spawns reuse it.
                if (probe == null) {
                    probe = new Actor();
                }

                behaviorFlags |= 0x800;
                actionFlags |= 0x4;
                actionFlags &= ~0x8;
                player = this;
                depth = 101;

                flags |= 0xc0000000;

                // Restore the state saved at the last checkpoint
                if (hasCheckpoint && checkpointX > 0) {
                    posX = checkpointX;
                    posY = checkpointY;
                    flags = checkpointStatusFlags;
                    powerUp = checkpointPowerUp;
                    score = checkpointScore;
                }

                if (animId == 6) {
                    setMode(1, 0);
                    dropDown(20 * 256);
                    setAnimation(6, 0);
                } else {
                    setMode(1, 0);
                }

                sprite.paletteIndex = 0;
                break;

            default:
                break;
        }

        // Only type 65569 in state 1 clears resolvesCollisions, which drops the 0x2000000 status bit set by the
        // common setup.
        if (!resolvesCollisions) {
            flags &= 0xfdffffff;
        }

        // Objects already cleared before the checkpoint are not spawned again
        if (slot >= 0 && hasCheckpoint && (savedCollected[slot] & 1) != 0) {
            // -9999 in GameView.slotMap marks the slot as having no live object.
            GameView.slotMap[slot] = -9999;
        }
    }

    /**
     * A negative objectIndex only clears fields. Otherwise the record at
     * GameView.objectOffsets[objectIndex] is read back in exactly the order writeState writes it, so
     * the two methods must change together.
     */
    public final void reset(int objectIndex) {
        animFinished = false;
        stateTimer = 0;
        resolving = false;
        actionFlags = 0;
        behaviorFlags = 0;
        pathIndex = -1;
        pathPos = 0;
        flags = 0;
        frame = 0;
        animId = 0;
        frameTimer = 0;
        posX = 0;
        posY = 0;
        mode = 0;
        subMode = 0;
        for (int i = 0; i < 4; i++) {
            bounds[i] = 0;
            extents[i] = 0;
        }

        slopePull = 0;
        forward = false;
        speed = 0;
        pathX = 0;
        pathY = 0;
        mode = 0;
        subMode = 0;
        type = 0;
        velX = 0;
        velY = 0;
        depth = 0;
        if (objectIndex < 0) {
            return;
        }
        int offset = GameView.objectOffsets[objectIndex];
        type = GameView.objectData[offset++];
        // Word 1 selects the frame set; writeState leaves this word untouched.
        int frameSet = GameView.objectData[offset++];
        sprite = getSpriteSet(frameSet);
        posX = GameView.objectData[offset++];
        posY = GameView.objectData[offset++];
        flags = GameView.objectData[offset++];
        behaviorFlags = GameView.objectData[offset++];
        actionFlags = GameView.objectData[offset++];
        health = GameView.objectData[offset++];
        int depthAndFrame = GameView.objectData[offset++];
        depth = depthAndFrame >> 16 & 0xffff;
        int savedFrame = depthAndFrame & 0xffff;
        // Word 9 is params[0], which the params copy below loads again.
        offset++;
        int modeAndSubMode = GameView.objectData[offset++];
        mode = modeAndSubMode >> 16 & 0xffff;
        // mode is read unsigned and subMode is read sign-extended; the trigger points are
        // sign-extended too.
        subMode = (short) (modeAndSubMode & 0xffff);
        int lowExtents = GameView.objectData[offset++];
        extents[0] = (short) (lowExtents & 0xffff);
        extents[1] = (short) (lowExtents >> 16 & 0xffff);
        int highExtents = GameView.objectData[offset++];
        extents[2] = (short) (highExtents & 0xffff);
        extents[3] = (short) (highExtents >> 16 & 0xffff);

        boolean hasMovementData = false;
        int extraParamCount = 7;

        // The same table appears in writeState and must match it. 65538 and 65564 fall through to
        // take both movement words and 8 extra params. 65572 takes 8 params but no movement words.
        // In the default case the flags just read from the record decide, so flags must be loaded
        // before this switch.
        switch (type) {
            case 65537:
            case 65539:
            case 65542:
            case 65548:
            case 65549:
            case 65550:
            case 65552:
            case 65556:
            case 65557:
                hasMovementData = true;
                break;
            case 65538:
            case 65564:
                hasMovementData = true;
            case 65572:
                extraParamCount = 8;
                break;
            case 65543:
                extraParamCount = 3;
                break;
            default:
                if ((behaviorFlags & 0x01000000) != 0) {
                    hasMovementData = true;
                }
                break;
        }

        if (hasMovementData) {
            int pathIndexAndPos = GameView.objectData[offset++];
            pathPos = pathIndexAndPos & 0xffff;
            pathIndex = pathIndexAndPos >> 16;
            int movementSpeed = GameView.objectData[offset++];
            // The sign bit stores reversed; the low 31 bits are the speed.
            speed = movementSpeed & 0x7fffffff;
            forward = movementSpeed != speed;
            int movementPos = GameView.objectData[offset++];
            // Cell position is stored in pixels, with x in the signed high half and y in the
            // unsigned low half, and is converted to fixed point.
            pathY = (movementPos & 0xffff) << 8;
            pathX = (movementPos >> 16) << 8;
        }

        // params has 11 entries, which fits the largest case of 3 + 8.
        System.arraycopy(GameView.objectData, offset, params, 0, 3 + extraParamCount);

        // params[1] carries the state in the record.
        animId = params[1];
        frame = savedFrame;
        updateBounds();
    }

    /**
     * Serialises this actor into GameView.objectData starting at offset and returns the offset
     * just past the record, so records can be written back to back. The object is detached by
     * setting index to -1 once the camera-grid position has been read.
     */
    public final int writeState(int offset) {
        // With camera flag 2, a 65571 takes its saved position from the pixel grid in
        // GameView.objectPositions rather than from its live position.
        if ((powerUp & 2) != 0 && type == 65571) {
            posX = GameView.objectPositions[2 * slot] << 8;
            posY = GameView.objectPositions[2 * slot + 1] << 8;
        }
        slot = -1;
        GameView.objectData[offset++] = type;
        // Skips the frame-set word, which keeps its value from the level data.
        ++offset;
        GameView.objectData[offset++] = posX;
        GameView.objectData[offset++] = posY;
        GameView.objectData[offset++] = flags;
        GameView.objectData[offset++] = behaviorFlags;
        GameView.objectData[offset++] = actionFlags;
        GameView.objectData[offset++] = health;
        GameView.objectData[offset++] = frame + (depth << 16);
        GameView.objectData[offset++] = params[0];
        GameView.objectData[offset++] = (mode << 16) + (subMode & 0xffff);
        GameView.objectData[offset++] = (extents[1] << 16) + (extents[0] & 0xffff);
        GameView.objectData[offset++] = (extents[3] << 16) + (extents[2] & 0xffff);

        // Types with bit 0x400000 keep params[1] as it is instead of storing the current state.
        if ((type & 0x400000) == 0) {
            params[1] = animId;
        }

        boolean hasMovementData = false;
        int extraParamCount = 7;

        switch (type) {
            case 65537:
            case 65539:
            case 65542:
            case 65548:
            case 65549:
            case 65550:
            case 65552:
            case 65556:
            case 65557:
                hasMovementData = true;
                break;
            case 65538:
            case 65564:
                hasMovementData = true;
            case 65572:
                extraParamCount = 8;
                break;
            case 65543:
                extraParamCount = 3;
                break;
            default:
                if ((behaviorFlags & 0x01000000) != 0) {
                    hasMovementData = true;
                }
                break;
        }

        if (hasMovementData) {
            GameView.objectData[offset++] = (pathIndex << 16) + pathPos;
            // Sets the sign bit for forward; this assumes speed fits in 31 bits.
            GameView.objectData[offset++] = (forward ? Integer.MIN_VALUE : 0) | speed;
            GameView.objectData[offset++] = ((pathX >> 8) << 16) + (pathY >> 8);
        }

        System.arraycopy(params, 0, GameView.objectData, offset, 3 + extraParamCount);

        return offset + (3 + extraParamCount);
    }

    public final void setup() {
        // Bit 0x8000 makes setup run once. Types that clear it again below are set up anew on
        // every call.
        if ((flags & 0x8000) != 0) {
            return;
        }
        flags |= 0x8000;
        typeSwitch: switch (type) {
            case 65537:
                if (animId == 1) {
                    // Count the actors chained behind this one
                    Actor linked = this;
                    params[9] = 0;
                    while ((linked = linked.getLinkedPiece(6)) != null) {
                        params[9]++;
                    }
                }
                break;
            case 65538:
                {
                    if (animId == 2) {
                        setMode(2, 0);
                        if (params[5] != 5) {
                            params[10] |= 1;
                        }
                    }
                    if (animId != 3 && mode != 2) {
                        break;
                    }
                    int path;
                    if ((path = resolveSegmentParam(4)) >= 0) {
                        chooseRouteDirection(path);
                        posX = pathX;
                        posY = pathY;
                    }
                    // Pixel x in the high 16 bits and pixel y in the low 16. For example, x=25600
                    // and y=12800 pack to (100<<16)+50.
                    params[7] = (posX >> 8 << 16) + (posY >> 8);
                    switch (params[5]) {
                        case 2:
                            setAnimation(2, 0);
                            speed = 2048;
                            break;
                        default:
                            break;
                    }
                    Actor bridge;
                    if ((bridge = getLinkedPiece(3)) != null && bridge.type == 65564) {
                        int bridgePath;
                        if ((bridgePath = bridge.resolveSegmentParam(4)) >= 0) {
                            bridge.chooseRouteDirection(bridgePath);
                            bridge.posX = bridge.pathX;
                            bridge.posY = bridge.pathY;
                        }
                        posX = bridge.posX + bridge.bounds[0];
                        // Puts this actor's bottom edge at the vertical middle of the bridge's
                        // box.
                        posY = bridge.posY + bridge.bounds[1] - bounds[3] + (bridge.bounds[3] - bridge.bounds[1]) / 2;
                        Actor next;
                        if ((next = bridge.getLinkedPiece(3)) != null && next.type == 65538) {
                            next.posX = bridge.posX + bridge.bounds[2];
                            next.posY = bridge.posY + bridge.bounds[1] - bounds[3] + (bridge.bounds[3] - bridge.bounds[1]) / 2;
                        }
                    }
                    break;
                }
            case 65542:
            case 65571:
                // Keeps these types re-running setup, so their contact flags and patrol limits are
                // recomputed.
                flags &= ~0x8000;
                if (type == 65542) {
                    if (params[5] == 11) {
                        actionFlags |= 0x800;
                        behaviorFlags |= 0x200000;
                    }
                    actionFlags |= 0x2000;
                    if (params[5] == 0) {
                        actionFlags |= 0x400;
                    } else {
                        actionFlags |= 0x300;
                    }
                    Actor linked;
                    // Resting on a carrier takes its top edge as the floor and gives the carrier
                    // this actor's id in params[7]. Otherwise the actor falls to the tile floor.
                    if ((linked = getLinkedPiece(6)) != null && linked.type == 65556) {
                        posY = linked.posY + linked.bounds[1];
                        linked.params[7] = params[0];
                    } else {
                        dropToGround();
                    }
                } else if (type == 65571) {
                    actionFlags |= 0x2400;
                }
                // The assignment sets 0x400 before the test, so the test passes whenever 0x20000
                // is clear. Patrol limits are kept as absolute fixed-point x values: zero means
                // scan for them, and a value below 256 is a pixel distance from the start.
                if ((actionFlags |= 0x400) != 0 && (flags & 0x20000) == 0) {
                    // Scan the floor row for the patrol limits
                    int right = 0;
                    // Tile row just below the feet, 10 pixels down: (y + bounds[3] + 2560) >> 8,
                    // then divided by the 20-pixel tile size.
                    int row = (posY + bounds[3] + 2560 >> 8) / 20;
                    if (params[4] == 0) {
                        // Step right one pixel at a time while the tile is nonzero, up to 480
                        // pixels. For example, a 37-pixel run gives params[4] = x + 37*256.
                        while (GameView.getTile(((posX >> 8) + ++right) / 20, row) != 0 && right < 480) {}
                        params[4] = posX + (right << 8);
                    } else if (params[4] < 256) {
                        params[4] = posX + (params[4] << 8);
                    }
                    if (params[3] == 0) {
                        int left = 0;
                        while (GameView.getTile(((posX >> 8) - ++left) / 20, row) != 0 && left < 480) {}
                        params[3] = posX - (left << 8);
                        // After a scan params[3] is already absolute, so the break skips the
                        // pixel-distance conversion below.
                        break;
                    }
                    if (params[3] < 256) {
                        params[3] = posX - (params[3] << 8);
                    }
                }
                break;
            case 65546:
                switch (animId) {
                    case 1:
                        behaviorFlags |= 0x411bf;
                        break;
                    case 5:
                        {
                            behaviorFlags |= 0x11ef;
                            depth = 91;
                            Actor linked;
                            if ((linked = getLinkedPiece(3)) != null) {
                                linked.flags |= 0x200000;
                                if (linked.depth >= depth) {
                                    linked.depth = depth - 1;
                                }
                            }
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 65549:
                // Clearing 0x2000000 means animate never calls resolveCollisions for this actor.
                flags &= 0xfdffffff;
                if (animId == 0) {
                    pathIndex = resolveSegmentParam(4);
                    pathPos = params[7];
                    forward = params[6] != 0;
                    clampPoint(pathIndex, pathPos, posX, posY);
                    setPosition(scratch[0], scratch[1]);
                    updatePathMover(true);
                }
                behaviorFlags |= 0x20;
                break;
            case 65551:
                flags &= 0xfdffffff;
                actionFlags = 0;
                if (animId == 8) {
                    Actor linked = getLinkedPiece(5);
                    linked.params[7] = params[0];
                }
                if (animId == 6) {
                    behaviorFlags |= 0xf;
                    updateSwitch(1);
                }
                break;
            case 65552:
                if (animId == 0) {
                    behaviorFlags |= 0x41000;
                    if (params[3] != 0) {
                        behaviorFlags |= 1;
                    }
                }
                if (animId == 0 || animId == 2) {
                    behaviorFlags |= 0x18c;
                }
                if (animId == 2) {
                    behaviorFlags |= 0x80000;
                }
                break;
            case 65553:
                flags &= 0xfdffffff;
                actionFlags = 0;
                if (animId == 1) {
                    Actor linked = getLinkedPiece(3);
                    linked.params[5] = params[0];
                    params[4] = linked.params[4];
                    // Values 4 to 7 are folded to 0 to 3, and the raw value is kept in params[8].
                    if (params[4] > 3) {
                        params[8] = params[4];
                        params[4] -= 4;
                    }
                    switch (params[4]) {
                        case 0:
                        case 1:
                            behaviorFlags |= 0xc;
                            break;
                        case 2:
                        case 3:
                            behaviorFlags |= 3;
                            break;
                        default:
                            break;
                    }
                }
                if (animId == 2) {
                    int angle = 0;
                    if (params[4] > 3) {
                        params[8] = params[4];
                        params[4] -= 4;
                        angle = 3142;
                    }
                    params[6] = angle;
                    updateCannon(true, angle);
                }
                break;
            case 65561:
                if (animId == 15) {
                    stateTimer = 8;
                }
                flags &= ~0x8000;
                break;
            case 65564:
                bridgeSetup: {
                    switch (animId) {
                        case 0:
                            behaviorFlags |= 0x400000;
                            break bridgeSetup;
                        case 1:
                            behaviorFlags |= 0x2001e0;
                            break typeSwitch;
                        case 6:
                            behaviorFlags |= 1;
                            break typeSwitch;
                        case 16:
                            {
                                flags &= 0xfdffffff;
                                int path = resolveSegmentParam(4);
                                Actor anchor = getLinkedPiece(5);
                                params[8] = anchor.posX;
                                params[9] = anchor.posY;
                                // Count the segments of the chain and find the anchor's place in it
                                int count = 1;
                                int anchorIndex = 0;
                                Actor segment = this;
                                while (true) {
                                    if ((segment = segment.getLinkedPiece(3)) == anchor) {
                                        anchorIndex = count;
                                    }
                                    if (segment == this || segment == null) {
                                        break;
                                    }
                                    count++;
                                }
                                int after = count - anchorIndex;
                                // Packed as anchor place in the high 16 bits and segment count in
                                // the low bits.
                                params[10] = (anchorIndex << 16) + count;
                                int span = (count - 1) * (bounds[2] - bounds[0]);
                                // Lay the chain out evenly around the anchor. With count 4,
                                // anchorIndex 1 and a 10-pixel segment, span is 7680, and the path
                                // runs from anchor.x-1920 to anchor.x+5760.
                                storeSegment(path, 0, anchor.posX - span * anchorIndex / count, anchor.posY, anchor.posX + span * after / count, anchor.posY, false);
                                setHeight(path, 0, span);
                                chooseRouteDirection(path);
                                posX = pathX;
                                posY = pathY;
                                spaceLinked(3, bounds[2] - bounds[0]);
                                break;
                            }
                        case 17:
                            break;
                        case 18:
                            break bridgeSetup;
                        case 19:
                            behaviorFlags |= 0x4001ef;
                            break typeSwitch;
                        default:
                            break typeSwitch;
                    }
                    // Only anims 16 and 17 reach this line. Anims 0 and 18 leave the labeled block
                    // and get 0xf instead, and every other anim skips both.
                    behaviorFlags |= 0x2000001f;
                    break;
                }
                behaviorFlags |= 0xf;
                break;
            default:
                break;
        }
        if ((behaviorFlags & 0x20000) != 0) {
            flags &= 0xfdffffff;
            // Path-bound actors start at the beginning of their path.
            if (pathIndex >= 0) {
                chooseRouteDirection(pathIndex);
                posX = pathX;
                posY = pathY;
            }
            behaviorFlags |= 0x420;
        }
    }

    /**
     * Option bits: 1 restarts the same anim, 2/4/8 keep velX/velY/pathSpeed, 0x20 shifts y by
     * bounds[3], 0x40 plays in reverse, 0x80 holds the last frame, and 0x100 skips the player's
     * alternate-form remap.
     */
    public final void setAnimation(int newAnim, int options) {
        switch (type) {
            case 196608:
                if ((options & 0x100) == 0 && isOnTrack()) {
                    if (newAnim == 6 && baseAnimation(animId) != animId) {
                        return;
                    }
                    newAnim = player.slopeAnimation(newAnim);
                    flags = scratch[0];
                }
                if (mode == 13) {
                    switch (newAnim) {
                        case 1:
                        case 6:
                            newAnim = 82;
                            break;
                        default:
                            break;
                    }
                }
                if (newAnim == 95) {
                    attacker = GameView.createDynamic(65562, 27, posX >> 8, posY >> 8, 9);
                    attacker.behaviorFlags |= 0x40000000;
                }
                break;
            default:
                break;
        }
        if (newAnim != animId || (options & 1) != 0) {
            animFinished = false;
            if ((options & 0x20) != 0) {
                // This shift applies only on a restart. The one after updateBounds applies on
                // every call with 0x20, using the new bounds.
                posY += bounds[3];
            }
            stateTimer = 0;
            animId = newAnim;
            frame = 0;
            frameTimer = 0;
            drawOffsetX = 0;
            drawOffsetY = 0;
            if ((options & 2) == 0) {
                velX = 0;
            }
            if ((options & 4) == 0) {
                velY = 0;
            }
            if ((options & 8) == 0) {
                speed = 0;
            }
            // The hold and reverse bits are reset on every restart and set again only from this
            // call's options.
            flags &= ~0x400000;
            if ((options & 0x80) != 0) {
                flags |= 0x400000;
            }
            flags &= 0xfeffffff;
            if ((options & 0x40) != 0) {
                // Play backwards, starting from the last frame
                flags |= 0x1000000;
                frame = sprite.getFrameCount(animId) - 1;
            }
        }
        updateBounds();
        if ((options & 0x20) != 0) {
            posY += bounds[3];
        }
        // While the player stands on this platform (state 4), keep the player one pixel (256)
        // above its top edge as its frames change.
        if ((behaviorFlags & 0x4000) != 0 && activeOwner == this && player.mode == 4) {
            player.posY = posY + bounds[1] - 256;
        }
    }

    private void drawSprite(Graphics graphics) {
        if (sprite == null) {
            return;
        }
        // the sprite set adds the step's draw offset
        int screenX = 0 + (posX >> 8) + (GameView.scrollX >> 8);
        int screenY = 40 + (posY >> 8) + (GameView.scrollY >> 8);
        // A negative frameTimer selects whole-animation drawing, and a negative anim draws module
        // number frame.
        if (frameTimer >= 0) {
            sprite.drawFrame(graphics, animId, frame, screenX, screenY, flags, 0, 0);
            return;
        }
        if (animId >= 0) {
            sprite.drawAnimation(graphics, animId, screenX, screenY, flags);
            return;
        }
        if (frame >= 0) {
            sprite.drawModule(graphics, frame, screenX, screenY, flags, 0, 0);
        }
    }

    public final void draw(Graphics graphics) {
        int remapped = 0;
        int savedAnim = animId;
        int offsetAnim;
        // Anim numbers of 1000 and up are drawn as anim-1000. The value is put back after drawing.
        if ((offsetAnim = animId >= 1000 ? 1 : 0) != 0) {
            animId -= 1000;
        }
        if (type == 196608) {
            if (invincibleTimer > 0) {
                // Blink while invincible
                if ((invincibleTimer & 2) == 0) {
                    sprite.paletteIndex = 1;
                } else {
                    sprite.paletteIndex = 0;
                }
            }
            // The remap only lasts for this draw, so logic still sees the base anim.
            if (companion.mode != 0) {
                for (int i = 0; i < ALT_ANIM_MAP.length; i += 2) {
                    if (animId == ALT_ANIM_MAP[i]) {
                        remapped = 1;
                        savedAnim = animId;
                        animId = ALT_ANIM_MAP[i + 1];
                        break;
                    }
                }
            }
        } else if (sprite == null || (sprite.flags & 0x1000000) == 0) {
            return;
        }
        if ((flags & 0x800000) != 0) {
            return;
        }
        updateDrawOffset();
        drawSprite(graphics);
        if (remapped != 0) {
            animId = savedAnim;
        }
        if (offsetAnim != 0) {
            animId = savedAnim;
        }
    }

    private void updateDrawOffset() {
        // frameData holds five values per frame. Values 2 and 3 are the pixel draw offsets, scaled
        // to fixed point and mirrored by flag bits 1 and 2.
        int index = (sprite.frameStart[animId] + frame) * 5;
        drawOffsetX = sprite.frameData[index + 2] << 8;
        if ((flags & 1) != 0) {
            drawOffsetX = -drawOffsetX;
        }
        drawOffsetY = sprite.frameData[index + 3] << 8;
        if ((flags & 2) != 0) {
            drawOffsetY = -drawOffsetY;
        }
    }

    public final void animate() {
        // animFinished is true only for the single call in which the end was passed.
        animFinished = false;
        stateTimer++;
        if (sprite == null) {
            return;
        }
        // A negative frameTimer marks a non-frame animation, and a zero duration holds the frame
        // indefinitely. In both cases animFinished stays false.
        if (frameTimer < 0) {
            return;
        }
        if ((flags & 0x20000000) != 0) {
            return;
        }
        int duration;
        if ((duration = sprite.getFrameDuration(animId, frame)) == 0) {
            return;
        }
        frameTimer++;
        if (duration > frameTimer) {
            if ((flags & 0x2000000) != 0) {
                resolveCollisions();
            }
        } else {
            frameTimer = 0;
            if ((flags & 0x1000000) == 0) {
                frame++;
            } else {
                frame--;
            }
            if (frame < sprite.getFrameCount(animId) && frame >= 0) {
                updateBounds();
                if ((flags & 0x2000000) != 0) {
                    resolveCollisions();
                }
            } else {
                animFinished = true;
                // With the hold bit the frame steps back to the last valid one. Otherwise it wraps
                // and the draw offsets are reset.
                if ((flags & 0x400000) != 0) {
                    // Hold on the last frame
                    if ((flags & 0x1000000) == 0) {
                        frame--;
                    } else {
                        frame = 0;
                    }
                } else {
                    if ((flags & 0x1000000) == 0) {
                        frame = 0;
                    } else {
                        frame = sprite.getFrameCount(animId) - 1;
                    }
                    drawOffsetX = 0;
                    drawOffsetY = 0;
                    updateBounds();
                }
                if ((flags & 0x2000000) != 0) {
                    resolveCollisions();
                }
            }
        }
        if ((behaviorFlags & 0x4000) != 0 && activeOwner == this && player.mode == 4) {
            player.posY = posY + bounds[1] - 256;
        }
    }

    private void updateBounds() {
        if (sprite != null) {
            sprite.getBounds(bounds, animId, frame, posX, posY, flags, 0, 0);
            updateDrawOffset();
            // Bounds are stored relative to the actor's position with the draw offset removed.
            // isOnScreen and the player carry add x and y back.
            bounds[0] -= posX - drawOffsetX;
            bounds[2] -= posX - drawOffsetX;
            bounds[1] -= posY - drawOffsetY;
            bounds[3] -= posY - drawOffsetY;
        }
    }

    private void getCollisionBox(int[] box, int index, int kind) {
        if (sprite != null) {
            sprite.getCollisionBox(box, animId, frame, posX, posY, kind, index, flags);
        }
    }

    public final boolean isVisible(int marginX, int marginY) {
        // The camera is stored negated, in fixed point. 61440 and 71680 are the 240 by 280 pixel
        // view.
        if (bounds[0] + posX < 61440 - GameView.scrollX + marginX && bounds[2] + posX >= -GameView.scrollX - marginX && bounds[1] + posY < 71680 - GameView.scrollY + marginY
                && bounds[3] + posY >= -GameView.scrollY - marginY) {
            return true;
        }
        return false;
    }

    public final void update() {
        if (handleCommonBehavior()) {
            return;
        }
        switch (type) {
            case 65537:
                updateChain();
                return;
            case 65538:
                updateRider();
                return;
            case 65539:
                updateHazard();
                return;
            case 65540:
                updateProjectile(null);
                return;
            case 65541:
                updateBouncer();
                return;
            case 65542:
            case 65571:
                updatePatroller();
                return;
            case 65543:
                updateSpinner();
                return;
            case 65545:
                updateFlyer();
                return;
            case 65546:
                updateGuard();
                return;
            case 65548:
                updateLift();
                return;
            case 65549:
                updatePathMover(false);
                return;
            case 65550:
                {
                    updateSwinger(false, false);
                    return;
                }
            case 65551:
                updateSwitch(0);
                return;
            case 65552:
                updateTurret();
                return;
            case 65553:
                updateCannon(false, 0);
                return;
            case 65554:
                updateDoor();
                return;
            case 65555:
                updateCrusher();
                return;
            case 65556:
                updateCarrier();
                return;
            case 65557:
                updateCommander();
                return;
            case 65558:
                updateBlock();
                return;
            case 65560:
                updateSpring();
                return;
            case 65561:
                updateCollectible();
                return;
            case 65562:
                updateEffect();
                return;
            case 65563:
                updateEmitter();
                return;
            case 65564:
                updateBridge();
                return;
            case 65568:
                updateSwimmer();
                return;
            case 65569:
                updateJumper();
                return;
            case 65572:
                updateSpawner();
                return;
            case 196608:
                updatePlayer();
                return;
            case 6291490:
                updateCutscene();
                break;
            default:
                break;
        }
    }

    private void dropToGround() {
        // Start one tile above the current row and step down until solid ground
        posY = (posY >> 8) - (posY >> 8) % 20 - 1 - 20 << 8;
        velY = 5120;
        // Descend one tile (5120) per step until tile type 1 or 2 lies one pixel below. Then lift
        // by bounds[3] so the feet rest on it.
        while (GameView.getTile((posX >> 8) / 20, (posY + 256 >> 8) / 20) != 1 && GameView.getTile((posX >> 8) / 20, (posY + 256 >> 8) / 20) != 2
                && ((flags & 0x20000) == 0 || !hasGroundBelow())) {
            posY += 5120;
        }
        posY -= bounds[3];
        velY = 0;
    }

    private static void prepareLevel(boolean restart, boolean enter) {
        if (restart) {
            // On easy difficulty with keepProgress the checkpoint survives a restart.
            if (GameView.difficulty != 0 || !keepProgress) {
                hasCheckpoint = false;
                checkpointX = 0;
                checkpointY = 0;
            }
            // Lives and score are saved before the level is rebuilt, so restoreProgress can return
            // to them.
            savedLives = lives;
            savedScore = score;
            // Only a finished level goes on to the results; out of lives, the level is played again.
            if (!enter) {
                GameView.advanceLevel();
            }
        } else {
            hasCheckpoint = checkpointX != 0;
            GameView.restartLevel();
        }
        if (restart) {
            int oldScore = score;
            int oldLives = lives;
            boolean oldKeepProgress = keepProgress;
            // resetProgress clears keepProgress and score, so both are carried across the call.
            resetProgress();
            keepProgress = oldKeepProgress;
            score = oldScore;
            needsRedraw = true;
            if (oldLives > 0) {
                lives = oldLives;
                // Level 6 always starts from a zero score on restart.
                if (GameView.selectedLevel == 6) {
                    score = 0;
                }
            } else {
                score = 0;
            }
        }
        if (enter) {
            if (GameView.difficulty == 0) {
                hasCheckpoint = checkpointX != 0;
            }
            GameView.setScreen(9);
            GameView.setMenu(11, 1);
        }
        // An out-of-lives state falls back to 3 lives, or 2 on difficulty 2.
        if (lives <= 0) {
            lives = 3;
            if (GameView.difficulty == 2) {
                lives = 2;
            }
        }
    }

    public static void clearReferences() {
        player = null;
        companion = null;
        triggeredActor = null;
        activeOwner = null;
        carried = null;
        attacker = null;
        focusTarget = null;
        holdFlags = 0;
        invincibleTimer = 0;
        effectTimer = 0;
        cameraOverride = 0;
        powerUp = 0;
        savedMode = 0;
        savedModeParam = 0;
        GameView.dragX = 0;
        GameView.dragY = 0;
        GameView.shakeAmount = 0;
        GameView.clearEffects();
    }

    public static void clearSaved() {
        savedLives = 0;
        savedScore = 0;
        continues = 0;
    }

    public static void resetProgress() {
        // Collected items and the checkpoint are kept only on easy difficulty with keepProgress.
        // Score and lives are always reset.
        if (GameView.difficulty != 0 || !keepProgress) {
            hasCheckpoint = false;
            checkpointX = 0;
            for (int i = 0; i < 300; i++) {
                collected[i] = 0;
            }
        }
        score = 0;
        lives = 3;
        if (GameView.difficulty == 2) {
            lives = 2;
        }
        needsRedraw = true;
        keepProgress = false;
    }

    public static void restoreProgress() {
        if (!keepProgress && savedLives > 0) {
            lives = savedLives;
        }
        if (!hasCheckpoint || checkpointX <= 0) {
            score = savedScore;
        }
        keepProgress = false;
        // Without a checkpoint the saved collection is cleared first, so everything becomes
        // collectable again.
        for (int i = 0; i < 300; i++) {
            if (!hasCheckpoint) {
                savedCollected[i] = 0;
            }
            collected[i] = savedCollected[i];
        }
        // Paths flagged 0x800 are traced with the shared walker, spawning an effect at each
        // 4096-unit step until the path ends.
        for (int i = 0; i < segmentCount; i++) {
            if ((getTag(i) & 0x800) != 0) {
                // Walk the whole path once, placing its tiles
                probe.pathIndex = i;
                probe.pathPos = 0;
                loadSegment(i, 0);
                probe.forward = true;
                probe.actionFlags = 0;
                probe.posX = segX1;
                probe.posY = segY1;
                probe.pathX = probe.posX;
                probe.pathY = probe.posY;
                while (probe.forward) {
                    GameView.addEvent(probe.pathX >> 8, probe.pathY >> 8, 28, 5, false);
                    probe.moveAlongRouteSteps(4096, 2);
                }
            }
        }
    }

    public static final int randomPercent() {
        return Math.abs(GameView.random.nextInt()) % 100;
    }

    /**
     * Boxes are left, top, right, bottom at the given offsets, and touching edges count as
     * overlap.
     */
    private static boolean boxesOverlap(int[] first, int firstOffset, int[] second, int secondOffset) {
        if (first[0 + firstOffset] <= second[2 + secondOffset] && second[0 + secondOffset] <= first[2 + firstOffset] && first[1 + firstOffset] <= second[3 + secondOffset] && second[1 + secondOffset] <= first[3 + firstOffset]) {
            return true;
        }
        return false;
    }

    /**
     * Flag bit 1 mirrors the actor, which swaps the key masks for forward and backward. A true
     * held reads the keys held this frame, false the keys pressed this frame.
     */
    private boolean isPressingBackward(boolean held) {
        int keys = held ? GameView.keysPrev : GameView.keysPressed;
        if ((flags & 1) == 0) {
            if ((keys & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        if ((keys & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    private boolean isPressingForward(boolean held) {
        int keys = held ? GameView.keysPrev : GameView.keysPressed;
        if ((flags & 1) != 0) {
            if ((keys & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        if ((keys & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Player state changes keep the previous state for later restore. Contact bits 0x70 are on
     * only in normal form with a non-negative state, and setting them also drops any path.
     */
    private void setMode(int newState, int param) {
        if (type == 196608) {
            savedMode = mode;
            savedModeParam = subMode;
        }
        mode = newState;
        subMode = param;
        if (type == 196608) {
            if (player.isOnTrack() || (mode & 0x80000000) != 0) {
                actionFlags &= ~0x70;
                return;
            }
            actionFlags |= 0x70;
            pathIndex = -1;
        }
    }

    private void loadSpawnPosition() {
        scratch[0] = GameView.objectPositions[2 * slot];
        scratch[1] = GameView.objectPositions[2 * slot + 1];
    }

    private static SpriteSet getSpriteSet(int index) {
        if (index < 0) {
            return null;
        }
        return GameView.frames[index];
    }

    private static boolean spawnAreaVisible(int index, int offset, int extra, boolean alternate, boolean nearPlayer) {
        // The area rectangle sits 13 entries past the offset, or 16 for the alternate set, and is
        // relative to the spawn position in pixels.
        offset += 13;
        if (alternate) {
            offset += 3;
        }
        int base = offset + extra;
        int left = GameView.objectPositions[2 * index] + GameView.objectData[base];
        int top = GameView.objectPositions[2 * index + 1] + GameView.objectData[base + 1];
        int right = left + GameView.objectData[base + 2];
        int bottom = top + GameView.objectData[base + 3];
        int viewLeft;
        int viewRight;
        int viewTop;
        int viewBottom;
        if (nearPlayer) {
            viewLeft = player.posX + player.bounds[0] >> 8;
            viewRight = player.posX + player.bounds[2] >> 8;
            viewTop = player.posY + player.bounds[1] >> 8;
            viewBottom = player.posY + player.bounds[3] >> 8;
        } else {
            viewLeft = -(GameView.scrollX >> 8);
            viewTop = -(GameView.scrollY >> 8);
            viewRight = viewLeft + 240;
            viewBottom = viewTop + 280;
        }
        // Strict comparisons, so rectangles that only touch edges are not visible.
        return left < viewRight && right > viewLeft && top < viewBottom && bottom > viewTop;
    }

    /**
     * Returns true when the actor has finished its tick, so update skips its type-specific
     * handler. The checks run in order: removal, special contact, path movement, player contact,
     * attack.
     */
    private boolean handleCommonBehavior() {
        // Actors flagged 0x40000000 remove themselves on the tick their animation ends.
        if ((behaviorFlags & 0x40000000) != 0 && animFinished) {
            GameView.removeObject(this);
            return true;
        }
        if ((behaviorFlags & 0x7c0000) != 0 && handleSpecialContact()) {
            return true;
        }
        if ((behaviorFlags & 0x20000) != 0) {
            int canMove = 1;
            switch (type) {
                case 65556:
                    // A carrier in anim 2 with params[5] set stays on its path until slot 5 is
                    // linked.
                    if (animId == 2 && params[5] > 0 && findOtherPieceFor(5) < 0) {
                        canMove = 0;
                    }
                    break;
                default:
                    break;
            }
            int pathSpeed = speed;
            if (canMove != 0 && pathIndex >= 0) {
                int mode = 2;
                if ((behaviorFlags & 0x800000) != 0) {
                    mode = 4;
                }
                moveAlongRouteSteps(pathSpeed, mode);
                speed = pathSpeed;
                // A lift the player stands on passes its own velocity to the player.
                if (type == 65548 && activeOwner == this) {
                    player.applyCarry(velX, velY);
                }
            }
        }
        if ((behaviorFlags & 0x1ef) != 0 && resolveContact(player, behaviorFlags)) {
            return true;
        }
        // Equal to testing the bit. Doors never end the tick here.
        if ((behaviorFlags & 0x1000) == 4096 && checkPlayerAttack() && type != 65554) {
            return true;
        }
        return false;
    }

	/**
	 * Returns true only from type handlers that end the contact. Every push-out path returns
	 * false.
	 */
	private boolean resolveContact(Actor other, int ctrl) {
		// Actors with any 0xa00000 bit set are skipped. The one exception is type 65560 in state
		// 3.
		if ((flags & 0xa00000) != 0 && (type != 65560 || animId != 3)) return false;
		if ((other.flags & 0xa00000) != 0) return false;
		if (this == other) return false;
		// An empty or inverted box never collides.
		if (bounds[2] <= bounds[0] || bounds[3] <= bounds[1]) return false;
		if (other.bounds[2] <= other.bounds[0] || other.bounds[3] <= other.bounds[1]) return false;
		if (other == player) {
			if (other.mode == 20) return false;
			if (other.animId == 84) return false;
			if (activeOwner != null && activeOwner.type == 65550 && type != 65543) return false;
		}
		// probe copies other before the masks, and its speeds may be adjusted below.
		probe.copyStateFrom(other);
		int mask = checkCollisionMask(other, ctrl);
		// While the player is in mode 4 and held by this actor, the handler runs even with no
		// overlap.
		if ((player.mode == 4 && activeOwner == this) || mask != 0) {
			// Bit 0x20000000 of ctrl applies state 2 to other unless this actor holds the player.
			if ((ctrl & 0x20000000) != 0 && activeOwner != this)
				other.changeState(this, 2, 0, 0);
			switch(type) {
			case 65538:
				if (activeOwner == this) break;
				if (player.velX == 0) break;
				if (player.mode == 0 && (player.animId == 6 || player.animId == 0
				 || player.animId == 9)) break;
				boolean sprinting = (baseAnimation(player.animId) == 13);
				player.setMode(4, 0);
				activeOwner = this;
				player.setAnimation(15, 17);
				player.posX = posX;
				// -2048 when the player's Y lies past the vertical midpoint of this box.
				params[6] = 2048;
				if (player.posY > posY + (bounds[1] + bounds[3]) / 2)
					params[6] = -2048;
				if (animId == 3 || animId == 2) {
					setAnimation(2, 0);
					speed = 2048;
					if (sprinting) speed = 4096;
					params[6] = 0;
				}
				break;
			case 65539:
				if (activeOwner == this) break;
				if (animId != 2 && animId != 3) {
					player.setMode(4, 0);
					activeOwner = this;
					player.setAnimation(14, 17);
					player.posY = posY;
					player.flags &= ~1;
					if ((flags & 1) != 0) player.flags |= 1;
					int pieceIndex;
					if ((pieceIndex = findOtherPieceFor(4)) >= 0)
						GameView.objectPool[pieceIndex].handleCollision(companion);
					else
						player.setAnimation(14, 0);
					break;
				}
				boolean canGrab = (player.animId != 20);
				if (canGrab) {
					// The side test reads scratch[0] right after offsetSegment.
					offsetSegment(posX, posY, 512, pathIndex, pathPos, forward);
					if (scratch[0] > posX) canGrab = ((player.flags & 1) == 0);
					else canGrab = ((player.flags & 1) != 0);
				}
				if (canGrab) {
					loadSegment(pathIndex, pathPos);
					// segY1 and segY2 are read right after loadSegment. A gap over 768 with
					// posY beyond their midpoint skips the grab.
					if (Math.abs(segY1 - segY2) > 768) {
						if (posY > (segY1 + segY2) / 2)
							break;
					}
				}
				if (canGrab)
					canGrab = !(animId != 2 &&
						(player.mode == 11 || attacker == this || activeOwner == this));
				if (canGrab) {
					player.setMode(11, 0);
					activeOwner = this;
					player.setAnimation(75, 0);
					player.posX = posX;
					player.posY = posY - player.bounds[1];
					GameView.dragY = posY + GameView.camY;
					loadSegment(pathIndex, pathPos);
					// A gap under 1024 pins dragY to 35840 instead of the position-based value.
					if (Math.abs(segY1 - segY2) < 1024)
						GameView.dragY = 35840;
				}
				break;
			case 65540:
				if (animId != 7 || activeOwner == this) break;
				player.setMode(4, 0);
				activeOwner = this;
				player.setAnimation(14, 17);
				player.posX = posX + (bounds[0] + bounds[2]) / 2;
				player.posY = posY;
				player.flags &= ~1;
				if ((flags & 1) != 0) player.flags |= 1;
				break;
			case 65541:
				launchPlayer();
				break;
			case 65542:
				// When not in category 13, or when params[5] is 3, the player is hit or bounced
				// instead of stomping.
				if (baseAnimation(player.animId) != 13 || params[5] == 3) {
					if (player.animId == 15) {
						setMode(9, 0);
						break;
					}
					if ((mask & 1) != 0 && health > 0) {
						player.changeState(this, 3, 1280, 0);
						setMode(8, 0);
						setAnimation(7, 0);
						break;
					}
					if (health > 0 && animId != 9 && mode != 7
					 && params[5] != 4 && player.mode != 12
					 && player.mode != 10 && player.mode != 8)
						player.changeState(this, 2, 0, 0);
					break;
				}
				if ((mask & 1) != 0 && health > 0) {
					player.changeState(this,
						3, (player.flags & 1) == 0 ? 1792 : -1792, 1);
					mode = 7;
					// When health runs out, the animation switches to the empty state.
					setAnimation(lookupState(4), 1);
					health--;
					if (health <= 0)
						setAnimation(lookupState(3), 0);
				} else {
					setMode(9, 0);
				}
				return true;
			case 65543:
				if (animId == 0 && params[4] == 0) {
					setAnimation(1, 0);
					if (params[5] >= 0)
						GameView.dynamicPool[params[5]].params[5] = -1;
					score++;
					coinsCollected++;
					// Every 100th pickup wraps score to 0. It raises lives until lives
					// reaches 9.
					if (score == 100) {
						score = 0;
						if (lives < 9) {
							lives++;
							GameView.hudChanges |= 4;
						}
					}
					behaviorFlags |= 0x40000000;
					needsRedraw = true;
				}
				if (animId == 2) {
					player.setAnimation(76, 0);
					player.dropDown(5120);
					player.setMode(0, 0);
					powerUp = 1;
					setAnimation(1, 0);
					behaviorFlags |= 0x40000000;
					GameView.playSound(9);
				}
				// The cap depends on difficulty: 0 gives 4, 2 gives 1, any other value gives 3.
				int maxOwned = 3;
				if (GameView.difficulty == 0) maxOwned = 4;
				if (GameView.difficulty == 2) maxOwned = 1;
				if (animId == 4) {
					// At the cap, health stays the same, but the sound and animation still play.
					if (player.health < maxOwned) {
						player.health++;
						GameView.hudChanges |= 1;
						needsRedraw = true;
					}
					GameView.playSound(9);
					setAnimation(5, 0);
					behaviorFlags |= 0x40000000;
				}
				if (animId == 6) {
					player.setAnimation(76, 0);
					player.dropDown(5120);
					player.setMode(0, 0);
					powerUp = 2;
					setAnimation(1, 0);
					behaviorFlags |= 0x40000000;
					GameView.playSound(9);
				}
				break;
			case 65546:
				if (animId == 1
				 && (player.animId == 13 || player.animId == 97)) {
					if (player.mode == 16) {
						if (attacker != null)
							attacker.flags |= 0xa00000;
						player.setMode(1, 192);
						player.setAnimation(20, 0);
						player.velY = 4096;
						// Puts the player 256 units outside the box on the side they came from.
						if (player.posX > posX) player.posX =
							posX + bounds[2] - player.bounds[0] + 256;
						else player.posX =
							posX + bounds[0] - player.bounds[2] - 256;
						velY = player.velY;
						return true;
					}
					if (velY != 0) break;
					if (player.mode == 1)
						player.dropDown(5120);
					player.setAnimation(94, 128);
					player.setMode(18, 0);
					setAnimation(2, 128);
					speed = 0;
					break;
				}
				if (animId == 5 && player.animId == 13) {
					setAnimation(6, 0);
					Actor linked;
					if ((linked = getLinkedPiece(3)) != null)
						linked.flags &= ~0xa00000;
					break;
				}
				break;
			case 65551:
				if (animId == 6 || animId == 8 || animId == 7) {
					if (animId == 6 && carried != this) {
						carried = this;
						player.setMode(9, 0);
						speed = 0;
						// One tenth of the player's speed, held in [1792, 2560]. A speed of 30000
						// gives 2560; a speed of 10000 gives 1792.
						velY = Math.abs(player.getVelocity()) / 10;
						if (velY > 2560) velY = 2560;
						if (velY < 1792) velY = 1792;
						pathX = velY;
						velX = velY;
						updateSwitch(2);
					}
					break;
				}
				// Saved before line 281 overwrites them; the state 2 and state 4 branches restore
				// from these.
				int oldPlayerX = other.posX;
				boolean oldPlayerForward = ((other.flags & 1) != 0);
				other.posX = posX + bounds[2];
				other.flags &= ~1;
				if ((flags & 1) != 0) {
					other.posX = posX + bounds[0];
					other.flags |= 1;
				}
				if (animId == 0) {
					int node = resolveSegmentParam(6);
					if (node >= 0)
						setTag(node,
							getTag(node) & ~0x4000);
				}
				else if (other == player) {
					player.setMode(1, 0);
				}
				if (animId == 2) {
					player.posX = oldPlayerX + player.bounds[2];
				}
				if (animId == 4) {
					player.posX = posX + (bounds[0] + bounds[2]) / 2;
					player.setForward(oldPlayerForward);
				}
				if (other == player)
					other.setAnimation(13, 17);
				if (animId == 0)
					player.dropDown(5120);
				// params[3] is scaled by 256, so 10 gives 2560.
				other.velX = params[3] << 8;
				if ((flags & 1) != 0) player.velX = -player.velX;
				if (animId == 1) {
					player.velY = -Math.abs(player.velX);
					player.posY = posY + bounds[1];
				}
				// While racing, the launch goes into speed and velX is cleared.
				if (other == player && player.isOnTrack()) {
					player.speed = Math.abs(player.velX);
					player.velX = 0;
				}
				switch(animId) {
				case 0:
					player.posX = posX + bounds[2] - player.bounds[0] + 256;
					if ((flags & 1) != 0) player.posX =
						posX + bounds[0] - player.bounds[2] - 256;
					break;
				case 2:
					player.setAnimation(19, 14);
					player.posY = posY + (bounds[1] + bounds[3]) / 2;
					player.posX = player.posX - player.bounds[2];
					if (params[4] != 0)
						player.subMode &= ~0x100;
					else
						player.subMode |= 0x100;
					setAnimation(10, 0);
					getLinkedPiece(5).flags |= 0x800000;
					GameView.playSound(9);
					break;
				case 4:
					player.velX = 0;
					// Unary minus binds before the shift, so this is (-params[3]) * 256; params[3]
					// = 10 gives -2560.
					player.velY = -params[3] << 8;
					player.subMode |= 0x40;
					player.setAnimation(71, 14);
					setAnimation(9, 0);
					getLinkedPiece(5).flags |= 0x800000;
					GameView.playSound(9);
					break;
				default:
					break;
				}
				break;
			case 65552:
				if (animId == 0
				 && baseAnimation(player.animId) == 13) {
					GameView.playSound(13);
					setAnimation(1, 0);
					if (other == player) {
						if (params[3] != 0) {
							// as a jump does, so the track he ran on does not catch him again at once
							ignoredSegmentKey = player.pathIndex << 16 | player.pathPos;
							player.setMode(1, 192);
							player.setAnimation(13, 0);
							player.setForward((flags & 1) != 0);
							player.velX = params[3] << 8;
							player.velY = -player.velX;
							if ((flags & 1) != 0) player.velX = -player.velX;
							return true;
						}
						player.flags |= 0x200000;
						// Clears bit 0x02000000 only.
						player.flags &= 0xfdffffff;
						// Speed drops by 2560 but its size never falls below 2560, and its sign is
						// kept. For example, velX 4000 gives 1440, then clamps to 2560.
						if (player.isOnTrack()) {
							player.speed -= 2560;
							if (player.speed < 2560)
								player.speed = 2560;
						} else if (player.velX > 0) {
							player.velX -= 2560;
							if (player.velX < 2560)
								player.velX = 2560;
						} else {
							player.velX += 2560;
							if (player.velX > -2560)
								player.velX = -2560;
						}
					}
					return true;
				}
				if (animId != 4
				 || baseAnimation(player.animId)
				  != 13) break;
				if (mode == 1) {
					player.velX = velX;
					if (velX == 0) player.setAnimation(6, 0);
					break;
				}
				velX = 5120;
				if (player.posX > posX) velX = -5120;
				setMode(1, 0);
				break;
			case 65553:
				if (animId == 1) {
					int dir = params[4];
					Actor linked;
					if ((linked = getLinkedPiece(3)) == carried) break;
					linked.velX = 0;
					// Directions 0/1 take the player's X speed and 2/3 take the Y speed. The push
					// is zeroed when its sign opposes the direction.
					switch(dir) {
					case 0: case 1:
						linked.velX = player.velX;
						if ((dir == 0 && linked.velX >= 0)
						 || (dir == 1 && linked.velX <= 0))
							linked.velX = 0;
						break;
					case 2: case 3:
						linked.velX = player.velY;
						if ((dir == 2 && linked.velX <= 0)
						 || (dir == 3 && linked.velX >= 0))
							linked.velX = 0;
						break;
					}
					if (linked.velX < 0) linked.velX = -linked.velX;
					// Integer division truncates, so a speed under 256 becomes 0 and stops here.
					// For example, 2000 gives 7 and then 224 after *32; 5000 gives 19, capped to
					// 12, then 384.
					linked.velX /= 0x100;
					if (linked.velX > 12) linked.velX = 12;
					if (linked.velX == 0) break;
					// A velY of exactly 3142 reverses the push direction.
					if (linked.velY == 3142) {
						linked.velX = -linked.velX;
					}
					linked.forward = (linked.velX > 0);
					linked.velX *= 32;
					player.changeState(linked,
						5, 0, 0);
				}
				break;
			case 65554:
				if (baseAnimation(player.animId) == 13
				 && (animId == 6 || animId == 0)) {
					GameView.createDynamic(65563, 28,
						player.posX >> 8, player.posY >> 8, 3);
					player.setMode(1, 0);
					player.setAnimation(13, 0);
					player.velY = -2560;
					player.velX = 0;
					setAnimation(8, 0);
					Actor spawned = GameView.createDynamic(65565,
						30, posX >> 8, (posY + bounds[1] >> 8) + 80 - 60, 7);
					params[9] = spawned.slot;
					params[5] = 3;
					velY = 4608;
					break;
				}
				// && binds before ||: mode 3 outside states 8, 11 and 7, or else state 2 or 12 on
				// its own.
				if (mode == 3 && animId != 8 && animId != 11 && animId != 7
				 || animId == 2 || animId == 12) {
					if (animId == 2) {
						player.health = 0;
						needsRedraw = true;
						player.checkDeath();
						break;
					}
					player.changeState(this, 2, 0, 0);
				}
				break;
			case 65555:
				if (baseAnimation(player.animId) == 13 && params[3] == 1
				 && subMode == 0) {
					player.changeState(this, 9,
						-2560, (player.flags & 1) != 0
						? 2048 : -2048);
					if (animId == 1) {
						setMode(0, 1);
						setAnimation(6, 0);
					}
					GameView.healthBarMax = 9;
					return true;
				}
				if (animId == 8
				 || animId == 11) {
					player.changeState(this, 2, 0, 0);
					break;
				}
				break;
			case 65556:
				if (animId == 1 && activeOwner != this) {
					if (mode == 0) {
						setAnimation(0, 128);
						posX -= (bounds[0] + bounds[2]) / 2;
					} else {
						setAnimation(0, 192);
						posX -= (bounds[0] + bounds[2]) / 2;
					}
					player.setMode(4, 0);
					player.setAnimation(70, 0);
					activeOwner = this;
					player.posX = posX;
					player.posY = posY + bounds[1] - 256;
					break;
				}
				if (animId == 2) {
					if (pathIndex >= 0) {
						cameraOverride |= 0x80000001;
					}
					if (params[6] != 1
					 && params[6] != 2) break;
					behaviorFlags |= 0x20000;
					if (params[6] == 2)
						behaviorFlags |= 0x800000;
					params[6] = 0;
					updateScript();
				}
				break;
			case 65559:
				triggerEvents();
				break;
			case 65560:
				switch(animId) {
				case 0:
					setAnimation(1, 0);
					player.flags |= 0xa00000;
					player.posX = 0;
					player.posY = 0;
					Actor linked;
					if ((linked = getLinkedPiece(3)) != null)
						GameView.lockCameraTo(linked);
					break;
				case 2:
					setAnimation(5, 0);
					player.flags |= 0xa00000;
					player.velX = 0;
					player.velY = 0;
					break;
				case 3:
					if (player.mode == 13) {
						flags &= ~0x800000;
						setAnimation(4, 0);
						player.flags &= ~0xa00000;
						player.setMode(13, 0);
						player.setAnimation(83, 0);
						player.velY = -5120;
						player.posX = posX;
						player.posY = posY + bounds[1];
						activeOwner = null;
						cameraOverride |= 0x80000004;
						activeOwner = null;
					}
					break;
				default:
					break;
				}
				break;
			case 65561:
				// State 12 triggers only while the player is in mode 4.
				if (animId != 5 && animId != 16
				 && animId != 20 && animId != 21
				 && animId != 0 && animId != 13
				 && (animId != 12 || player.mode != 4)) break;
				player.changeState(this, 2, 0, 0);
				// This actor is removed only in states 0, 13 and 5; the other trigger states stay.
				if (animId != 0 && animId != 13
				 && animId != 5) break;
				GameView.removeDynamic(this);
				break;
			case 65562:
				switch(animId) {
				case 5:
					player.posX = posX;
					player.posY = posY + bounds[1] - player.bounds[3];
					player.setMode(1, 0x4000);
					player.setAnimation(22, 0);
					player.velY = -(params[3] << 8);
					activeOwner = null;
					cameraOverride |= 1;
					if (attacker != null
					 && attacker.type == 65562
					 && attacker.animId == 6) {
						attacker.flags |= 0xa00000;
						attacker = null;
					}
					setAnimation(4, 0);
					break;
				case 8:
					if (activeOwner != this) {
						boolean missed = true;
						// Only a horizontal speed above 3072 grabs. Below that, or with no linked
						// piece 4, the player takes the zero-health death path.
						if (Math.abs(player.velX) > 3072) {
							player.setAnimation(1, 14);
							player.velY = 0;
							player.setMode(11, 0);
							player.setForward(player.velX < 0);
							activeOwner = this;
							player.posY = posY + bounds[1];
							attacker = getLinkedPiece(4);
							if (attacker != null) {
								attacker.flags &= ~0xa00000;
								attacker.posX = player.posX;
								attacker.posY = player.posY;
								attacker.velX = player.velX;
								attacker.setForward((player.flags & 1) != 0);
								missed = false;
							}
						}
						if (missed) {
							player.posY = posY + bounds[1];
							player.health = 0;
							player.checkDeath();
							player.setAnimation(95, 0);
						}
					}
					break;
				default: break;
				}
				break;
			case 65563:
				if (animId == 4) {
					// Snapshots all 300 bytes of collected together with position, score and
					// flags.
					for (int i = 0; i < 300; i++) {
						savedCollected[i] = collected[i];
					}
					checkpointX = posX;
					checkpointY = posY;
					checkpointScore = score;
					checkpointStatusFlags = player.flags;
					checkpointPowerUp = powerUp;
					behaviorFlags |= 0x40000000;
				}
				break;
			case 65564:
				switch(animId) {
				case 0:
					if (player.mode == 16) {
						setAnimation(5, 0);
						// Only one side is applied, checked in the order 2, 1, 4, 8.
						if ((mask & 2) != 0) {
							player.velY = -player.velY;
							player.posY = posY + bounds[3] - player.bounds[1];
						}
						else if ((mask & 1) != 0) {
							player.velY = -player.velY;
							player.posY = posY + bounds[1] - player.bounds[3];
						}
						else if ((mask & 4) != 0) {
							player.velX = -player.velX;
							player.posX = posX + bounds[2] - player.bounds[0];
						}
						else if ((mask & 8) != 0) {
							player.velX = -player.velX;
							player.posX = posX + bounds[0] - player.bounds[2];
						}
					}
					break;
				case 6:
					if (player.mode == 16) {
						player.velX += velX / 2;
						player.velY = -player.velY;
						player.posY = posY + bounds[1] - 256;
					} else {
						player.setMode(16, 0);
						player.setAnimation(13, 1);
						player.posY = posY + bounds[1] - 256;
						activeOwner = this;
						player.actionFlags |= 8;
						behaviorFlags |= 0x400;
					}
					// Returns false here, so the push-out code below is skipped.
					return false;
				case 18:
					int node = resolveSegmentParam(4);
					if (player.pathIndex != node) {
						setAnimation(11, 128);
					}
					break;
				case 19:
					int midX = posX + (bounds[0] + bounds[2]) / 2;
					int crossings = collectCrossing(midX, player.posY, midX,
						player.posY + player.velY);
					// Indices come from scratch, one for each crossing counted. Any other state 19
					// actor of this type with a smaller posY on the path ends the contact here.
					if (crossings > 0) {
						for (int i = 0; i < crossings; i++) {
							Actor crossed = GameView.objectPool[scratch[i]];
							if (crossed.type == 65564 && crossed.animId == 19
							 && crossed.posY < posY) return true;
						}
					}
					if (player.animId == 13
					 && player.mode == 1
					 && (player.subMode & 0x800) != 0) {
						GameView.playSound(13);
						setAnimation(20, 0);
						// Assignment, not OR: every other behaviorFlags bit is cleared.
						behaviorFlags = 0x40000000;
						return true;
					}
					if (player.animId == 93) return true;
					break;
				default: break;
				}
				break;
			case 65566:
				if (animId == 1) {
					// Clears the same 0x80000004 bits that state 3 of type 65560 sets.
					cameraOverride &= 0x7ffffffb;
					GameView.releaseCamera();
				}
				break;
			case 65571:
				if (baseAnimation(player.animId) == 13) {
					if ((powerUp & 2) != 0) {
						player.changeState(this, 9,
							-1280, (player.flags & 1) != 0 ? 2048 : -2048);
						mode = 8;
						setAnimation(7, 0);
						return true;
					}
					if ((mask & 1) != 0 && health > 0) {
						player.changeState(this,
							3, (player.flags & 1) == 0 ? 1792 : -1792, 1);
						mode = 7;
						setAnimation(lookupState(4), 1);
						health--;
						if (health <= 0)
							setAnimation(lookupState(3), 0);
					} else {
						setMode(9, 0);
					}
					return true;
				}
				else if (mode == 20) {
					player.setMode(21, 0);
					player.setAnimation(99, 0);
					mode = 21;
					attacker = this;
					break;
				}
				if ((mask & 1) != 0 && health > 0
				 && mode != 22 && mode != 19) {
					player.changeState(this, 3, 1280, 0);
					setMode(8, 0);
					setAnimation(5, 0);
				}
				break;
			default:
				break;
			}
		}
		// A player in mode 20 gets no push-out.
		if (other == player && other.mode == 20)
			return false;
		// Bits 5 to 13 of ctrl become the mask for the second check. For example, ctrl 0x3E0 gives
		// shiftedCtrl 0x1F and recheckMask 0x1F; higher bits of shiftedCtrl are dropped.
		int shiftedCtrl = ctrl >> 5;
		int recheckMask = shiftedCtrl & 0x1ff;
		// A negative product means probe and other move in opposite directions on that axis, so
		// probe takes other's speed before the recheck.
		if (probe.velX * other.velX < 0)
			probe.velX = other.velX;
		if (probe.velY * other.velY < 0)
			probe.velY = other.velY;
		int hitMask = checkCollisionMask(probe, recheckMask);
		if (hitMask == 0) {
			return false;
		}
		// 1 when bit 0 of this actor's flags is clear; this picks which box edge each side bit
		// pushes to.
		int facingRight = ((flags & 1) == 0) ? 1 : 0;
		if ((hitMask & 0xc) != 0) {
			// A side hit stops the player. With behaviorFlags 0x8000 set, it only caps speed at 2560.
			if ((behaviorFlags & 0x8000) == 0)
				player.setVelocity(0, true);
			else
			if (Math.abs(player.getVelocity()) > 2560)
				player.setVelocity(2560, true);
			// 0x7F7F7F7F means no push-out position was chosen
			int pushX = 0x7F7F7F7F;
			// If both side bits are set, the bit 8 branch runs last and its position wins.
			if ((hitMask & 4) != 0) {
				if (facingRight != 0)
					pushX = posX + bounds[2] - player.bounds[0] + 256;
				else pushX = posX + bounds[0] - player.bounds[2] - 256;
			}
			if ((hitMask & 8) != 0) {
				if (facingRight == 0)
					pushX = posX + bounds[2] - player.bounds[0] + 256;
				else pushX = posX + bounds[0] - player.bounds[2] - 256;
			}
			// 0x7F7F7F7F is left only when neither side bit chose a position.
			if (pushX != 0x7F7F7F7F) {
				// The player is moved through a probe update rather than assigned pushX directly, so
				// the move goes through update. pathIndex -1 and actionFlags 0x21 are set for that
				// pass.
				probe.copyStateFrom(player);
				probe.actionFlags = 0x21;
				probe.velX = pushX - probe.posX;
				probe.velY = 0;
				probe.pathIndex = -1;
				probe.resolveCollisions();
				player.posX = probe.posX;
			}
		}
		if (other == player && (hitMask & 3) != 0) {
			// This is the player's bounds[3] edge minus this actor's bounds[1] edge. The up
			// response runs when this is at most zero, or smaller than the two vertical speeds
			// added together.
			int penetration = player.posY + player.bounds[3] - (posY + bounds[1]);
			// up
			if ((hitMask & 1) != 0 && activeOwner != this
			 && (penetration <= 0 || penetration < velY + player.velY)) {
				player.changeState(this, 1, 0, 0);
				if ((behaviorFlags & 0x10000) == 0)
					player.velY = 0;
			}
			// down
			if ((hitMask & 2) != 0) {
				player.posY = posY + bounds[3] - player.bounds[1];
				if ((behaviorFlags & 0x10000) == 0)
					player.velY = 0;
			}
		}
		return false;
	}

	private boolean slideToward(final int segIndex, final int position) {
		boolean newForward = this.forward;
		this.routeTo(posX, posY, 512, segIndex, position, newForward, true, false);
		// scratch[2] holds the y left by routeTo. A result above the current position flips the
		// direction.
		if (this.scratch[2] < this.posY) { newForward = !newForward; }
		return newForward;
	}

	/**
	 * Returns false when the start point is not free. The assert message is only printed, and
	 * execution continues.
	 */
	private boolean routeTo(final int endX, final int endY, final int amount, final int segIndex, final int pointIndex, final boolean forward, final boolean fallBack, final boolean wrap) {
		if (segIndex < 0 || pointIndex < 0) {
			System.out.println("Assert failure at file ..\\source\\MotorolaV8\\..\\cObject\\commonai.h line 3535 Expression: seggroup >= 0 && segindex >= 0");
		}
		this.scratch[0] = pointIndex;
		this.scratch[1] = endX;
		this.scratch[2] = endY;
		if (isWithinEdgeSpan(endX, endY, segIndex, pointIndex)) {
			this.offsetSegment(endX, endY, amount, segIndex, pointIndex, forward);
			// Slot 2 is written before 1, and 1 before 0, so each value moves up before it is
			// overwritten. This leaves point index, x, y, as the fallback branch below also does.
			this.scratch[2] = this.scratch[1];
			this.scratch[1] = this.scratch[0];
			this.scratch[0] = this.pathPos;
			if (!isWithinEdgeSpan(this.scratch[1], this.scratch[2], segIndex, this.scratch[0])) {
				if (!this.stepAlongTrack(this.scratch[1], this.scratch[2], segIndex, pointIndex, forward, wrap)) {
					// When stepping fails and fallBack is set, it falls back to the nearer end of the
					// segment and reports false.
					if (fallBack) {
						this.chooseRouteDirection(segIndex);
						this.scratch[0] = this.pathPos;
						this.scratch[1] = this.pathX;
						this.scratch[2] = this.pathY;
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	private boolean clampToBounds(final int minX, final int maxX) {
		if (this.posX + this.bounds[0] < minX) {
			this.posX = minX - this.bounds[0];
			return true;
		}
		if (this.posX + this.bounds[2] > maxX) {
			this.posX = maxX - this.bounds[2];
			return true;
		}
		return false;
	}

	private boolean snapToPiece(final Actor actor, final boolean facingSideOnly) {
		if (facingSideOnly) {
			// With facingSideOnly, only the edge on the facing side is held inside actor's box.
			// Without it, both edges are.
			if ((this.flags & 0x1) == 0x0) {
				if (this.posX + this.bounds[2] > actor.posX + actor.bounds[2]) {
					this.posX = actor.posX + actor.bounds[2] - this.bounds[2];
					return true;
				}
				return false;
			}
			else {
				if (this.posX + this.bounds[0] < actor.posX + actor.bounds[0]) {
					this.posX = actor.posX + actor.bounds[0] - this.bounds[0];
					return true;
				}
				return false;
			}
		}
		else {
			return this.clampToBounds(actor.posX + actor.bounds[0], actor.posX + actor.bounds[2]);
		}
	}

	// picks the end of the segment nearer to the current position
	private void chooseRouteDirection(final int segIndex) {
		final int pointCount = getPointCount(segIndex);
		this.pathIndex = segIndex;
		// The first point's coordinates are read from segX1 and segY1, and the last point's from
		// segX2 and segY2, each after its loadSegment call.
		this.loadSegment(segIndex, 0);
		// Distances are in whole units, and the start end wins a tie.
		final int startDistance = approxHypot(this.posX - this.segX1 >> 8, this.posY - Actor.segY1 >> 8);
		this.pathPos = 0;
		this.forward = true;
		this.pathX = this.segX1;
		this.pathY = Actor.segY1;
		this.loadSegment(segIndex, pointCount - 1);
		if (startDistance > approxHypot(this.posX - Actor.segX2 >> 8, this.posY - segY2 >> 8)) {
			this.pathPos = pointCount - 1;
			this.forward = false;
			this.pathX = Actor.segX2;
			this.pathY = segY2;
		}
	}

	private boolean stepToward(final int targetX, final int targetY, int limit) {
		final int magnitude = approxHypot(targetX - this.posX, targetY - this.posY);
		limit = Math.abs(limit);
		if (limit > magnitude) {
			limit = magnitude;
		}
		if (limit == 0) {
			return this.posX == targetX && this.posY == targetY;
		}
		// A target less than one unit away counts as reached without moving.
		if (magnitude >> 8 == 0) {
			return true;
		}
		// Deltas are worked in whole units to keep the product in range. dx 0x3000, dy 0,
		// magnitude 0x3000 and limit 0x400 give deltaX 0x400 * 48 / 48 = 0x400.
		final int deltaX = limit * (targetX - this.posX >> 8) / (magnitude >> 8);
		final int deltaY = limit * (targetY - this.posY >> 8) / (magnitude >> 8);
		// An axis whose step rounds to zero is snapped straight onto the target.
		if (deltaX == 0) {
			this.posX = targetX;
		}
		if (deltaY == 0) {
			this.posY = targetY;
		}
		int nextX = deltaX + this.posX;
		int nextY = deltaY + this.posY;
		// do not overshoot the target
		if ((this.posX <= targetX) != (nextX <= targetX)) {
			nextX = targetX;
		}
		if ((this.posY <= targetY) != (nextY <= targetY)) {
			nextY = targetY;
		}
		this.posX = nextX;
		this.posY = nextY;
		// Arrival is judged in whole units, ignoring the low 8 bits.
		return nextX >> 8 == targetX >> 8 && nextY >> 8 == targetY >> 8;
	}

	private static boolean isBlockingTile(final int tile) {
		return tile == 1 || tile == 2;
	}

	private static boolean isZero(final int tile) {
		return tile == 0;
	}

	private void toggleFacing() {
		this.flags ^= 0x1;
		this.updateBounds();
	}

	private int pickCorner(final boolean leading) {
		// A true argument gives the leading edge for the current facing, and false the trailing
		// edge.
		final boolean rightEdge = leading ^ (this.flags & 0x1) != 0x0;
		return this.bounds[rightEdge ? 2 : 0];
	}

	private boolean findLedgeAhead(final int maxRow, final int minRow, final int type) {
		int frontColumn = (this.posX + this.pickCorner(true) >> 8) / 20;
		final int scanY = (this.posY >> 8) / 20;
		final int scanX = frontColumn;
		if ((this.flags & 0x1) != 0x0) {
			--frontColumn;
		}
		else {
			++frontColumn;
		}
		for (int row = maxRow; row >= minRow; --row) {
			// A match needs the tile above the target empty, this column empty at that row, and
			// the target tile equal to type. Rows are tried from maxRow down.
			if (isZero(GameView.getTile(frontColumn, scanY - row - 1)) && isZero(GameView.getTile(scanX, scanY - row)) && GameView.getTile(frontColumn, scanY - row) == type) {
				// For type 196608, the found tile's corner is stored in scratch 0..1 in fixed
				// point. Facing negative x adds one tile (5120 = 20 << 8) to reach that tile's
				// right side.
				if (this.type == 196608) {
					this.scratch[1] = (scanY - row) * 20 << 8;
					this.scratch[0] = frontColumn * 20 << 8;
					if ((this.flags & 0x1) != 0x0) {
						this.scratch[0] += 5120;
					}
				}
				return true;
			}
		}
		return false;
	}

	private int findPieceWithId(final int id) {
		if (id == 0) {
			return -1;
		}
		for (int i = 0; i < 60; ++i) {
			final Actor piece;
			// A slot of -1 marks a free pool entry, and an id of 0 means no link.
			if (GameView.objectPool[i].slot != -1 && (piece = GameView.objectPool[i]) != null && piece != this && piece.params[0] == id) {
				return i;
			}
		}
		return -1;
	}

	private int findOtherPieceFor(final int paramIndex) {
		if (this.params[paramIndex] == 0) {
			return -1;
		}
		for (int i = 0; i < 60; ++i) {
			final Actor piece;
			if ((piece = GameView.objectPool[i]).slot != -1 && piece != null && piece != this && piece.params[0] == this.params[paramIndex]) {
				return i;
			}
		}
		return -1;
	}

	private Actor getLinkedPiece(final int paramIndex) {
		final int index;
		if ((index = this.findOtherPieceFor(paramIndex)) >= 0) {
			return GameView.objectPool[index];
		}

		// A positive id not found in the 60-entry pool is looked up with findObject.
		if (this.params[paramIndex] > 0) {
			return GameView.findObject(this.params[paramIndex]);
		}
		return null;
	}

	// resolves params[paramIndex] to a node index once and caches it with the top bit set
	private int resolveSegmentParam(final int paramIndex) {
		// A failed lookup leaves params[paramIndex] unchanged, so it is looked up again on the next call. A
		// stored -1 always means no slot.
		if (this.params[paramIndex] >= 0) {
			final int node;
			if ((node = this.findNodeByTag(this.params[paramIndex])) < 0) {
				return -1;
			}
			this.params[paramIndex] = (node | Integer.MIN_VALUE);
		}
		if (this.params[paramIndex] == -1) {
			return -1;
		}
		return this.params[paramIndex] & Integer.MAX_VALUE;
	}

	private int heightAboveGround() {
		int rows = 0;
		final int column = (this.posX >> 8) / 20;
		// rows grows one unit at a time, so the result is a distance in units below the bottom
		// edge, not a count of tile rows.
		while (GameView.getTile(column, ((this.posY + this.bounds[3] >> 8) + ++rows) / 20) != 1) {}
		return rows;
	}

	private boolean pushAgainst(final Actor actor, final boolean withVelocity) {
		actor.saveBounds(0);
		this.saveBounds(4);
		if (withVelocity) {
			this.scratch[3] += actor.velY;
		}
		else {
			// Without withVelocity, the other box's bottom is pinned one unit above this actor's bottom.
			this.scratch[3] = this.posY + this.bounds[3] - 256;
		}
		final boolean boxesOverlap;
		if (!(boxesOverlap = boxesOverlap(this.scratch, 0, this.scratch, 4))) {
			switch (this.type) {
			// Types 65538 and 65539 report contact even when the boxes do not overlap.
			case 65538: {
				return true;
			}
			case 65541: {
				if (this.animId != 3) {
					break;
				}
				this.setAnimation(0, 0);
				break;
			}
			// Clears bits 0, 1 and 31 of cameraOverride, then falls through to default, which returns
			// false.
			case 65556: {
				Actor.cameraOverride &= 0x7FFFFFFC;
			}
			default: {
				return boxesOverlap;
			}
			case 65539: {
				return true;
			}
			}
		}
		return boxesOverlap;
	}

	private boolean checkCollision(final Actor actor, final boolean withVelocity) {
		actor.saveBounds(0);
		this.saveBounds(4);
		if (withVelocity) {
			// Each box is stretched by its own velocity on the side it moves toward, so a fast
			// move still meets what it passes.
			if (this.velY > 0) {
				this.scratch[7] += this.velY;
			}
			else {
				this.scratch[5] += this.velY;
			}
			if (this.velX > 0) {
				this.scratch[6] += this.velX;
			}
			else {
				this.scratch[4] += this.velX;
			}
			if (actor.velY > 0) {
				this.scratch[3] += actor.velY;
			}
			else {
				this.scratch[1] += actor.velY;
			}
			if (actor.velX > 0) {
				this.scratch[2] += actor.velX;
			}
			else {
				this.scratch[0] += actor.velX;
			}
		}
		return boxesOverlap(this.scratch, 0, this.scratch, 4);
	}

	private void saveBounds(final int offset) {
		this.scratch[offset] = this.posX + this.bounds[0];
		this.scratch[offset + 1] = this.posY + this.bounds[1];
		this.scratch[offset + 2] = this.posX + this.bounds[2];
		this.scratch[offset + 3] = this.posY + this.bounds[3];
	}

	// records the tiles touched along each moving edge; entry 0 holds the count, 0x10 marks a solid tile
	private void updateHitTiles() {
		int edgeRow = -1;
		int groundRow = -1;
		for (int i = 0; i < 3; ++i) {
			for (int j = 0; j < 8; ++j) {
				this.hitTiles[i][j] = 0;
			}
		}
		if (this.bounds[2] > this.bounds[0] && this.bounds[3] > this.bounds[1]) {
			// Row 0 records the side edge, row 1 the top or bottom edge by the sign of velY, and
			// row 2 the bottom edge when actionFlags bit 2 is set.
			if ((this.actionFlags & 0x2) != 0x0 && this.velY > 0) {
				edgeRow = 1;
			}
			if ((this.actionFlags & 0x4) != 0x0) {
				groundRow = 2;
			}
			if (edgeRow >= 0 || groundRow >= 0) {
				int count = 0;
				int empty = 1;
				int solidFlag = 0;
				// Probes one unit below the bottom edge.
				final int row = (this.posY + this.bounds[3] + 256 >> 8) / 20;
				final int startColumn = (this.posX + this.bounds[0] >> 8) / 20;
				// The end column is exclusive. Adding one tile less one unit to the right edge
				// rounds up so every overlapped column is scanned.
				int endColumn = (this.posX + this.bounds[2] + 5120 - 256 >> 8) / 20;
				if (startColumn == endColumn && this.bounds[0] != this.bounds[2]) {
					++endColumn;
				}
				for (int column = startColumn; column < endColumn; ++column) {
					final int tile = GameView.getTile(column, row);
					++count;
					if (edgeRow >= 0) {
						// Rows hold 8 bytes with the count in entry 0, so one edge can record at
						// most 7 tiles.
						this.hitTiles[edgeRow][count] = (byte)tile;
					}
					if (groundRow >= 0) {
						this.hitTiles[groundRow][count] = (byte)tile;
					}
					if (tile != 0) {
						empty = 0;
						if (tile == 1 || tile == 2) {
							solidFlag |= 16;
						}
					}
				}
				// For example, three tiles with one of value 1 give 3 | 0x10 = 19. All-empty tiles
				// give 0.
				int entry = count | solidFlag;
				if (empty != 0) {
					entry = 0;
				}
				if (edgeRow >= 0) {
					this.hitTiles[edgeRow][0] = (byte)entry;
				}
				if (groundRow >= 0) {
					this.hitTiles[groundRow][0] = (byte)entry;
				}
			}
			if ((this.actionFlags & 0x2) != 0x0 && this.velY < 0) {
				int count = 0;
				int empty = 1;
				int solidFlag = 0;
				final int row = (this.posY + this.bounds[1] - 256 >> 8) / 20;
				final int startColumn = (this.posX + this.bounds[0] >> 8) / 20;
				int endColumn = (this.posX + this.bounds[2] + 5120 - 256 >> 8) / 20;
				if (startColumn == endColumn && this.bounds[0] != this.bounds[2]) {
					++endColumn;
				}
				for (int column = startColumn; column < endColumn; ++column) {
					final int tile = GameView.getTile(column, row);
					++count;
					this.hitTiles[1][count] = (byte)tile;
					if (tile != 0) {
						empty = 0;
						if (tile == 1 || tile == 2) {
							solidFlag |= 16;
						}
					}
				}
				int entry = count | solidFlag;
				if (empty != 0) {
					entry = 0;
				}
				this.hitTiles[1][0] = (byte)entry;
			}
			if ((this.actionFlags & 0x1) != 0x0 && this.velX != 0) {
				int count = 0;
				int empty = 1;
				int solidFlag = 0;
				int column;
				if (this.velX > 0) {
					column = (this.posX + this.bounds[2] + 256 >> 8) / 20;
				}
				else {
					final int edgeX = this.posX + this.bounds[0] - 256 >> 8;
					column = edgeX / 20;
					// Java division truncates toward zero, so an edge a few units left of 0 would
					// land in column 0. It is moved to column -1 instead.
					if (edgeX < 0 && column == 0) {
						column = -1;
					}
				}
				final int startRow = (this.posY + this.bounds[1] >> 8) / 20;
				int endRow = (this.posY + this.bounds[3] + 5120 - 256 >> 8) / 20;
				if (startRow == endRow && this.bounds[1] != this.bounds[3]) {
					++endRow;
				}
				for (int row = startRow; row < endRow; ++row) {
					final int tile = GameView.getTile(column, row);
					++count;
					this.hitTiles[0][count] = (byte)tile;
					if (tile != 0) {
						empty = 0;
						if (tile == 1 || tile == 2) {
							solidFlag |= 16;
						}
					}
				}
				int entry = count | solidFlag;
				if (empty != 0) {
					entry = 0;
				}
				this.hitTiles[0][0] = (byte)entry;
			}
		}
	}
	
	/**
	 * Every path past the guard clears resolving before returning, so a nested call returns at once
	 * but the next call runs.
	 */
	public final void resolveCollisions() {
	    if (resolving) return;
	    resolving = true;

	    if (type == 196608) {
	        if (player.isOnTrack()) {
	            player.advanceTrackAnimation();
	            resolving = false;
	            return;
	        }
	    } else if (pathIndex >= 0 && (flags & 0x20000) != 0) {
	        moveAlongRouteSteps(speed, 0);
	        resolving = false;
	        return;
	    }

	    if (velX != 0 || velY != 0 || (actionFlags & 4) != 0) {
	        int remainingX = velX;
	        int remainingY = velY;
	        int largest = Math.abs(remainingX);
	        if (largest < Math.abs(remainingY)) largest = Math.abs(remainingY);
	        int maxVx = 0x1300;
	        int maxVel = 0x1300;

	        // Substep loop
	        int iterations = largest / 0x1300;

	        int prevX = posX, prevY = posY;
	        int startX = prevX;

	        if (type == 196608) {
	            if (tryAttachToTrack()) iterations = -1;
	            ignoredSegmentKey = -1;
	            if (iterations < 0) { resolving = false; return; }
	        }

	        for (int i = 0; i < iterations + 1; i++) {
	            int stepX = maxVx;
	            if (remainingX < 0) stepX = -maxVx;
	            if (Math.abs(remainingX) < Math.abs(stepX)) stepX = remainingX;
	            remainingX -= stepX;
	            posX += stepX;

	            int stepY = maxVel;
	            if (remainingY < 0) stepY = -maxVel;
	            if (Math.abs(remainingY) < Math.abs(stepY)) stepY = remainingY;
	            remainingY -= stepY;
	            posY += stepY;

	            updateHitTiles();

	            if (type == 196608) {
	                if (!player.followTrack()) break;
	            } else {
	                if ((flags & 0x20000) != 0 && tryAttachToTrack()) break;

	                settleMotion();

	                // the player riding this platform moves with it
	                if ((behaviorFlags & 0x400) != 0 && activeOwner == this) {
	                    player.posX += (posX - prevX);
	                    player.posY += (posY - prevY);
	                }
	            }

	            // Zero velocity here means settleMotion stopped that axis, so the rest of its
	            // travel is dropped.
	            if (velX == 0) { remainingX = 0; maxVx = 0; }
	            if (velY == 0) { remainingY = 0; maxVel = 0; }
	            if (remainingX == 0 && remainingY == 0) break;
	            
	            // The platform carry above needs only the delta of the current substep.
	            prevX = posX;
	            prevY = posY;
	        }

	        // re-check the horizontal move with the probe object
	        if (posX != startX && type == 196608) {
	            probe.copyStateFrom(this);
	            probe.actionFlags = 33;
	            probe.velX = probe.posX - startX; 
	            
	            // The probe is backed off by at most one unit (256) against the move, then settled
	            // on x alone. If settling moves it, its x is taken.
	            int leash = 256;
	            if (256 > Math.abs(probe.velX)) leash = Math.abs(probe.velX);
	            probe.posX += -sign(probe.velX) * leash;
	            int backedOffX = probe.posX;
	            
	            probe.velY = 0;
	            probe.pathIndex = -1;
	            probe.updateHitTiles();
	            probe.settleMotion();
	            
	            if (backedOffX != probe.posX) posX = probe.posX;
	        }
	    }

	    resolving = false;
	}

	private int moveAlongRouteSteps(final int limit, final int mode) {
		int status = 0;
		// These locals shadow the fields and keep the entry values. The platform carry and the
		// leftover distance below are measured from them.
		final int pathX = this.pathX;
		final int pathY = this.pathY;
		final int posX = this.posX;
		final int posY = this.posY;
		if (limit > 0 && this.pathIndex >= 0) {
			this.offsetSegment(this.pathX, this.pathY, limit, this.pathIndex, this.pathPos, this.forward);
			int remainingX = this.scratch[0] - this.pathX;
			int remainingY = this.scratch[1] - this.pathY;
			this.velX = remainingX;
			this.velY = remainingY;
			final int velX = this.velX;
			final int velY = this.velY;
			int divisor = 2;
			// Step size is a fraction of the whole move. A 30-unit move uses divisor 10, so 0x1E00
			// advances 0x300 per step.
			int distance = Math.max(Math.abs(remainingX), Math.abs(remainingY)) >> 8;
			if (distance > 80) {
				divisor = 40;
			}
			else if (distance > 40) {
				divisor = 20;
			}
			else if (distance > 20) {
				divisor = 10;
			}
			int stepX = Math.abs(remainingX / divisor);
			int stepY = Math.abs(remainingY / divisor);
			if (stepX == 0) {
				remainingX = 0;
			}
			if (stepY == 0) {
				remainingY = 0;
			}
			// An axis whose step rounds to zero is dropped. If both do, nothing moves.
			if (stepX == 0 && stepY == 0) {
				return 0;
			}
			while (remainingX != 0 || remainingY != 0) {
				int moveX = stepX;
				if (remainingX < 0) {
					moveX = -stepX;
				}
				if (Math.abs(remainingX) < Math.abs(moveX)) {
					moveX = remainingX;
				}
				remainingX -= moveX;
				this.posX += moveX;
				this.pathX += moveX;
				int moveY = stepY;
				if (remainingY < 0) {
					moveY = -stepY;
				}
				if (Math.abs(remainingY) < Math.abs(moveY)) {
					moveY = remainingY;
				}
				remainingY -= moveY;
				this.posY += moveY;
				this.pathY += moveY;
				if (this.stepAlongTrack(this.pathX, this.pathY, this.pathIndex, this.pathPos, this.forward, (mode & 0x1) != 0x0)) {
					this.speed = this.edgeDistance(this.pathIndex, this.pathPos, this.speed, this.forward);
					if (this.speed < 0) {
						this.speed = -this.speed;
					}
					this.pathPos = this.scratch[0];
					if (this.type == 196608) {
						if ((this.mode & 0x80000000) == 0x0) {
							if ((getTag(this.pathIndex) & 0xF) != 0x1 || (getFlag(this.pathIndex, this.pathPos) & 0x1000) != 0x0) {
								this.setMode(2, this.subMode);
							}
							else {
								this.setMode(3, this.subMode);
							}
						}
						player.updateTrackSpeed();
						this.setAnimation(player.slopeAnimation(this.animId), 14);
						this.flags = this.scratch[0];
					}
					this.pathX = this.scratch[1];
					this.pathY = this.scratch[2];
					this.posX = this.pathX;
					this.posY = this.pathY;
					// continue on the next segment with the distance still left
					final int leftover = limit - approxHypot(pathX - this.pathX, pathY - this.pathY) + this.slopePull;
					if ((this.behaviorFlags & 0x400) != 0x0 && Actor.activeOwner == this) {
						player.posX += this.posX - posX;
						player.posY += this.posY - posY;
					}
					final int result = this.moveAlongRouteSteps(leftover, mode);
					this.clearRoute(2);
					return result;
				}
				if ((this.actionFlags & 0x3) != 0x0) {
					// Raising the bottom edge by two units makes the downward probe read one unit
					// above the bottom rather than below it. The edge is restored right after.
					this.bounds[3] -= 512;
					this.updateHitTiles();
					this.bounds[3] += 512;
					if (this.type == 196608) {
						player.settleMotion();
					}
				}
				// If the tile check changed velocity, the last step is undone and movement stops
				// with speed 0.
				if (velX != this.velX || velY != this.velY) {
					this.posX -= moveX;
					this.pathX -= moveX;
					this.posY -= moveY;
					this.pathY -= moveY;
					this.speed = 0;
					break;
				}
				if (this.type == 196608 && (this.mode & 0x80000000) == 0x0) {
					if (player.followTrack()) {
						continue;
					}
					break;
				}
				else {
					if (isWithinEdgeSpan(this.pathX, this.pathY, this.pathIndex, this.pathPos)) {
						continue;
					}
					// Mode bit 0x2 or 0x4 turns to the nearer end of the segment and returns mode,
					// and 0x4 keeps the old direction. Otherwise the route is dropped.
					if ((mode & 0x6) != 0x0) {
						final boolean forward = this.forward;
						this.chooseRouteDirection(this.pathIndex);
						this.posX = this.pathX;
						this.posY = this.pathY;
						if ((mode & 0x4) != 0x0) {
							this.forward = forward;
						}
						status = mode;
						break;
					}
					this.clearRoute(1);
					break;
				}
			}
			if ((this.behaviorFlags & 0x400) != 0x0 && Actor.activeOwner == this) {
				player.posX += this.posX - posX;
				player.posY += this.posY - posY;
			}
			return status;
		}
		return 0;
	}
	
	/**
	 * Off a route, a true towardFacing makes a positive value point the way the actor faces, and false the
	 * opposite way. Bit 0 set faces toward negative x. On a route, the value is stored as speed.
	 */
	private void setVelocity(final int velX, final boolean towardFacing) {
		if (this.pathIndex < 0) {
			this.velX = velX;
			if (towardFacing && (this.flags & 0x1) != 0x0 || !towardFacing && (this.flags & 0x1) == 0x0) {
				this.velX = -velX;
			}
		}
		else {
			this.speed = velX;
		}
	}

	/**
	 * On a route, the speed is signed by travel direction.
	 */
	private int getVelocity() {
		if (this.pathIndex >= 0) {
			if (this.forward) {
				return this.speed;
			}
			return -this.speed;
		}
		else {
			return this.velX;
		}
	}

	private boolean isFacing(final Actor actor) {
		return ((this.flags & 0x1) != 0x0 && actor.posX < this.posX) || ((this.flags & 0x1) == 0x0 && actor.posX > this.posX);
	}

	private int horizontalDistanceToPlayer() {
		return Math.abs(this.posX - player.posX) >> 8;
	}

	private boolean isLevelWithPlayer() {
		// Near means within 50 units vertically.
		return Math.abs(player.posY - this.posY) >> 8 < 50;
	}

	// a limit of 2139062143 means unlimited
	private void accelerate(final int acceleration, final boolean towardFacing, final boolean stopAtZero, final int limit) {
		// A velocity already above the limit is left as is. Otherwise the result is clamped, e.g.
		// limit 0x800 with velX 0x700 plus 0x200 gives 0x800.
		if (limit == 2139062143 || Math.abs(this.velX) <= limit) {
			// A true towardFacing changes velocity toward the facing direction and false against it. stopAtZero stops
			// the change at zero instead of letting the sign reverse.
			if (towardFacing) {
				if ((this.flags & 0x1) == 0x0) {
					this.velX += acceleration;
					if (stopAtZero && this.velX < 0) {
						this.velX = 0;
					}
				}
				else {
					this.velX -= acceleration;
					if (stopAtZero && this.velX > 0) {
						this.velX = 0;
					}
				}
			}
			else if ((this.flags & 0x1) == 0x0) {
				this.velX -= acceleration;
				if (stopAtZero && this.velX < 0) {
					this.velX = 0;
				}
			}
			else {
				this.velX += acceleration;
				if (stopAtZero && this.velX > 0) {
					this.velX = 0;
				}
			}
			if (limit != 2139062143) {
				if (this.velX > limit) {
					this.velX = limit;
				}
				if (this.velX < -limit) {
					this.velX = -limit;
				}
			}
		}
	}

	/**
	 * Only 1 drops the route; other values change nothing.
	 */
	private void clearRoute(final int reason) {
		if (reason == 1) {
			this.pathIndex = -1;
		}
	}

	private void handleNearestLinkedContact(final int linkIndex, final Actor actor) {
		Actor piece = this;
		Actor nearest = null;
		// Keeps the linked piece nearest in x among those whose swept box meets actor.
		int nearestDist = 629145;
		while ((piece = piece.getLinkedPiece(linkIndex)) != null && piece != this) {
			if (piece.checkCollision(actor, true)) {
				final int dist;
				if ((dist = Math.abs(piece.posX - actor.posX)) < nearestDist) {
					nearestDist = dist;
					nearest = piece;
				}
			}
		}
		if (nearest != null) {
			// The 0x180 bits are set only for the duration of the handleCommonBehavior call.
			nearest.behaviorFlags |= 0x180;
			nearest.handleCommonBehavior();
			nearest.behaviorFlags &= ~0x180;
		}
	}

    private boolean onPlayerAttackHit() {
        boolean result = false;
        
        switch (this.type) {
            case 65542:
            case 65571:
                if (this.health <= 0) {
                    break;
                }
                if (this.type == 65542 || this.type == 65571) {
                    setForward((player.flags & 1) == 0);
                    
                    if ((this.actionFlags & 8192) != 0) {
                        if (this.mode != 7) {
                            setAnimation(lookupState(8), 0);
                        }
                        if (this.health == 1 && this.animId != 6) {
                            setAnimation(lookupState(3), 0);
                        }
                    } else {
                        setAnimation(lookupState(4), 1);
                    }
                    
                    this.mode = 7;
                    // This is the midpoint of the box in scratch, converted from 8.8 fixed point
                    // to whole units. The halving happens before the shift. Example: 2560 and 5120
                    // give 3840 >> 8 = 15.
                    int cy = (scratch[1] + scratch[3]) / 2 >> 8;
                    int cx = (scratch[0] + scratch[2]) / 2 >> 8;
                    GameView.createDynamic(65563, 28, cx, cy, 2);
                    this.health--;
                    
                    // Step toward the hit edge until a solid tile is met, then back off one step
                    int ty = (this.posY + this.bounds[1] - 256 >> 8) / 20;
                    if ((player.flags & 1) != 0) {
                        if (this.posX > scratch[0] + 256) {
                            int testX;
                            // The do-while always takes at least one 512 step before testing.
                            // Adding 512 back afterwards leaves the actor one step short of the
                            // first solid tile, or of the point where it passed the scratch limit.
                            do {
                                this.posX -= 512;
                                testX = (this.posX + this.bounds[0] >> 8) / 20;
                            } while (GameView.getTile(testX, ty) != 1 && this.posX >= scratch[0] + 256);
                            this.posX += 512;
                        }
                    } else {
                        if (this.posX < scratch[2] - 256) {
                            int testX;
                            do {
                                this.posX += 512;
                                testX = (this.posX + this.bounds[2] >> 8) / 20;
                            
                            } while (GameView.getTile(testX, ty) != 1 && this.posX <= scratch[2] - 256);
                            this.posX -= 512;
                        }
                    } 
                }
                break;
                
            case 65554:
                if (this.animId == 7 || this.animId == 8) {
                    this.health--;
                    setAnimation(7, 0);
                    int cy = (scratch[1] + scratch[3]) / 2 >> 8;
                    int cx = (scratch[0] + scratch[2]) / 2 >> 8;
                    GameView.createDynamic(65563, 28, cx, cy, 3);
                }
                break;
                
            case 65555:
                if (this.animId == 2 || this.animId == 12 || this.animId == 13 || this.animId == 14 || this.animId == 1 || this.animId == 7) {
                    setForward((player.flags & 1) == 0);
                    if (this.mode != 5 || this.animId == 2) {
                        setAnimation(12, 0);
                    }
                    setMode(5, 0);
                    this.health--;
                    if (this.health == 0 && this.animId != 14) {
                        setAnimation(10, 0);
                    }
                    
                    int cy = (scratch[1] + scratch[3]) / 2 >> 8;
                    int cx = (scratch[0] + scratch[2]) / 2 >> 8;
                    GameView.createDynamic(65563, 28, cx, cy, 3);
                    
                    // This uses the same step-until-solid placement as the 65542 case. The row is
                    // read one whole unit above the top offset, with tiles 20 units wide. Example:
                    // posY+bounds[1] of 10496 gives (10240 >> 8) / 20 = 2.
                    int ty = (this.posY + this.bounds[1] - 256 >> 8) / 20;
                    if ((player.flags & 1) != 0) {
                        if (this.posX > scratch[0] + 256) {
                            int testX;
                            do {
                                this.posX -= 512;
                                testX = (this.posX + this.bounds[0] >> 8) / 20;
                            } while (GameView.getTile(testX, ty) != 1 && this.posX >= scratch[0] + 256);
                            this.posX += 512;
                        }
                    } else {
                        if (this.posX < scratch[2] - 256) {
                            int testX;
                            do {
                                this.posX += 512;
                                testX = (this.posX + this.bounds[2] >> 8) / 20;
                            } while (GameView.getTile(testX, ty) != 1 && this.posX <= scratch[2] - 256);
                            this.posX -= 512;
                        }
                    }
                }
                break;
        }
        return result;
    }

    private boolean handleCollision(Actor actor) {
        int dir;
        boolean handled;
        Actor neighbor;
        
        switch (this.type) {
            case 65539:
                if (this.animId == 3) {
                    boolean found = true;
                    if (player.animId != 20) {
                        found = true;
                    } else {
                        found = false;
                    }
                    if (found) {
                        offsetSegment(posX, posY, 512, pathIndex, pathPos, forward);
                        if (scratch[0] > posX) {
                            found = (player.flags & 1) == 0;
                        } else {
                            found = (player.flags & 1) != 0;
                        }
                    }
                    if (found) {
                        loadSegment(pathIndex, pathPos);
                        // The two values left by loadSegment must lie within 768 of each other, or
                        // posY must be at or above their midpoint.
                        if (Math.abs(segY1 - segY2) <= 768 || posY <= (segY1 + segY2) / 2) {
                            found = true;
                        } else {
                            found = false;
                        }
                    }
                    if (!found || this.animId != 2 && (player.mode == 11 || attacker == this || activeOwner == this)) {
                        found = false;
                    } else {
                        found = true;
                    }
                    
                    if (found) {
                        player.setMode(11, 0);
                        player.setAnimation(80, 0);
                        attacker = this;
                        player.velX = sign(this.posX - player.posX);
                        player.flags &= ~(0x1 << 25);
                        return true;
                    }
                }
                return false;
                
            case 65542:
            case 65571:
                if (actor.type == 65540 && actor.animId == 0 && this.health > 0 && player.mode != 12) {
                    this.mode = 7;
                    setForward((player.flags & 1) == 0);
                    setAnimation(lookupState(4), 1);
                    this.health--;
                    GameView.createDynamic(65563, 28,
                        (actor.posX + actor.velX + ((player.flags & 1) != 0 ? actor.bounds[0] : actor.bounds[2])) >> 8,
                        (actor.posY + (actor.bounds[3] + actor.bounds[1]) / 2) >> 8,
                        2);
                    
                    if (this.health == 0) {
                        setAnimation(lookupState(3), 0);
                    }
                    handled = true;
                } else if (actor.type == 65540 && (actor.animId == 2 || actor.animId == 3) && this.health > 0) {
                    // Setting health to -1 empties it at once. Every health > 0 test in this class
                    // then fails.
                    this.health = -1;
                    this.mode = 7;
                    setForward((player.flags & 1) == 0);
                    setAnimation(lookupState(3), 1);
                    GameView.createDynamic(65563, 28,
                        (actor.posX + ((actor.flags & 1) != 0 ? actor.bounds[0] : actor.bounds[2])) >> 8,
                        (actor.posY + (actor.bounds[3] + actor.bounds[1]) / 2) >> 8,
                        2);
                    handled = true;
                } else {
                    handled = true;
                }
                return handled;
                
            case 65546:
                if (this.animId == 1) {
                    // Positive velY means moving down here, since jumps use negative values. A
                    // descending actor does not trigger the state-1 hit.
                    if (this.velY > 0) {
                        return false;
                    }
                    player.dropDown(5120);
                    player.setMode(18, 0);
                    player.setAnimation(6, 0);
                    setAnimation(2, 128);
                    this.speed = 0;
                    return true;
                } else if (this.animId == 5) {
                    setAnimation(6, 0);
                    neighbor = getLinkedPiece(3);
                    if (neighbor != null) {
                        neighbor.flags &= ~(0x200000 | 0x800000);
                    }
                    return false;
                } else {
                    return false;
                }
                
            case 65548:
                switch (this.animId) {
                    case 11:
                    case 13:
                        int targetState = (this.animId == 11) ? 12 : 14;
                        setAnimation(targetState, 0);
                        neighbor = getLinkedPiece(3);
                        if (neighbor != null && neighbor.type == 65537) {
                            neighbor.behaviorFlags |= 0x20000;
                        }
                        return true;
                        
                    case 0:
                        if (actor.animId == 2) {
                            // The redirect applies only when this piece's facing (1 when bit 0 is
                            // clear) equals the actor's direction (1 when velX is negative).
                            dir = (this.flags & 1) == 0 ? 1 : 0;
                            int actorDir = (actor.velX < 0) ? 1 : 0;
                            if (dir != actorDir) {
                                handled = false;
                            } else {
                                // Horizontal speed becomes upward speed of the same size. Example:
                                // velX -2048 gives velY -2048 and posY = this.posY - 2048.
                                actor.setAnimation(3, 14);
                                actor.velX = Math.abs(actor.velX);
                                actor.velY = 0;
                                actor.velY = -actor.velX;
                                actor.velX = 0;
                                actor.posX = this.posX;
                                actor.posY = this.posY + actor.velY;
                                handled = false;
                            }
                        } else if (actor.animId == 4) {
                            // A rising actor turns horizontal. Its |velY| becomes horizontal
                            // speed, negated when this piece's bit 0 is set.
                            actor.setAnimation(2, 14);
                            actor.velX = Math.abs(actor.velY);
                            actor.velY = 0;
                            if ((this.flags & 1) != 0) {
                                actor.velX = -actor.velX;
                            }
                            actor.posX = this.posX + actor.velX;
                            actor.posY = this.posY;
                            actor.setForward(actor.velX < 0);
                            handled = false;
                        } else {
                            handled = false;
                        }
                        return handled;
                        
                    case 18:
                        if (actor.animId == 2) {
                            // State 18 turns horizontal movers downward and upward movers
                            // horizontal. The latter are placed at this.posY - bounds[1].
                            actor.setAnimation(4, 14);
                            actor.velY = Math.abs(actor.velX);
                            actor.velX = 0;
                            actor.posX = this.posX;
                            actor.posY = this.posY + actor.velY;
                            handled = false;
                        } else if (actor.animId == 3) {
                            actor.setAnimation(2, 14);
                            actor.velX = Math.abs(actor.velY);
                            actor.velY = 0;
                            if ((this.flags & 1) != 0) {
                                actor.velX = -actor.velX;
                            }
                            actor.posX = this.posX + actor.velX;
                            actor.posY = this.posY - actor.bounds[1];
                            actor.setForward(actor.velX < 0);
                            handled = false;
                        } else {
                            handled = false;
                        }
                        return handled;
                        
                    default:
                        return false;
                }
                
            case 65550:
                return updateSwinger(true, false);
                
            case 65552:
                if (actor == companion) {
                    return false;
                }
                if (this.animId == 0) {
                    setAnimation(1, 0);
                    this.behaviorFlags |= 1073741824;
                    GameView.playSound(13);
                    return true;
                } else if (this.animId == 4) {
                    setAnimation(5, 0);
                    this.behaviorFlags |= 1073741824;
                    GameView.playSound(13);
                    return true;
                }
                return false;
                
            case 65554:
                if (this.animId == 7 || this.animId == 8) {
                    if (isFacing(player)) {
                        player.changeState(this, 7, 85, 0);
                    }
                    setAnimation(7, 0);
                }
                return true;
                
            case 65555:
                if (actor.type == 65540 && actor.animId == 0 && (this.animId == 1 || this.animId == 7)) {
                    setForward((player.flags & 1) == 0);
                    setMode(5, 0);
                    this.health--;
                    GameView.healthBarMax = 9;
                    if (this.health > 0) {
                        setAnimation(2, 0);
                    } else {
                        setAnimation(10, 0);
                    }
                    handled = true;
                } else {
                    handled = true;
                }
                return handled;
                
            case 65568:
                this.health--;
                if (this.health <= 0) {
                    GameView.playSound(15);
                    // Only the first depletion, while mode is 1, relinks neighbours. Mode then
                    // becomes 2, so later hits skip this block.
                    if (this.mode == 1) {
                        this.mode = 2;
                        Actor neighborA = getLinkedPiece(5);
                        Actor neighborB = getLinkedPiece(6);
                        if (neighborA != null && neighborB != null) {
                            // With both neighbours present, each one's link field is pointed at
                            // the other's params[0], splicing this piece out.
                            neighborA.params[6] = neighborB.params[0];
                            neighborB.params[5] = neighborA.params[0];
                        } else if ((neighborA == null || neighborA.mode == 2) && (neighborB == null || neighborB.mode == 2)) {
                            GameView.releaseCamera();
                            neighbor = getLinkedPiece(3);
                            if (neighbor != null) {
                                neighbor.flags &= ~(0x200000 | 0x800000);
                            }
                        } else if (this.params[7] == 5376 && neighborA != null) {
                            neighborA.params[7] = this.params[7];
                        }
                        
                        // actionFlags bit 16384 passes bit 32768 to neighbour A, or to B when A is
                        // absent.
                        if ((this.actionFlags & 16384) != 0) {
                            if (neighborA == null) {
                                neighborA = neighborB;
                            }
                            if (neighborA != null) {
                                neighborA.actionFlags |= 32768;
                            }
                        }
                    }
                    
                    this.mode = 2;
                    this.behaviorFlags &= ~4096;
                    this.velY = 0;
                    this.velX = 0;
                    
                    // This piece snaps against the actor. For an actor in state 2 it snaps to the
                    // leading edge horizontally. Otherwise its bottom meets actor.posY +
                    // bounds[1]. The actor's speed on that axis is copied.
                    if (actor.animId == 2) {
                        this.posX = actor.posX + ((actor.flags & 1) != 0 ? actor.bounds[0] : actor.bounds[2]) 
                                    - ((actor.flags & 1) != 0 ? this.bounds[2] : this.bounds[0]);
                        this.velX = actor.velX;
                    } else {
                        this.posY = actor.posY + actor.bounds[1] - this.bounds[3];
                        this.velY = actor.velY;
                    }
                    
                    this.actionFlags = 0;
                    actor.actionFlags = 0;
                    GameView.removeFromList(actor);
                    return false;
                } else {
                    // timer is kept across setAnimation so the running count survives the change
                    // of animation.
                    int remainingFrames = this.stateTimer;
                    setAnimation(2, 14);
                    this.stateTimer = remainingFrames;
                    return true;
                }
        }
        return false;
    }

    private void changeState(Actor actor, int targetState, int arg1, int arg2) {
        switch (targetState) {
            case 1:
                player.onLanding();
                activeOwner = actor;
                this.posY = actor.posY + actor.bounds[1] - 256;
                if (this.mode == 19) {
                    setAnimation(6, 0);
                }
                setMode(4, 0);
                break;
                
            case 2:
                switch (this.type) {
                    case 196608:
                        // cooldown gates repeat hits for 20 counts. This method only sets it and
                        // never decrements it.
                        if (invincibleTimer == 0) {
                            this.health--;
                            needsRedraw = true;
                            GameView.hudChanges |= 2;
                            invincibleTimer = 20;
                            boolean knockedBack = this.mode == 0 || player.isOnTrack() || this.mode == 1
                                    || this.mode == 4 && actor != null && actor.type == 65548
                                    || this.mode != 8 && actor != null && actor.type == 65557;
                            
                            if (knockedBack) {
                                setMode(19, 0);
                                if (actor != null && (actor.type == 65542 || actor.type == 65555 || actor.type == 65561)) {
                                    setForward(actor.posX < this.posX);
                                }
                                // Knockback motion is skipped only when the source is a 65548 in
                                // state 19.
                                if (actor == null || actor.type != 65548 || actor.animId != 19) {
                                    setAnimation(11, 128);
                                    setVelocity(1536, false);
                                    this.velY = -1024;
                                }
                                activeOwner = null;
                                GameView.playSound(11);
                            }
                        }
                        break;
                }
                break;
                
            case 3:
                setMode(1, 8);
                setAnimation(33, 0);
                this.velY = -1536;
                // A non-zero arg2 replaces the mode and animation just set and uses arg1 as raw
                // velX. Otherwise a non-zero arg1 goes through setVelocity.
                if (arg2 != 0) {
                    setMode(1, 192);
                    setAnimation(13, 0);
                    this.velY = -1536;
                    this.velX = arg1;
                } else if (arg1 != 0) {
                    setVelocity(arg1, true);
                }
                break;
                
            case 5:
                carried = actor;
                setMode(9, 0);
                this.flags |= 8388608;
                break;
                
            case 7:
                setMode(12, arg1);
                setAnimation(84, 0);
                setVelocity(1, true);
                attacker = actor;
                break;
                
            case 8:
                // The clamped point is read from scratch[0] and scratch[1] right after the call.
                clampPoint(pathIndex, pathPos, pathX, pathY);
                setPosition(scratch[0], scratch[1]);
                if (this.type == 196608) {
                    player.updateTrackSpeed();
                }
                break;
                
            case 9:
                player.setMode(1, 192);
                player.setAnimation(13, 192);
                player.velY = arg1;
                player.velX = arg2;
                break;
        }
    }

    private boolean tryLedgeGrab() {
        // A climb is tried only while velY is at least 256, that is, while moving down.
        if (this.velY < 256) {
            return false;
        }
        
        if (findLedgeAhead(2, 1, 2)) {
            setMode(5, 0);
            this.posY += this.bounds[3];
            setAnimation(37, 6);
            this.posX = scratch[0] - pickCorner(true);
            this.posY = scratch[1] + this.bounds[1];
            this.velX = 0;
            this.velY = 0;
            return true;
        }
        
        return false;
    }

    private Actor findNearbyTarget(int limit) {
        for (int i = 0; i < 60; i++) {
            Actor candidate = GameView.objectPool[i];
            // Exactly the first 60 pool entries are read, with no null check, so objectPool must
            // hold at least 60 actors. Entries with either bit of 0xA00000 set are skipped. These
            // are the two bits that launchCompanion and the depleted-piece paths clear.
            if (candidate.slot >= 0 && candidate.health > 0 && (candidate.flags & 10485760) == 0 && (candidate.type == 65542 || candidate.type == 65571 || candidate.type == 65555 || candidate.type == 65554) && (candidate.type != 65555 || candidate.velX == 0 && (candidate.animId == 1 || candidate.animId == 7)) && isFacing(candidate)) {
                // This is the gap from this actor's leading edge to the candidate's near edge, on
                // the side that flag bit 0 selects. Example with bit 0 clear: posX 10240 with
                // bounds[2] 1024, against a candidate at 15360 with bounds[0] -512, gives
                // 15360-512-10240-1024 = 3584.
                int dist = (this.flags & 1) == 0 ? candidate.posX + candidate.bounds[0] - this.posX - this.bounds[2] : this.posX + this.bounds[0] - candidate.posX - candidate.bounds[2];
                // A candidate counts if it is in range: gap from 0 up to the limit, and vertical
                // offset under 2048 (8 whole units). Failing that, it still counts if
                // checkCollision reports contact.
                if ((dist < 0 || dist >= limit || Math.abs(this.posY - candidate.posY) >= 2048) && !checkCollision(candidate, true)) {
                    continue;
                }
                
                // The gap is handed back through scratch[0] rather than the return value, and
                // handleAttackInput reads it. When a candidate is accepted only through checkCollision,
                // the gap may be negative or past the limit.
                scratch[0] = dist;
                return candidate;
            }
        }
        return null;
    }

    private boolean handleAttackInput(int animType) {
        if (!isInputMaskSet(16416, (powerUp & 3) == 0) || companion == null) {
            return false;
        }
        
        if ((this.subMode & 8192) != 0) {
            return false;
        }
        
        Actor target = findNearbyTarget(12288);
        boolean agitated = animType == 6 || animType == 0 || animType == 23 || animType == 34 || animType == 35 || animType == 32 || animType == 33 || animType == 20 || animType == 22;
        
        if ((powerUp & 1) != 0 && agitated) {
            if (isInputMaskSet(16416, false)) {
                setAnimation(77, 14);
            }
            return true;
        }
        
        if ((powerUp & 2) != 0) {
            if ((animType == 6 || animType == 0 || animType == 35 || animType == 23) && isInputMaskSet(16416, false)) {
                setMode(21, 0);
                setAnimation(97, 0);
            }
            return true;
        }
        
        if (target != null && (animType == 6 || animType == 0 || animType == 9 || animType == 35)) {
            int action = target.type == 65555 || target.type == 65554 ? 85 : 72;
            // scratch[0] still holds the edge gap that findNearbyTarget stored. No call between
            // that search and this line writes scratch, and that must stay true. Within 5120 (20
            // whole units) the attack starts in place. Farther away, the player is sent into state
            // 7 toward the target.
            if (scratch[0] <= 5120) {
                updateCombo(true);
                setMode(10, 1);
                setAnimation(action, 0);
            } else {
                player.changeState(target, 7, action, 0);
                if (target.type == 65555) {
                    target.stateTimer = 0;
                }
            }
            return true;
        }
        
        if (companion.mode != 0) {
            return false;
        }
        
        if (agitated && companion.mode == 0) {
            if (this.mode == 1) {
                launchCompanion(0, 0);
                this.velY = 0;
                // -34 is ~0x21, so only bits 0 and 5 of subMode are cleared.
                this.subMode &= -34;
            } else {
                setAnimation(8, 0);
            }
            return true;
        }
        
        return false;
    }

    private boolean tryJump(int animType) {
        if (animType != 6 && animType != 35 && animType != 23 && animType != 0 && animType != 9 && animType != 1 && animType != 13 && animType != 77) {
            return false;
        }
        
        boolean onTrack = isOnTrack();
        boolean upPressed = isInputMaskSet(1028, false);
        boolean upLeftPressed = isInputMaskSet(2, false);
        boolean upRightPressed = isInputMaskSet(8, false);
        
        if (this.activeOwner != null && this.activeOwner.type == 65541 && this.activeOwner.animId == 3) {
            upPressed = false;
        }
        
        if (!upPressed && !upLeftPressed && !upRightPressed) {
            return false;
        }
        
        if (onTrack) {
            // The low 4 bits of the cell flag and the packed cell (pathIndex high 16 bits, pathPos low)
            // are saved before the 8192 test.
            trackGroup = getFlag(pathIndex, pathPos) & 15;
            ignoredSegmentKey = pathIndex << 16 | pathPos;
        }
        
        // Cell flag bit 8192 overrides normal jumps. The velocity is read from scratch straight
        // after setPerpendicular.
        if (onTrack && (getFlag(pathIndex, pathPos) & 8192) != 0) {
            setAnimation(13, 256);
            this.params[6] = animType;
            setPerpendicular(3072, pathIndex, pathPos);
            this.velX = scratch[0];
            this.velY = scratch[1];
            setMode(1, 1220);
            return true;
        }
        
        // While racing, a cell that allows a turn forces upPressed on and drops the side inputs.
        if (!upPressed && onTrack && risesSteeplyAhead(pathIndex, pathPos, (this.flags & 1) == 0, 90)) {
            upPressed = true;
            upLeftPressed = false;
            upRightPressed = false;
        }
        
        if (animType == 35 || animType == 23) {
            animType = 6;
        }
        
        if (animType == 6) {
            boolean facingRight = (this.flags & 1) == 0;
            // params[7] records the input mask that chose the jump: 1028 for upPressed, 8 for upRightPressed, 2
            // for upLeftPressed. These match the masks read above.
            this.params[7] = 1028;
            // The actor turns around when the held direction is behind it: upLeftPressed while flag bit 0
            // is clear, or upRightPressed while it is set.
            if (facingRight && upLeftPressed || !facingRight && upRightPressed) {
                turnAround();
            }
            
            setMode(1, 1537);
            this.velY = -5632;
            if (upPressed) {
                setAnimation(33, 4);
            } else {
                this.params[7] = 8;
                setAnimation(32, 4);
                this.velX = 1280;
                if (upLeftPressed) {
                    this.velX = -1280;
                    this.params[7] = 2;
                }
            }
        } else {
            setMode(1, 1025);
            this.params[6] = animType;
            this.velY = -5632;
            
            // Jumps from states 1 and 13 are stronger (-6656 instead of -5632) and set subMode
            // to 2.
            if (animType == 1 || animType == 13) {
                this.velY = -6656;
                this.subMode = 2;
            }
            
            // Each side input shifts the current velX by 1536, so holding both cancels out.
            if (upLeftPressed) {
                this.velX -= 1536;
            }
            if (upRightPressed) {
                this.velX += 1536;
            }
            
            if (animType == 0 || animType == 9) {
                setAnimation(32, 14);
            }
            
            if (animType == 13) {
                return true;
            }
        }
        
        return true;
    }

    private void updateStance() {
        if (this.activeOwner != null && !this.activeOwner.pushAgainst(this, false)) {
            this.activeOwner = null;
        }
        
        // While racing, only tryJump and handleAttackInput see the mapped surface category. The switch
        // below still uses the raw this.state.
        int mappedAnim = this.animId;
        if (isOnTrack()) {
            mappedAnim = baseAnimation(mappedAnim);
        }
        
        // Priority order is evade, then the racing tag check, then attack. Each returns as soon as
        // it acts.
        if (tryJump(mappedAnim)) {
            return;
        }
        
        if (isOnTrack() && (getTag(this.pathIndex) & 16384) != 0) {
            setMode(1, 0);
            setAnimation(20, 0);
            return;
        }
        
        if (handleAttackInput(mappedAnim)) {
            return;
        }
        
        int currentState = this.animId;
        // States 6, 0, 9, 1 and 23 with input mask 2304 held take the else branch into state 31.
        // Every other case goes through the switch.
        if (currentState != 6 && currentState != 0 && currentState != 9 && currentState != 1 && currentState != 23 || !isInputMaskSet(2304, true)) {
            boolean stopRunning;
            switch (currentState) {
                case 0:
                    stopRunning = this.isPressingBackward(true);
                    if (!stopRunning) {
                    	stopRunning = this.isOnTrack() ? this.subMode != 2 && this.speed == 0 : this.velX == 0 && !this.isPressingForward(true);
                    }
                    if (!stopRunning) {
                        break;
                    }
                    this.setAnimation(6, 0);
                    return;
                case 5:
                    if (this.frame != 0 || this.stateTimer <= 0) {
                        break;
                    }
                    this.setMode(1, 6);
                    this.params[6] = 6;
                    switch (this.params[5]) {
                        case -1:
                            this.setAnimation(32, 0);
                            this.velX = -1536;
                            break;
                        case 0:
                            this.setAnimation(33, 0);
                            break;
                        case 1:
                            this.setAnimation(32, 0);
                            this.velX = 1536;
                            break;
                    }
                    this.velY = -5632;
                    return;
                // State 23 runs its own checks, then falls into the state-35 and state-6 checks.
                // Returning on the opposite-side hit is the only way it skips them.
                case 23:
                    if (this.isPressingBackward(false)) {
                        this.setAnimation(6, 0);
                    }
                    if (this.isPressingForward(false)) {
                        this.setAnimation(0, 17);
                        return;
                    }
                    // fall through
                case 35:
                    if (this.animId == 35 && this.animFinished) {
                        this.setAnimation(6, 0);
                    }
                    // fall through
                case 6:
                    if (this.isPressingForward(true)) {
                        this.setAnimation(0, 0);
                        if (this.isOnTrack()) {
                            this.speed = 1024;
                        } else {
                            this.accelerate(1024, true, true, 8192);
                        }
                    }
                    if (!this.isPressingBackward(true)) {
                        break;
                    }
                    this.turnAround();
                    return;
                case 7:
                    if (this.frame == 1) {
                        this.launchCompanion(companion.params[3], 0);
                    }
                    if (!this.animFinished) {
                        break;
                    }
                    this.setAnimation(6, 0);
                    return;
                case 8:
                    if (!this.isInputMaskSet(16416, true)) {
                        companion.params[3] = 0;
                        this.setAnimation(7, 0);
                        this.frame = 1;
                        this.launchCompanion(companion.params[3], 0);
                        return;
                    }
                    if (!this.animFinished) {
                        break;
                    }
                    this.setAnimation(10, 0);
                    return;
                case 10:
                    if (this.isInputMaskSet(16416, true)) break;
                    companion.params[3] = this.stateTimer;
                    this.setAnimation(7, 0);
                    return;
                case 17:
                    if (!this.animFinished) {
                        break;
                    }
                    this.setAnimation(6, 0);
                    return;
                case 31:
                    if (this.isInputMaskSet(2304, true)) break;
                    // State 31 probe: the actor is briefly posed as state 6, frame 0, velY -256,
                    // so updateBounds and updateHitTiles test that pose. Frame and velY are then
                    // restored around setAnimation(31, 128).
                    int prevFrame = this.frame;
                    int prevVelY = this.velY;
                    this.animId = 6;
                    this.frame = 0;
                    this.updateBounds();
                    this.velY = -256;
                    this.updateHitTiles();
                    this.setAnimation(31, 128);
                    this.frame = prevFrame;
                    this.updateBounds();
                    this.velY = prevVelY;
                    // A zero in hitTiles[1][0] after the probe ends state 31 and returns to state
                    // 6.
                    if (this.hitTiles[1][0] != 0) break;
                    this.setAnimation(6, 0);
                    if (!this.isOnTrack() || this.subMode != 2) break;
                    this.subMode = 0;
                    return;
                case 76:
                    if (this.animFinished) {
                        this.setAnimation(6, 0);
                    }
                    break;
                default:
                    break;
            }
        } else {
            this.setAnimation(31, 128);
        }
    }

    private void launchCompanion(int power, int anim) {
        if (power > 8) {
            power = 8;
        }
        
        companion.setAnimation(anim, 0);
        companion.params[3] = power;
        // Launch speed grows by 768 per power step from 7168. With the cap of 8, the top speed is
        // 7168 + 8*768 = 13312, and power 3 gives 9472.
        companion.velX = 7168 + power * 768;
        // Bit 0 is cleared and then copied from this actor, so the launched entity faces the same
        // way. velX is negated below for that same bit.
        companion.flags &= -2;
        companion.flags |= this.flags & 1;
        
        if ((this.flags & 1) != 0) {
            companion.velX = -companion.velX;
        }
        
        companion.posX = this.posX;
        companion.posY = this.posY + this.bounds[3];
        companion.mode = 1;
        // This clears the bits that make findNearbyTarget skip an actor. It sets bit 25
        // (0x2000000), the bit a grab clears on the player in handleCollision.
        companion.flags &= ~10485760;
        companion.flags |= 33554432;
        GameView.playSound(14);
    }

    private void updateAirborne() {
        if (activeOwner != null && !activeOwner.pushAgainst(this, true)) {
            activeOwner = null;
        }
        // Bit 0x800 marks the hold entered here. The next block keeps returning early while velY
        // is nonzero, so nothing below runs until the hold ends or the vertical speed reaches
        // zero.
        if ((subMode & 0x400) != 0 && isInputMaskSet(2304, true) && this.animId != 13) {
            setAnimation(13, 14);
            subMode |= 0x800;
            return;
        }
        if ((subMode & 0x800) != 0) {
            if (!isInputMaskSet(2304, true) || velY == 0) {
                setAnimation(20, 14);
                subMode &= ~0x800;
            }
            if (velY != 0) {
                return;
            }
        }
        // handleAttackInput runs both before and after the glide and tryLedgeGrab steps, so a
        // state change made by those steps is handled in the same frame.
        if (handleAttackInput(this.animId)) {
            return;
        }
        if (velY == 0 && (hitTiles[2][0] & 0x10) != 0) {
            posY += bounds[3];
            if (mode == 1) {
                setMode(0, 0);
                onLanding();
                velY = 0;
            }
            // Snap the feet onto the 20-pixel tile grid
            posY = ((posY + bounds[3] + 256 >> 8) / 20 << 8) * 20 - 256 - bounds[3];
            // Positions are fixed point with 8 fractional bits, so 256 is one pixel. Adding 256
            // before the shift lets feet that are up to one pixel short of a tile line still round
            // onto it.
            if (isInputMaskSet(2304, true)) {
                setAnimation(31, 128);
            }
            return;
        }
        // The boost only applies while 0x40 or 0x80 do not block the current vertical direction
        // and 0x200 is still set. Each frame adds 256 of lift, capped at -5632, and 416 of
        // horizontal speed, capped at ±1792.
        if (((subMode & 0x40) == 0 || velY > 0) && ((subMode & 0x80) == 0 || velY < 0) && (subMode & 0x200) != 0 && this.animId != 29 && this.animId != 13) {
            if (isInputMaskSet(params[7], true)) {
                velY -= 256;
                if (velY < -5632) {
                    velY = -5632;
                }
                if (velX > 0) {
                    velX += 416;
                    if (velX > 1792) {
                        velX = 1792;
                    }
                }
                if (velX < 0) {
                    velX -= 416;
                    if (velX < -1792) {
                        velX = -1792;
                    }
                }
            } else {
                // Once the key is let go, 0x200 is cleared and the boost cannot resume in this
                // jump. If already falling, the horizontal speed is forced to the full ±1792 in
                // its current direction.
                subMode &= ~0x200;
                if (velY > 0) {
                    if (velX > 0) {
                        velX = 1792;
                    }
                    if (velX < 0) {
                        velX = -1792;
                    }
                }
            }
        }
        if (this.animId == 33 || this.animId == 32) {
            flags |= 0x400000;
        }
        if (tryLedgeGrab()) {
            return;
        }
        if (handleAttackInput(this.animId)) {
            return;
        }
        switch (this.animId) {
            case 29:
                // State 29 persists only while the key stored in params[5] is held and timer is
                // below 10. After that it drops to the fall animation and sets 0x1000.
                if (isInputMaskSet(params[5], true) && stateTimer < 10) {
                    break;
                }
                setAnimation(20, 6);
                clearInputMask(1038);
                subMode &= ~0x200;
                subMode |= 0x1000;
                break;
            default:
                break;
        }
        // Once mask 1038 is seen released, 0x1000 is set. The entry below requires it clear, so
        // this method cannot start state 29 again after that.
        if (!isInputMaskSet(1038, true)) {
            subMode |= 0x1000;
        }
        // Entry needs velY >= 0, so it only starts at or past the top of the arc. params[5]
        // defaults to 1028 and is replaced by 8 or 2 when a direction is held. That same key then
        // keeps state 29 alive.
        if (((subMode & 0x40) == 0 || velY > 0) && ((subMode & 0x80) == 0 || velY < 0) && this.animId != 29 && this.animId != 19
                && (subMode & 0x1000) == 0 && velY >= 0 && isInputMaskSet(1038, true)) {
            setAnimation(29, 6);
            GameView.playSound(12);
            params[5] = 1028;
            velY = 256;
            if (isInputMaskSet(8, true)) {
                if (velX < 2048) {
                    velX = 2048;
                }
                flags &= ~1;
                params[5] = 8;
            }
            if (isInputMaskSet(2, true)) {
                if (velX > -2048) {
                    velX = -2048;
                }
                flags |= 1;
                params[5] = 2;
            }
        }
        if ((isFacingWall(false) || (flags & 1) == 0 && isInputMaskSet(2, true) || (flags & 1) != 0 && isInputMaskSet(8, true)) && this.animId != 13 && this.animId != 19) {
            turnAround();
        }
        int nextState;
        int base;
        // Finished sub-states step back one state at a time toward their base. For base 0, state
        // 40 becomes 39; state 38 becomes 37, which is below 38, so it snaps to 0. Bases 1, 9 and
        // 13 work the same with thresholds 54, 46 and 62.
        if (animFinished && (base = baseAnimation(nextState = this.animId)) != nextState) {
            nextState--;
            switch (base) {
                case 0:
                    if (nextState < 38) {
                        nextState = 0;
                    }
                    break;
                case 1:
                    if (nextState < 54) {
                        nextState = 1;
                    }
                    break;
                case 9:
                    if (nextState < 46) {
                        nextState = 9;
                    }
                    break;
                case 13:
                    if (nextState < 62) {
                        nextState = 13;
                    }
                    break;
                default:
                    break;
            }
            setAnimation(nextState, 14);
        }
        // This is the fallback to a falling animation once not rising, unless a listed state or
        // subMode bit 4 owns the animation. Bits 0x21 choose animation 34 instead of 20.
        if (velY >= 0 && this.animId != 13 && this.animId != 1 && this.animId != 19 && this.animId != 20 && this.animId != 29 && (subMode & 4) == 0
                && this.animId != 77) {
            if ((subMode & 0x21) != 0) {
                setAnimation(34, 14);
            } else {
                setAnimation(20, 14);
            }
            flags |= 0x400000;
        }
    }

    private void updateGround() {
        // Tile bits 0x3000 under pathIndex cancel ground movement and switch to state 13, facing the
        // current horizontal direction.
        if ((getTag(pathIndex) & 0x3000) != 0) {
            setAnimation(13, 14);
            setForward(velX < 0);
            return;
        }
        updateStance();
    }

    private void updateClimb() {
        if (activeOwner != null && activeOwner.pushAgainst(this, false)) {
            int released = 0;
            switch (animId) {
                case 14:
                    {
                        int onPlatform;
                        // On a type 65540 actor in state 7 the rider is centred on that actor's
                        // box instead of edge and wall handling.
                        if ((onPlatform = activeOwner.type == 65540 && activeOwner.animId == 7 ? 1 : 0) != 0) {
                            posX = activeOwner.posX + (activeOwner.bounds[0] + activeOwner.bounds[2]) / 2;
                        } else {
                            // When standing still on an edge, the actor is pushed 6 px (1536)
                            // toward its facing side.
                            if (velX == 0 && isOnEdge(true)) {
                                if ((flags & 1) == 0) {
                                    posX += 1536;
                                } else {
                                    posX -= 1536;
                                }
                            }
                            if (isFacingWall(true)) {
                                turnAround();
                            }
                        }
                        if (isInputMaskSet(1028, false)) {
                            velX = 0;
                            velY = -5120;
                            released = 1;
                        }
                        if (isInputMaskSet(2304, false)) {
                            velX = 0;
                            velY = 5120;
                            released = 1;
                        }
                        // Letting go moves the actor clear of the support before mode 1 starts. It
                        // goes 50 px (12800) down or 20 px (5120) up, matching the ±5120 launch
                        // speed.
                        if (released != 0) {
                            if (velY > 0) {
                                posY += 12800;
                            } else {
                                posY -= 5120;
                            }
                            setMode(1, 0);
                            if (velY < 0) {
                                setAnimation(22, 14);
                            } else {
                                setAnimation(20, 14);
                            }
                            posY -= bounds[3];
                            activeOwner = null;
                        }
                        if (activeOwner != null && snapToPiece(activeOwner, false)) {
                            velX = 0;
                        }
                        break;
                    }
                case 15:
                    // A side jump-off is ±4096 horizontally. It gets 768 of lift only when the
                    // plain direction key (2 or 8) is in the pressed set.
                    if (isInputMaskSet(4114, false)) {
                        velX = -4096;
                        velY = 0;
                        if (isInputMaskSet(2, false)) {
                            velY = -768;
                        }
                        released = 1;
                        flags |= 1;
                    }
                    if (isInputMaskSet(8264, false)) {
                        velX = 4096;
                        velY = 0;
                        if (isInputMaskSet(8, false)) {
                            velY = -768;
                        }
                        released = 1;
                        flags &= ~1;
                    }
                    // On a type 65538 actor with params[10] bit 8, bit 2 or bit 4 blocks leaving
                    // toward one side. Bit 2 blocks the 4114 direction and bit 4 blocks 8264.
                    // Pressing toward the open side adds the offset in scratch[30] and
                    // scratch[31].
                    if (activeOwner.type == 65538 && (activeOwner.params[10] & 8) != 0) {
                        if ((activeOwner.params[10] & 2) != 0) {
                            if (isInputMaskSet(4114, false)) {
                                velY = 0;
                                velX = 0;
                                released = 0;
                                flags &= ~1;
                            }
                            if (isInputMaskSet(8264, false)) {
                                velX += scratch[30];
                                velY += scratch[31];
                            }
                        } else if ((activeOwner.params[10] & 4) != 0) {
                            if (isInputMaskSet(8264, false)) {
                                velY = 0;
                                velX = 0;
                                released = 0;
                                flags |= 1;
                            }
                            if (isInputMaskSet(4114, false)) {
                                velX += scratch[30];
                                velY += scratch[31];
                            }
                        }
                        // The attached actor's params[6] is its vertical slide speed, ±2048 from
                        // the up and down keys. Below it is reversed whenever the rider would pass
                        // the top or bottom of that actor's box.
                        if (isInputMaskSet(1028, true)) {
                            activeOwner.params[6] = -2048;
                        } else if (isInputMaskSet(2304, true)) {
                            activeOwner.params[6] = 2048;
                        } else {
                            activeOwner.params[6] = 0;
                        }
                        if (released != 0) {
                            // On release, one tenth of the support's bounds[1] + bounds[3] is
                            // added to or taken from velY, depending on which half of the support
                            // the rider's top is in.
                            if (posY + bounds[1] < activeOwner.posY + (activeOwner.bounds[1] + activeOwner.bounds[3]) / 2) {
                                velY += (activeOwner.bounds[1] + activeOwner.bounds[3]) / 10;
                            } else {
                                velY -= (activeOwner.bounds[1] + activeOwner.bounds[3]) / 10;
                            }
                            subMode |= 0x100;
                        }
                    }
                    if (released != 0) {
                        if (velX > 0) {
                            posX += 2560;
                        } else {
                            posX -= 2560;
                        }
                        setMode(1, 0);
                        setAnimation(19, 14);
                        activeOwner = null;
                        // Bits 0xc0 are the ones that block the glide boost in updateAirborne in
                        // either vertical direction.
                        subMode |= 0xc0;
                    }
                    if (activeOwner != null) {
                        posY += activeOwner.params[6];
                        if (posY + bounds[1] < activeOwner.posY + activeOwner.bounds[1]) {
                            posY = activeOwner.posY + activeOwner.bounds[1] - bounds[1];
                            activeOwner.params[6] = -activeOwner.params[6];
                        }
                        if (posY + bounds[3] > activeOwner.posY + activeOwner.bounds[3]) {
                            posY = activeOwner.posY + activeOwner.bounds[3] - bounds[3];
                            activeOwner.params[6] = -activeOwner.params[6];
                        }
                    }
                    break;
                default:
                    break;
            }
            updateStance();
            return;
        }
        activeOwner = null;
        setMode(1, 0);
    }

    private void updateLedgeClimb() {
        switch (animId) {
            case 37:
                // When the animation ends the actor is thrown into mode 1 with 512 toward the
                // facing side and 1792 upward.
                if (animFinished) {
                    setMode(1, 16);
                    setAnimation(33, 0);
                    velX = 512;
                    if ((flags & 1) != 0) {
                        velX = -512;
                    }
                    velY = -1792;
                }
                break;
            default:
                break;
        }
    }

    private void updateHanging() {
        boolean upPressed = isInputMaskSet(1028, false);
        boolean leftPressed = isInputMaskSet(2, false);
        boolean rightPressed = isInputMaskSet(8, false);
        if (isInputMaskSet(16416, true) && companion.mode == 0) {
            launchCompanion(0, 0);
        }
        if (upPressed || leftPressed || rightPressed) {
            setMode(1, 32);
            params[6] = 6;
            velY -= 2560;
            if (leftPressed) {
                velX -= 768;
                flags |= 1;
            }
            if (rightPressed) {
                velX += 768;
                flags &= ~1;
            }
            int position;
            // activeOwner.params[6] is the grab position. Within one step of either end (at or
            // below 1, or at or above getFrameCount(16) - 2), the jump is replaced by a fixed 2048
            // / -2560 kick outward. At the low end it goes toward the negative side.
            if ((position = activeOwner.params[6]) <= 1 || position >= sprite.getFrameCount(16) - 1 - 1) {
                flags &= ~1;
                velX = 2048;
                velY = -2560;
                if (position <= 1) {
                    flags |= 1;
                    velX = -velX;
                }
            }
            setAnimation(32, 46);
            activeOwner.updateSwinger(false, true);
        }
    }

    private void updateCombo(boolean reset) {
        if (reset) {
            lastPressTime = 0;
            quickPress = false;
            return;
        }
        if (isInputMaskSet(16416, false)) {
            // A press counts as quick when it comes fewer than 6 frames after the previous one.
            // Any other key resets the timing, so only uninterrupted presses chain.
            quickPress = GameView.frameTick - lastPressTime < 6;
            lastPressTime = GameView.frameTick;
        } else if (isInputActive(false)) {
            lastPressTime = 0;
            quickPress = false;
        } else {
            quickPress = false;
        }
        int finished = 0;
        // The combo advances when the last press was quick or came fewer than 3 frames ago.
        // Otherwise a finished step ends the chain.
        int chain = !quickPress && GameView.frameTick - lastPressTime >= 3 ? 0 : 1;
        switch (animId) {
            case 72:
                params[8] = 2;
                if (animFinished) {
                    if (chain != 0) {
                        setAnimation(73, 0);
                        setVelocity(512, true);
                        break;
                    }
                    finished = 1;
                }
                break;
            case 73:
                params[8] = 2;
                if (animFinished) {
                    if (chain != 0) {
                        setAnimation(74, 0);
                        setVelocity(512, true);
                        break;
                    }
                    finished = 1;
                }
                break;
            case 74:
                params[8] = 5;
                if (animFinished) {
                    finished = 1;
                }
                break;
            case 85:
                if (animFinished) {
                    savedMode = 0;
                    savedModeParam = 0;
                    if (chain != 0) {
                        setAnimation(86, 0);
                        break;
                    }
                    finished = 1;
                }
                break;
            case 86:
                if (animFinished) {
                    savedMode = 0;
                    savedModeParam = 0;
                    if (chain != 0) {
                        setAnimation(87, 0);
                        break;
                    }
                    finished = 1;
                }
                break;
            case 87:
                if (animFinished) {
                    savedMode = 0;
                    savedModeParam = 0;
                    finished = 1;
                }
                break;
            default:
                break;
        }
        if (finished != 0) {
            lastPressTime = 0;
            quickPress = false;
        }
        if (finished != 0) {
            // Saved mode 12 is never restored here; the actor falls back to mode 0. So do the track
            // modes 2 and 3: setMode(10) let go of the track.
            if (savedMode == 12 || savedMode == 2 || savedMode == 3) {
                savedMode = 0;
                savedModeParam = 0;
            }
            setMode(savedMode, savedModeParam);
            setAnimation(6, 0);
        }
    }

    private void updatePush() {
        switch (animId) {
            case 84:
                if (velX != 0) {
                    posX += velX;
                    posX -= velX;
                    int baseX = attacker.posX;
                    int edgeX;
                    if (velX > 0) {
                        edgeX = baseX + attacker.bounds[0];
                    } else {
                        edgeX = baseX + attacker.bounds[2];
                    }
                    boolean reached;
                    // The actor moves toward the carried actor's near edge at 5120 per step. On
                    // arrival its own box is placed flush against that edge, except type 65566,
                    // whose top it is set onto instead.
                    if (reached = stepToward(edgeX, attacker.posY, 5120)) {
                        posX = edgeX;
                        if (attacker.type == 65566) {
                            posY = attacker.posY;
                            setMode(0, 0);
                            setAnimation(6, 0);
                            dropDown(5120);
                        } else if (velX > 0) {
                            posX -= bounds[2];
                        } else {
                            posX -= bounds[0];
                        }
                        attacker = null;
                        velX = 0;
                        stateTimer = 0;
                        return;
                    }
                    break;
                }
                // With no horizontal speed the actor stays in mode 10 and keeps the current
                // animation.
                setAnimation(subMode, 128);
                setMode(10, 1);
                break;
            default:
                break;
        }
    }

    private void updateCrouch() {
        switch (animId) {
            case 75:
                if (isInputMaskSet(16416, false)) {
                    setAnimation(89, 0);
                    return;
                }
                break;
            case 89:
                if (animFinished && !isInputMaskSet(16416, false)) {
                    setAnimation(75, 0);
                }
                break;
            default:
                break;
        }
    }

    private void updateRope() {
        if (params[7] < 0) {
            // Build the chain of rope links, each one linked to the next by slot
            int minLength = 128;
            int maxLength = 256;
            Actor previous = this;
            Actor link;
            for (int count = 0; count < 20 && (link = GameView.createDynamic(65564, 29, posX >> 8, this.posY >> 8, 10)) != null; count++) {
                link.params[8] = 2;
                link.params[9] = randomInRange(minLength, maxLength);
                link.params[7] = -1;
                previous.params[7] = link.slot;
                previous = link;
                minLength = maxLength;
                maxLength += 256;
            }
        }
        if (pathIndex < 0) {
            return;
        }
        randomInRange(4096, 6144);
        int oldX = pathX;
        int oldY = pathY;
        boolean side = this.forward;
        // The swing step is 6144 plus the current rope length, but never below 4096. forward is
        // restored after moveAlongRouteSteps because the swing may flip it.
        speed = segmentScale(pathIndex, pathPos, 1536, this.forward);
        int swing;
        if ((swing = 6144 + speed) < 4096) {
            swing = 4096;
        }
        flags &= 0xfdffffff;
        cameraOverride |= 3;
        moveAlongRouteSteps(swing, 0);
        this.forward = side;
        // Velocity is taken as the rope point's movement this frame, so the fall after detaching
        // keeps the swing's momentum.
        velX = pathX - oldX;
        velY = pathY - oldY;
        // pathIndex below zero after the swing means the rope let go. Link slots are gathered into
        // scratch before any removal, so the walk never follows a link through an actor already
        // removed. The 20-link cap fits within scratch's 32 entries.
        if (pathIndex < 0) {
            int count = 0;
            Actor link = this;
            while (link.params[7] >= 0 && (link = GameView.dynamicPool[link.params[7]]) != null) {
                scratch[count++] = link.slot;
            }
            while (count > 0) {
                count--;
                GameView.removeObject(GameView.dynamicPool[scratch[count]]);
            }
            flags |= 0x2000000;
            setForward(velX < 0);
            setMode(1, 0);
            setAnimation(20, 0);
            return;
        }
        probe.copyStateFrom(this);
        probe.forward = !this.forward;
        Actor link = this;
        randomInRange(4096, 12288);
        // Each link reruns the swing on probe with a step 512 longer than the last, starting
        // at 6144. After 10 links the probe and step restart from this actor and the side flips,
        // so the second half swings the other way.
        int segment = 6144;
        int index = 0;
        while (link.params[7] >= 0 && (link = GameView.dynamicPool[link.params[7]]) != null) {
            if (index < 10) {
                probe.forward = this.forward;
            } else {
                probe.forward = !this.forward;
            }
            probe.moveAlongRouteSteps(segment, 0);
            if (probe.pathIndex < 0) {
                break;
            }
            link.flags &= ~0x800000;
            link.copyStateFrom(probe);
            int linkX = link.posX;
            int linkY = link.posY;
            int flag = getFlag(link.pathIndex, link.pathPos);
            // params[8] is ±2 while params[9] shrinks by 512 a frame and ±1 while it grows. Its
            // sign flips each time params[9] goes below zero, and params[9] is clamped at 5120.
            if (link.params[8] < 0) {
                setFlag(link.pathIndex, link.pathPos, flag ^ 0x8000);
            }
            setPerpendicular(link.params[9], link.pathIndex, link.pathPos);
            if (Math.abs(link.params[8]) == 2) {
                link.params[9] -= 512;
            } else {
                link.params[9] += 512;
            }
            if (link.params[9] < 0) {
                link.params[9] = randomInRange(128, 256);
                link.params[8] = -link.params[8];
                if (link.params[8] > 0) {
                    link.params[8] = 1;
                } else {
                    link.params[8] = -1;
                }
            } else if (link.params[9] > 5120) {
                link.params[9] = 5120;
                if (link.params[8] > 0) {
                    link.params[8] = 2;
                } else {
                    link.params[8] = -2;
                }
            }
            // setPerpendicular leaves the link's offset in scratch[0] and scratch[1].
            int newX = linkX + scratch[0];
            int newY = linkY + scratch[1];
            setFlag(link.pathIndex, link.pathPos, flag);
            link.posX = newX;
            link.posY = newY;
            segment += 512;
            if (++index == 10) {
                segment = 6144;
                probe.copyStateFrom(this);
            }
        }
        pathX = posX;
        pathY = this.posY;
    }

    private void updateFalling() {
        updateStance();
        if (velY == 0 && (hitTiles[2][0] & 0x10) != 0) {
            posY += bounds[3];
            setMode(0, 0);
            setAnimation(6, 0);
            // Same grid snap as in updateAirborne. With posY + bounds[3] = 10000 (about 39 px),
            // adding 256 gives 10256, which is 40 px, tile 2, the 40 px line. The result is 10240
            // - 256 = 9984 - bounds[3], so the feet sit one pixel above the tile top.
            posY = ((posY + bounds[3] + 256 >> 8) / 20 << 8) * 20 - 256 - bounds[3];
            checkDeath();
            return;
        }
        velY += 768;
    }

    private void updateVanish() {
        // The sound plays on tick 10 of state 94. When the animation ends, subMode 2 restarts
        // stateTimer, and the level is over (prepareLevel) once stateTimer passes 30.
        if (animId == 94 && subMode != 2) {
            if (stateTimer == 10) {
                GameView.playSound(6);
            }
            if (animFinished) {
                subMode = 2;
                stateTimer = 0;
                return;
            }
        }
        if (subMode == 2 && stateTimer > 30) {
            prepareLevel(true, false);
        }
    }

    private void updateRiding() {
        if (activeOwner != null && !activeOwner.pushAgainst(this, false)) {
            activeOwner = null;
            setMode(1, 0);
            setAnimation(20, 0);
            return;
        }
        switch (animId) {
            case 97:
                if (animFinished) {
                    setMode(savedMode, savedModeParam);
                    setAnimation(6, 0);
                    return;
                }
                break;
            case 98:
                flags |= 0x400000;
                // Each action press after the animation ends advances the carried actor one state.
                // When it reaches 12 it is dropped into mode 19 and the rider returns to its saved
                // mode.
                if (attacker != null && animFinished && isInputMaskSet(16416, false)) {
                    if (attacker.animId != 12) {
                        setAnimation(98, 1);
                        attacker.setAnimation(attacker.animId + 1, 0);
                    }
                    if (attacker.animId == 12) {
                        attacker.setMode(19, 0);
                        attacker = null;
                    }
                }
                if (attacker == null) {
                    setMode(savedMode, savedModeParam);
                    setAnimation(6, 0);
                    return;
                }
                break;
            case 99:
                {
                    // On landing, the carried actor is released into mode 19 with zero speed and
                    // gets collision bits 0x18c back. Those bits are cleared every flying frame
                    // below.
                    if (velY == 0 && (hitTiles[2][0] & 0x10) != 0) {
                        posY += bounds[3];
                        setMode(0, 0);
                        setAnimation(6, 0);
                        onLanding();
                        velY = 0;
                        posY = ((posY + bounds[3] + 256 >> 8) / 20 << 8) * 20 - 256 - bounds[3];
                        attacker.setMode(19, 0);
                        attacker.velX = 0;
                        attacker.velY = 0;
                        attacker.behaviorFlags |= 0x18c;
                        attacker = null;
                        return;
                    }
                    cameraOverride |= 1;
                    // This keeps the camera and the actor's top below 140 px (35840).
                    GameView.dragY = 35840 - bounds[1];
                    boolean leftPressed = isInputMaskSet(2, true);
                    boolean rightPressed = isInputMaskSet(8, true);
                    // With no key held the actor sinks by 64 a frame up to 1024. Any of up, left
                    // or right makes it rise by 128 a frame up to -1024.
                    if (!isInputMaskSet(1028, true) && !leftPressed && !rightPressed) {
                        velY += 64;
                        if (velY > 1024) {
                            velY = 1024;
                        }
                    } else {
                        velY -= 128;
                        if (velY < -1024) {
                            velY = -1024;
                        }
                    }
                    if (!isInputMaskSet(4112, true) && !leftPressed) {
                        if (!isInputMaskSet(8256, true) && !rightPressed) {
                            if (velX < 0) {
                                velX += 64;
                                if (velX > 0) {
                                    velX = 0;
                                }
                            } else if (velX > 0) {
                                velX -= 64;
                                if (velX < 0) {
                                    velX = 0;
                                }
                            }
                        } else {
                            velX += 128;
                            if (velX > 1024) {
                                velX = 1024;
                            }
                            setForward(false);
                        }
                    } else {
                        velX -= 128;
                        if (velX < -1024) {
                            velX = -1024;
                        }
                        setForward(true);
                    }
                    // The carried actor is pinned to this actor's position and speed every flying
                    // frame.
                    attacker.posX = posX;
                    attacker.posY = posY;
                    attacker.velX = velX;
                    attacker.velY = velY;
                    attacker.behaviorFlags &= ~0x18c;
                    break;
                }
            default:
                break;
        }
    }

    private boolean checkDeath() {
        // State 11 is exempt. Dying clears the shared activeOwner, carried and attacker references so
        // no other update keeps using them.
        if (health <= 0 && animId != 11) {
            setAnimation(12, 0);
            setMode(20, 0);
            activeOwner = null;
            carried = null;
            attacker = null;
            GameView.playSound(10);
            return true;
        }
        return false;
    }

    private void updatePlayer() {
        // params[3] and params[4] keep the velocity from before this tick's update.
        params[3] = velX;
        params[4] = velY;
        if (invincibleTimer > 0) {
            invincibleTimer--;
            if (invincibleTimer == 0) {
                sprite.paletteIndex = 0;
            }
        }
        if (effectTimer > 0) {
            effectTimer--;
            // While effectTimer runs, the input bits in 12368 are cleared every frame.
            clearInputMask(12368);
        }
        if (mode == 20) {
            flags &= 0xfdffffff;
            if (animFinished) {
                // lives is clamped at zero and health reset to 3 before destroy. Running out of
                // lives also spends a continue, and the same flag is passed to destroy.
                lives--;
                needsRedraw = true;
                if (lives <= 0) {
                    lives = 0;
                }
                cameraOverride |= 8;
                health = 3;
                boolean outOfLives = lives <= 0;
                if (lives <= 0) {
                    continues--;
                    GameView.playSound(4);
                }
                deathCount++;
                keepProgress = true;
                prepareLevel(outOfLives, outOfLives);
            }
            return;
        }
        if (checkDeath()) {
            return;
        }
        if ((holdFlags & 1) != 0) {
            // While holdFlags bit 1 is set and the direction matching the facing is held, that
            // direction is kept asserted in GameView.keysPrev.
            if (isInputMaskSet(8, true) && (flags & 1) == 0 || isInputMaskSet(2, true) && (flags & 1) != 0) {
                if ((flags & 1) == 0) {
                    GameView.keysPrev |= 0x2000;
                } else {
                    GameView.keysPrev |= 0x1000;
                }
            } else {
                holdFlags &= ~1;
                GameView.keysPrev &= ~0x1000;
            }
        }
        if (animId == 77 && animFinished) {
            Actor spawned;
            (spawned = GameView.createDynamic(65540, 4, 0, 0, 2)).posX = posX;
            spawned.posY = posY;
            boolean facingLeft = (flags & 1) != 0;
            spawned.setMode(3, 0);
            spawned.setForward(facingLeft);
            spawned.setVelocity(5120, true);
            GameView.addObject(spawned);
            if (mode == 1) {
                setAnimation(20, 14);
                return;
            }
            setAnimation(6, 0);
            return;
        }
        switch (mode) {
            // Mode 0x80000011 is the rope mode; only updateRope handles it.
            case -2147483631:
                updateRope();
                break;
            case 0:
                updateStance();
                break;
            case 1:
                updateAirborne();
                break;
            case 2:
                updateGround();
                break;
            case 3:
                updateGround();
                break;
            case 4:
                updateClimb();
                break;
            case 5:
                updateLedgeClimb();
                break;
            case 7:
                updateHanging();
                break;
            case 10:
                updateCombo(false);
                break;
            case 11:
                updateCrouch();
                break;
            case 12:
                updatePush();
                break;
            case 18:
                updateVanish();
                break;
            case 19:
                updateFalling();
                break;
            case 21:
                updateRiding();
                break;
            default:
                break;
        }
        updateMovement();
    }

    private void applyFriction() {
        // State 17 always decelerates by 416, whatever the surface.
        if (animId == 17) {
            accelerate(416, false, true, 8192);
            return;
        }
        if (isMoving(Math.abs(velX))) {
            if (isOnEdge(true)) {
                // On an edge, fast movement is braked by 256 and slow movement (below 1024) by
                // 1024, so the actor stops quickly near the drop.
                int limit = 256;
                if (Math.abs(velX) < 1024) {
                    limit = 1024;
                }
                accelerate(limit, true, true, 8192);
                return;
            }
            if (isFacingWall(true)) {
                if (animId == 13) {
                    accelerate(256, false, true, 8192);
                    return;
                }
                if (animId != 0 && animId != 9) {
                    setAnimation(17, 10);
                    return;
                }
                setAnimation(6, 0);
                return;
            }
            // States 0 and 9 brake by 336; other moving states brake by 512.
            if (animId == 0 || animId == 9) {
                accelerate(336, false, true, 8192);
                return;
            }
            accelerate(512, false, true, 8192);
        }
    }

    private void updateAirMotion() {
        // Frames 14, 15 and 29 skip gravity and steering.
        if (animId != 15 && animId != 14 && animId != 29) {
            // Bit 0x100 turns gravity off, bits 1 and 2 make it stronger, and bit 0x10 stops after
            // gravity.
            if ((subMode & 0x100) == 0) {
                if ((subMode & 1) != 0) {
                    velY += 1024;
                } else if ((subMode & 2) != 0) {
                    velY += 1536;
                } else {
                    if ((subMode & 0x10) != 0) {
                        velY += 512;
                        return;
                    }
                    velY += 512;
                }
            }
            if (animId == 32) {
                return;
            }
            if ((subMode & 0xc0) == 192) {
                return;
            }
            int baseAnim = baseAnimation(animId);
            int limit = 2048;
            if (baseAnim == 1 || baseAnim == 13) {
                // Running animations have no air speed cap (0x7F7F7F7F).
                limit = 2139062143;
            }
            int facingRightInput = (flags & 1) == 0 && isInputMaskSet(8264, true) ? 1 : 0;
            int facingLeftInput = (flags & 1) != 0 && isInputMaskSet(4114, true) ? 1 : 0;
            // Bit 0x40 blocks steering while rising and 0x80 while falling, so both set means
            // none.
            if (((subMode & 0x40) == 0 || velY > 0) && ((subMode & 0x80) == 0 || velY < 0) && baseAnim != 13) {
                if (facingRightInput != 0 || facingLeftInput != 0) {
                    int accel = 2048;
                    if ((subMode & 0x4000) != 0 && velY < 0) {
                        accel = 128;
                    }
                    accelerate(accel, true, false, limit);
                    return;
                }
                if (isFacingWall(true)) {
                    accelerate(2048, false, false, limit);
                    return;
                }
                if ((subMode & 0x204) == 0) {
                    accelerate(0, false, true, limit);
                }
            }
            return;
        }
    }

    private void updateOnTrack() {
        // Tracks tagged 0x3000 run at a fixed 5120, with no input or slope handling.
        if ((getTag(pathIndex) & 0x3000) != 0) {
            speed = 5120;
            return;
        }
        if (selectSpeedAnimation(speed)) {
            int steep = (getFlag(pathIndex, pathPos) & 0x8000) != 0 ? 1 : 0;
            int facingRight = (flags & 1) == 0 ? 1 : 0;
            int paramPositive = params[3] > 0 ? 1 : 0;
            int accelerate = forward && isInputMaskSet(8256, true) || !forward && isInputMaskSet(4112, true) ? 1 : 0;
            int brake = !forward && isInputMaskSet(8256, true) || forward && isInputMaskSet(4112, true) ? 1 : 0;
            if (accelerate != 0) {
                if (params[3] == 0) {
                    accelerate = 1;
                } else if (facingRight != 0) {
                    accelerate = paramPositive;
                } else {
                    accelerate = paramPositive == 0 ? 1 : 0;
                }
                if (steep != 0) {
                    accelerate = accelerate == 0 ? 1 : 0;
                }
                brake = accelerate == 0 ? 1 : 0;
            } else if (brake != 0 && subMode != 2) {
                if (params[3] == 0) {
                    accelerate = 0;
                } else if (facingRight != 0) {
                    accelerate = paramPositive == 0 ? 1 : 0;
                } else {
                    accelerate = paramPositive;
                }
                if (steep != 0) {
                    accelerate = accelerate == 0 ? 1 : 0;
                }
                brake = accelerate == 0 ? 1 : 0;
            }
            // Input direction is relative to the track, so swap it when segment 0 runs right to
            // left or when the current segment runs against segment 0. Vertical segments are left
            // as they are.
            if ((accelerate != 0 || brake != 0) && steep == 0) {
                loadSegment(pathIndex, pathPos);
                if (segX1 != segX2) {
                    int descending = segX1 > segX2 ? 1 : 0;
                    loadSegment(pathIndex, 0);
                    if (descending != (segX1 > segX2 ? 1 : 0) || segX1 > segX2) {
                        int swap = accelerate;
                        accelerate = brake;
                        brake = swap;
                    }
                }
            }
            // Speed changes per step: accelerate +256, or +640 on segments with 0x800. Braking
            // frame 17 -416, frame 13 braking -768. Backsliding -256, coasting -512, or -336 in
            // frames 0 and 9.
            if (accelerate != 0) {
                if ((getFlag(pathIndex, pathPos) & 0x800) == 0) {
                    speed += 256;
                } else {
                    speed += 640;
                }
            } else if (animId == 17) {
                speed -= 416;
            } else if (brake != 0) {
                if (animId == 13) {
                    speed -= 768;
                } else if (!isSteepSlope()) {
                    setAnimation(17, 10);
                }
            } else if (subMode == 2) {
                if (!isSteepSlope()) {
                    speed -= 256;
                }
            } else if (!isSteepSlope()) {
                if (animId != 0 && animId != 9) {
                    speed -= 512;
                } else {
                    speed -= 336;
                }
            }
            if (speed < 0) {
                speed = 0;
            }
            if (speed > 8192) {
                speed = 8192;
            }
        }
        if (!isOnTrack()) {
            return;
        }
        if (animId != 6 && animId != 35 && speed != 0) {
            int delta = slopePull;
            // A downhill pull is six times stronger unless moving up or backsliding, e.g. slopePull
            // 100 adds 600.
            if (velY >= 0 && delta > 0 && subMode != 2) {
                delta *= 6;
            }
            speed += delta;
        }
        if (speed < 0) {
            speed = 0;
        }
        if (speed > 8192) {
            speed = 8192;
        }
        // Below 1536 on a steep segment the actor falls off, unless the segment is within 4:1 of
        // vertical: width 10 with height 30 gives 40 > 30, so it falls.
        if (speed < 1536 && (getFlag(pathIndex, pathPos) & 0x8000) != 0 && velY <= 0) {
            loadSegment(pathIndex, pathPos);
            if (Math.abs(segX1 - segX2) * 4 > Math.abs(segY1 - segY2)) {
                // Too slow for a steep segment: fall off it.
                setPerpendicular(2560, pathIndex, pathPos);
                // Push off at 3/4 of the perpendicular speed, but keep the full value when that
                // would be under 768.
                velX = scratch[0] * 3 / 4;
                if (Math.abs(velX) < 768) {
                    velX = scratch[0];
                }
                velY = scratch[1];
                setMode(1, 192);
                params[6] = 6;
                posX += (bounds[0] + bounds[2]) / 2;
                posY += bounds[3];
                setAnimation(20, 14);
                pathIndex = -1;
                return;
            }
        }
        // At a standstill a backslide ends by turning round. On a steep slope a backward pull
        // reverses the actor, or turns it at a wall, and starts a slide at 1536. A forward pull
        // restarts at 1024.
        if (speed == 0) {
            if (subMode == 2) {
                forward = !forward;
                setAnimation(6, 0);
            }
            subMode = 0;
            int fallback = 1;
            if (isSteepSlope()) {
                if (slopePull < 0) {
                    if (isFacingWall(true)) {
                        turnAround();
                        return;
                    }
                    forward = !forward;
                    updateTrackSpeed();
                    speed = 1536;
                    subMode = 2;
                } else {
                    updateTrackSpeed();
                    speed = 1024;
                }
                fallback = 0;
            }
            if (fallback != 0) {
                forward = checkEdgeDirection(pathIndex, pathPos, 0, 0, (flags & 1) == 0);
            }
        }
    }

    private void updateTrackSpeed() {
        int accel = 512;
        if (this.mode == 3) {
            accel = 800;
        }
        if ((getFlag(pathIndex, pathPos) & 0x4000) != 0) {
            accel = 4096;
        }
        slopePull = segmentScale(pathIndex, pathPos, accel, forward);
    }

    /**
     * Hysteresis: 0→9 at 2560, 9→1 at 3584 and 1→13 at 5632. Dropping back needs the lower
     * threshold and no run input, so holding run keeps the faster animation.
     */
    private boolean selectSpeedAnimation(int speed) {
        boolean kept = false;
        int previous;
        int anim = previous = this.animId;
        boolean runHeld = isPressingForward(true);
        if (isOnTrack()) {
            anim = baseAnimation(this.animId);
        }
        switch (anim) {
            case 0:
                if (speed >= 2560) {
                    setAnimation(9, 14);
                    break;
                }
                kept = true;
                break;
            case 1:
                if (speed >= 5632) {
                    setAnimation(13, 14);
                    break;
                }
                if (speed < 3584 && !runHeld) {
                    setAnimation(9, 14);
                    break;
                }
                kept = true;
                break;
            case 6:
                if (speed != 0) {
                    setAnimation(0, 14);
                    kept = true;
                }
                break;
            case 9:
                if (speed >= 3584) {
                    setAnimation(1, 14);
                    break;
                }
                if (speed < 2560 && !runHeld) {
                    setAnimation(0, 14);
                    break;
                }
                kept = true;
                break;
            case 13:
                if (speed < 5632 && !runHeld) {
                    setAnimation(1, 14);
                    break;
                }
                kept = true;
                break;
            default:
                break;
        }
        // Re-evaluate after a change so a large speed climbs several steps at once, e.g. 6000 from
        // 0 goes 0→9→1→13. Each step either keeps the animation or settles, so the recursion
        // stops.
        if (!kept && previous != this.animId) {
            return selectSpeedAnimation(speed);
        }
        return kept;
    }

    private void updateMovement() {
        switch (mode) {
            case 0:
            case 4:
                applyFriction();
                return;
            case 1:
                updateAirMotion();
                return;
            case 2:
                updateOnTrack();
                return;
            case 3:
                updateOnTrack();
                break;
            default:
                break;
        }
    }

    private void dropDown(int offset) {
        if (this.mode != 0 && !isOnTrack()) {
            int savedFrame = this.animId;
            // Lift, then fall with tick and resolveCollisions until landing, then restore the
            // frame.
            posY -= offset;
            setMode(1, 0);
            setAnimation(20, 0);
            velY = 20480;
            while (this.mode == 1 && velY > 0) {
                updateMovement();
                resolveCollisions();
            }
            setAnimation(savedFrame, 0);
            return;
        }
    }

    private void advanceTrackAnimation() {
        // Slope animation and facing are updated only while the actor is still on the same
        // segment.
        int key = (pathIndex << 16) + pathPos;
        moveAlongRouteSteps(speed, 0);
        if (key == (pathIndex << 16) + pathPos) {
            setAnimation(slopeAnimation(animId), 14);
            flags = scratch[0];
        }
    }

    private boolean isOnTrack() {
        // -2147483633 is 0x8000000F. That mode counts as on a track only while pathIndex is set.
        // States with the high bit keep their mode when they attach or change segment.
        if (mode != 2 && mode != 3 && (mode != -2147483633 || pathIndex < 0)) {
            return false;
        }
        return true;
    }

    private boolean followTrack() {
        int tileX = (posX >> 8) / 20;
        int tileY = (posY + 512 >> 8) / 20;
        if (isOnTrack()) {
            // On success scratch holds [0] the new segment and [1], [2] the position. The speed is
            // converted into the new segment's terms, and a negative result means only direction.
            if (stepAlongTrack(pathX, pathY, pathIndex, pathPos, forward, false)) {
                speed = edgeDistance(pathIndex, pathPos, speed, forward);
                if (speed < 0) {
                    speed = -speed;
                }
                pathPos = scratch[0];
                if ((this.mode & 0x80000000) == 0) {
                    if ((getTag(pathIndex) & 0xf) == 1 && (getFlag(pathIndex, pathPos) & 0x1000) == 0) {
                        setMode(3, this.subMode);
                    } else {
                        setMode(2, this.subMode);
                    }
                }
                updateTrackSpeed();
                pathX = scratch[1];
                pathY = scratch[2];
                posX = pathX;
                posY = pathY;
                return false;
            }
        } else if (updateGroundContact()) {
            return true;
        }
        switch (this.mode) {
            case -2147483633:
            case 2:
            case 3:
                {
                    if (pathIndex < 0 || isWithinEdgeSpan(pathX, pathY, pathIndex, pathPos)) {
                        break;
                    }
                    // Leaving the track: fall, remember landing animation 6 in params[6], and
                    // clear the group filter.
                    int previousAnimState = this.subMode;
                    setMode(1, 0);
                    params[6] = 6;
                    pathIndex = -1;
                    trackGroup = -1;
                    // Moving downward, face the way the actor is travelling, unless it was
                    // backsliding.
                    if (velY > 0 && previousAnimState != 2) {
                        if (velX < 0) {
                            flags |= 1;
                        } else {
                            flags &= ~1;
                        }
                    }
                    if (isSolidTile(GameView.getTile(tileX, tileY))) {
                        if (this.mode != -2147483633) {
                            setMode(0, 0);
                        }
                        // Tiles are 20 units of 256, so this puts the actor one unit above the top
                        // of the solid tile.
                        posY = (tileY << 8) * 20 - 256;
                        velY = 0;
                    }
                    return false;
                }
            default:
                break;
        }
        return true;
    }

    private boolean updateGroundContact() {
        // Locked actors never move on the ground.
        if (mode == 7) {
            return true;
        }
        boolean grounded = probeGround();
        if (mode == 0 && animId != 11) {
            // An empty ground probe while walking means nothing underfoot, so start falling.
            // Running animations (bases 1 and 13) are kept.
            if (hitTiles[2][0] == 0) {
                setMode(1, 0);
                int baseAnim;
                if ((baseAnim = baseAnimation(animId)) != 1 && baseAnim != 13) {
                    setAnimation(20, 0);
                }
                return true;
            }
            if (animId == 0 || animId == 6) {
                tryEdgeAnimation();
            }
        }
        return grounded;
    }

    private boolean tryEdgeAnimation() {
        byte[] row;
        // The low nibble of the probe row counts the ground cells under the feet. The combo needs
        // at least 2, tiles under one end only (hasGroundAtOneEndOnly) and no run held.
        int count = (row = hitTiles[2])[0] & 0xf;
        if (isPressingForward(false)) {
            count = 0;
        }
        if (count >= 2 && hasGroundAtOneEndOnly(row)) {
            setAnimation(23, 0);
            return true;
        }
        return false;
    }

    private boolean applySpeedAnimation(int speed, boolean allowIdle) {
        if (speed < 0) {
            speed = -speed;
        }
        // Speed sign is ignored: -4000 selects animation 1. Below 2560, idle 6 is set only when
        // allowIdle is true.
        if (speed >= 5632) {
            setAnimation(13, 14);
        } else if (speed >= 3584) {
            setAnimation(1, 14);
        } else if (speed >= 2560) {
            setAnimation(9, 14);
        } else {
            if (!allowIdle) {
                return false;
            }
            setAnimation(6, 0);
        }
        return true;
    }

    private void onLanding() {
        int speed = getVelocity();
        animId = baseAnimation(animId);
        trackGroup = -1;
        updateBounds();
        // Landing with run held guarantees at least 2560 speed.
        if (isPressingForward(true) && this.mode != 13) {
            setAnimation(9, 14);
            if (Math.abs(speed) < 2560) {
                setVelocity(2560, true);
                speed = 2560;
            }
            applySpeedAnimation(speed, false);
            return;
        }
        if (animId != 29 && animId != 20 && animId != 34 || (!isInputMaskSet(8, true) || (flags & 1) != 0) && (!isInputMaskSet(2, true) || (flags & 1) == 0)) {
            if (animId != 29 && animId != 20 && animId != 34 && animId != 9 && animId != 1 && animId != 13 || !applySpeedAnimation(speed, false)) {
                if (animId == 19) {
                    setAnimation(1, 14);
                    return;
                }
                if (animId != 20 && animId != 34 && animId != 29) {
                    if (animId != 33 && velX != 0) {
                        int options = 14;
                        if (animId == 32) {
                            // Frame 32 lands into the animation saved in params[6]; 6 is set with
                            // options 0.
                            if (params[6] == 6) {
                                options = 0;
                            }
                            setAnimation(params[6], options);
                        }
                        if (animId == 20) {
                            setAnimation(6, 0);
                        }
                        return;
                    }
                    setAnimation(6, 0);
                    return;
                }
                if (isPressingBackward(true) && this.mode != 13) {
                    setAnimation(35, 0);
                    return;
                }
                setAnimation(35, 0);
                return;
            }
            return;
        }
        // Landing from frames 29, 20 or 34 while pressing toward the facing side flags bit 0 and
        // guarantees 3584.
        holdFlags |= 1;
        setAnimation(1, 14);
        if (Math.abs(speed) < 3584) {
            setVelocity(3584, true);
            speed = 3584;
        }
        applySpeedAnimation(speed, false);
    }

    private boolean isSteepSlope() {
        int segFlags;
        // Without flag 0x400, a segment counts as steep when it has a slope variant; off a track
        // slopeAnimation(0) gives 0.
        if (((segFlags = getFlag(pathIndex, pathPos)) & 0x400) == 0) {
            if (slopeAnimation(0) != 0) {
                return true;
            }
            return false;
        }
        if ((segFlags & 0x8000) != 0) {
            return true;
        }
        loadSegment(pathIndex, pathPos);
        // Only the lower half of the segment is checked. Steep means height at least half the
        // width, e.g. width 20 and height 10.
        if (segY1 > segY2 && posX > (segX1 + segX2) / 2 || segY1 < segY2 && posX < (segX1 + segX2) / 2) {
            return false;
        }
        int width = Math.abs(segX1 - segX2) >> 8;
        int height;
        if ((height = Math.abs(segY1 - segY2) >> 8) >= width / 2) {
            return true;
        }
        return false;
    }

    /** Maps a slope variant (38..69) back to its base animation. */
    private static int baseAnimation(int anim) {
        if (anim >= 38 && anim <= 45) {
            return 0;
        }
        if (anim >= 46 && anim <= 53) {
            return 9;
        }
        if (anim >= 54 && anim <= 61) {
            return 1;
        }
        if (anim >= 62 && anim <= 69) {
            return 13;
        }
        return anim;
    }

    /** Picks the slope variant of a movement animation for the current segment. */
    private int slopeAnimation(int anim) {
        // Also leaves the facing flags in scratch[0] for the caller. Off a track (pathIndex or pathPos
        // below 0) the animation is returned unchanged.
        scratch[0] = flags;
        if (pathIndex >= 0 && pathPos >= 0) {
            int baseAnim;
            if ((baseAnim = baseAnimation(anim)) != 0 && baseAnim != 9 && baseAnim != 1 && baseAnim != 13) {
                return baseAnim;
            }
            loadSegment(pathIndex, pathPos);
            int steep = (getFlag(pathIndex, pathPos) & 0x8000) != 0 ? 1 : 0;
            int facingRight = (flags & 1) == 0 ? 1 : 0;
            // The shift drops the 256ths, so the slope ratio is compared in whole units.
            int width = Math.abs(segX1 - segX2) >> 8;
            int height = Math.abs(segY1 - segY2) >> 8;
            // Gentle segments (height up to width) give variant 0 and so keep the base animation.
            // Up to twice as steep gives 1, steeper or vertical gives 2. Steep-flagged segments
            // add 5, and orientations 1 and 3 mirror the value with 9 - variant.
            int variant = 2;
            if (width == 0) {
                variant = 2;
                if (steep != 0) {
                    variant = 7;
                }
            } else {
                if (height <= width) {
                    variant = 0;
                } else if (height <= width * 2) {
                    variant = 1;
                }
                if (variant < 0) {
                    variant = 1 / 0;
                }
                switch (segmentQuadrant(pathIndex, pathPos)) {
                    case 1:
                    case 3:
                        if (steep != 0) {
                            variant = 5 + variant;
                        }
                        variant = 9 - variant;
                        break;
                    case 2:
                    case 4:
                        if (steep != 0) {
                            variant = 5 + variant;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Variants 0 and 9 keep the base animation. 1..8 pick one of the eight slots in each
            // block: base 9 on variant 1 gives 46 facing right, and 9 - 1 = 8 gives 53 facing
            // left.
            if (variant != 0 && variant != 9) {
                if (facingRight == 0) {
                    variant = 9 - variant;
                }
                switch (baseAnim) {
                    case 0:
                        return 38 + variant - 1;
                    case 1:
                        return 54 + variant - 1;
                    case 9:
                        return 46 + variant - 1;
                    case 13:
                        return 62 + variant - 1;
                    default:
                        return baseAnim;
                }
            }
            return baseAnim;
        }
        return anim;
    }

    private boolean tryAttachToTrack() {
        if (velY == 0 && velX == 0) {
            return false;
        }
        // The attack and the dash to a target (modes 10 and 12) stay off tracks; their ends set the mode.
        if (GameView.followTarget != null || this.mode == 10 || this.mode == 12) {
            return false;
        }
        // Slow rising jumps (|velX| under 1280) pass through tracks unless in frame 13 or 32.
        if (this.mode == 1 && velY < 0 && animId != 13 && animId != 32 && Math.abs(velX) < 1280) {
            return false;
        }
        int foundObject = -1;
        int foundSegment = -1;
        int x = posX;
        int y = this.posY;
        int group = trackGroup;
        for (int obj = 0; obj < segmentCount; obj++) {
            int tag;
            // The first segment found wins. Steep segments, the ignored key and, on grouped tracks
            // (tag low nibble 1), other groups are skipped unless the segment has bit 0x1000 or no
            // group is set.
            if (((tag = getTag(obj)) & 0x4000) != 16384 && isInBox(x, y, segments[obj][2], segments[obj][3], segments[obj][4], segments[obj][5])) {
                int grouped = (tag & 0xf) == 1 ? 1 : 0;
                for (int seg = 0; seg < segments[obj][1]; seg++) {
                    int segFlags;
                    if (((segFlags = getFlag(obj, seg)) & 0x8000) == 0
                            && (grouped == 0 || (segFlags & 0x1000) != 0 || group < 0 || (getFlag(obj, seg) & 0xf) == group)
                            && (ignoredSegmentKey < 0 || ignoredSegmentKey != (obj << 16 | seg)) && moveWithin(x, y, obj, seg, velX, velY)) {
                        foundObject = obj;
                        foundSegment = seg;
                        break;
                    }
                }
                if (foundObject >= 0) {
                    break;
                }
            }
        }
        if (foundObject >= 0) {
            int previousState = this.mode;
            trackGroup = -1;
            pathIndex = foundObject;
            pathPos = foundSegment;
            // Read the contact point before checkEdgeDirection, which overwrites scratch[0] with the entry
            // speed.
            posX = scratch[0];
            this.posY = scratch[1];
            forward = (flags & 1) == 0;
            checkEdgeDirection(pathIndex, pathPos, velX, velY, (flags & 1) == 0);
            speed = scratch[0];
            // Make forward relative to segment 0's direction: flip once if segment 0 runs right to
            // left, and again if this segment runs the other way from it.
            loadSegment(foundObject, 0);
            if (segX1 > segX2) {
                forward = !forward;
            }
            int reversed = segX1 > segX2 ? 1 : 0;
            loadSegment(foundObject, foundSegment);
            if (reversed != (segX1 > segX2 ? 1 : 0)) {
                forward = !forward;
            }
            int fixedDirection = 0;
            // Tracks tagged 0x3000 fix the direction, and they also skip the landing animation
            // below.
            if ((getTag(pathIndex) & 0x3000) != 0) {
                forward = slideToward(pathIndex, pathPos);
                fixedDirection = 1;
            }
            // The pull along the track takes the direction just settled.
            updateTrackSpeed();
            if (isSteepSlope()) {
                setAnimation(0, 0);
            }
            if ((this.mode & 0x80000000) == 0) {
                if ((getTag(pathIndex) & 0xf) == 1 && (getFlag(pathIndex, pathPos) & 0x1000) == 0) {
                    setMode(3, 0);
                } else {
                    setMode(2, 0);
                }
                if (previousState == 1 && !isSteepSlope() && fixedDirection == 0) {
                    onLanding();
                }
                if (animId == 11 || animId == 19 || animId == 100) {
                    setAnimation(6, 0);
                }
            }
            pathX = posX;
            pathY = this.posY;
            velY = 0;
            return true;
        }
        return false;
    }

    private void turnAround() {
        flags ^= 1;
        forward = !forward;
        updateBounds();
        if (isOnTrack()) {
            updateTrackSpeed();
            // Backsliding keeps its travel direction: forward is flipped back and the slide state
            // ends.
            if (subMode == 2) {
                animId = slopeAnimation(animId);
                updateBounds();
                subMode = 0;
                forward = !forward;
            }
        }
    }

    /** Moves the chain of linked actors around this one on a circle. */
    private void updateChain() {
        if ((flags & 0x800000) != 0) {
            return;
        }
        if (animId == 1) {
            int angle = params[1];
            int radius = params[4] << 8;
            int offsetX = 0;
            int offsetY = 0;
            Actor carrier = null;
            int carrierAngle = 0;
            int carrierX = 0;
            int count = params[9];
            if (radius < 0) {
                radius = -radius;
            }
            Actor link = this;
            for (int n = 0; n < count; n++) {
                link = link.getLinkedPiece(6);
                // Angles are in thousandths of a radian: 6284 is a full turn, so 4 links sit 1571
                // apart. Radius params[4] = 10 gives 2560.
                int dx = radius * cosFixed(angle) / 1000;
                // The rider keeps its offset from the link it stands on.
                if (activeOwner == link) {
                    offsetX = player.posX - link.posX;
                    offsetY = player.posY - link.posY;
                }
                Actor attached = null;
                int attachedOffset = 0;
                if (link.params[8] > 0 && (attached = link.getLinkedPiece(8)) != null) {
                    attachedOffset = attached.posX - link.posX;
                }
                link.posX = posX + dx;
                link.posY = posY + radius * sinFixed(angle) / 1000;
                if (activeOwner == link) {
                    carrier = link;
                    carrierAngle = angle;
                    carrierX = link.posX;
                    player.posX = link.posX + offsetX;
                    player.posY = link.posY + offsetY;
                    cameraOverride |= 1;
                }
                if (attached != null) {
                    attached.posX = link.posX + attachedOffset;
                    attached.posY = link.posY + link.bounds[1];
                }
                angle += 6284 / count;
            }
            // Free rotation by 87 per step, with direction from the sign of params[4]. params[5]
            // keeps the previous angle.
            if (params[3] == 1) {
                params[5] = params[1];
                if (params[4] > 0) {
                    params[1] = params[1] + 87;
                    return;
                }
                params[1] = params[1] - 87;
                return;
            }
            if (carrier != null) {
                int step = 87;
                int currentAngle = params[1];
                if (carrierX < posX) {
                    step = -87;
                }
                int normalized;
                int atTop;
                // Within 43 of the top or bottom, the ring snaps so the carrier sits exactly there
                // and stops.
                if ((atTop = Math.abs((normalized = wrapAngle(carrierAngle)) - 1571) > 43 && Math.abs(normalized - 1571 - 3142) > 43 ? 0 : 1) != 0) {
                    int normalizedCurrent = wrapAngle(currentAngle);
                    int target;
                    if (Math.abs(normalized - 1571) <= 43) {
                        target = normalizedCurrent - (normalized - 1571);
                    } else {
                        target = normalizedCurrent - (normalized - 1571 - 3142);
                    }
                    params[5] = params[1];
                    params[1] = target;
                    params[5] = params[1];
                    return;
                }
                params[5] = params[1];
                params[1] += step;
                forward = step > 0;
                int distance;
                if (step > 0) {
                    distance = 2048;
                } else {
                    distance = -2048;
                }
                routeTo(pathX, pathY, Math.abs(distance), pathIndex, pathPos, forward, true, false);
                pathPos = scratch[0];
                pathX = scratch[1];
                pathY = scratch[2];
                posX = pathX;
                posY = pathY;
            }
            return;
        }
    }

    private void updateSpinner() {
        if ((flags & 0x800000) != 0) {
            return;
        }
        // Bit 0x80000 with params[5] negative tracks the player's centre at 768 * scale * scale.
        if ((flags & 0x80000) != 0 && params[5] < 0) {
            stepToward(player.posX + (player.bounds[0] + player.bounds[2]) / 2, player.posY + (player.bounds[1] + player.bounds[3]) / 2, 768 * stateTimer * stateTimer);
            velX = player.velX;
            velY = player.velY;
            return;
        }
        switch (animId) {
            case 0:
                // params[4] and params[5] are whole-unit targets. Clearing params[4] stops the
                // move.
                if (params[4] > 0 && stepToward(params[4] << 8, params[5] << 8, 3072)) {
                    params[4] = 0;
                }
                break;
            default:
                break;
        }
    }

    private void updatePathMover(boolean stopped) {
        int moving = !stopped ? 1 : 0;
        // speed counts steps here. After 20 steps the actor is removed and the first matching
        // pooled actor of the 60 is released.
        if (params[3] == 0 && triggeredActor != null && triggeredActor.animId == 5 && triggeredActor.params[8] != 0 && triggeredActor.stateTimer > 40) {
            speed++;
            if (speed > 20) {
                GameView.createDynamic(65545, 9, posX >> 8, posY >> 8, 0);
                for (int n = 0; n < 60; n++) {
                    Actor other;
                    if ((other = GameView.objectPool[n]) != null && other != this && other.slot != -1 && other.type == 65549
                            && other.params[3] == params[0]) {
                        other.params[3] = 0;
                        break;
                    }
                }
                GameView.removeObject(this);
            }
        }
        if (animId == 1) {
            return;
        }
        if (animId == 0) {
            int triggered = 0;
            // The trigger box is widened by 4096 on each side, and the player must be past the
            // partner on the side given by params[6].
            if (isInBox(player.posX, player.posY, segments[pathIndex][2] - 4096, segments[pathIndex][3], segments[pathIndex][4] + 4096, segments[pathIndex][5])) {
                Actor partner = getLinkedPiece(5);
                if (params[6] != 0) {
                    triggered = player.posX >= partner.posX ? 1 : 0;
                } else {
                    triggered = player.posX <= partner.posX ? 1 : 0;
                }
            }
            if (triggered != 0) {
                setAnimation(5, 0);
                flags |= 1;
                triggeredActor = this;
            }
            if (!stopped) {
                return;
            }
        }
        int startX = pathX;
        int startY = pathY;
        boolean savedForward = this.forward;
        if (moving != 0) {
            moveAlongRouteSteps(768, 4);
        }
        this.forward = savedForward;
        velX = pathX - startX;
        velY = pathY - startY;
        velX = 0;
        velY = 0;
        int width = bounds[2] - bounds[0];
        boolean previousForward = this.forward;
        // The child is placed on the opposite side, and forward is restored afterwards.
        this.forward = !this.forward;
        spaceLinked(3, width);
        this.forward = previousForward;
        handleNearestLinkedContact(3, player);
    }

	private static final int TRIGGER_LINED_UP = 1;
	private static final int TRIGGER_ARMED = 2;
	
	private static final int MODE_NORMAL = 0;
	private static final int MODE_OUTBOUND = 1;
	private static final int MODE_RETURNING = 2;
	private static final int MODE_SHOT = 3;
	private static final int MODE_ENEMY_SHOT = 4;
	
	public static final int STATE_NULL = 0;
	public static final int STATE_SPAWNER = 1;
	public static final int STATE_SWITCH = 2;
	public static final int STATE_LAUNCHER = 3;
	
	public static final int STATE_SOLID_BLOCKER = 4;
	
	private void updateRider() {
		Actor attachment;
		Actor secondAttachment;
		Actor thirdAttachment;
		int stepX = 0;
		int stepY = 0;
		
		if(animId == STATE_SWITCH || animId == STATE_LAUNCHER) {
			if(pathIndex >= 0) {
				int cellY = params[7] & 0xFFFF;
				int cellX = params[7] >> 16;
				
				boolean onRoute = false;
				
				if(speed != 0) {
					// routeTo leaves its result in scratch[0..2]. It is copied out right away
					// because other calls reuse scratch.
					onRoute = routeTo(pathX, pathY, speed, pathIndex, pathPos, forward, true, false);
					
					// Speed decays by 0x100 per update while above 0x800, e.g. 0xA00, 0x900,
					// 0x800, then holds.
					if(speed > 0x800) {
						speed -= 0x100;
					}
					
					pathPos = scratch[0];
					pathX = scratch[1];
					pathY = scratch[2];
					
					int dx = pathX - posX;
					int dy = pathY - posY;
					
					posX = pathX;
					posY = pathY;
					
					// A player riding this actor moves by the same step and is pulled toward the
					// middle height of its bounds.
					if(activeOwner == this) {
						player.posX += dx;
						player.posY += dy;
						player.stepToward(posX, posY + ((bounds[3] + bounds[1]) / 2), 0x800);
					}
					
					if(!onRoute) {
						switch(params[5]) {
							case 1:
							case 3:
								if(cellX != pathX >> 8 || cellY != pathY >> 8) {
									speed = 0;
									velX = 0;
									velY = 0;
									return;
								} else {
									speed = 0;
									velX = 0;
									velY = 0;
									
									if(params[5] == 3) {
										return;
									}
									
									if(activeOwner != this) {
										setAnimation(3, 0);
									}
								}
								return;
							case 0:
								return;
							case 2:
								return;
						}
					}
				} else {
					if(activeOwner == this) {
						return;
					} else if(cellX != pathX >> 8 || cellY != pathY >> 8){
						// When the route position differs from the cell packed in params[7],
						// motion restarts at 0x800.
						speed = 0x800;
						return;
					} else if(params[5] == 3){
						return;
					} else {
						return;
					}
				}
				return;
			}
			
			attachment = getLinkedPiece(3);

			if (attachment != null){
				attachment.flags &= ~(0x800000);
				if(attachment.type == 0x1001C && attachment.mode == 0){
					secondAttachment = attachment.getLinkedPiece(3);
					
					if(secondAttachment != null) {
						secondAttachment.flags &= ~(0x800000);
						if(mode == 2) {
							thirdAttachment = secondAttachment.getLinkedPiece(3);	
							
							if(thirdAttachment != null) {
								if((thirdAttachment.flags & 0x200000) != 0){
									thirdAttachment.flags &= ~(0x200000);
									thirdAttachment.stateTimer = 0;
									
									thirdAttachment.posX = attachment.posX;
									thirdAttachment.posY = attachment.posY - 3328;
								}
							}
						}
						
						if(secondAttachment.type == 0x10002) {
							params[10] |= 8;
							secondAttachment.params[10] |= 8;
							
							if(posX < attachment.posX) {
								params[10] |= 2;
							} else {
								params[10] |= 4;
							}
							
							if(secondAttachment.posX < attachment.posX) {
								secondAttachment.params[10] |= 2;
							} else {
								secondAttachment.params[10] |= 4;
							}
							
							if(secondAttachment.animId == STATE_LAUNCHER) {
								secondAttachment.setAnimation(2, 0);
							}
							
							
							if((params[10] & 1) != 0 
							|| (secondAttachment.animId == STATE_SWITCH && (activeOwner == this || activeOwner == secondAttachment))) {
								if(attachment.animId == 8) {
									attachment.setAnimation(9, 0);
									// Setting bit value 1 in params[10] keeps the lift moving on
									// later updates, even once neither end is activeOwner.
									params[10] |= 1;
								}
								
								if((params[10] & 1) != 0) {
									boolean onRoute = attachment.routeTo(attachment.pathX, attachment.pathY, attachment.params[6] << 8, attachment.pathIndex, attachment.pathPos,
										attachment.forward, params[5] != 5, false);
									
									attachment.pathPos = scratch[0];
									attachment.pathX = scratch[1];
									attachment.pathY = scratch[2];
									
									// The step is kept in the attachment's params[8] and params[9]
									// and copied to the velocity of both ends.
									attachment.params[8] = stepX = attachment.pathX - attachment.posX;
									attachment.params[9] = stepY = attachment.pathY - attachment.posY;
									
									attachment.posX = attachment.pathX;
									attachment.posY = attachment.pathY;
									
									secondAttachment.velX = stepX;
									velX = stepX;
									
									secondAttachment.velY = stepY;
									velY = stepY;
									
									
									// A player in state 19 between the two ends is pushed 0x1400
									// away from the top or bottom edge when it is within 0x1400 of
									// it.
									if(player.animId == 19 && player.posX > posX && player.posX < secondAttachment.posX) {
										if((player.posY - posY - bounds[1]) < 0x1400) {
											player.posY += 0x1400;
										} else if((posY + bounds[3] - player.posY) < 0x1400) {
											player.posY -= 0x1400;
										}
									}
									
									if(!onRoute) {
										if(params[5] != 5) {
											// In mode 2 the route end removes all four pieces,
											// this one included, so the method returns at once.
											if(mode == 2) {
												thirdAttachment = secondAttachment.getLinkedPiece(3);
												GameView.removeObject(thirdAttachment);
												
												GameView.removeObject(attachment);
												GameView.removeObject(secondAttachment);
												GameView.removeObject(this);
												return;
											}
										} else {
											params[10] &= ~2;
											params[10] |= 4;
											secondAttachment.params[10] &= ~2;
											secondAttachment.params[10] |= 4;
											
											attachment.behaviorFlags |= 0x180;
										}
									}
								}
							}
							
							secondAttachment.posX = attachment.posX + attachment.bounds[2] - secondAttachment.bounds[2];
							secondAttachment.posY = attachment.posY + attachment.bounds[1] - bounds[3];
						}
						
						posX = attachment.posX + attachment.bounds[0] - secondAttachment.bounds[0];
						posY = attachment.posY + attachment.bounds[1] - bounds[3];
						
						handleCommonBehavior();
						secondAttachment.handleCommonBehavior();
						
						if(activeOwner == this || activeOwner == secondAttachment) {
							// The step is also left in scratch[30] and scratch[31], above the
							// slots routeTo writes.
							scratch[30] = stepX;
							scratch[31] = stepY;
							player.posX = activeOwner.posX;
							player.posY += stepY;
						}
					}
				}
			}
		}
	}
	
	private boolean updateSwinger(boolean tapped, boolean returning) {
		int clipFrameLimit;
		int playerX;
		int playerY;
		Actor thisActor;
		Actor nextActor;
		
		clipFrameLimit = player.sprite.getFrameCount(16);
		
		if(animId == STATE_SWITCH) {
			// A switch moves along its route at 0x800. On reaching the route end it resets its
			// animation and clears bit value 4 of params[7].
			boolean onRoute = routeTo(pathX, pathY, 0x800, pathIndex, pathPos, forward, true, false);
								
			pathPos = scratch[0];
			pathX = scratch[1];
			pathY = scratch[2];
			
			posX = pathX;
			posY = pathY;
			
			if(!onRoute) {
				setAnimation(0, 0);
				behaviorFlags |= 0x1000;
				params[7] &= ~4;
			}
		}
	
		// Only the null state takes part in the line-up below.
		if(animId != STATE_NULL) {
			return false;
		}
		
		if(returning) {
			thisActor = this;
			activeOwner = null;
			
			// Slots are gathered before any removal, since the chain is walked through params[8]
			// of the very pieces being removed. Removal then runs from the last piece back. They
			// are kept apart from scratch, which may hold the arc of the actor lining up next.
			int[] slots = new int[4];
			for(int i = 0; i < 4; ++i) {
				slots[i] = thisActor.params[8];
				thisActor = GameView.dynamicPool[thisActor.params[8]];
			}
			
			for(int i = 3; i >= 0; --i) {
				GameView.removeDynamic(GameView.dynamicPool[slots[i]]);
			}
			
			params[7] = 0;
			return true;
		}
		
		int cellIndex = 0;
		int spanBefore;
		int spanAfter;
		int angleStep;
		
		/* Packed grid cells (x << 16 | y) along the arc around this actor */
		if(tapped || (params[7] & 1) != 0) {
			int angle;
			
			// The loop below fills exactly clipFrameLimit entries of scratch: for 5 frames it runs
			// -392, -196, 0, 196, 392, and for 4 frames -392 to 196. A clipFrameLimit above 32
			// would run past the end of scratch.
			spanBefore = (clipFrameLimit / 2) * 196;
			spanAfter = (clipFrameLimit - 1) / 2 * 196;
			angleStep = 196;
			
			for(angle = -spanBefore; angle <= spanAfter; angle += angleStep) {
				int pointX;
				int pointY;
				int encoded;
				
				pointX = posX + 8192 * sinFixed(angle) / 1000;
				pointX = pointX >> 8;
				
				pointY = posY + 8192 * cosFixed(angle) / 1000;
				pointY = pointY >> 8;
				
				// Grid y goes in the low 16 bits and is read back with & 0xFFFF, so it must stay
				// within 0..0xFFFF or it spills into the x half.
				encoded = (pointX << 16) + pointY;
				scratch[cellIndex++] = encoded;
			}
		}
		
		playerX = player.posX;
		playerY = player.posY;
		
		int dx;
		int dy;
		int playerCellX;
		int playerCellY;
		int i;
		int minDist;
		int currentDist;
		
		if(tapped) {
			// Already lined up, so a further tap does nothing.
			if((params[7] & 1) != 0) {
				return false;
			}
			
			// An existing 0x1000E owner is torn down through the returning path first, so its
			// chain is gone before this actor becomes activeOwner.
			if(activeOwner != null && activeOwner.type == 0x1000E) {
				activeOwner.updateSwinger(false, true);
			}
			
			params[7] |= 1;
			thisActor = this;
			
			// Builds a chain of four 0x1000E pieces starting from this actor, each new slot stored
			// in params[8] of the piece before it.
			for(i = 0; i < 4; ++i) {
				nextActor = GameView.createDynamic(0x1000E, 0xE, 0, 0, 1);
				thisActor.params[8] = nextActor.slot;
				thisActor = nextActor;
			}
			
			player.setMode(7, 0);
			player.setAnimation(16, 0);
			activeOwner = this;
			player.flags |= 0x400000;
			params[7] &= ~2;
			
			if((player.posX) > (posX)) {
				params[7] |= 2;
			}
			
			playerCellX = player.posX >> 8;
			playerCellY = player.posY >> 8;
			minDist = Integer.MAX_VALUE;
			
			params[6] = 0;
			
			for(i = 0; i < clipFrameLimit; ++i) {
				dx = playerCellX - (scratch[i] >> 16);
				dy = playerCellY - (scratch[i] & 0xFFFF);
				
				currentDist = approxHypot(dx, dy);
				
				if(currentDist < minDist) {
					minDist = currentDist;
					params[6] = i;
				}
			}
		}
		
		if((params[7] & 1) == 0) {
			return true;
		}
		
		cameraOverride |= 1;
		
		if(player.animId == 16) {
			if((params[7] & 2) == 0) {
				player.flags &= ~(0x1);
			} else {
				player.flags |= 0x1;
			}
			
			player.frame = params[6];
			// When facing bit 0x1 is set the frame is mirrored: with 5 frames, index 1 shows frame
			// 3.
			if((player.flags & 0x1) != 0) {
				player.frame = clipFrameLimit - 1 - player.frame;
			}
			player.updateBounds();
		}
		
		dx = playerX;
		dy = playerY;
		
		int currentX = posX;
		int currentY = this.posY;
		// The four chain pieces sit at 1/4, 2/4, 3/4 and 4/4 of the way to the player. From 0 to
		// 0x1000 that is 0x400, 0x800, 0xC00, 0x1000. Truncating division can leave the last piece
		// up to 3 units short.
		dx = (dx - currentX) / 4;
		dy = (dy - currentY) / 4;
		
		thisActor = this;
		
		for(i = 0; i < 4; ++i) {
			nextActor = GameView.dynamicPool[thisActor.params[8]];
			
			currentX += dx;
			currentY += dy;
			
			nextActor.posX = currentX;
			nextActor.posY = currentY;
			
			thisActor = nextActor;
		}
		
		// Bit value 1 of params[7] is set at this point, so scratch holds the arc filled earlier
		// in this same call.
		int target = scratch[params[6]];
		
		// Shifting back by 8 restores position units. The low 8 bits dropped when the arc was
		// built stay lost.
		int targetX = ((target) >> 16) << 8;
		int targetY = ((target) & 0xFFFF) << 8;
		
		player.velX = targetX - player.posX;
		player.velY = targetY - player.posY;
		
		// Bit value 2 of params[7] sets the sweep direction. With 4 frames params[6] runs 0, 1, 2,
		// 3, 3, 2, 1, 0, 0, 1, because each end is clamped and used once more as the direction
		// flips.
		if((params[7] & 2) != 0) {
			params[6] -= 1;
		} else {
			params[6] += 1;
		}
		
		if(params[6] < 0) {
			params[7] &= ~2;
			params[6] = 0;
		} else if(params[6] >= clipFrameLimit) {
			params[7] |= 2;
			params[6] = clipFrameLimit - 1;
		}
		
		return true;
	}
	
	private void updateJumper() {
		Actor other;
		
		switch(animId) {
			case STATE_SPAWNER:
				if(stateTimer == 1) {
					player.flags &= ~(0x200000);
					player.flags |= 0x2000000;
				}
				
				if(animFinished) {
					GameView.removeObject(this);
				}
				break;
			case STATE_LAUNCHER:
				if(animFinished) {
					other = getLinkedPiece(3);
					if(other != null) {
						if(other.type == 0x10012) {
							other.setAnimation(4, 0);
						}
					}
					
					other = getLinkedPiece(4);
					if(other != null) {	
						other.flags &= ~0xA00000;
					}
					
					GameView.removeObject(this);
				}
				break;
		}
	}
	
	private void updateCannon(boolean tapped, int angle) {
		Actor linked;
		boolean placeChain;
		int step;
		
		linked = null;
		
		switch(animId) {
			case(STATE_SPAWNER):
				if(carried == getLinkedPiece(3)) {
					player.posX = posX;
					player.posY = posY;
				}
				break;
			case(STATE_SWITCH):
				// params[6] keeps the swing angle between calls. velY is the working copy, written
				// back below.
				velY = params[6];
				placeChain = tapped;
				
				if(!tapped) {
					if(carried == this) {
						placeChain = true;
						velY += velX;
						
						// The angle is clamped to 0..0xC46. Reaching either end releases the
						// player beyond the linked piece, on the side chosen by params[4].
						if(velY >= 0xC46 || velY <= 0) {
							if(velY <= 0) {
								velY = 0;
							} else {
								velY = 0xC46;
							}
							
							velX = 0;
							carried = null;
							player.flags &= ~(0xA00000);
							player.setMode(1, 0xC0);
							player.setAnimation(13, 0);
							player.velX = 0;
							player.velY = 0;
							
							linked = getLinkedPiece(5);
							
							switch(params[4]) {
								case(0):
									player.velX = 0x1600;
									player.posX = (linked.posX + linked.bounds[2]) - player.bounds[0];
									break;
								case(1):
									player.velX = -0x1600;
									player.posX = (linked.posX + linked.bounds[0]) - player.bounds[2];
									break;
								case(2):
									player.velY = -0x1600;
									player.posY = (linked.posY + linked.bounds[1]) - player.bounds[3];
									break;
								case(3):
									player.velY = 0;
									player.posY = (linked.posY + linked.bounds[3]) - player.bounds[1];
									break;
							}
							
							if(params[4] == 0 || params[4] == 1) {
								player.setForward(player.velX < 0);
							}
						}
						
						// velX is the swing rate. It shrinks by 0x18 per call against the facing
						// and, on reaching zero, jumps to 0x188 the other way, e.g. 0x30, 0x18,
						// -0x188.
						if(forward && velX > 0) {
							velX -= 0x18;
							if(velX <= 0) {
								velX = -0x188;
							}
						}
						
						if(!forward && velX < 0) {
							velX += 0x18;
							if(velX >= 0) {
								velX = 0x188;
							}
						}
						
						angle = velY;
					} else {
						if(params[8] > 3) {
							if(velY != 0xC46) {
								placeChain = true;
								velY = 0xC46;
							} else {
								placeChain = false;
							}
						} else {
							if(velY != 0) {
								placeChain = true;
								velY = 0;
							} else {
								placeChain = false;
							}
						}
						
						if(placeChain) {
							angle = velY;
							
							linked = getLinkedPiece(5);
							placeChain = !linked.isVisible(20480,20480);
							
							if(!placeChain) {
								// 0x188C is twice 0xC46, so this swaps the ends: 0 becomes 0xC46
								// and 0xC46 becomes 0. angle keeps the value from before the
								// swap for placing the chain.
								velY = (velY + 0xC46) % 0x188C;
							}
						}
					}
				}
				
				if(placeChain) {	
					linked = this;
					
					step = 0;
					
					while(true) {
						int offsetX;
						int offsetY;
						
						step += 0x1000;
						// Each piece linked through slot 3 sits 0x1000 further out. The walk ends
						// at null or on coming back to this actor.
						linked = linked.getLinkedPiece(3);
						
						if(linked == null) {
							break;
						} else if(linked == this) {
							break;
						}
						
						offsetX = step * sinFixed(angle) / 1000;
						offsetY = step * cosFixed(angle) / 1000;
						
						switch(params[4]) {
							case(0):
								linked.posX = posX - offsetX;
								linked.posY = posY + offsetY;
								break;
							case(1):
								linked.posX = posX + offsetX;
								linked.posY = posY + offsetY;
								break;
							case(2):
								linked.posX = posX + offsetY;
								linked.posY = posY + offsetX;
								break;
							case(3):
								linked.posX = posX + offsetY;
								linked.posY = posY - offsetX;
								break;	
						}
					}
				}
				
				params[6] = velY;
				break;
		}
	}	
	
	private void updateSwitch(int trigger) {
		Actor piece;
		
		switch(animId) {
			case 6:
			case 7:
			case 8:
				if(animId == 6) {
					if(trigger == TRIGGER_LINED_UP || trigger == TRIGGER_ARMED) {
						piece = this;
						while((piece = piece.getLinkedPiece(5)) != null && piece != this) {
							if(trigger == TRIGGER_LINED_UP) {
								piece.flags |= 0x800000;
							} else {
								piece.flags &= ~0x800000;
							}
							
							piece.posX = posX;
							piece.posY = posY;
						}
					}
					
					if(carried == this) {
						// Chain pieces hang below at velX, 2*velX, 3*velX and so on.
						int offsetY = velX;
						piece = this;
						
						while((piece = piece.getLinkedPiece(5)) != null) {
							if(piece == this) {
								break;
							}
							
							piece.posX = posX;
							piece.posY = posY + offsetY;
							offsetY += velX;
						}
						
						// While positive, velY decays by 0x100 to a floor of 0x100 and flips sign
						// after 8 calls. Once negative it grows to -0xA00, and the player is let
						// go after 4 calls or once player.posY <= posY.
						if(velY > 0) {
							velY -= 0x100;
								
							if(velY < 0x100) {
								velY = 0x100;
							}
					
							velX += velY;
					
							++speed;
							
							if(speed >= 8) {
								velY = -velY;
								speed = 0;
							}
						} else {
							++speed;
							
							velY -= 0x100;
							
							if(velY < -0xA00) {
								velY = -0xA00;
							}
					
							velX += velY;
					
							if(speed >= 4 || player.posY <= posY) {
								carried = null;
								player.setMode(1, 0);
								player.setAnimation(22, 0);
								
								// Launch speed is six times pathX, capped at 0x2C00: 0x400
								// gives 0x1800, while 0x800 is capped.
								pathX *= 6;
								if(pathX > 0x2C00) {
									pathX = 0x2C00;
								}
								
								player.velY = -pathX;
								player.setForward((flags & 0x1) != 0);
								player.posX = piece.posX;
								player.posY = piece.posY + bounds[1] - player.bounds[3] - 0x100;
								
								// carried is already null, so this only collapses the chain onto
								// this actor and sets 0x800000 on its pieces.
								updateSwitch(TRIGGER_LINED_UP);
							}
						}
						
						if(carried == this) {
							piece = getLinkedPiece(7);
							player.posX = piece.posX;
							player.posY = piece.posY;
						}
					}
				}
				break;
			case 10:
				if(animFinished) {
					setAnimation(2, 0);
					getLinkedPiece(5).flags &= ~0x800000;
				}
				break;
			case 9:
				if(animFinished) {
					setAnimation(4, 0);
					getLinkedPiece(5).flags &= ~0x800000;
				}
				break;
		}
	}
	
	private void updateCarrier() {
		Actor attachment;
		
		if(animId == STATE_NULL) {
			activeOwner = this;
			
			player.mode = 4;
			player.posX = posX + (bounds[0] + bounds[2]) / 2;
			player.posY = posY + bounds[1] - 0x100;
			
			if(animFinished) {
				player.posX = (posX + ((bounds[0] + bounds[2]) / 2));
				setAnimation(0, 1);
				
				if(mode == 0) {
					frame = sprite.getFrameCount(animId) - 1;
					updateBounds();
					posX += (bounds[0] + bounds[2]) / 2;
					setMode(1, 0);
				} else if(mode == 1) {
					posX += (bounds[0] + bounds[2]) / 2;
					setMode(0, 0);
				} else {
					posX = posX;
				}
				
				setAnimation(1, 0);

				player.setAnimation(6, 0);
				player.posY = ((posY + bounds[1]) - 0x100);
				
				behaviorFlags |= 0x20;
				behaviorFlags &= ~0x1;
			}
		} else if(animId == STATE_SWITCH) {
			attachment = getLinkedPiece(7);
			
			if(attachment != null) {
				if(attachment.type == 0x10006 && attachment.health > 0) {
					// The attachment rides on top only while it overlaps horizontally. Otherwise
					// it drops into mode 4 with health set to -1.
					if(((attachment.posX + attachment.bounds[2]) > (posX + bounds[0])) && ((attachment.posX + attachment.bounds[0]) < (posX + bounds[2]))) {
						attachment.posY = posY + bounds[1];
					} else if(attachment.animId != 8) {
						attachment.setMode(4, 0);
						attachment.velY += 0x200;
						attachment.health = -1;
					}
				}
			}
		}
	}
	
	private void updateHazard() {
		boolean hit;
		int prevPathPos;
		boolean prevForward;
		
		if(animId == STATE_SWITCH || animId == STATE_LAUNCHER) {
			if(activeOwner == this) {
				cameraOverride |= 0x20;

				prevForward = forward;
				// pathPos is captured before routeTo overwrites it, so the release can use the
				// segment just left.
				prevPathPos = pathPos;
				hit = !routeTo(pathX, pathY, 0x1100, pathIndex, pathPos, forward, true, false);
				
				pathPos = scratch[0];
				pathX = scratch[1];
				pathY = scratch[2];
				
				posX = pathX;
				posY = pathY;
				
				player.posX = posX;
				player.posY = posY - player.bounds[1];
				
				if(hit) {
					player.setMode(1, 0);
					player.setAnimation(75, 0);
					player.setAnimation(34, 174);
					
					activeOwner = null;
					
					offsetSegment(posX, posY, 0x1100, pathIndex, prevPathPos, prevForward);
					
					// At the route end the player is released with half the distance to the offset
					// segment as its velocity.
					player.velX = (scratch[0] - posX) / 2;
					player.velY = (scratch[1] - posY) / 2;
				}
			} else if(animId == STATE_LAUNCHER) {
				if(attacker == this) {
					if(player.stepToward(posX, posY - player.bounds[1] , 0x2000)) {
						attacker = null;
						
						player.flags |= 0x2000000;
						player.setMode(11, 0);
						
						activeOwner = this;
						player.setAnimation(75, 0);
						player.posX = posX;
						player.posY = posY - player.bounds[1];
						
						GameView.dragY = (posY + GameView.camY);
						
						loadSegment(pathIndex, pathPos);
						
						if(Math.abs(segY1 - segY2) < 0x400) {
							GameView.dragY = 0x8C00;
						}
					}
				}
			}
		}
	}
	
	private void updateBlock() {
		Actor actor;
		
		if((flags & 0x800000) != 0) {
			return;
		}
		
		if(animFinished) {	
			actor = getLinkedPiece(3);
			
			if(actor != null) {
				++speed;
				
				// speed counts the calls. Starting from 0, calls 1 and 2 reset the animation and
				// call 3 removes this actor.
				if(speed < 3) {
					setAnimation(0, 0);
				} else {
					if(actor.type == 0x10012) {
						actor.flags &= ~0xA00000;
						actor.posY = -(GameView.scrollY + actor.bounds[3]);
						actor.mode = 4;
						actor.setAnimation(0xC, 0);
						actor.actionFlags = 0;
					}
					
					GameView.requestRedraw(false);
					GameView.removeObject(this);
				}
			} else {
				GameView.requestRedraw(false);
				GameView.removeObject(this);
			}
		}
	}
	
	private void updateTurret() {
		if(animId == STATE_NULL && activeOwner == this && invincibleTimer == 0) {
			player.changeState(this, STATE_SWITCH, 0, 0);
		}
	}
	
	private void updateSpring() {
		if(animId == STATE_SPAWNER && animFinished) {
			player.flags &= ~0xA00000;
			player.setMode(1, 0x20C8);
			player.setAnimation(22, 0);
			player.velY = -0x2800;
			player.posX = posX;
			player.posY = posY + bounds[1];
			
			setAnimation(0, 0);
			activeOwner = null;
			cameraOverride |= 0x80000004;
			
			GameView.playSound(0x10);
		}
		
		if(animId == STATE_SOLID_BLOCKER && animFinished) {
			setAnimation(3, 0);
		}
		
		if (animId == 5 && animFinished) {
			player.flags &= ~0xA00000;
			if(player.animId == 83) {
				player.setAnimation(20, 0);
				player.setMode(1, 0xC0);
				player.velY = 0xA00;
			} else {
				player.setAnimation(0x51, 0);
				player.setMode(13, 0);
				player.velY = 0x500;
				player.flags &= ~0x1;
			}
			
			player.posX = posX + 0x1E00;
			setAnimation(2, 0);
		}
	}
	
	private void updateProjectile(Actor attachment) {
		boolean out;
			
		switch(mode) {
			case(MODE_OUTBOUND):
				out = false;
				
				// The actor turns back when it is not moving, at the right limit 0xF000 past the
				// camera offset, or at the left limit.
				if(velX == 0 || (velX > 0 && (posX + bounds[2] + velX + GameView.scrollX) >= 0xF000) 
				|| (velX < 0 && (posX + bounds[0] + velX) <= -GameView.scrollX)) {
					out = true;
				}
				
				if(attachment != null) {
					if(velX > 0) {
						posX = attachment.posX + attachment.bounds[0];
					} else {
						posX = attachment.posX + attachment.bounds[2];
					}	
					out = true;
				}
				
				if(out) {
					velX = -velX;
					flags ^= 0x1;
					mode = MODE_RETURNING;
					flags &= ~0x2000000;
				} else {
					accelerate(0x600, false, true, 0x7F7F7F7F);
				}
				
				// Only this case and MODE_RETURNING reach the homing step below.
				if(attachment != null && attachment.type == 0x1000E) {
					mode = MODE_NORMAL;
					flags |= 0x800000;
					break;
				}
				return;
			case(MODE_RETURNING):
				break;
			case(MODE_SHOT):
				if((velX != 0 || velY != 0) && isVisible(bounds[0] - bounds[2], bounds[1] - bounds[3])) {
					return;
				}
				GameView.removeDynamic(this);
				return;
			case(MODE_ENEMY_SHOT):
				// params[4] counts updates spent stopped. The first one also stops the partner in
				// params[5]. A negative params[5] means there is no partner.
				if(velX == 0) {
					if(params[4] == 0 && params[5] >= 0) {
						GameView.dynamicPool[params[5]].velX = 0;
					}
					
					++params[4];
				}
				
				// After 31 stopped updates, or once off screen, this actor and its partner are
				// both removed.
				if(params[4] > 0x1E || !isVisible(0x1E000, 0x1E000)){
					if(params[5] >= 0) {
						GameView.removeDynamic(GameView.dynamicPool[params[5]]);
					}
					
					GameView.removeDynamic(this);
				}
				return;
			default:
				return;
		}
		
		/* Home in on the player until reached */
		if(stepToward(player.posX, player.posY, velX)) {
			mode = MODE_NORMAL;
			flags |= 0x800000;
			return;
		}
		
		accelerate(0x600, true, true, 0x7F7F7F7F);
	}
	
	private void updateBouncer() {
		switch(animId) {
			case(STATE_LAUNCHER):
				if(animFinished) {
					setAnimation(0, 0);
				}
				break;
			case 6:
				if(activeOwner == this) {
					cameraOverride |= 0x80000001;
					setAnimation(7, 0x80);
				}
				break;
			case 7:
				if(activeOwner == this && isInputMaskSet(0x900, true)) {
					setAnimation(8, 0);
					player.setAnimation(88, 0x80);
				}
				break;
			case 8:
				if(activeOwner == this && !isInputMaskSet(0x900, true)) {
					setAnimation(9, 0x80);
					player.setMode(1, 0);
					player.setAnimation(33, 0xF);
					player.velY = -(params[4] << 8);
					activeOwner = null;
					player.setForward((flags & 0x1) != 0);
					// Clears bits 31 and 0, the two set while state 6 is owned.
					cameraOverride &= 0x7FFFFFFE;
				}
				break;
			case 9:
				if(animFinished) {
					setAnimation(6, 0);
				}
				break;
		}
	}
	
	private void updateEmitter() {
		switch(animId) {
			case(STATE_SWITCH):
			case(STATE_LAUNCHER):
				behaviorFlags |= 0x40000000;
				break;
		}
	}

    private void updateBridge() {
        Actor head;
        switch(animId) {
            case 3: // '\003'
            case 4: // '\004'
                if((head = getLinkedPiece(3)) != null && head.type == 65564 && head.animId == 1 && activeOwner == head && checkCollision(player, false))
                    if(isInputMaskSet(17444, true)) {
                        setAnimation(4, 128);
                        player.setAnimation(90, 0);
                        // Each confirmed key press counts one, and the fifteenth releases both the
                        // head and the player.
                        health++;
                        if(health >= 15) {
                            player.setAnimation(6, 0);
                            setAnimation(7, 0);
                            head.setMode(1, 0);
                            head.velY = 2560;
                            activeOwner = null;
                            player.setMode(1, 0);
                            player.setAnimation(20, 0);
                            clearInputMask(16416);
                            setAnimation(7, 128);
                        }
                    } else {
                        player.setAnimation(6, 0);
                        setAnimation(3, 0);
                        return;
                    }
                break;

            case 5: // '\005'
                if(player.mode == 16) {
                    if(animFinished) {
                        flags |= 0x800000;
                        // Marks this actor for the rebound scan in state 6, which tests and clears
                        // the same value.
                        params[0] = 1466003047;
                    }
                } else {
                    behaviorFlags |= 0x40000000;
                }
                break;

            case 6: // '\006'
                if(player.mode != 16)
                    break;
                    if(activeOwner == this && isInputMaskSet(16416, false)) {
                    behaviorFlags &= -1025;
                    activeOwner = null;
                    player.velX = 2048;
                    player.velY = -2048;
                    params[8] = player.velX;
                    params[9] = player.velY;
                    attacker = this;
                }
                if(isInputMaskSet(8256, true))
                    velX = 2048;
                else if(isInputMaskSet(4112, true))
                    velX = -2048;
                else
                    velX = 0;
                if(activeOwner != this) {
                    // >> 8 drops the 8 fractional bits, so this holds only for velocities 0 to
                    // 255; small negative values shift to -1.
                    if(player.velX >> 8 == 0) {
                        // Restores the remembered horizontal speed, pointing it away from this
                        // actor.
                        player.velX = Math.abs(params[8]);
                        if(player.posX > posX)
                            player.velX = -player.velX;
                    }
                    if(player.velY >> 8 == 0) {
                        // The remembered vertical speed comes back reversed.
                        player.velY = -params[9];
                        if(player.velY < 0 && player.posY > posY) {
                            int found = -1;
                            // Scans the 60 pool slots for live type 65564 actors carrying the
                            // marker set in state 5. Every mark it reaches is cleared, and the
                            // scan stops early on a random hit, otherwise it keeps the last one
                            // found.
                            for(int scan = 0; scan < 60; scan++)
                                if((head = GameView.objectPool[scan]).slot != -1 && head.type == 65564 && head.params[0] == 1466003047) {
                                    head.params[0] = 0;
                                    found = scan;
                                    if(randomInRange(0, 3) == 1)
                                        break;
                                }

                            if(found >= 0) {
                                head = GameView.objectPool[found];
                                Actor other;
                                (other = GameView.createDynamic(65545, 9, head.posX >> 8, head.posY >> 8, 0)).params[4] = 2;
                                other.params[5] = found;
                                head.setAnimation(0, 0);
                            }
                            player.setMode(0, 0);
                            player.dropDown(5120);
                            player.setAnimation(6, 0);
                        }
                    }
                    // In state 13 this keeps the two whole-unit speeds unequal by adding half a
                    // unit to x.
                    if(player.velX >> 8 == player.velY >> 8 && player.animId == 13)
                        player.velX += 128;
                    if(player.velY >> 8 == 0)
                        player.velY = 512;
                    // Remembered for the next tick's rebound in this state.
                    params[8] = player.velX;
                    params[9] = player.velY;
                    break;
                }
                break;

            case 9: // '\t'
                if(stateTimer == 5) {
                    Actor other;
                    (other = GameView.createDynamic(65561, 26, posX >> 8, posY >> 8, 12)).posX = posX <= player.posX ? (posX + bounds[2]) - other.bounds[2] : (posX + bounds[0]) - other.bounds[0];
                    other.velX = 1;
                    other.params[3] = params[0];
                }
                break;

            case 11: // '\013'
                if(animFinished) {
                    GameView.playSound(16);
                    setAnimation(18, 0);
                    int cellId = resolveSegmentParam(4);
                    // Routes the player only when not already on the claimed cell.
                    if(player.pathIndex != cellId) {
                        player.setMode(-2147483631, 0);
                        player.chooseRouteDirection(cellId);
                        player.posX = player.pathX;
                        player.posY = player.pathY;
                        player.setAnimation(91, 0);
                        player.params[7] = -1;
                    }
                }
                break;

            case 16: // '\020'
                // params[10] packs two counts: total pieces in the low 16 bits and pieces already
                // placed in the high 16 bits.
                int total = params[10] & 0xffff;
                // Span between the first and last piece centres, e.g. 4 pieces 16 units wide give
                // 3 * 16 = 48, in the same fixed-point scale as the positions.
                int width = (total - 1) * (bounds[2] - bounds[0]);
                int centreX = params[8];
                int centreY = params[9];
                int delta = params[6] * 10;
                int sign = 1;
                int done = params[10] >> 16;
                int remaining = total - done;
                if(params[7] != 0) {
                    velX += delta;
                } else {
                    velX -= delta;
                    sign = -1;
                }
                velX = wrapAngle(velX);
                // Once the turn rate falls below one step it snaps to rest and the segment is
                // rewritten; delta then becomes 0, so the move below shifts nothing this tick.
                if(Math.abs(velX) < delta) {
                    velX = 0;
                    // The stored segment is split around the centre by the placed share: with
                    // width 48, total 4 and done 1 it runs from centreX - 12 to centreX + 36.
                    storeSegment(pathIndex, pathPos, (centreX - (width * done) / total) + 0, centreY + 0, (centreX + (width * remaining) / total) - 0, centreY + 0, false);
                    setHeight(pathIndex, pathPos, width);
                    delta = 0;
                }
                rotateSegmentEdge(pathIndex, pathPos, delta * sign, centreX, centreY, false);
                chooseRouteDirection(pathIndex);
                posX = pathX;
                posY = pathY;
                spaceLinked(3, bounds[2] - bounds[0]);
                break;

            case 20: // '\024'
                if(animFinished)
                    GameView.removeObject(this);
                if(frame == 2) {
                    if(player.animId == 93)
                        player.setAnimation(13, 14);
                    player.flags |= 0x2000000;
                    // Clears bit 21 and sets bit 25 of the player's flags.
                    player.flags &= 0xffdfffff;
                }
                break;
        }
    }


    private void updateEffect() {
        switch(animId) {
            case 4: // '\004'
                if(animFinished)
                    setAnimation(5, 0);
                break;

            case 8: // '\b'
                if(activeOwner == this && !pushAgainst(player, false)) {
                    // The player's horizontal speed is kept across setAnimation and setMode.
                    int savedVelX = player.velX;
                    player.setAnimation(1, 14);
                    player.setMode(0, 0);
                    player.velX = savedVelX;
                    player.velY = 0;
                    activeOwner = null;
                    attacker.flags |= 0xa00000;
                }
                break;

            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            default:
                break;
        }
    }


    private void updateGuard() {
        switch(animId) {
            case 2: // '\002'
                if(stateTimer == 1) {
                    Actor linked;
                    if((linked = getLinkedPiece(3)) != null)
                        linked.flags |= 0x800000;
                    GameView.playSound(13);
                }
                if(animFinished) {
                    flags |= 0x800000;
                    // speed serves as a once-only flag, so the shot total from randomInRange(5,
                    // 10) is drawn a single time.
                    if(speed == 0) {
                        speed = 1;
                        subMode = randomInRange(5, 10);
                    }
                    if(subMode > 0) {
                        // At most two shots go out per tick. count is subtracted before spawning,
                        // so shots are no longer owed even if creation stops early.
                        int count = 2 <= subMode ? 2 : subMode;
                        subMode -= count;
                        int dir = 1;
                        Actor proj;
                        for(int shot = 0; shot < count && (proj = GameView.createDynamic(65546, 10, 0, 0, 3)) != null; shot++) {
                            proj.posX = posX;
                            proj.posY = posY;
                            // params[0] keeps the launch height, which state 3 uses as the landing
                            // line.
                            proj.params[0] = posY;
                            proj.velX = dir * randomInRange(512, 1024);
                            // Alternate shots go left and right.
                            dir = -dir;
                            proj.velY = -randomInRange(1024, 4096);
                            proj.setForward(proj.velX < 0);
                            proj.actionFlags = 0;
                        }
                        if(subMode == 0)
                            player.setAnimation(94, 128);
                    }
                }
                break;

            case 3: // '\003'
                // Lands exactly on the stored height instead of passing it; until then gravity
                // adds two units per tick (512).
                if(posY + velY >= params[0]) {
                    posY = params[0];
                    setAnimation(4, 2);
                    velX = sign(velX) * randomInRange(512, 4096);
                } else {
                    velY += 512;
                }
                break;

            case 6: // '\006'
                if(stateTimer == 1)
                    GameView.playSound(13);
                if(animFinished) {
                    Actor linked;
                    if((linked = getLinkedPiece(3)) != null && linked.type == 65550)
                        linked.setAnimation(2, 0);
                    GameView.removeObject(this);
                }
                break;

            case 4: // '\004'
            case 5: // '\005'
            default:
                break;
        }
    }


    private void updateLift() {
        switch(animId) {
            case 3: // '\003'
                if(params[5] == 1)
                    behaviorFlags &= -33;
                if(pathIndex >= 0) {
                    if(activeOwner == this) {
                        // The player's vertical speed is set to 512 only for the push test and
                        // restored afterwards, so the test sees a downward speed.
                        int savedVelY = player.velY;
                        player.velY = 512;
                        boolean pushed = activeOwner.pushAgainst(player, true);
                        player.velY = savedVelY;
                        if(!pushed) {
                            activeOwner = null;
                            player.setMode(1, 0);
                            break;
                        }
                    }
                    Actor linked = getLinkedPiece(3);
                    Actor other = this;
                    if(linked != null) {
                        // Ensures other is the upper piece (smaller posY) and linked is the lower
                        // one.
                        if(linked.posY > posY) {
                            other = linked;
                            linked = this;
                        }
                        // Catches the player when the gap between the two pieces is shorter than
                        // the player's height.
                        if(player.mode == 4 && activeOwner == other && (other.posY + other.bounds[1]) - (linked.posY + linked.bounds[3]) < player.bounds[3] - player.bounds[1])
                            player.changeState(other, 2, 0, 0);
                    }
                }
                break;

            case 4: // '\004'
                loadSpawnPosition();
                // scratch[0] and scratch[1] are compared after << 8, so they hold whole-unit
                // coordinates.
                if(velX == 0 && velY == 0 && posY >= scratch[1] << 8) {
                    // Launches only on the first tick or after a wait longer than params[6] ticks.
                    // params[4] and params[5] are whole-unit speeds.
                    if(stateTimer == 0 || stateTimer > params[6]) {
                        velX = params[4] << 8;
                        velY = -params[5] << 8;
                        // Flag bit 0 mirrors the launch horizontally.
                        if((flags & 1) != 0)
                            velX = -velX;
                    }
                } else {
                    velY += 512;
                    if(posY >= scratch[1] << 8) {
                        velX = 0;
                        velY = 0;
                        // Landing snaps back to the stored position and restarts the wait.
                        stateTimer = 1;
                        posX = scratch[0] << 8;
                        posY = scratch[1] << 8;
                    }
                }
                break;

            case 12: // '\f'
            case 14: // '\016'
                if(animFinished)
                    setAnimation(animId != 12 ? 13 : 11, 0);
                break;

            case 15: // '\017'
                if(stateTimer >= params[4])
                    setAnimation(16, 0);
                break;

            case 16: // '\020'
                if(animFinished)
                    if((flags & 0x1000000) == 0)
                        setAnimation(17, 0);
                    else
                        setAnimation(15, 0);
                break;

            case 17: // '\021'
                if(stateTimer >= params[6])
                    setAnimation(16, 64);
                break;

            case 19: // '\023'
                if(player.mode != 20) {
                    // The mode is read before changeState, so the test sees the mode from before
                    // the call.
                    int playerMode = player.mode;
                    player.changeState(this, 2, 0, 0);
                    if(playerMode == 0 || playerMode == 1 || playerMode == 4 || playerMode == 19) {
                        player.setMode(1, 0);
                        player.setAnimation(100, 0);
                        player.velY = -5632;
                        // Places the player one unit above this actor's top.
                        player.posY = (posY + bounds[1]) - 256;
                    } else if(player.posY > (posY + bounds[1]) - 256) {
                        player.posY = (posY + bounds[1]) - 256;
                    }
                }
                break;
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: // '\013'
            case 13:
            case 18:
            default:
                break;
        }
    }







    // Maps a behaviour index to an animation state for this actor type.
    private int lookupState(int index) {
        byte row = -1;
        if(type == 65542)
            row = 0;
        else if(type == 65571)
            row = 2;
        if(row == -1)
            System.out.println("Assert failure at file ..\\source\\MotorolaV8\\..\\cObject\\rabbitai.h line 248 Expression: position != -1");
        // Each type reads an 11-entry row of transitionTable: type 65542 uses row 0 and type 65571
        // uses row 2. The mask returns -1 entries as 255.
        return transitionTable[11 * row + index] & 0xff;
    }


    private void updatePatroller() {
        // Triggers when touching the player. It also triggers when the player's bottom lies within
        // this actor's vertical span and the player is within 20 units (5120) horizontally of its
        // near edge.
        if(health > 0 && mode != 7 && (checkCollision(player, true) || player.posY + player.bounds[3] < posY && player.posY + player.bounds[3] > posY + bounds[1] && (posX > player.posX && posX < player.posX + player.bounds[2] + 5120 || posX < player.posX && posX > (player.posX + player.bounds[0]) - 5120)))
            if(player.animId == 15 || player.animId == 89) {
                GameView.createDynamic(65563, 28, posX >> 8, posY + bounds[1] >> 8, 2);
                mode = 7;
                // health drops to 0 so this check cannot fire again.
                health = 0;
                setForward(posX > player.posX);
                setAnimation(lookupState(3), 0);
            } else if(player.animId == 75)
                player.changeState(this, 2, 0, 0);
        switch(mode) {
            case 0: // '\0'
                if((actionFlags & 0x800) != 0) {
                    GameView.addObject(this);
                    actionFlags &= 0xfffff7ff;
                }
                if((actionFlags & 0x100) != 0 && isLevelWithPlayer() && !isFacing(player) && horizontalDistanceToPlayer() < 25 && animId == lookupState(0)) {
                    toggleFacing();
                    setAnimation(lookupState(1), 0);
                    mode = 1;
                    break;
                }
                if((actionFlags & 0x400) != 0 && animId == lookupState(2)) {
                    if(posX + bounds[0] < params[3] && velX < 0 || posX + bounds[2] > params[4] && velX > 0) {
                        // When params[3] equals params[4], the turn at a range edge is skipped.
                        if(params[3] != params[4]) {
                            toggleFacing();
                            setVelocity(512, true);
                            break;
                        }
                    }
                    if(velX == 0 && speed == 0) {
                        if(pathIndex < 0)
                            toggleFacing();
                        setVelocity(512, true);
                    }
                    if(pathIndex >= 0 && velX != 0)
                        setForward(velX < 0);
                    if((powerUp & 2) != 0)
                        behaviorFlags &= -385;
                    if(checkCollision(player, true) && player.mode != 10 && player.mode != 12) {
                        if(player.animId == 97 && player.isFacing(this)) {
                            // Pulls this actor flush against the player's leading edge in one
                            // update.
                            velX = (player.posX + ((player.flags & 1) == 0 ? player.bounds[2] : player.bounds[0])) - posX;
                            resolveCollisions();
                            // If the actor is still overlapping after the update, the player is
                            // moved to sit flush instead.
                            if((player.flags & 1) == 0 && posX < player.posX + player.bounds[2] || (player.flags & 1) != 0 && posX > player.posX + player.bounds[0])
                                player.posX = -((player.flags & 1) == 0 ? player.bounds[2] : player.bounds[0]) + posX;
                            player.setAnimation(98, 0);
                            setAnimation(9, 0);
                            mode = 18;
                            player.setForward((player.flags & 1) == 0);
                            attacker = this;
                        } else {
                            player.changeState(this, 2, 0, 0);
                        }
                    }
                }
                if((actionFlags & 0x200) != 0 && isVisible(0, 0) && isPathClear(170) && animId == lookupState(0)) {
                    setAnimation(lookupState(1), 0);
                    mode = 1;
                    break;
                }
                break;

            case 1: // '\001'
                if(animFinished) {
                    mode = 2;
                    if(params[5] == 2)
                        setAnimation(2, 0);
                    else
                        System.out.println("Assert failure at file ..\\source\\MotorolaV8\\..\\cObject\\rabbitaicommon.h line 479 Expression: false");
                    if(!isFacing(player))
                        toggleFacing();
                }
                break;

            case 2: // '\002'
                if(horizontalDistanceToPlayer() > 170 && params[7] == 0) {
                    mode = 0;
                    setAnimation(3, 1);
                } else if(!isFacing(player) && horizontalDistanceToPlayer() < 58 && params[5] != 3) {
                    toggleFacing();
                }
                if(animId == 3) {
                    if(stateTimer == 25)
                        setAnimation(2, 0);
                    break;
                }
                if(animId != 2)
                    break;
                if(stateTimer == 6) {
                    if(params[9] == 1) {
                        Actor other;
                        other = GameView.createDynamic(65561, 26, posX + ((flags & 1) == 0 ? bounds[2] : bounds[0]) >> 8, (posY - 6400) >> 8, 5);
                        int deltaX = player.posX - other.posX;
                        // deltaY aims at the player's vertical middle.
                        int deltaY = (player.posY + (player.bounds[1] + player.bounds[3]) / 2) - other.posY;
                        boolean swap = false;
                        // Axes are swapped so the larger offset gets the fixed speed 1280 and the
                        // other is scaled to keep the direction. For example, deltaX 3000 and
                        // deltaY 1500 give velX 1280 and velY 640.
                        if(Math.abs(deltaX) < Math.abs(deltaY)) {
                            int oldDeltaX = deltaX;
                            deltaX = deltaY;
                            deltaY = oldDeltaX;
                            swap = true;
                        }
                        int step = deltaX <= 0 ? -1280 : 1280;
                        // deltaX now holds the larger magnitude, so it is zero only when both
                        // offsets are zero.
                        if(deltaX != 0) {
                            if(swap) {
                                other.velY = step;
                                // Integer division truncates toward zero.
                                other.velX = (deltaY * step) / deltaX;
                            } else {
                                other.velX = step;
                                other.velY = (deltaY * step) / deltaX;
                            }
                        } else {
                            other.velX = 0;
                            other.velY = player.posY - other.posY <= 0 ? -1280 : 1280;
                        }
                        other.params[6] = other.velX + other.velY;
                    } else if(params[5] == 3) {
                        Actor proj;
                        proj = GameView.createDynamic(65540, 4, posX + ((flags & 1) == 0 ? bounds[2] : bounds[0]) >> 8, (posY - 4096) >> 8, 7);
                        proj.depth = 100;
                        proj.setForward((flags & 1) != 0);
                        proj.setVelocity(1536, true);
                        proj.mode = 4;
                        proj.params[5] = -1;
                        // params[8] counts down and a linked spark is added only while it stays
                        // above -3. Both objects then store each other's slot in params[5].
                        if(params[8] > -3) {
                            params[8]--;
                            Actor spark = GameView.createDynamic(65543, 7, 0, 0, 0);
                            spark.posX = proj.posX + (proj.bounds[0] + proj.bounds[2]) / 2;
                            spark.posY = proj.posY + proj.bounds[1];
                            spark.velX = proj.velX;
                            proj.params[5] = spark.slot;
                            spark.params[5] = proj.slot;
                        }
                        break;
                    } else {
                        Actor proj;
                        (proj = GameView.createDynamic(65561, 26, posX + ((flags & 1) == 0 ? bounds[2] : bounds[0]) >> 8, (posY - 6400) >> 8, 0)).setForward((flags & 1) != 0);
                        proj.setVelocity(1280, true);
                    }
                } else if(animFinished) {
                    setAnimation(3, 0);
                }
                break;

            case 4: // '\004'
                if(velY == 0) {
                    mode = 7;
                    setAnimation(8, 0);
                } else {
                    velY += 512;
                }
                break;

            case 7: // '\007'
                if(animId == lookupState(3)) {
                    if(stateTimer == 1)
                        GameView.playSound(15);
                    flags |= 0x400000;
                    // Clears bits 5 to 8; the next mask clears bit 17.
                    flags &= 0xfffffe1f;
                    flags &= 0xfffdffff;
                    if(animFinished && velY == 0 || !isVisible(0, 0)) {
                        mode = 9;
                    } else {
                        if(frame == 1)
                            setVelocity(3584, false);
                        else if(frame > 1 && velY == 0)
                            velX = 0;
                        // Friction of one fifth per tick, e.g. 3584 becomes 2867.
                        velX = velX * 4 / 5;
                        velY += 512;
                    }
                } else {
                    if((actionFlags & 0x2000) != 0) {
                        if(animFinished && player.mode != 10 && health > 0) {
                            if(type == 65542)
                                if(params[5] == 0) {
                                    mode = 0;
                                    setAnimation(lookupState(2), 0);
                                } else {
                                    mode = 2;
                                    setAnimation(lookupState(0), 0);
                                }
                            else
                            if(type == 65571) {
                                mode = 0;
                                setAnimation(lookupState(2), 0);
                            }
                        } else if(player.animId == 73) {
                            setAnimation(lookupState(9), 0);
                        } else if(player.animId == 74) {
                            setAnimation(lookupState(10), 0);
                            flags |= 0x400000;
                            flags &= 0xfffdffff;
                            health = 0;
                        }
                        if(animId == lookupState(10)) {
                            if(stateTimer == 1)
                                GameView.playSound(15);
                            if(animFinished && velY == 0 || !isVisible(0, 0)) {
                                mode = 9;
                            } else {
                                if(frame == 3)
                                    setVelocity(3584, false);
                                else if(frame > 13 && velY == 0)
                                    velX = 0;
                                if(frame >= 13)
                                    velY += 512;
                            }
                        }
                        break;
                    }
                    if(animId == lookupState(4)) {
                        flags |= 0x400000;
                        if(health <= 0) {
                            setAnimation(lookupState(3), 0);
                        } else if(animFinished && player.mode != 10) {
                            mode = 2;
                            setAnimation(lookupState(0), 0);
                        }
                    }
                }
                break;

            case 5: // '\005'
            case 16: // '\020'
            case 17: // '\021'
            default:
                break;

            case 8: // '\b'
                if(animId == lookupState(5)) {
                    if(animFinished)
                        setAnimation(lookupState(6), 0);
                } else if(animId == lookupState(6) && stateTimer > 20)
                    if(params[5] == 0) {
                        mode = 0;
                        setAnimation(lookupState(2), 0);
                    } else {
                        mode = 2;
                        setAnimation(lookupState(0), 0);
                    }
                break;

            case 9: // '\t'
                {
                    flags |= 0xa00000;
                    Actor explosion = GameView.createDynamic(65545, 9, posX >> 8, posY >> 8, 0);
                    int slot = 6;
                    if(type == 65571)
                        slot = 5;
                    Actor piece;
                    // Type 65571 reads its linked piece from slot 5, other types from slot 6.
                    if(slot > 0 && (piece = getLinkedPiece(slot)) != null && piece.type == 65545)
                        explosion.params[3] = params[slot];
                    // params[7] is 5 only when difficulty is not 2 and either player.health is 1, or
                    // player.health is 2 and the roll is below 51. Otherwise it is 1.
                    explosion.params[7] = GameView.difficulty == 2 || player.health != 1 && (player.health != 2 || randomInRange(1, 100) >= 51) ? 1 : 5;
                    GameView.removeObject(this);
                    break;
                }

            case 18: // '\022'
                if(stateTimer > 12) {
                    if(animId == 9) {
                        mode = 0;
                        setAnimation(lookupState(2), 0);
                        attacker = null;
                    } else {
                        // After the timer passes 12, the state steps down by one each tick until
                        // state 9 is reached.
                        setAnimation(--animId, 0);
                    }
                }
                break;

            case 19: // '\023'
                // Rises two units per tick until it is at least 80 units above the ground, then holds.
                if(heightAboveGround() < 80) {
                    velY -= 512;
                } else {
                    velY = 0;
                    mode = 20;
                }
                break;

            case 20: // '\024'
                break;

            case 21: // '\025'
                for(Actor piece = getLinkedPiece(5); piece != null && piece.type == 65565; piece = piece.getLinkedPiece(7))
                    if((piece.flags & 0x800000) != 0) {
                        // Clears both bits of 0xa00000, bits 21 and 23.
                        piece.flags &= 0xff5fffff;
                        if(piece.animId == 1) {
                            // Offsets are fixed point: 35840 is 140 units above the player, 15360
                            // is 60 up and 10240 is 40 to either side.
                            piece.posY = player.posY - 35840;
                            piece.posX = player.posX;
                            // objectPositions holds two shorts per slot, in whole units: x at the
                            // even index and y at the odd one.
                            GameView.objectPositions[piece.slot * 2 + 1] = (short)(piece.posY >> 8);
                            GameView.objectPositions[piece.slot * 2] = (short)(piece.posX >> 8);
                        } else if(piece.animId == 0) {
                            piece.posY = player.posY - 15360;
                            piece.posX = player.posX - 10240;
                            GameView.objectPositions[piece.slot * 2 + 1] = (short)(piece.posY >> 8);
                            GameView.objectPositions[piece.slot * 2] = (short)(piece.posX >> 8);
                        } else if(piece.animId == 2) {
                            piece.posY = player.posY - 15360;
                            piece.posX = player.posX + 10240;
                            GameView.objectPositions[piece.slot * 2 + 1] = (short)(piece.posY >> 8);
                            GameView.objectPositions[piece.slot * 2] = (short)(piece.posX >> 8);
                        }
                    } else {
                        // Pieces that are not flagged lose 20 from params[5] each tick.
                        piece.params[5] -= 20;
                    }
                break;

            case 22: // '\026'
                if(velX == 0 || randomInRange(1, 100) > 95) {
                    toggleFacing();
                    setVelocity(768, true);
                }
                if(velY == 0)
                    if(heightAboveGround() < 70)
                        velY = -512;
                    else if(heightAboveGround() > 100 || randomInRange(1, 100) > 50)
                        velY = 512;
                    else
                        velY = -512;
                // Stops vertical drift every 20 ticks or by chance.
                if(stateTimer % 20 == 0 || randomInRange(1, 100) > 96)
                    velY = 0;
                Actor piece;
                if((piece = getLinkedPiece(5)) != null) {
                    piece.posX = posX;
                    // The linked piece rides with its top on this actor's bottom.
                    piece.posY = (posY + bounds[3]) - piece.bounds[1];
                }
                break;
        }
    }

    private void updateCrusher() {
        // needsRedraw is set only when this actor's health differs from the boss bar in
        // GameView.healthBarValue, so an unchanged value is not flagged again.
        if (animId != 11) {
            if (GameView.healthBarValue != health) {
                needsRedraw = true;
            }
            GameView.healthBarValue = health;
        }
        switch (mode) {
            case 0:
                if (animId == 11) {
                    actionFlags = 0;
                    if (!isVisible(5120, 0)) {
                        GameView.removeDynamic(this);
                    }
                } else if (animId == 6) {
                    if (animFinished) {
                        setAnimation(1, 0);
                    }
                } else if (animId == 1) {
                    if (subMode == 0 && (isPathClear(120) || checkCollision(Actor.player, true))) {
                        subMode = 1;
                        GameView.healthBarMax = 9;
                    } else if (subMode == 1 && stateTimer > 10) {
                        if (!isFacing(Actor.player)) {
                            toggleFacing();
                        }
                        mode = 7;
                        setAnimation(0, 0);
                    }
                } else if (animId == 7) {
                    if (stateTimer > 15) {
                        setAnimation(1, 0);
                    }
                }
                break;
            case 6:
                GameView.healthBarMax = 0;
                needsRedraw = true;
                flags |= 0xa00000;
                // createDynamic takes whole pixels, hence the >> 8 on each coordinate.
                Actor spawned = GameView.createDynamic(0x10009, 9, posX >> 8, posY >> 8, 0);
                Actor linked = getLinkedPiece(4);
                if (linked != null && linked.type == 0x10009) {
                    spawned.params[3] = params[4];
                }
                // Kind 5 needs difficulty other than 2 and a player health of 1, or a health of 2 plus a
                // random roll below 51; otherwise kind 1.
                spawned.params[7] = GameView.difficulty != 2 && (Actor.player.health == 1 || (Actor.player.health == 2 && randomInRange(1, 100) < 51)) ? 5 : 1;
                GameView.removeObject(this);
                break;
            case 3:
                if (animId == 5) {
                    // Gravity adds 512 (2 px) to velY on each update while in this state.
                    velY += 512;
                    if (animFinished) {
                        setAnimation(8, 6);
                        subMode = 1;
                    } else if (Math.abs(posX - Actor.player.posX) < (bounds[0] + bounds[2] + Actor.player.bounds[0] + Actor.player.bounds[2]) / 2) {
                        setAnimation(8, 0);
                        subMode = 2;
                    }
                } else if (animId == 8) {
                    if (subMode == 2) {
                        if (stateTimer > 10) {
                            setAnimation(4, 0);
                        }
                    } else if (Math.abs(posX - Actor.player.posX) < 5120) {
                        stateTimer = 0;
                        velY = 0;
                        velX = 0;
                        subMode = 2;
                    } else if (velY != 0 || (hitTiles[2][0] & 0x10) == 0) {
                        velY += 512;
                    } else {
                        setAnimation(4, 0);
                    }
                } else if (animId == 4) {
                    if (checkCollision(Actor.player, true)) {
                        Actor.player.changeState(this, 2, 0, 0);
                        subMode = 4;
                    }
                    if (velY == 0 && (hitTiles[2][0] & 0x10) != 0) {
                        GameView.setShake(8);
                        // On landing the object moves down by bounds[3].
                        posY += bounds[3];
                        if (params[3] == 2) {
                            setAnimation(9, 0);
                        } else {
                            setMode(4, subMode);
                            setAnimation(1, 1);
                        }
                    }
                    velY += 512;
                } else if (animId == 9) {
                    if (animFinished) {
                        Actor left = GameView.createDynamic(0x10013, 19, (posX + bounds[0]) >> 8, posY >> 8, 11);
                        Actor right = GameView.createDynamic(0x10013, 19, (posX + bounds[2]) >> 8, posY >> 8, 11);
                        // Only the left piece gets bit 0 of flags, so the two pieces leave in
                        // opposite directions.
                        left.flags |= 1;
                        // -385 is ~0x180, clearing the bits that modes 3 and 4 set in behaviorFlags.
                        left.behaviorFlags &= -385;
                        left.setVelocity(5120 / 4, true);
                        right.behaviorFlags &= -385;
                        right.setVelocity(5120 / 4, true);
                        setMode(4, subMode);
                        setAnimation(1, 1);
                    }
                }
                break;
            case 4:
                if (params[3] == 1 || params[3] == 2) {
                    if (subMode == 4) {
                        setAnimation(1, 0);
                    } else {
                        setAnimation(7, 0);
                    }
                    setMode(0, 1);
                }
                behaviorFlags |= 0x180;
                break;
            case 5:
                if (params[3] == 1 || params[3] == 2) {
                    flags |= 0x400000;
                    if (animId == 10) {
                        flags |= 0x400000;
                        if (stateTimer == 1) {
                            GameView.playSound(0xf);
                        }
                        if (animFinished) {
                            mode = 6;
                        } else if (frame < 4) {
                            setVelocity(2560, false);
                        } else {
                            velX = 0;
                        }
                    } else if (animId == 15) {
                        if (stateTimer == 1) {
                            GameView.playSound(0xf);
                        }
                        if (animFinished) {
                            mode = 6;
                        }
                    } else if (Actor.player.mode == 10 || health <= 0) {
                        if (Actor.player.animId == 0x56) {
                            setAnimation(0xd, 0);
                        } else if (Actor.player.animId == 0x57) {
                            setAnimation(0xe, 0);
                        }
                    } else {
                        if (!isFacing(Actor.player)) {
                            toggleFacing();
                        }
                        mode = 7;
                        setAnimation(0, 0);
                        setVelocity(2048, true);
                    }
                    if (animId == 14) {
                        if (frame < 7) {
                            if ((Actor.player.flags & 1) != 0) {
                                // While frame is below 7, the player and this actor are pushed
                                // together at 3 px per update, in the direction given by bit 0 of
                                // the player's flags.
                                Actor.player.velX = -768;
                                velX = -768;
                            } else {
                                Actor.player.velX = 768;
                                velX = 768;
                            }
                        }
                        if (stateTimer > 4 && health <= 0) {
                            setAnimation(0xf, 0);
                        }
                    }
                }
                break;
            case 7:
                if (animId == 0) {
                    // Within 80 px (20480) it jumps at the player, and higher (-7680) when within
                    // 45 px (11520).
                    if (Math.abs(posX - Actor.player.posX) < 20480) {
                        mode = 3;
                        if (!isFacing(Actor.player)) {
                            toggleFacing();
                        }
                        setAnimation(5, 0);
                        setVelocity(2560, true);
                        if (Math.abs(posX - Actor.player.posX) < 11520) {
                            velY = -7680;
                        } else {
                            velY = -5120;
                        }
                    } else if (velX == 0) {
                        setVelocity(2048, true);
                    }
                }
                break;
        }
    }

    private void updateCollectible() {
        switch (animId) {
            case 0:
                if (animId == 0 && animFinished) {
                    setAnimation(0xd, 0);
                    setVelocity(1280, true);
                }
                break;
            case 12:
                Actor linked = getLinkedPiece(3);
                if (linked != null) {
                    // Keeps a 38 px (9728) gap on whichever side of the linked piece this object
                    // is already on.
                    posX = linked.posX + (posX > linked.posX ? 9728 : -9728);
                    posY -= 768 - linked.params[9];
                    // After 30 updates the linked piece's timer is forced to 4, unless that piece
                    // is in mode 1.
                    if (stateTimer > 30 && linked.mode != 1) {
                        linked.stateTimer = 4;
                    }
                }
                break;
            case 14:
                if (animFinished) {
                    Actor spawned = GameView.createDynamic(0x10019, 26, posX >> 8, posY >> 8, 16);
                    spawned.depth = 101;
                    spawned.velY = -3072;
                    spawned.params[3] = params[3];
                    setAnimation(0xf, 0);
                }
                break;
            case 15:
                if (stateTimer > 18) {
                    setAnimation(0xe, 0);
                }
                break;
            case 16:
                Actor link = getLinkedPiece(3);
                // Removed once its bounds[1] edge is above the link's, or once it stops moving
                // vertically.
                if (link != null && (posY + bounds[1] < link.posY + link.bounds[1] || velY == 0)) {
                    GameView.removeDynamic(this);
                }
                break;
            case 18:
                // A params[4] of 0 or less turns off the timed trigger; otherwise it fires once
                // timer reaches params[4].
                if (params[4] <= 0 || stateTimer < params[4]) {
                    return;
                }
                setAnimation(0x13, 0);
                if (params[3] > 0) {
                    // The loop advances before its body, so this actor is not visited twice; the
                    // chain through link 3 has to end in null for the loop to stop.
                    for (Actor piece = this; (piece = piece.getLinkedPiece(3)) != null; ) {
                        piece.setAnimation(0x13, 0);
                    }
                }
                return;
            case 19:
                if (animFinished) {
                    setAnimation(0x12, 0);
                }
                return;
            case 20:
                if (velY == 0) {
                    setAnimation(0x15, 0);
                    GameView.playSound(0xd);
                    return;
                }
                velY += 512;
                break;
            case 21:
                behaviorFlags |= 0x4000_0000;
                return;
        }
        // Cases that return above skip this removal test. params[6], when nonzero, holds the
        // expected velX + velY sum, and any other sum removes the object.
        if (!isVisible(61440, 71680) || (velX == 0 && velY == 0 && (animId == 0 || animId == 13)) || (params[6] != 0 && params[6] != velX + velY) || (animId == 12 && stateTimer > 30)) {
            GameView.removeDynamic(this);
        }
    }

    private void updateSwimmer() {
        switch (mode) {
            case 0:
                switch (animId) {
                    case 0:
                        if (velX == 0) {
                            if (!isFacing(Actor.player)) {
                                toggleFacing();
                            }
                            // params[3] and params[4] bound the patrol range; the facing bit is
                            // set or cleared to turn the actor back inside before it moves.
                            if (posX < params[3]) {
                                flags = flags & (0xffffffff ^ 1);
                            } else if (posX > params[4]) {
                                flags |= 1;
                            }
                            setVelocity(1536, true);
                        }
                        // params[9] is the anchor height. Within 120 px (30720) above it the
                        // object rises; from 120 to 160 px it picks up or down at random; beyond
                        // 160 px it always descends.
                        if (params[9] - posY > 30720) {
                            if (params[9] - posY <= 40960 && randomInRange(1, 100) >= 51) {
                                velY = -512;
                            } else {
                                velY = 512;
                            }
                        } else {
                            velY = -512;
                        }
                        // The patrol ends after 20 updates, by a small random chance, or when the
                        // actor is outside the range and still moving outward.
                        if (stateTimer > 20 || randomInRange(1, 100) > 96 || (posX < params[3] && velX < 0) || (posX > params[4] && velX > 0)) {
                            setAnimation(1, 0);
                        }
                        break;
                    case 1:
                        if (animFinished) {
                            setAnimation(0, 0);
                            Actor spawned = GameView.createDynamic(0x10019, 26, posX >> 8, (posY + bounds[3]) >> 8, 20);
                            spawned.velY = 512;
                        }
                        break;
                    case 2:
                        if (animFinished) {
                            setAnimation(0, 0);
                        }
                        break;
                }
                break;
            case 1:
                if (animId == 2 && animFinished) {
                    setAnimation(0, 14);
                }
                if (subMode == 0) {
                    if ((params[7] & 0xff) == 0) {
                        if (!isFacing(Actor.player)) {
                            toggleFacing();
                        }
                        setAnimation(0, 0);
                        setVelocity(1536, true);
                        stateTimer = 1;
                        subMode = 1;
                        // A received 0x8000 bit turns into 0x4000 when this piece starts its own
                        // pass.
                        if ((actionFlags & 0x8000) != 0) {
                            actionFlags &= ~0x8000;
                            actionFlags |= 0x4000;
                        }
                    } else {
                        params[7]--;
                    }
                } else if (subMode == 1) {
                    if (animId == 1) {
                        if (animFinished) {
                            setAnimation(0, 14);
                            Actor spawned = GameView.createDynamic(0x10019, 26, posX >> 8, (posY + bounds[3]) >> 8, 20);
                            spawned.velY = 512;
                        }
                    } else if (stateTimer % 15 == 0 && (actionFlags & 0x4000) != 0) {
                        setAnimation(1, 14);
                    }
                    // Stops once the box has passed 10 px (0xa00) beyond either side of the camera
                    // span while still moving outward.
                    if ((bounds[0] + posX > 61440 - GameView.scrollX + 0xa00 && velX > 0)
                            || (bounds[2] + posX < -GameView.scrollX - 0xa00 && velX < 0)) {
                        velX = 0;
                        subMode = 0;
                        // The low byte of params[7] is a countdown and the upper bits hold its
                        // reload value; this runs only after the low byte reached 0, so 0x0300
                        // becomes 0x0303 and waits three updates before the next pass.
                        params[7] += params[7] >> 8;
                        if ((actionFlags & 0x4000) != 0) {
                            // The 0x4000 bit is passed to the piece linked as 5 or 6, picking 6
                            // when 5 is absent or randomInRange returns above 50; it is cleared
                            // here only after a receiver was found, so the bit never gets lost.
                            Actor link = getLinkedPiece(5);
                            if (link == null || randomInRange(1, 100) > 50) {
                                link = getLinkedPiece(6);
                            }
                            if (link != null) {
                                link.actionFlags |= 0x8000;
                                actionFlags &= ~0x4000;
                            }
                        }
                    } else if (stateTimer == 7) {
                        Actor link = getLinkedPiece(5);
                        if (link != null) {
                            // Clearing the low byte of the piece linked as 5 ends its countdown,
                            // so it starts its own pass on its next update.
                            link.params[7] &= ~0xff;
                        }
                    }
                }
                break;
            case 2:
                if (!isVisible(0, 0)) {
                    int kind = GameView.difficulty != 2 && (Actor.player.health == 1 || (Actor.player.health == 2 && randomInRange(1, 100) < 51)) ? 4 : 0;
                    GameView.createDynamic(0x10007, 7, posX >> 8, (posY >> 8) - 10, kind);
                    GameView.removeObject(this);
                }
                break;
        }
    }

    private void updateFlyer() {
        if (params[4] == 2 && animFinished) {
            // -8388609 is ~0x800000.
            GameView.objectPool[params[5]].flags &= -8388609;
            GameView.removeObject(this);
            return;
        }
        if (params[4] == 1) {
            if ((flags & 0x800000) != 0) {
                return;
            }
            if (animFinished) {
                Actor linked = getLinkedPiece(3);
                if (linked != null) {
                    if (params[8] == 0) {
                        linked.flags = linked.flags & (0xffffffff ^ 0xa00000);
                    } else {
                        linked.flags |= 0xa00000;
                    }
                }
                flags |= 0xa00000;
                if (params[9] == 0) {
                    GameView.removeObject(this);
                    return;
                }
            }
        } else if (animFinished) {
            Actor linked = getLinkedPiece(3);
            if (linked != null) {
                switch (linked.type) {
                    default:
                        break;
                    case 0x10009:
                        // The mask clears 0x800000 and 0x200000, the same bits that 0xa00000 sets.
                        linked.flags = linked.flags & 0xff5fffff;
                        linked.setAnimation(0, 1);
                        break;
                }
            }
            if (params[7] != 0) {
                // The spawned kind is one less than the current params[7], and spawning stops once
                // it reaches 0.
                GameView.createDynamic(0x10007, 7, posX >> 8, (posY >> 8) - 10, --params[7]);
            }
            GameView.removeDynamic(this);
        }
    }

    private void updateCommander() {
        switch (animId) {
            case 1:
                behaviorFlags |= 0x20;
                if (Actor.player.mode != 13) {
                    // -33 is ~0x20, so the bit set just above survives only while the player is in
                    // mode 13.
                    behaviorFlags &= -33;
                }
                Actor linked = getLinkedPiece(3);
                Actor linked2 = getLinkedPiece(4);
                if (activeOwner == this) {
                    // The mask clears bit 2, which the hit-box trigger sets, and also the sign
                    // bit.
                    cameraOverride &= 0x7fff_fffb;
                    if (mode == 0) {
                        Actor.player.setMode(13, 0);
                        Actor.player.setForward(false);
                        Actor.player.velX = 512;
                        if (linked != null) {
                            linked.velX = Actor.player.velX;
                            // The linked piece is placed 32 px (8192) behind the player's
                            // bounds[0] edge and matches its speed.
                            linked.posX = Actor.player.posX + Actor.player.bounds[0] - 8192;
                            linked.posY = Actor.player.posY;
                            linked.flags &= 0xff7fffff;
                        }
                        mode = 1;
                    } else if (!isInputMaskSet(16416, false)) {
                        // Without the input bits the player slows by 128 per update down to 128;
                        // with them the floor is 512 and 240 (16 * 15) is added.
                        Actor.player.velX -= 128;
                        if (Actor.player.velX < 128) {
                            Actor.player.velX = 128;
                        }
                        if (linked != null && linked.checkCollision(Actor.player, false)) {
                            Actor.player.health = 0;
                        }
                    } else {
                        if (Actor.player.velX < 512) {
                            Actor.player.velX = 512;
                        }
                        Actor.player.velX += 16 * 15;
                    }
                    if (linked2 != null) {
                        linked2.posX = Actor.player.posX;
                        linked2.posY = Actor.player.posY;
                        linked2.flags &= 0xff7fffff;
                    }
                } else {
                    if (linked != null) {
                        linked.velX = 0;
                        linked.flags |= 0x800000;
                    }
                    if (linked2 != null) {
                        linked2.flags |= 0x800000;
                    }
                }
                break;
        }
    }

    private void updateDoor() {
        switch (animId) {
            case 2:
                actionFlags &= -42;
                if (mode == 2 && velY == 0) {
                    setMode(0, 0);
                }
                if (mode == 0) {
                    int speed = Math.abs(getVelocity());
                    int playerSpeed = Math.abs(Actor.player.getVelocity());
                    // The subtraction happens before the shift, so this is the pixel distance to
                    // the player.
                    if (subMode == 1 && approxHypot(posX - Actor.player.posX >> 8, posY - Actor.player.posY >> 8) < 60) {
                        // 225/256 is about 0.88, so a player speed of 2048 gives 1800; this is
                        // also the floor applied below.
                        speed = playerSpeed * 225 / 256;
                        subMode = 0;
                    }
                    if (Actor.player.mode != 0 && !Actor.player.isOnTrack()) {
                        subMode = 0;
                        speed = playerSpeed;
                    }
                    if (speed < playerSpeed * 225 / 256) {
                        speed = playerSpeed * 225 / 256;
                    }
                    // Each update adds 128 on top of the current speed, capped at 288/256 of the
                    // player's speed (2048 gives 2304); with a stopped player there is no cap.
                    int chased = speed + 128;
                    if (playerSpeed != 0 && chased > playerSpeed * 288 / 256) {
                        chased = playerSpeed * 288 / 256;
                    }
                    // Beyond 120 px (0x78) the chaser jumps to 320/256 of the player's speed (2048
                    // gives 2560) and flags itself with subMode 1 so it drops back once within
                    // 60 px.
                    if (approxHypot(posX - Actor.player.posX >> 8, posY - Actor.player.posY >> 8) > 0x78) {
                        chased = playerSpeed * 320 / 256;
                        subMode = 1;
                    }
                    // Never slower than 1536 (6 px per update), even when the player is stopped.
                    if (chased < 1536) {
                        chased = 1536;
                    }
                    setVelocity(chased, true);
                    cameraOverride |= 1;
                }
                if (mode == 1 && velY == 0) {
                    GameView.removeObject(this);
                }
                break;
            case 3:
                if (velY == 0 && (hitTiles[2][0] & 0x10) != 0) {
                    setAnimation(10, 0);
                    GameView.playSound(0xd);
                    behaviorFlags |= 0x4000_0000;
                }
                velY += 512;
                break;
            case 5:
                if (stateTimer > 21) {
                    GameView.removeDynamic(this);
                }
                break;
        }
        switch (mode) {
            case 3:
                behaviorFlags |= 0x180;
                if (animId == 0 || animId == 9) {
                    if (stateTimer == 2) {
                        Actor spawned = GameView.createDynamic(0x10012, 18, posX >> 8, posY >> 8, 3);
                        spawned.posY += bounds[1];
                        spawned.setVelocity(params[8], true);
                        spawned.velY = -3072;
                        GameView.addObject(spawned);
                    } else if (animFinished) {
                        if (params[4] == 1) {
                            params[5]--;
                            setAnimation(params[5] > 0 ? 12 : 6, 0);
                            setVelocity(512, true);
                        } else {
                            setAnimation(6, 0);
                        }
                    }
                } else if (animId == 4) {
                    flags |= 0x400000;
                    velY += 512;
                    if (!isVisible(61440, 0)) {
                        GameView.removeObject(this);
                    }
                } else if (params[4] == 0 || ((animId == 12 || animId == 6) && stateTimer > 30)) {
                    // With params[4] == 0 the early trigger at timer 15 fires only once, because
                    // params[9] is set to 1 below; other variants fire at timer 33.
                    if ((stateTimer == 15 && params[4] == 0 && params[9] == 0) || stateTimer == 33) {
                        if (params[4] == 1) {
                            GameView.createDynamic(0x10012, 18, Actor.player.posX >> 8, Actor.player.posY >> 8, 5);
                            // Distance in fixed point spread over 18 updates: a gap of 18441 gives
                            // params[8] = 1024, which the spawn at timer 2 later uses as its
                            // speed.
                            params[8] = (Actor.player.posX - posX - 9) / 18;
                        } else {
                            params[9] = 1;
                            Actor link = getLinkedPiece(3);
                            if (link != null) {
                                GameView.createDynamic(0x10012, 18, link.posX >> 8, (link.posY + link.bounds[3]) >> 8, 5);
                                params[8] = (link.posX + link.bounds[2] - posX - 9) / 18;
                            }
                        }
                    } else if ((stateTimer == 18 && params[4] == 0) || stateTimer == 38) {
                        int anim = 0;
                        if (params[4] == 0) {
                            anim = 0;
                        } else if (animId == 12) {
                            anim = 9;
                        }
                        setAnimation(anim, 0);
                    }
                } else if (animId == 6 || animId == 12) {
                    if (stateTimer == 30) {
                        velX = 0;
                    } else if (heightAboveGround() < 80 && params[6] == 0) {
                        velY -= 512;
                    } else if (velX == 0 && params[6] == 0) {
                        params[6] = 1;
                        velY = 0;
                        // Placed 80 px (20480) above the reference height in params[7], matching
                        // the value mode 4 uses when params[4] is nonzero.
                        posY = params[7] - 20480;
                        setVelocity(512, true);
                        // Setting timer to 29 puts it one step below the timer == 30 check above,
                        // which zeroes velX.
                        stateTimer = 29;
                    } else if (velX == 0) {
                        toggleFacing();
                        setVelocity(512, true);
                    }
                } else if (animId == 8) {
                    params[6] = 0;
                    behaviorFlags |= 0x180;
                    if (stateTimer > 40) {
                        setAnimation(12, 0);
                        behaviorFlags &= -385;
                        GameView.removeDynamic(GameView.dynamicPool[params[9]]);
                    }
                } else if (animId == 7) {
                    GameView.healthBarValue = health;
                    needsRedraw = true;
                    // While the player is in one of these four states and health remains, nothing
                    // happens on this update.
                    if ((Actor.player.animId == 0x55 || Actor.player.animId == 0x56 || Actor.player.animId == 0x57 || Actor.player.animId == 0x54) && health > 0) {
                    } else {
                        GameView.removeDynamic(GameView.dynamicPool[params[9]]);
                        if (health <= 0) {
                            GameView.healthBarMax = 0;
                            setAnimation(11, 0);
                            GameView.playSound(8);
                            Actor link = getLinkedPiece(3);
                            if (link != null && link.type == 0x10007) {
                                link.flags &= 0xff7fffff;
                            }
                        } else {
                            setAnimation(12, 0);
                        }
                    }
                } else if (animId == 11) {
                    flags |= 0x400000;
                    behaviorFlags &= -385;
                    if (animFinished) {
                        flags |= 0x200000;
                        GameView.releaseCamera();
                    }
                }
                break;
            case 4:
                // Keeps falling while above -scrollY or while heightAboveGround() exceeds the 40 or 80
                // limit for this variant.
                if (posY + bounds[1] < -GameView.scrollY || heightAboveGround() > (params[4] == 0 ? 40 : 80)) {
                    velY += 512;
                } else {
                    velY = 0;
                    stateTimer = 0;
                    params[6] = 1;
                    mode = 3;
                    // The resting height is 40 or 80 px above params[7], e.g. 40 << 8 = 10240
                    // fixed-point units.
                    posY = params[7] - ((params[4] == 0 ? 40 : 80) << 8);
                    actionFlags = 0x7f;
                }
                break;
        }
    }

    // Checks the tile columns between this object and the player for a blocking tile.
    private boolean isPathClear(int maxDistance) {
        if (!isLevelWithPlayer() || !isFacing(Actor.player) || horizontalDistanceToPlayer() >= maxDistance) {
            return false;
        }
        // Positions carry 8 fractional bits and tiles are 20 px wide, so posX 10240 is 40 px,
        // which is column 2.
        int ownColumn = (posX >> 8) / 20;
        int playerColumn = (Actor.player.posX >> 8) / 20;
        // Same or adjacent columns count as clear without reading any tile.
        if (Math.abs(ownColumn - playerColumn) <= 1) {
            return true;
        } else {
            // The shift applies to the whole sum because + and - bind tighter than >>, so this is
            // the tile row 10 px (0xa00) above the bottom edge, with tiles 20 px high.
            int row = (posY + bounds[3] - 0xa00 >> 8) / 20;
            int fromColumn = ownColumn < playerColumn ? ownColumn : playerColumn;
            int toColumn = ownColumn < playerColumn ? playerColumn : ownColumn;
            // Only columns from the lower one up to, but not including, the higher one are
            // checked.
            for (int column = fromColumn; column < toColumn; column++) {
                int tile = GameView.getTile(column, row);
                if (isBlockingTile(tile)) {
                    return false;
                }
            }

            return true;
        }
    }

    private void updateSpawner() {
        player.saveBounds(0);
        if (params[9] == 0) {
            // scratch[4..7] receive this trigger's box as pixel offsets from params[3..6] shifted
            // into fixed point; boxesOverlap compares it with scratch[0..3].
            scratch[4] = posX + (params[3] << 8);
            scratch[5] = posY + (params[4] << 8);
            scratch[6] = posX + (params[5] << 8);
            scratch[7] = posY + (params[6] << 8);
            if (boxesOverlap(scratch, 0, scratch, 4)) {
                GameView.followTarget = this;
            } else {
                GameView.followTarget = null;
            }
        } else if (params[9] == 6) {
            scratch[4] = posX + (params[3] << 8);
            scratch[5] = posY + (params[4] << 8);
            scratch[6] = posX + (params[5] << 8);
            scratch[7] = posY + (params[6] << 8);
            if (boxesOverlap(scratch, 0, scratch, 4)) {
                if (params[7] == 0) {
                    cameraOverride |= 4;
                }
                if (params[8] == 0) {
                    cameraOverride |= 8;
                }
            }
        } else if (params[9] == 1) {
            scratch[4] = posX;
            scratch[5] = posY;
            scratch[6] = posX + (params[7] << 8);
            scratch[7] = posY + (params[8] << 8);
            if (boxesOverlap(scratch, 0, scratch, 4)) {
                if (GameView.followTarget == null) {
                    GameView.lockCameraTo(this);
                    Actor linked = getLinkedPiece(10);
                    if (linked != null) {
                        GameView.objectData[GameView.objectOffsets[linked.slot] + 4] |= 0x400_0000;
                    }
                }
            }
            // The camera is released while a follow target exists and findOtherPieceFor(10)
            // returns a negative value.
            if (GameView.followTarget != null && findOtherPieceFor(10) < 0) {
                GameView.releaseCamera();
            }
        } else if (params[9] == 5) {
            scratch[4] = posX + (params[3] << 8);
            scratch[5] = posY + (params[4] << 8);
            scratch[6] = posX + (params[5] << 8);
            scratch[7] = posY + (params[6] << 8);
            if (boxesOverlap(scratch, 0, scratch, 4)) {
                GameView.followTarget = this;
            } else {
                GameView.followTarget = null;
            }
        } else if (params[9] == 3) {
            scratch[4] = posX;
            scratch[5] = posY;
            scratch[6] = posX + (params[7] << 8);
            scratch[7] = posY + (params[8] << 8);
            // A portal is set only when none is active.
            if (boxesOverlap(scratch, 0, scratch, 4) && GameView.portalTarget == null) {
                GameView.setPortal(this);
            }
        }
    }

    private static final int TRACK_HAS_EDGE_FLAGS = 0x8000;

    private static final int HEADING_LIMIT = 6284;

    /**
     * Offsets of the padded bounding box inside each segment array, filled by computeBounds.
     */
    static final int SEGMENT_BOUNDS_MIN_X = 2;
    static final int SEGMENT_BOUNDS_MIN_Y = 3;
    static final int SEGMENT_BOUNDS_MAX_X = 4;
    static final int SEGMENT_BOUNDS_MAX_Y = 5;

    /**
     * Segment array layout: [0] tag, [1] point count, [2..5] padded bounds, then from [6] the
     * point x,y pairs, one height per edge, and, when the tag has 0x8000, one flag int per edge.
     * Edge i runs from point i to point i+1.
     */
    private static final int SEGMENT_TAG = 0;
    private static final int SEGMENT_POINT_COUNT = 1;
    private static final int SEGMENT_POINTS_ARRAY = 6;

    private static final int BOUNDS_PAD = 60 << 8;

    private static final int TRIG_ONE = 1000;
    private static final int COS_SQUARE_DIVISOR = 2000;
    private static final int SIN_CUBE_DIVISOR = 6000000;

    private boolean checkEdgeDirection(int segment, int index, int velX, int velY, boolean flipX) {
        if (velX == 0 && velY == 0) {
            loadSegment(segment, 0);
            boolean firstRunsRight = segX1 < segX2;
            loadSegment(segment, index);
            // Java binds == tighter than ^, so this reads (firstRunsRight == current) ^ !flipX. With zero
            // velocity it is true when edge index runs the same x direction as edge 0 and flipX is
            // set, or the opposite direction and flipX is clear.
            return firstRunsRight == (segX1 < segX2) ^ !flipX;
        }
        loadSegment(segment, index);
        int startX = segX1;
        int startY = segY1;
        // With negate true the point moves 8 units (2048) toward the edge's end point, so dx and
        // dy below give the edge's start-to-end direction.
        offsetSegment(startX, startY, 2048, segment, index, true);
        int dx = scratch[0] - startX;
        int dy = scratch[1] - startY;
        scratch[0] = 0;
        if (dx == 0 && dy == 0) {
            return true;
        }
        if (dx != 0) {
            // scratch[0] is left holding |2048 * velocity / step|, the speed as a multiple of the
            // 8-unit step. It stays 0 when the edge has no direction.
            scratch[0] = 2048 * velX / dx;
        } else {
            scratch[0] = 2048 * velY / dy;
        }
        scratch[0] = Math.abs(scratch[0]);
        // Only the first non-zero velocity component is compared, so the result says whether
        // motion runs from the edge's start toward its end.
        if (velX > 0) {
            return dx > 0;
        } else if (velX < 0) {
            return dx < 0;
        } else if (velY > 0) {
            return dy > 0;
        } else if (velY < 0) {
            return dy < 0;
        }
        return true;
    }

    private static void setPerpendicular(int perpLength, int segment, int index) {
        loadSegment(segment, index);
        int dx = Math.abs(segX1 - segX2);
        int dy = Math.abs(segY1 - segY2);
        int len = approxHypot(dx, dy);
        // The divisions come before the axis checks, so a zero-length edge throws
        // ArithmeticException. perpX comes from dy and perpY from dx, turning the edge direction a
        // quarter turn.
        int perpX = (perpLength * dy) / len;
        int perpY = (perpLength * dx) / len;
        if (dx == 0 || dy == 0) {
            if (dx == 0) {
                perpX = perpLength;
            } else {
                perpY = perpLength;
            }
            if ((getFlag(segment, index) & 0x8000) == 0) {
                perpX = -perpX;
                perpY = -perpY;
            }
        } else {
            switch (segmentQuadrant(segment, index)) {
                case 1:
                    perpY = -perpY;
                    break;
                case 2:
                    perpX = -perpX;
                    perpY = -perpY;
                    break;
                case 3:
                    perpX = -perpX;
                    break;
            }
        }
        scratch[0] = perpX;
        scratch[1] = perpY;
    }

    /**
     * Puts a point offset units along edge index into scratch[0..1]. negate true steps toward the
     * end point and false toward the start. On a vertical or horizontal edge the fixed axis is
     * taken from the edge itself, not from x or y.
     */
    private static void offsetSegment(int x, int y, int offset, int segment, int index, boolean negate) {
        loadSegment(segment, index);
        int dx, dy;
        if (segX1 == segX2) {
            dx = segX1;
            if (segY1 > segY2) {
                dy = negate ? -offset : offset;
            } else {
                dy = negate ? offset : -offset;
            }
            dy += y;
        } else if (segY1 == segY2) {
            dx = segX1 < segX2
                ? (negate ? offset : -offset)
                : (negate ? -offset : offset);
            dx += x;
            dy = segY1;
        } else {
            // The height slot serves as the edge length here, so a stored 0 throws
            // ArithmeticException.
            int len = getHeight(segment, index);
            dx = Math.abs(offset * (segX1 - segX2) / len);
            dy = Math.abs(offset * (segY1 - segY2) / len);
            switch (segmentQuadrant(segment, index)) {
                case 1:
                case 3:
                    if (segX1 < segX2) {
                        if (!negate) {
                            dx = -dx;
                            dy = -dy;
                        }
                    } else if (negate) {
                        dx = -dx;
                        dy = -dy;
                    }
                    break;
                case 2:
                case 4:
                    if (segX1 < segX2) {
                        if (negate) {
                            dy = -dy;
                        } else {
                            dx = -dx;
                        }
                    } else if (negate) {
                        dx = -dx;
                    } else {
                        dy = -dy;
                    }
                    break;
            }
            dx += x;
            dy += y;
        }
        scratch[0] = dx;
        scratch[1] = dy;
    }

    private static void loadSegment(int segment, int index) {
        if (segment < 0 || index < 0) {
            // deliberately throws ArithmeticException on negative arguments
            index = 1 / 0;
        }
        // Edge index reads points index and index+1, so valid indexes run from 0 to pointCount -
        // 1.
        int base = SEGMENT_POINTS_ARRAY + index * 2;
        segX1 = segments[segment][base + 0];
        segY1 = segments[segment][base + 1];
        segX2 = segments[segment][base + 2];
        segY2 = segments[segment][base + 3];
    }

    private static void storeSegment(int segment, int index, int x1, int y1, int x2, int y2, boolean updateLen) {
        // The edge index is kept for updateLength, because index is rewritten to an array offset.
        int edgeIndex = index;
        index = SEGMENT_POINTS_ARRAY + index * 2;
        segments[segment][index + 0] = x1;
        segments[segment][index + 1] = y1;
        segments[segment][index + 2] = x2;
        segments[segment][index + 3] = y2;
        computeBounds(segment);
        if (updateLen) {
            updateLength(segment, edgeIndex);
        }
    }

    private static int segmentScale(int segment, int index, int length, boolean flip) {
        loadSegment(segment, index);
        if (segY1 == segY2) {
            return 0;
        }
        if (segX1 == segX2) {
            return (segY1 < segY2) ^ flip ? -length : length;
        }
        int dx = Math.abs(segX1 - segX2);
        int dy = Math.abs(segY1 - segY2);
        // Lengths are reduced to whole units before dividing, so an edge whose approximate length
        // is under one unit divides by zero. Example: dx = 3 units and dy = 4 units give hypot
        // 1290 >> 8 = 5, and length 100 becomes 100 * 4 / 5 = 80.
        length = length * (dy >> 8) / (approxHypot(dx, dy) >> 8);
        switch (segmentQuadrant(segment, index)) {
            case 1:
            case 3:
                if ((segX1 < segX2) ^ flip) {
                    length = -length;
                }
                break;
            case 2:
            case 4:
                if ((segX1 > segX2) ^ flip) {
                    length = -length;
                }
                break;
        }
        return length;
    }

    private static int edgeDistance(int segment, int index, int dist, boolean forward) {
        loadSegment(segment, index);
        int x1, y1, x2, y2;
        if (forward) {
            x1 = segX1 >> 8;
            x2 = segX2 >> 8;
            y1 = segY1 >> 8;
            y2 = segY2 >> 8;
        } else {
            x1 = segX2 >> 8;
            x2 = segX1 >> 8;
            y1 = segY2 >> 8;
            y2 = segY1 >> 8;
        }
        int lenA = getHeight(segment, index) >> 8;
        if (forward) {
            index++;
        } else {
            index--;
        }
        // Without a neighbour on that side, dist is returned unchanged.
        if (index < 0 || index >= getPointCount(segment)) {
            return dist;
        }
        loadSegment(segment, index);
        int x3, y3, x4, y4;
        if (forward) {
            x3 = segX1 >> 8;
            x4 = segX2 >> 8;
            y3 = segY1 >> 8;
            y4 = segY2 >> 8;
        } else {
            x3 = segX2 >> 8;
            x4 = segX1 >> 8;
            y3 = segY2 >> 8;
            y4 = segY1 >> 8;
        }
        int lenB = getHeight(segment, index) >> 8;
        // The result is dist times a dot-product-like sum for this edge and its neighbour, over
        // lenA * lenB in whole units. A straight continuation keeps roughly dist.
        int firstDeltaX = x2 - x1;
        int firstDeltaY = y2 - y1;
        int deltaX1 = x3 - x1;
        int deltaX2 = x4 - x1;
        int deltaY1 = y3 - y1;
        int deltaY2 = y4 - y1;
        firstDeltaY = -firstDeltaY;
        deltaY1 = -deltaY1;
        deltaY2 = -deltaY2;
        if (firstDeltaX < 0) {
            firstDeltaX = -firstDeltaX;
            deltaX1 = -deltaX1;
            deltaX2 = -deltaX2;
        }
        if (firstDeltaY < 0) {
            firstDeltaY = -firstDeltaY;
            deltaY1 = -deltaY1;
            deltaY2 = -deltaY2;
        }
        int nextSignX = deltaX2 < deltaX1 ? -1 : 1;
        int firstSpanX = Math.abs(firstDeltaX - 0);
        int firstSpanY = Math.abs(firstDeltaY - 0);
        int nextSpanX = Math.abs(deltaX2 - deltaX1);
        int nextSpanY = Math.abs(deltaY2 - deltaY1);
        return Math.abs(dist * firstSpanX * nextSpanX / (lenA * lenB) + nextSignX * (dist * firstSpanY * nextSpanY) / (lenA * lenB));
    }

    private static void clampPoint(int segment, int index, int srcX, int srcY) {
        scratch[0] = srcX;
        scratch[1] = srcY;
        loadSegment(segment, index);
        int lower = segY1;
        if (lower > segY2) {
            lower = segY2;
        }
        // The probe is a vertical drop from 4 units (1024) before the edge's smaller y to 4 units
        // past its larger y. On a miss the result is the probe's start point.
        int top = lower - 1024;
        int dropLength = Math.abs(segY2 - segY1) + 1024;
        if (moveWithin(srcX, top, segment, index, 0, dropLength)) {
            srcX = scratch[0];
            top = scratch[1];
        } else {
            moveWithin(srcX, top, segment, index, 0, dropLength);
        }
        scratch[0] = srcX;
        scratch[1] = top;
    }

    private static int segmentQuadrant(int segment, int index) {
        loadSegment(segment, index);
        int x1 = segX1;
        int y1 = segY1;
        int x2 = segX2;
        int y2 = segY2;
        int swap;
        if (x1 > x2) {
            swap = x1;
            x1 = x2;
            x2 = swap;
            swap = y1;
            y1 = y2;
            y2 = swap;
        }
        // With x ascending, this gives 2 or 4 only when y falls by at least one whole unit (256).
        // Flat, vertical and rising edges give 1 or 3. The 0x8000 flag picks 3 or 4 over 1 or 2,
        // so tracks without a flag block only yield 1 or 2.
        if (((x1 - x2) >> 8) * ((y1 - y2) >> 8) < 0) {
            if ((getFlag(segment, index) & 0x8000) != 0) {
                return 4;
            }
            return 2;
        }
        if ((getFlag(segment, index) & 0x8000) != 0) {
            return 3;
        }
        return 1;
    }

    /**
     * Returns false while (x, y) still lies in edge index's extent. Otherwise it moves to the next
     * (forward) or previous edge, wrapping to the other end only when wrap is set. It writes the
     * new index to scratch[0] and the new edge's start (forward) or end (backward) to
     * scratch[1..2].
     */
    private static boolean stepAlongTrack(int x, int y, int segment, int index, boolean forward, boolean wrap) {
        if (isWithinEdgeSpan(x, y, segment, index)) {
            return false;
        }
        if (forward) {
            index++;
        } else {
            index--;
        }
        if (index < 0 || index >= getPointCount(segment)) {
            if (!wrap) {
                return false;
            }
            if (index < 0) {
                index = getPointCount(segment) - 1;
            } else {
                index = 0;
            }
        }
        loadSegment(segment, index);
        scratch[0] = index;
        if (forward) {
            scratch[1] = segX1;
            scratch[2] = segY1;
        } else {
            scratch[1] = segX2;
            scratch[2] = segY2;
        }
        return true;
    }

    /**
     * Tests whether the move from (px, py) by (stepX, stepY) crosses edge index. On true the
     * crossing point is in scratch[0..1] in fixed point. Points more than 160 units outside the
     * edge's extent are rejected first.
     */
    private static boolean moveWithin(int px, int py, int segment, int index, int stepX, int stepY) {
        int offset = 160 << 8;
        loadSegment(segment, index);
        if (!isNear(px, segX1, segX2, offset) || !isNear(py, segY1, segY2, offset)) {
            return false;
        }
        int endX = px + stepX;
        int endY = py + stepY;
        // Adding 128 before >> 8 rounds to the nearest whole unit instead of toward negative
        // infinity.
        int sx = (px + 128) >> 8;
        int sy = (py + 128) >> 8;
        int ex = (endX + 128) >> 8;
        int ey = (endY + 128) >> 8;
        // Once past the proximity check, these rounded whole-unit values overwrite the shared
        // endpoints, so afterwards segX1..segY2 no longer hold fixed-point values.
        segX1 = (segX1 + 128) >> 8;
        segY1 = (segY1 + 128) >> 8;
        segX2 = (segX2 + 128) >> 8;
        segY2 = (segY2 + 128) >> 8;
        // An edge within one unit of flat, with the move's midpoint within one unit of it, is
        // treated as horizontal. The result snaps to the edge's y and only the end x is
        // range-checked.
        if (Math.abs(segY1 - segY2) <= 1 && Math.abs(((sy + ey) / 2) - segY1) <= 1) {
            scratch[0] = ex << 8;
            scratch[1] = segY1 << 8;
            return isBetween(ex, segX1, segX2);
        }
        if (intersectLines(sx, sy, ex, ey, segX1, segY1, segX2, segY2)) {
            scratch[0] <<= 8;
            scratch[1] <<= 8;
            return isInBox(scratch[0] >> 8, scratch[1] >> 8, sx, sy, ex, ey)
                && isInBox(scratch[0] >> 8, scratch[1] >> 8, segX1, segY1, segX2, segY2);
        }
        return false;
    }

    private static boolean isWithinEdgeSpan(int x, int y, int segment, int index) {
        index = SEGMENT_POINTS_ARRAY + index * 2;
        int sx = segments[segment][index + 0];
        int sy = segments[segment][index + 1];
        int ex = segments[segment][index + 2];
        int ey = segments[segment][index + 3];
        // An axis on which the edge spans under 2 units always counts as inside.
        if ((Math.abs(sx - ex) < (2 << 8) || isBetween(x, sx, ex)) && (Math.abs(sy - ey) < (2 << 8) || isBetween(y, sy, ey))) {
            return true;
        }
        return false;
    }

    private static int findNodeByTag(int targetTag) {
        // Only the top byte is compared, so only the low 8 bits of targetTag matter. The first
        // match wins, and -1 means none.
        int searchTag = targetTag << 24;
        for (int i = 0; i < segmentCount; i++) {
            if (((getTag(i)) & 0xff000000) == searchTag) {
                return i;
            }
        }
        return -1;
    }

    private static int getTag(int node) {
        return segments[node][SEGMENT_TAG];
    }

    private static void setTag(int node, int val) { segments[node][SEGMENT_TAG] = val; }

    private static int getPointCount(int node) {
        return segments[node][SEGMENT_POINT_COUNT];
    }

    private static int flagIndex(int node, int index) {
        int count = getPointCount(node);
        // Flags follow the point pairs and the heights: 6 + 2 * (count + 1) + count + index.
        return SEGMENT_POINTS_ARRAY + index + 3 * count + 2;
    }

    private static int getFlag(int node, int index) {
        // Tracks without the 0x8000 bit have no flag block, so reads give 0 and writes are
        // dropped.
        if ((getTag(node) & TRACK_HAS_EDGE_FLAGS) == 0) {
            return 0;
        }
        return segments[node][flagIndex(node, index)];
    }

    private static void setFlag(int node, int index, int val) {
        if ((getTag(node) & TRACK_HAS_EDGE_FLAGS) == 0) {
            return;
        }
        segments[node][flagIndex(node, index)] = val;
    }

    private static int heightIndex(int node, int index) {
        int count = getPointCount(node);
        // Heights start right after the count + 1 point pairs: 6 + 2 * (count + 1) + index.
        return SEGMENT_POINTS_ARRAY + index + 2 * count + 2;
    }

    private static int getHeight(int node, int index) {
        return segments[node][heightIndex(node, index)];
    }

    private static void setHeight(int node, int index, int val) {
        segments[node][heightIndex(node, index)] = val;
    }

    private static void updateLength(int segId, int index) {
        loadSegment(segId, index);
        segments[segId][heightIndex(segId, index)] = approxHypot(segX1 - segX2, segY1 - segY2);
    }

    /**
     * Replaces the whole segment table. Each record holds an int tag, a short point count, count +
     * 1 short x,y pairs, count short heights and, with tag bit 0x8000, count int flags.
     */
    public static void loadTrack(byte[] data) {
        int offset = 0;
        int count = GameView.readShort(data, 0);
        segmentCount = count;
        offset += 2;
        segments = new int[count][];
        for (int i = 0; i < count; i++) {
            int tag = GameView.readInt(data, offset);
            offset += 4;
            int pointCount = GameView.readShort(data, offset);
            offset += 2;
            int len;
            if ((tag & TRACK_HAS_EDGE_FLAGS) != 0) {
                len = 5 + 1 + (pointCount + 1) * 2 + pointCount * 2 + pointCount * 2;
            } else {
                len = 5 + 1 + (pointCount + 1) * 2 + pointCount * 2;
            }
            segments[i] = new int[len];
            segments[i][SEGMENT_TAG] = tag;
            segments[i][SEGMENT_POINT_COUNT] = pointCount;
            int writePos = SEGMENT_POINTS_ARRAY;
            for (int j = 0; j < (pointCount + 1) * 2; j++) {
                // Coordinates are stored shifted left 8, with 256 per unit. Heights are also
                // divided by 10.
                segments[i][writePos++] = GameView.readShort(data, offset) << 8;
                offset += 2;
            }
            for (int j = 0; j < pointCount; j++) {
                segments[i][writePos++] = (GameView.readShort(data, offset) << 8) / 10;
                offset += 2;
            }
            if ((tag & TRACK_HAS_EDGE_FLAGS) != 0) {
                for (int j = 0; j < pointCount; j++) {
                    segments[i][writePos++] = GameView.readInt(data, offset);
                    offset += 4;
                }
            }
            // Bounds must be recomputed here and in storeSegment, since box tests read slots 2..5.
            computeBounds(i);
        }
    }

    private static void computeBounds(int node) {
        segments[node][SEGMENT_BOUNDS_MIN_X] = Integer.MAX_VALUE;
        segments[node][SEGMENT_BOUNDS_MIN_Y] = Integer.MAX_VALUE;
        // Maxima start at 0, so before padding a box never ends below 0 on either axis. The pad
        // then widens it by 60 units each way.
        segments[node][SEGMENT_BOUNDS_MAX_X] = 0;
        segments[node][SEGMENT_BOUNDS_MAX_Y] = 0;
        int count = getPointCount(node);
        for (int i = SEGMENT_POINTS_ARRAY; i < count * 2 + 2 + SEGMENT_POINTS_ARRAY; i += 2) {
            int x = segments[node][i];
            int y = segments[node][i + 1];
            if (x < segments[node][SEGMENT_BOUNDS_MIN_X]) {
                segments[node][SEGMENT_BOUNDS_MIN_X] = x;
            }
            if (x > segments[node][SEGMENT_BOUNDS_MAX_X]) {
                segments[node][SEGMENT_BOUNDS_MAX_X] = x;
            }
            if (y < segments[node][SEGMENT_BOUNDS_MIN_Y]) {
                segments[node][SEGMENT_BOUNDS_MIN_Y] = y;
            }
            if (y > segments[node][SEGMENT_BOUNDS_MAX_Y]) {
                segments[node][SEGMENT_BOUNDS_MAX_Y] = y;
            }
        }
        segments[node][SEGMENT_BOUNDS_MIN_X] -= BOUNDS_PAD;
        segments[node][SEGMENT_BOUNDS_MAX_X] += BOUNDS_PAD;
        segments[node][SEGMENT_BOUNDS_MIN_Y] -= BOUNDS_PAD;
        segments[node][SEGMENT_BOUNDS_MAX_Y] += BOUNDS_PAD;
    }

    // angles are in thousandths of a radian
    private static int wrapAngle(int angle) {
        if (angle < 0) {
            // Negative angles are folded into range, so -100 becomes 6184. An exact negative
            // multiple of 6284 yields 6284 rather than 0, which sinFixed and cosFixed still map to
            // sin 0 and cos 0.
            return HEADING_LIMIT - (-angle % HEADING_LIMIT);
        }
        return angle % HEADING_LIMIT;
    }

    private static int sinFixed(int angle) {
        angle = wrapAngle(angle);
        if (angle <= 785) {
            // Two-term Taylor series on [0, 785], about pi/4. For 500 it gives 500 -
            // 125000000/6000000 = 480, against sin 0.5 = 0.479. The cube stays under 2^31 up to
            // 785.
            return angle - (angle * angle * angle) / SIN_CUBE_DIVISOR;
        } else if (angle <= 1571) {
            // The remaining branches reduce by symmetry about 1571, 3142 and 4713 until the
            // argument lies in [0, 785], so the mutual recursion ends.
            return cosFixed(1571 - angle);
        } else if (angle <= 3142) {
            return sinFixed(3142 - angle);
        } else if (angle <= 4713) {
            return -sinFixed(angle - 3142);
        } else {
            return -sinFixed(HEADING_LIMIT - angle);
        }
    }

    private static int cosFixed(int angle) {
        angle = wrapAngle(angle);
        if (angle <= 785) {
            // 1 - x^2/2 in thousandths: 500 gives 1000 - 125 = 875, against cos 0.5 = 0.878.
            return TRIG_ONE - (angle * angle) / COS_SQUARE_DIVISOR;
        } else if (angle <= 1571) {
            return sinFixed(1571 - angle);
        } else if (angle <= 3142) {
            return -cosFixed(3142 - angle);
        } else if (angle <= 4713) {
            return -cosFixed(angle - 3142);
        } else {
            return cosFixed(HEADING_LIMIT - angle);
        }
    }

    private static boolean isInBox(int px, int py, int x1, int y1, int x2, int y2) {
        return isBetween(px, x1, x2) && isBetween(py, y1, y2);
    }

    private static boolean isBetween(int v, int a, int b) {
        if (a < b) {
            return v >= a && v <= b;
        }
        return v >= b && v <= a;
    }

    private static boolean isNear(int v, int a, int b, int margin) {
        if (a < b) {
            return v >= a - margin && v <= b + margin;
        }
        return v >= b - margin && v <= a + margin;
    }

    // integer approximation of sqrt(a * a + b * b)
    private static int approxHypot(int a, int b) {
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
        int max, min;
        if (a < b) {
            min = a;
            max = b;
        } else {
            min = b;
            max = a;
        }
        // Because + binds tighter than >>, the whole sum is shifted, giving about 0.961*max +
        // 0.398*min (246/256 and 102/256). Example (3, 4): (984 + 306) >> 8 = 5. The shifts
        // overflow int once an argument passes about 2^23.
        return (max << 8) + (max << 3) - (max << 4) - (max << 1)
            + (min << 7) - (min << 5) + (min << 3) - (min << 1) >> 8;
    }

    private static int sign(int v) {
        return v < 0 ? -1 : (v > 0 ? 1 : 0);
    }

    private static int randomInRange(int a, int b) {
        // Equal bounds return a directly, avoiding a modulo by zero.
        if (a == b) {
            return a;
        }
        return Math.abs(GameView.random.nextInt()) % (b - a) + a;
    }

    /**
     * Intersects the infinite lines through A-B and C-D, with the result in scratch[0..1] in input
     * units. Two vertical lines, or equal slopes (detLeft == detRight), return false. A vertical line against a
     * horizontal one is solved directly when each crossing coordinate lies in the other's span.
     */
    private static boolean intersectLines(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        long d1x = ax - bx;
        long d1y = ay - by;
        long d2x = cx - dx;
        long d2y = cy - dy;
        long c1 = bx * ay - ax * by;
        long c2 = dx * cy - cx * dy;
        long d1x8 = d1x << 8;
        long d1y8 = d1y << 8;
        long d2x8 = d2x << 8;
        long d2y8 = d2y << 8;
        long c1x8 = c1 << 8;
        long c2x8 = c2 << 8;
        if (d1x8 == 0 && d2x8 == 0) {
            return false;
        }
        if (d1x8 == 0 && d2y8 == 0 && isBetween(ax, cx, dx) && isBetween(cy, ay, by)) {
            scratch[0] = ax;
            scratch[1] = cy;
            return true;
        }
        if (d1y8 == 0 && d2x8 == 0 && isBetween(cx, ax, bx) && isBetween(ay, cy, dy)) {
            scratch[0] = cx;
            scratch[1] = ay;
            return true;
        }
        long det = d2x8 * d1y8 - d1x8 * d2y8;
        long detLeft = d2x8 * d1y8;
        long detRight = d1x8 * d2y8;
        if (detLeft == detRight) {
            return false;
        }
        long numX = d2x8 * c1x8 - d1x8 * c2x8;
        long c1Det = c1x8 * det;
        long c2Det = c2x8 * det;
        long y = (d2y8 == 0 && d2x8 != 0) ? ((d2y8 * numX) - c2Det) / (d2x8 * det)
            : ((d1y8 == 0 && d1x8 != 0) ? ((d1y8 * numX) - c1Det) / (d1x8 * det)
                : (d1x8 != 0 ? ((d1y8 * numX) - c1Det) / (d1x8 * det) : ((d2y8 * numX) - c2Det) / (d2x8 * det)));
        // numX / det is x. y is solved from whichever line is not vertical.
        scratch[0] = (int) (numX / det);
        scratch[1] = (int) y;
        return true;
    }

    private static boolean isInputActive(boolean held) {
        if (held) {
            return GameView.keysPrev != 0;
        }
        return GameView.keysPressed != 0;
    }

    private static boolean isInputMaskSet(int mask, boolean held) {
        if (held) {
            return (mask & GameView.keysPrev) != 0;
        }
        return (mask & GameView.keysPressed) != 0;
    }

    private static void clearInputMask(int mask) {
        // Cleared in both so the key reads as released whichever state held selects.
        GameView.keysPrev &= ~mask;
        GameView.keysPressed &= ~mask;
    }

    /**
     * Tracks overlap between the four box values at scratch[0] and this actor's box. subMode
     * becomes 1 on the tick overlap starts, 2 on the tick it ends, and 0 otherwise. mode remembers
     * whether overlap held last tick.
     */
    private void updatePlayerOverlap() {
        subMode = 0;
        player.saveBounds(0);
        scratch[4] = posX;
        scratch[5] = posY;
        // params[0] and params[1] are the box size in whole units, shifted into fixed point.
        scratch[6] = posX + (params[0] << 8);
        scratch[7] = posY + (params[1] << 8);
        if (boxesOverlap(scratch, 0, scratch, 4)) {
            if (mode == 0) {
                // With params[4] == 1 the actor is removed on first contact but still reports
                // subMode 1 this tick.
                if (params[4] == 1) {
                    GameView.removeObject(this);
                }
                subMode = 1;
            }
            mode = 1;
        } else {
            if (mode == 1) {
                subMode = 2;
            }
            mode = 0;
        }
    }

    /**
     * On contact, command params[2] fires with params[3] only once commandCountdown is 0. Until
     * then a positive count is decremented and mode reset, so continued overlap counts as a new
     * contact each tick. A negative count never fires.
     */
    private void updateCutscene() {
        updatePlayerOverlap();
        if (subMode == 1) {
            int remaining = commandCountdown;
            if (remaining == 0) {
                if (params[2] != 0) {
                    GameView.onCommand(params[2], params[3]);
                }
            } else {
                if (remaining > 0) {
                    commandCountdown = --remaining;
                }
                mode = 0;
            }
        }
    }

    /** A true value faces the actor toward negative x, as flag bit 1 does. */
    private void setForward(boolean towardNegative) {
        if (((flags & 1) != 0) != towardNegative) {
            toggleFacing();
        }
    }

    /**
     * Copies the movement state of another actor: position, speed, box, flags and route. The
     * identity (with flag 0x80000, which sends a dynamic object to removeDynamic), animation and
     * params stay this actor's own.
     */
    private void copyStateFrom(Actor other) {
        flags = other.flags & ~0x80000 | flags & 0x80000;
        posX = other.posX;
        posY = other.posY;
        velX = other.velX;
        velY = other.velY;
        System.arraycopy(other.bounds, 0, bounds, 0, 4);
        actionFlags = other.actionFlags;
        pathIndex = other.pathIndex;
        pathPos = other.pathPos;
        pathX = other.pathX;
        pathY = other.pathY;
        forward = other.forward;
        speed = other.speed;
        slopePull = other.slopePull;
    }

    public final void stop() {
        velX = 0;
        velY = 0;
    }

    private void setPosition(int x, int y) {
        posX = x;
        posY = y;
        pathX = x;
        pathY = y;
    }

    /**
     * Settles the last step against the tiles recorded by updateHitTiles: a solid tile beside the
     * leading edge stops the horizontal move and puts the edge against it, and a solid tile above
     * or below stops the vertical move with the box one pixel off the tile.
     */
    private void settleMotion() {
        if ((hitTiles[0][0] & 0x10) != 0 && velX != 0) {
            if (velX > 0) {
                posX = ((posX + bounds[2] + 256 >> 8) / 20 * 20 << 8) - 256 - bounds[2];
            } else {
                posX = (((posX + bounds[0] - 256 >> 8) / 20 + 1) * 20 << 8) - bounds[0];
            }
            velX = 0;
            // the edges above and below are read again beside the wall, not inside it
            updateHitTiles();
        }
        if ((hitTiles[1][0] & 0x10) != 0 && velY != 0) {
            if (velY > 0) {
                posY = ((posY + bounds[3] + 256 >> 8) / 20 * 20 << 8) - 256 - bounds[3];
            } else {
                posY = (((posY + bounds[1] - 256 >> 8) / 20 + 1) * 20 << 8) - bounds[1];
            }
            velY = 0;
        }
    }

    /** Settles the player's step against the tiles and tells whether it stands on solid ground. */
    private boolean probeGround() {
        settleMotion();
        return velY == 0 && (hitTiles[2][0] & 0x10) != 0;
    }

    private static boolean isSolidTile(int tile) {
        return tile == 1 || tile == 2;
    }

    private boolean hasGroundBelow() {
        return GameView.getTile((posX >> 8) / 20, (posY + bounds[3] + 256 >> 8) / 20) != 0;
    }

    private static boolean isMoving(int speed) {
        return speed > 0;
    }

    /**
     * A solid tile right beside the edge the actor faces: across its height on the ground, above
     * its feet in the air.
     */
    private boolean isFacingWall(boolean onGround) {
        int x = (flags & 1) == 0 ? posX + bounds[2] + 256 : posX + bounds[0] - 256;
        int bottom = onGround ? posY + bounds[3] : posY + bounds[3] - 5120;
        for (int y = posY + bounds[1]; y < bottom; y += 5120) {
            if (isSolidTile(GameView.getTile((x >> 8) / 20, (y >> 8) / 20))) {
                return true;
            }
        }
        return false;
    }

    /** Nothing under the foot on the side given (facing side when front is set) while the body stands on ground. */
    private boolean isOnEdge(boolean front) {
        int row = (posY + bounds[3] + 256 >> 8) / 20;
        int x = (((flags & 1) == 0) == front ? posX + bounds[2] : posX + bounds[0]) >> 8;
        return GameView.getTile(x / 20, row) == 0 && GameView.getTile((posX >> 8) / 20, row) != 0;
    }

    /** A ground row with tiles at one end only: the actor stands at a ledge. */
    private static boolean hasGroundAtOneEndOnly(byte[] row) {
        int count = row[0] & 0xf;
        return (row[1] == 0) != (row[count] == 0);
    }

    /**
     * Lays the pieces linked through params[linkIndex] out one after another, spacing apart along this
     * actor's route in its travel direction, or along x off a route.
     */
    private void spaceLinked(int linkIndex, int spacing) {
        Actor link = this;
        int x = posX;
        int y = posY;
        while ((link = link.getLinkedPiece(linkIndex)) != null && link != this) {
            if (pathIndex >= 0) {
                offsetSegment(x, y, spacing, pathIndex, pathPos, forward);
                x = scratch[0];
                y = scratch[1];
            } else {
                x += forward ? spacing : -spacing;
            }
            link.posX = x;
            link.posY = y;
        }
    }

    /** The player on a lift keeps its place on it, unless the lift's route move already carried it. */
    private void applyCarry(int carryX, int carryY) {
        if (activeOwner != null && (activeOwner.behaviorFlags & 0x400) == 0) {
            posX += carryX;
            posY += carryY;
        }
    }

    /**
     * Whether edge index of a segment climbs ahead (toward positive x when facingRight) at
     * degrees or steeper.
     */
    private static boolean risesSteeplyAhead(int segment, int index, boolean facingRight, int degrees) {
        loadSegment(segment, index);
        int run = segX2 - segX1 >> 8;
        int rise = segY1 - segY2 >> 8;
        if (!facingRight) {
            run = -run;
        }
        if (rise < 0) {
            run = -run;
            rise = -rise;
        }
        int angle = degrees * 3142 / 180;
        return rise > 0 && rise * cosFixed(angle) >= run * sinFixed(angle);
    }

    /**
     * Counts the live pool objects whose box the line from x1, y1 to x2, y2 passes through, and
     * leaves their pool indexes in scratch.
     */
    private static int collectCrossing(int x1, int y1, int x2, int y2) {
        int count = 0;
        for (int i = 0; i < 60 && count < scratch.length; i++) {
            Actor other = GameView.objectPool[i];
            if (other.slot == -1) {
                continue;
            }
            int left = other.posX + other.bounds[0];
            int right = other.posX + other.bounds[2];
            int top = other.posY + other.bounds[1];
            int bottom = other.posY + other.bounds[3];
            if (Math.min(x1, x2) <= right && Math.max(x1, x2) >= left && Math.min(y1, y2) <= bottom && Math.max(y1, y2) >= top) {
                scratch[count++] = i;
            }
        }
        return count;
    }

    /**
     * The side of this actor that other has run into, as 1 (top), 2 (bottom), 4 (the side this
     * actor faces) or 8 (its back), kept only where mask has the bit; 0 when the boxes don't meet.
     */
    private int checkCollisionMask(Actor other, int mask) {
        saveBounds(0);
        other.saveBounds(4);
        // scratch 0 to 3: this box, 4 to 7: the other's; left, top, right, bottom
        if (!boxesOverlap(scratch, 0, scratch, 4)) {
            return 0;
        }
        int side;
        if (scratch[7] - other.velY <= scratch[1] + velY) {
            side = 1;
        } else if (scratch[5] - other.velY >= scratch[3] + velY) {
            side = 2;
        } else {
            boolean fromRight = scratch[4] + scratch[6] > scratch[0] + scratch[2];
            side = fromRight == ((flags & 1) == 0) ? 4 : 8;
        }
        return side & mask;
    }

    /** A bouncer at rest springs the player up by params[4] pixels a tick. */
    private void launchPlayer() {
        if (animId == 0 && player.velY >= 0) {
            setAnimation(3, 0);
            // as a jump does, the track under his feet does not take him back at once
            ignoredSegmentKey = player.pathIndex << 16 | player.pathPos;
            player.setMode(1, 0);
            player.setAnimation(33, 0xF);
            player.velY = -(params[4] << 8);
        }
    }

    /** Starts the level script's cutscene params[3] after params[4] ticks, once. */
    private void triggerEvents() {
        if (GameView.pendingDelay < 0) {
            GameView.pendingScreen = params[3];
            GameView.pendingDelay = params[4];
        }
        behaviorFlags &= ~0x1ef;
    }

    /** Sets a carrier that was waiting for the player off along its route. */
    private void updateScript() {
        flags &= 0xfdffffff;
        if (pathIndex >= 0) {
            chooseRouteDirection(pathIndex);
            posX = pathX;
            posY = pathY;
        }
        behaviorFlags |= 0x420;
    }

    /** Objects on GameView's list of thrown and fired ones that touch this one go to handleCollision. */
    private boolean handleSpecialContact() {
        for (int i = 0; i < GameView.objectCount; i++) {
            Actor other = GameView.objectList[i];
            if (other != this && other.slot != -1 && checkCollision(other, true) && handleCollision(other)) {
                return true;
            }
        }
        return false;
    }

    /** The attack box of the player's current frame against this actor; a hit goes to onPlayerAttackHit. */
    private boolean checkPlayerAttack() {
        player.getCollisionBox(scratch, 0, 1);
        if (scratch[2] < scratch[0]) {
            return false;
        }
        saveBounds(4);
        return boxesOverlap(scratch, 0, scratch, 4) && onPlayerAttackHit();
    }

    /** Rotates edge index of a segment by angle (thousandths of a radian) around cx, cy. */
    private static void rotateSegmentEdge(int segment, int index, int angle, int cx, int cy, boolean updateLen) {
        loadSegment(segment, index);
        int sin = sinFixed(angle);
        int cos = cosFixed(angle);
        int x1 = cx + ((segX1 - cx) * cos - (segY1 - cy) * sin) / 1000;
        int y1 = cy + ((segX1 - cx) * sin + (segY1 - cy) * cos) / 1000;
        int x2 = cx + ((segX2 - cx) * cos - (segY2 - cy) * sin) / 1000;
        int y2 = cy + ((segX2 - cx) * sin + (segY2 - cy) * cos) / 1000;
        storeSegment(segment, index, x1, y1, x2, y2, updateLen);
    }
}
