/**
 * One game object, or the player when type is 196608. Positions and velocities are fixed point
 * with 8 fractional bits, so 256 is one pixel. The many statics hold scene-wide state such as the
 * player, the camera and the checkpoint snapshot.
 */
public final class Actor {

    public int index;
    public int type;
    public int statusFlags;
    public int posX;
    public int posY;
    public static int attackCount;
    public static int hitCount;
    public int heading;
    public int mode;
    public int subMode;
    public static int comboCount;
    public Animation sprite;
    public int state;
    public int variant;
    public int animFrame;
    public int[] triggerAreaOffsets = new int[4];
    public short[] triggerAreaPoints = new short[4];
    public int[] params;
    public int health;
    public int velocityX;
    public int velocityY;
    public int flags;
    public boolean triggered;
    public int stateTimer;
    /**
     * Shared scratch buffer. isOnScreen puts the viewport box in entries 0-3 and the object box in
     * entries 4-7.
     */
    public static int[] segmentCenterY = new int[32];
    public byte[][] slotBytes = new byte[3][8];
    public int drawFlags;
    public static Actor player;
    public static Actor leadActor;
    public static Actor focusActor;
    public static Actor linkedActor;
    public static Actor attacker;
    public static Actor focusTarget;
    public static int deathEvent;
    public static int eventParam;
    public static int eventTimer;
    public static int cameraMode;
    public static int cameraFlags;
    public static int cameraTimer;
    public static int shakeX;
    public static int shakeY;
    public static final int[] idTable = {6, 36, 0, 24, 33, 25, 35, 26, 20, 27};
    public static int[][] dataTable = new int[100][];
    public static int globalTimer;
    public static int globalCounter;
    public static int globalState;
    public static int globalValue;
    public static int globalIndex;
    public int targetSlot = -1;
    public int targetParam;
    public int cellOffsetX;
    public int cellOffsetY;
    public boolean reversed;
    public int physicsFlags;
    public int extraTimer;
    public static int selectedSlot = -1;
    public static Actor spareActor;
    public static int progressState;
    public static int progressTimer;
    public static int progressCount;
    public static boolean checkpointActive;
    public static int checkpointX;
    public static int checkpointY;
    public static int checkpointProgress;
    /**
     * Indexed by object index, so every index that reaches initFromType must stay below 300.
     */
    public static byte[] checkpointObjectFlags = new byte[300];
    public static byte[] checkpointObjectData = new byte[300];
    public static int checkpointStatusFlags;
    public static int checkpointCameraFlags;
    public static boolean restartPending;
    public static int restartTimer;
    public static int restartDelay;
    public static boolean playerSpawned = true;
    public static int lastEventId = -1;
    public boolean disabled;
    public static boolean paused;
    public static int pauseTimer;
    public static boolean bossActive;
    public static Actor bossActor;
    public static final byte[] stateRemap = {3, 1, 0, 8, 5, 7, 9, -1, 4, 5, 6, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1,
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
        // Record word 4 is the stored statusFlags. Bit 0x40000000, set from init flag 4 in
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
            segmentCenterY[0] = -(GameView.scrollX >> 8);
            segmentCenterY[1] = -(GameView.scrollY >> 8);
            segmentCenterY[2] = -(GameView.scrollX >> 8) + 240;
            segmentCenterY[3] = -(GameView.scrollY >> 8) + 280;
            int minX1 = GameView.objectData[physicsOffset + 13 + 3];
            int minY1 = GameView.objectData[physicsOffset + 13 + 4];
            int maxX1 = GameView.objectData[physicsOffset + 13 + 5];
            int maxY1 = GameView.objectData[physicsOffset + 13 + 6];

            if (minX1 == 0 && maxX1 == 0) {
                minX1 = -100;
                maxX1 = 100;
            }

            if (minY1 == 0 && maxY1 == 0) {
                minY1 = -100;
                maxY1 = 100;
            }

            segmentCenterY[4] = x + minX1;
            segmentCenterY[5] = y + minY1;
            segmentCenterY[6] = x + maxX1;
            segmentCenterY[7] = y + maxY1;

            if (boxesOverlap(segmentCenterY, 0, segmentCenterY, 4)) {
                return true;
            }

            return false;
        }

        int testDistance = 120;

        // Checks on the live actor come first: the focused actor, and some types in particular
        // states, are always treated as visible.
        if (slot >= 0 && GameView.index[slot] >= 0) {
            Actor actor = GameView.objectPool[GameView.index[slot]];
            if (actor == focusActor) {
                return true;
            }
            switch (actor.type) {
                case 65554:
                    if (actor.state == 2) {
                        return true;
                    }
                    break;
                case 65558:
                    if ((actor.statusFlags & 0x800000) == 0) {
                        return true;
                    }
                    break;
                case 65571:
                    if (actor.state == 12) {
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
                        return checkVisibility(slot, physicsOffset, 3, true, true);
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
                boolean visible = checkVisibility(slot, physicsOffset, 3, false, true);
                if (visible) {
                    int linkId = GameView.objectData[physicsOffset + 13 + 7];
                    if (linkId > 0) {
                        int linkedIndex = player.findSlot(linkId);
                        if (linkedIndex >= 0) {
                            Actor linked = GameView.objectPool[linkedIndex];
                            if (linked.type == 65564 && linked.state == 6) {
                                visible = player.mode == 16;
                            } else if (linked.type == 65571) {
                                visible = linked.state != 12;
                            }
                        }
                    }
                } else if (slot >= 0 && GameView.index[slot] >= 0) {
                    GameView.onOffscreen(GameView.objectPool[GameView.index[slot]]);
                }
                return visible;
            }
            default:
                break;
        }

        int xdiff = 240 - (GameView.scrollX >> 8);
        int ydiff = 280 - (GameView.scrollY >> 8);

        // Margin test in pixels. Example: scrollX = -25600 is a view left edge of 100, the right
        // edge is 340, and with a margin of 120 x is accepted from -20 up to but not including
        // 460.
        if (x < xdiff + testDistance && x >= -(GameView.scrollX >> 8) - testDistance && y < ydiff + testDistance && y >= -(GameView.scrollY >> 8) - testDistance) {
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
        boolean clean = true;

        reset(-1);

        posX = x << 8;
        posY = y << 8;
        this.type = type;
        this.sprite = getFrameSet(frameSet);

        // Types with bit 0x200000 skip the common setup. Otherwise params[2] holds init flags: bit
        // 1 sets status 0x1, bit 2 sets 0x800000 and 0x200000, and bit 4 sets the always-visible
        // bit tested by isOnScreen.
        if ((this.type & 0x200000) == 0) {
            statusFlags = 0x2000000;
            int initFlags = params[2];
            if ((initFlags & 1) != 0) {
                statusFlags |= 0x01;
            }
            if ((initFlags & 2) != 0) {
                statusFlags |= 0x800000;
                statusFlags |= 0x200000;
            }
            if ((initFlags & 4) != 0) {
                statusFlags |= 0x40000000;
            }
            heading = 1;
            drawFlags = 123;
            flags |= 0x80000000;

            setAnimation(params[1], 16);
        }

        if (this.type == 65543 || this.type == 65546 || this.type == 65544 || this.type == 65559) {
            statusFlags |= 0x100000;
        }

        switch (this.type) {
            case 65537:
                params[9] = state;
                statusFlags &= 0xfdffffff;
                heading = 90;
                drawFlags &= ~3;
                flags |= 0x01000000;
                flags |= 0x4001;
                setAnimation(params[1], 0);
                if (state == 1) {
                    params[1] = 0;
                    params[5] = 0;

                    if (params[3] == 0) {
                        int claimed = claimSlot(0x7);
                        if (claimed >= 0) {
                            chooseRouteDirection(claimed);
                            posX = cellOffsetX;
                            posY = cellOffsetY;
                            // Packs the start position in whole pixels, x in the high 16 bits and
                            // y in the low 16. Example: 100 px, 50 px becomes 6553650.
                            params[8] = (posX >> 8 << 16) + (posY >> 8);
                        }
                    }
                }

                if (state == 0) {
                    flags |= 0x420;
                    if (state == 0) {
                        int claimed = claimSlot(0x7);
                        if (claimed >= 0) {
                            targetSlot = claimed;
                            // params[8] is in pixels and physicsFlags is in fixed point, hence the
                            // shift.
                            physicsFlags = params[8] << 8;
                            if (params[5] == 0) {
                                flags |= 0x01020000;
                            } else if (targetSlot >= 0) {
                                chooseRouteDirection(targetSlot);
                                posX = cellOffsetX;
                                posY = cellOffsetY;
                            }
                        }
                    }
                }
                break;

            case 65538:
                if (state == 3 || state == 0 || state == 2 || state == 4) {
                    flags |= 0xc;
                }
                if (state == 4) {
                    params[10] |= 0x8;
                }
                break;

            case 65539:
                if (state == 0) {
                    flags |= 0x3;
                }

                if (state != 2 && state != 3) {
                    variant = params[5];
                    updateFrame();
                    statusFlags |= 0x20000000;
                } else {
                    flags |= 0xf;
                    int claimed = claimSlot(0x7);
                    chooseRouteDirection(claimed);
                    posX = cellOffsetX;
                    posY = cellOffsetY;
                    heading = 101;
                    if (state == 3) {
                        flags |= 0x1000;
                    }
                }
                break;

            case 65540:
                if (state == 0) {
                    statusFlags |= 0x40800000;
                    leadActor = this;
                } else if (state == 7) {
                    flags |= 0xf;
                }
                heading = 102;
                break;

            case 65541: {
                int byte1 = state;
                if (byte1 != 6 && byte1 != 7) {
                    flags |= 0xf;
                } else {
                    flags |= 0x81a0;
                }
                break;
            }

            case 65542:
            case 65571:
                statusFlags |= 0x10000000;
                drawFlags |= 4;
                flags |= 0x4118f;
                heading = 100;

                health = 3;

                if (this.type == 65542) {
                    flags |= 0x2000;
                    int byte3 = params[5];
                    if (state == 2 || byte3 == 3) {
                        if (byte3 == 3) {
                            flags &= ~0x1180;
                        }

                        setMode(2, 0);
                        params[7] = 1;
                    } else if (byte3 == 5) {
                        System.out.println("Assert failure at file ..\\source\\MotorolaV8\\..\\cObject\\constructor.h line 668 Expression: false");

                        setMode(16, 0);
                        flags |= 0x10;
                    } else {
                        settleOnGround();
                    }
                    break;
                }

                if (this.type == 65571) {
                    statusFlags |= 0x20000;
                    flags |= 0x1000000;

                    if (this.type == 65571 && state == 12) {
                        this.mode = 22;
                    } else if (params[5] != 0 && this.type != 65571 && params[5] == 5) {
                        setMode(16, 0);
                        flags &= ~0x180;
                    }

                    if (this.mode != 22) {
                        settleOnGround();
                    }

                    if (targetSlot < 0) {
                        statusFlags &= ~0x20000;
                        flags &= 0xfeffffff;
                    }
                }
                break;

            case 65543:
                statusFlags |= 0x10000000;
                flags |= 0x1000001f;
                if (params[4] > 0) {
                    statusFlags |= 0x800000;
                }
                heading = 92;
                params[5] = -1;
                break;

            case 65544:
                heading = 0;
                break;

            case 65548: {
                int animSet = state;
                if (animSet != 0 && animSet != 11 && animSet != 13 && animSet != 18) {
                    if (animSet != 3) {
                        if (animSet == 4) {
                            drawFlags = 0;
                            flags |= 0x2000000d;
                        } else if (animSet == 15 || animSet == 17) {
                            flags |= 0x2000001f;
                        } else if (animSet == 19) {
                            flags |= 0x1f;
                        } else if (animSet == 20) {
                            heading = 102;
                        } else if (animSet == 21 || animSet == 22 || animSet == 24) {
                            targetSlot = claimSlot(0x7);
                            physicsFlags = params[4] << 8;
                            flags |= 0x1020000;
                        } else if (animSet == 23) {
                            targetSlot = claimSlot(0x7);
                            physicsFlags = params[4] << 8;
                            flags |= 0x2102001f;
                        }
                    } else {
                        targetSlot = claimSlot(0x7);
                        physicsFlags = params[4] << 8;
                        flags |= 0x10201a0;
                    }
                } else {
                    flags |= 0x40000;
                }
                break;
            }

            case 65550:
                if (state == 0 && (params[7] & 4) == 0) {
                    flags |= 0x1000;
                }

                if (state == 2) {
                    params[7] |= 4;

                    setAnimation(0, 0);
                    chooseRouteDirection(claimSlot(0x4));
                    posX = cellOffsetX;
                    posY = cellOffsetY;
                }
                heading = 90;
                break;

            case 65551: {
                int animSet = state;
                if (animSet == 0 || animSet == 1) {
                    if (animSet == 0) {
                        flags |= 1;
                    }
                    flags |= 0xc;
                } else if (animSet == 2) {
                    flags |= 0xc;
                    heading = 102;
                } else if (animSet == 4) {
                    flags |= 3;
                    heading = 102;
                } else {
                    heading = 100;
                }
                break;
            }

            case 65552:
                if (state == 4 || state == 5) {
                    if (state == 4) {
                        flags |= 0x41000;
                    }
                    flags |= 0xc1ac;
                } else {
                    flags |= 0x8001000;
                }
                break;

            case 65554:
                health = 12;
                statusFlags |= 0x20000;
                flags |= 0x1000000;
                if (state == 3) {
                    flags |= 0x20000000;
                }
                drawFlags |= 4;
                flags |= 0x100f;
                if (state != 5 && state != 3) {
                    int startY = posY;
                    settleOnGround();
                    // Do not let it drop too far when placed
                    if (state == 1 && posY - startY > 10240) {
                        posY = startY;
                        params[4] = 2;
                    }
                }
                switch (state) {
                    case 3:
                    case 5:
                        heading = 102;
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
                statusFlags |= 0x10000000;
                params[5] = posY;
                health = 9;
                drawFlags |= 4;
                flags |= 0x4118f;
                heading = 97;
                settleOnGround();
                if (params[3] == 2) {
                    this.mode = 0;
                }
                break;

            case 65556:
                flags |= 0x1000001;
                if (state == 2) {
                    targetSlot = claimSlot(0x4);
                    physicsFlags = params[3] << 8;
                    if (params[6] == 0) {
                        flags |= 0x20000;
                        break;
                    }
                    statusFlags &= 0xfdffffff;
                    if (targetSlot >= 0) {
                        chooseRouteDirection(targetSlot);
                        posX = cellOffsetX;
                        posY = cellOffsetY;
                    }
                    flags |= 0x420;
                    break;
                }
                if ((statusFlags & 1) != 0) {
                    this.mode = 1;
                    statusFlags &= ~1;
                    break;
                }
                this.mode = 0;
                break;

            case 65557: {
                boolean isMoving = false;
                int animSet = state;
                if (animSet == 0) {
                    flags |= 0x200081a1;
                } else if (animSet == 1) {
                    flags |= 0x21020181;
                    isMoving = true;
                }

                if (isMoving) {
                    targetSlot = claimSlot(0x4);
                    physicsFlags = params[3] << 8;
                }
                break;
            }

            case 65559:
                flags |= 0x1f;
                break;

            case 65560: {
                heading = 102;
                int animSet = state;
                if (animSet == 0 || animSet == 3) {
                    heading = 102;
                    flags |= 0x89;
                    statusFlags &= ~0x200000;
                } else if (animSet == 2) {
                    flags |= 2;
                }
                break;
            }

            case 65561:
                switch (state) {
                    case 0:
                    case 5:
                    case 13:
                    case 20:
                    case 21:
                        heading = 102;
                        flags |= 0xf;
                        break;
                    case 12:
                        drawFlags = 0;
                        // fall through
                    case 16:
                        flags |= 0x1f;
                        heading = 100;
                        break;
                    case 15:
                        heading = 100;
                        break;
                    case 18:
                        flags |= 0x2000001f;
                        break;
                    default:
                        heading = 100;
                        statusFlags |= 0x400000;
                        drawFlags |= 4;
                        break;
                }
                break;

            case 65562:
                flags |= 0xd;
                heading = 102;
                break;

            case 65563:
                if (state == 4) {
                    flags |= 0x1000001f;
                }
                heading = 102;
                break;

            case 65565:
                heading = 101;
                break;

            case 65566:
                if (state == 1) {
                    flags |= 0xf;
                }
                break;

            case 65568:
                health = 2;
                statusFlags |= 0x10000000;
                drawFlags |= 4;
                flags |= 0x4000f;
                heading = 100;
                settleOnGround();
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
                if (state == 1) {
                    clean = false;
                } else if (state == 0) {
                    heading = 100;
                }
                break;

            case 65572:
            case 6291490:
                statusFlags |= 0x10000000;
                break;

            case 196608:
                // Health is 4, then 3 after one death, and 1 after two or more deaths.
                health = 4 - GameView.totalDeaths;
                if (GameView.totalDeaths == 2) {
                    health = 1;
                }

                playerSpawned = true;
                // Only one spare actor is ever created, and later spawns reuse it.
                if (spareActor == null) {
                    spareActor = new Actor();
                }

                flags |= 0x800;
                drawFlags |= 0x4;
                drawFlags &= ~0x8;
                player = this;
                heading = 101;

                statusFlags |= 0xc0000000;

                // Restore the state saved at the last checkpoint
                if (checkpointActive && checkpointX > 0) {
                    posX = checkpointX;
                    posY = checkpointY;
                    statusFlags = checkpointStatusFlags;
                    cameraFlags = checkpointCameraFlags;
                    progressState = checkpointProgress;
                }

                if (state == 6) {
                    setMode(1, 0);
                    advance(20 * 256);
                    setAnimation(6, 0);
                } else {
                    setMode(1, 0);
                }

                sprite.frameIndex = 0;
                break;

            default:
                break;
        }

        // Only type 65569 in state 1 clears clean, which drops the 0x2000000 status bit set by the
        // common setup.
        if (!clean) {
            statusFlags &= 0xfdffffff;
        }

        // Objects already cleared before the checkpoint are not spawned again
        if (index >= 0 && checkpointActive && (checkpointObjectFlags[index] & 1) != 0) {
            // -9999 in GameView.index marks the slot as having no live object.
            GameView.index[index] = -9999;
        }
    }

    /**
     * A negative animSet only clears fields. Otherwise the record at
     * GameView.objectOffsets[animSet] is read back in exactly the order writeState writes it, so
     * the two methods must change together.
     */
    public final void reset(int animSet) {
        disabled = false;
        stateTimer = 0;
        triggered = false;
        drawFlags = 0;
        flags = 0;
        targetSlot = -1;
        targetParam = 0;
        statusFlags = 0;
        variant = 0;
        state = 0;
        animFrame = 0;
        posX = 0;
        posY = 0;
        mode = 0;
        subMode = 0;
        for (int areaIndex = 0; areaIndex < 4; areaIndex++) {
            triggerAreaOffsets[areaIndex] = 0;
            triggerAreaPoints[areaIndex] = 0;
        }

        extraTimer = 0;
        reversed = false;
        physicsFlags = 0;
        cellOffsetX = 0;
        cellOffsetY = 0;
        mode = 0;
        subMode = 0;
        type = 0;
        velocityX = 0;
        velocityY = 0;
        heading = 0;
        if (animSet < 0) {
            return;
        }
        int offset = GameView.objectOffsets[animSet];
        type = GameView.objectData[offset++];
        // Word 1 selects the frame set; writeState leaves this word untouched.
        int packedValue = GameView.objectData[offset++];
        sprite = getFrameSet(packedValue);
        posX = GameView.objectData[offset++];
        posY = GameView.objectData[offset++];
        statusFlags = GameView.objectData[offset++];
        flags = GameView.objectData[offset++];
        drawFlags = GameView.objectData[offset++];
        health = GameView.objectData[offset++];
        int packedValue2 = GameView.objectData[offset++];
        heading = packedValue2 >> 16 & 0xffff;
        int savedVariant = packedValue2 & 0xffff;
        // Word 9 is params[0], which the params copy below loads again.
        offset++;
        int packedValue4 = GameView.objectData[offset++];
        mode = packedValue4 >> 16 & 0xffff;
        // mode is read unsigned and subMode is read sign-extended; the trigger points are
        // sign-extended too.
        subMode = (short) (packedValue4 & 0xffff);
        int v4 = GameView.objectData[offset++];
        triggerAreaPoints[0] = (short) (v4 & 0xffff);
        triggerAreaPoints[1] = (short) (v4 >> 16 & 0xffff);
        int v5 = GameView.objectData[offset++];
        triggerAreaPoints[2] = (short) (v5 & 0xffff);
        triggerAreaPoints[3] = (short) (v5 >> 16 & 0xffff);

        boolean hasMovementData = false;
        int movementVarCount = 7;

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
                movementVarCount = 8;
                break;
            case 65543:
                movementVarCount = 3;
                break;
            default:
                if ((flags & 0x01000000) != 0) {
                    hasMovementData = true;
                }
                break;
        }

        if (hasMovementData) {
            int movementVar = GameView.objectData[offset++];
            targetParam = movementVar & 0xffff;
            targetSlot = movementVar >> 16;
            int movementSpeed = GameView.objectData[offset++];
            // The sign bit stores reversed; the low 31 bits are the speed.
            physicsFlags = movementSpeed & 0x7fffffff;
            reversed = movementSpeed != physicsFlags;
            int movementPos = GameView.objectData[offset++];
            // Cell position is stored in pixels, with x in the signed high half and y in the
            // unsigned low half, and is converted to fixed point.
            cellOffsetY = (movementPos & 0xffff) << 8;
            cellOffsetX = (movementPos >> 16) << 8;
        }

        // params has 11 entries, which fits the largest case of 3 + 8.
        System.arraycopy(GameView.objectData, offset, params, 0, 3 + movementVarCount);

        // params[1] carries the state in the record.
        state = params[1];
        variant = savedVariant;
        updateFrame();
    }

    /**
     * Serialises this actor into GameView.objectData starting at offset and returns the offset
     * just past the record, so records can be written back to back. The object is detached by
     * setting index to -1 once the camera-grid position has been read.
     */
    public final int writeState(int offset) {
        // With camera flag 2, a 65571 takes its saved position from the pixel grid in
        // GameView.cellPositions rather than from its live position.
        if ((cameraFlags & 2) != 0 && type == 65571) {
            posX = GameView.cellPositions[2 * index] << 8;
            posY = GameView.cellPositions[2 * index + 1] << 8;
        }
        index = -1;
        GameView.objectData[offset++] = type;
        // Skips the frame-set word, which keeps its value from the level data.
        ++offset;
        GameView.objectData[offset++] = posX;
        GameView.objectData[offset++] = posY;
        GameView.objectData[offset++] = statusFlags;
        GameView.objectData[offset++] = flags;
        GameView.objectData[offset++] = drawFlags;
        GameView.objectData[offset++] = health;
        GameView.objectData[offset++] = variant + (heading << 16);
        GameView.objectData[offset++] = params[0];
        GameView.objectData[offset++] = (mode << 16) + subMode;
        GameView.objectData[offset++] = (triggerAreaPoints[1] << 16) + triggerAreaPoints[0];
        GameView.objectData[offset++] = (triggerAreaPoints[3] << 16) + triggerAreaPoints[2];

        // Types with bit 0x400000 keep params[1] as it is instead of storing the current state.
        if ((type & 0x400000) == 0) {
            params[1] = state;
        }

        boolean hasMovementData = false;
        int movementVarCount = 7;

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
                movementVarCount = 8;
                break;
            case 65543:
                movementVarCount = 3;
                break;
            default:
                if ((flags & 0x01000000) != 0) {
                    hasMovementData = true;
                }
                break;
        }

        if (hasMovementData) {
            GameView.objectData[offset++] = (targetSlot << 16) + targetParam;
            // Sets the sign bit for reversed; this assumes physicsFlags fits in 31 bits.
            GameView.objectData[offset++] = (reversed ? Integer.MIN_VALUE : 0) | physicsFlags;
            GameView.objectData[offset++] = ((cellOffsetX >> 8) << 16) + (cellOffsetY >> 8);
        }

        System.arraycopy(params, 0, GameView.objectData, offset, 3 + movementVarCount);

        return offset + (3 + movementVarCount);
    }
}
