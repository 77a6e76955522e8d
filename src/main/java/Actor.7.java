// Original package: (default)
public final class Actor {
    public int slot;
    public int type;
    /** Bit 0 set when facing left. */
    public int flags;
    public int posX;
    public int posY;
    public static int counter;
    public static int sharedMode;
    public int depth;
    /** Movement mode: 0/4 walking, 1 airborne, 2/3 on a track, 7 locked. */
    public int state;
    public int animState;
    public static int sharedFlags;
    /** Current animation; slope variants live in 38..69. */
    public int frame;
    public int timer;
    public int[] bounds = new int[4];
    public int[] params;
    public int velX;
    public int velY;
    public int scale;
    /** Shared output buffer for the geometry helpers. */
    public static int[] scratch = new int[32];
    public byte[][] animTable = new byte[3][8];
    public static Actor player;
    public static Actor activeEntity;
    /** Actor the player currently rides on. */
    public static Actor activeOwner;
    public static int eventFlags;
    public static int eventFlags2;
    /** Per object: [0] tag record, [1] segment data, [2..5] bounding box. */
    public static int[][] segments = new int[100][];
    public static int segmentCount;
    /** Endpoints of the segment last loaded by loadSegment. */
    public static int segX1;
    public static int segX2;
    public static int segY1;
    public static int segY2;
    /** Object index of the track the actor is on, -1 when none. */
    public int cellX = -1;
    /** Segment index within that track. */
    public int auxA;
    public int cellOffsetX;
    public int cellOffsetY;
    public boolean forward;
    /** Speed along the track, kept between 0 and 8192. */
    public int collisionX;
    /** Speed change applied along the track each step. */
    public int spawnX;
    /** Segment group filter used while attaching, -1 for any. */
    public static int invalidIndex = -1;
    public static boolean enabledFlag = true;
    /** Packed key (object << 16 | segment) of a segment that may not be attached to. */
    public static int ignoredSegmentKey = -1;
    public static Actor triggeredActor;
    public static final byte[] mappingTable = {3, 1, 0, 8, 5, 7, 9, -1, 4, 5, 6, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1,
            -1, 0, 6, 2, 5, 7, 8, 2, 3, 4};

    private void updateAirborne() {
        // Frames 14, 15 and 29 skip gravity and steering.
        if (frame != 15 && frame != 14 && frame != 29) {
            // Bit 0x100 turns gravity off, bits 1 and 2 make it stronger, and bit 0x10 stops after
            // gravity.
            if ((animState & 0x100) == 0) {
                if ((animState & 1) != 0) {
                    velY += 1024;
                } else if ((animState & 2) != 0) {
                    velY += 1536;
                } else {
                    if ((animState & 0x10) != 0) {
                        velY += 512;
                        return;
                    }
                    velY += 512;
                }
            }
            if (frame == 32) {
                return;
            }
            if ((animState & 0xc0) == 192) {
                return;
            }
            int baseAnim = baseAnimation(frame);
            int limit = 2048;
            if (baseAnim == 1 || baseAnim == 13) {
                // Running animations have no air speed cap (0x7F7F7F7F).
                limit = 2139062143;
            }
            int facingRightInput = (flags & 1) == 0 && getInputPressed(8264, true) ? 1 : 0;
            int facingLeftInput = (flags & 1) != 0 && getInputPressed(4114, true) ? 1 : 0;
            // Bit 0x40 blocks steering while rising and 0x80 while falling, so both set means
            // none.
            if (((animState & 0x40) == 0 || velY > 0) && ((animState & 0x80) == 0 || velY < 0) && baseAnim != 13) {
                if (facingRightInput != 0 || facingLeftInput != 0) {
                    int accel = 2048;
                    if ((animState & 0x4000) != 0 && velY < 0) {
                        accel = 128;
                    }
                    steerInAir(accel, true, false, 2048);
                    return;
                }
                if (checkWall(true)) {
                    steerInAir(2048, false, false, limit);
                    return;
                }
                if ((animState & 0x204) == 0) {
                    steerInAir(0, false, true, limit);
                }
            }
            return;
        }
    }

    private void updateOnTrack() {
        int tag;
        // Tracks tagged 0x3000 run at a fixed 5120, with no input or slope handling.
        if (((tag = getTag(cellX)) & 0x3000) != 0) {
            collisionX = 5120;
            return;
        }
        boolean keptAnimation;
        if (keptAnimation = selectSpeedAnimation(collisionX)) {
            int steep = (getFlag(cellX, auxA) & 0x8000) != 0 ? 1 : 0;
            int spareX = 0;
            int spareY = 0;
            int facingRight = (flags & 1) == 0 ? 1 : 0;
            int paramPositive = params[3] > 0 ? 1 : 0;
            int accelerate = forward && getInputPressed(8256, true) || !forward && getInputPressed(4112, true) ? 1 : 0;
            int brake = !forward && getInputPressed(8256, true) || forward && getInputPressed(4112, true) ? 1 : 0;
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
            } else if (brake != 0 && animState != 2) {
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
                loadSegment(cellX, auxA);
                if (segX1 != segX2) {
                    int descending = segX1 > segX2 ? 1 : 0;
                    loadSegment(cellX, 0);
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
                if ((getFlag(cellX, auxA) & 0x800) == 0) {
                    collisionX += 256;
                } else {
                    collisionX += 640;
                }
            } else if (frame == 17) {
                collisionX -= 416;
            } else if (brake != 0) {
                if (frame == 13) {
                    collisionX -= 768;
                } else if (!isSteepSlope()) {
                    setAnimation(17, 10);
                }
            } else if (animState == 2) {
                if (!isSteepSlope()) {
                    collisionX -= 256;
                }
            } else if (!isSteepSlope()) {
                if (frame != 0 && frame != 9) {
                    collisionX -= 512;
                } else {
                    collisionX -= 336;
                }
            }
            if (collisionX < 0) {
                collisionX = 0;
            }
            if (collisionX > 8192) {
                collisionX = 8192;
            }
        }
        if (!isOnTrack()) {
            return;
        }
        if (frame != 6 && frame != 35 && collisionX != 0) {
            int delta = spawnX;
            // A downhill pull is six times stronger unless moving up or backsliding, e.g. spawnX
            // 100 adds 600.
            if (velY >= 0 && delta > 0 && animState != 2) {
                delta *= 6;
            }
            collisionX += delta;
        }
        if (collisionX < 0) {
            collisionX = 0;
        }
        if (collisionX > 8192) {
            collisionX = 8192;
        }
        // Below 1536 on a steep segment the actor falls off, unless the segment is within 4:1 of
        // vertical: width 10 with height 30 gives 40 > 30, so it falls.
        if (collisionX < 1536 && (getFlag(cellX, auxA) & 0x8000) != 0 && velY <= 0) {
            loadSegment(cellX, auxA);
            if (Math.abs(segX1 - segX2) * 4 > Math.abs(segY1 - segY2)) {
                // Too slow for a steep segment: fall off it.
                setPerpendicular(2560, cellX, auxA);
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
                cellX = -1;
                return;
            }
        }
        // At a standstill a backslide ends by turning round. On a steep slope a backward pull
        // reverses the actor, or turns it at a wall, and starts a slide at 1536. A forward pull
        // restarts at 1024.
        if (collisionX == 0) {
            if (animState == 2) {
                forward = !forward;
                setAnimation(6, 0);
            }
            animState = 0;
            int fallback = 1;
            if (isSteepSlope()) {
                if (spawnX < 0) {
                    if (checkWall(true)) {
                        turnAround();
                        return;
                    }
                    forward = !forward;
                    updateTrackSpeed();
                    collisionX = 1536;
                    animState = 2;
                } else {
                    updateTrackSpeed();
                    collisionX = 1024;
                }
                fallback = 0;
            }
            if (fallback != 0) {
                forward = checkSight(cellX, auxA, 0, 0, (flags & 1) == 0);
            }
        }
    }

    private void updateTrackSpeed() {
        int accel = 512;
        if (this.state == 3) {
            accel = 800;
        }
        if ((getFlag(cellX, auxA) & 0x4000) != 0) {
            accel = 4096;
        }
        spawnX = computeTrackSpeed(cellX, auxA, accel, forward);
    }

    /**
     * Hysteresis: 0→9 at 2560, 9→1 at 3584 and 1→13 at 5632. Dropping back needs the lower
     * threshold and no run input, so holding run keeps the faster animation.
     */
    private boolean selectSpeedAnimation(int speed) {
        boolean kept = false;
        int previous;
        int anim = previous = this.frame;
        boolean runHeld = isRunHeld(true);
        if (isOnTrack()) {
            anim = baseAnimation(this.frame);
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
        if (!kept && previous != this.frame) {
            return selectSpeedAnimation(speed);
        }
        return kept;
    }

    private void updateMovement() {
        switch (state) {
            case 0:
            case 4:
                updateWalking();
                return;
            case 1:
                updateAirborne();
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
        if (this.state != 0 && !isOnTrack()) {
            int savedFrame = this.frame;
            // Lift, then fall with tick and resolveCollisions until landing, then restore the
            // frame.
            posY -= offset;
            setMode(1, 0);
            setAnimation(20, 0);
            velY = 20480;
            while (this.state == 1 && velY > 0) {
                tick();
                resolveCollisions();
            }
            setAnimation(savedFrame, 0);
            return;
        }
    }

    private void advanceTrackAnimation() {
        // Slope animation and facing are updated only while the actor is still on the same
        // segment.
        int key = (cellX << 16) + auxA;
        moveAlongTrack(collisionX, 0);
        if (key == (cellX << 16) + auxA) {
            setAnimation(slopeAnimation(frame), 14);
            flags = scratch[0];
        }
    }

    private boolean isOnTrack() {
        // -2147483633 is 0x8000000F. That mode counts as on a track only while cellX is set.
        // States with the high bit keep their mode when they attach or change segment.
        if (state != 2 && state != 3 && (state != -2147483633 || cellX < 0)) {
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
            if (advanceOnTrack(cellOffsetX, cellOffsetY, cellX, auxA, forward, false)) {
                collisionX = convertSpeed(cellX, auxA, collisionX, forward);
                if (collisionX < 0) {
                    collisionX = -collisionX;
                }
                auxA = scratch[0];
                if ((this.state & 0x80000000) == 0) {
                    if ((getTag(cellX) & 0xf) == 1 && (getFlag(cellX, auxA) & 0x1000) == 0) {
                        setMode(3, this.animState);
                    } else {
                        setMode(2, this.animState);
                    }
                }
                updateTrackSpeed();
                cellOffsetX = scratch[1];
                cellOffsetY = scratch[2];
                posX = cellOffsetX;
                posY = cellOffsetY;
                return false;
            }
        } else if (updateGroundContact()) {
            return true;
        }
        switch (this.state) {
            case -2147483633:
            case 2:
            case 3:
                {
                    if (cellX < 0 || isOnSegment(cellOffsetX, cellOffsetY, cellX, auxA)) {
                        break;
                    }
                    // Leaving the track: fall, remember landing animation 6 in params[6], and
                    // clear the group filter.
                    int previousAnimState = this.animState;
                    setMode(1, 0);
                    params[6] = 6;
                    cellX = -1;
                    invalidIndex = -1;
                    // Moving downward, face the way the actor is travelling, unless it was
                    // backsliding.
                    if (velY > 0 && previousAnimState != 2) {
                        if (velX < 0) {
                            flags |= 1;
                        } else {
                            flags &= ~1;
                        }
                    }
                    if (isSolidTile(World.tileAt(tileX, tileY))) {
                        if (this.state != -2147483633) {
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
        if (state == 7) {
            return true;
        }
        boolean grounded = probeGround();
        if (state == 0 && frame != 11) {
            byte[] row;
            byte head;
            // An empty ground probe while walking means nothing underfoot, so start falling.
            // Running animations (bases 1 and 13) are kept.
            if ((head = (row = animTable[2])[0]) == 0) {
                setMode(1, 0);
                int baseAnim;
                if ((baseAnim = baseAnimation(frame)) != 1 && baseAnim != 13) {
                    setAnimation(20, 0);
                }
                return true;
            }
            if (frame == 0 || frame == 6) {
                tryComboAnimation();
            }
        }
        return grounded;
    }

    private boolean tryComboAnimation() {
        byte[] row;
        byte head;
        // The low nibble of the probe row counts inputs. The combo needs at least 2 and no run
        // held.
        int count = (head = (row = animTable[2])[0]) & 0xf;
        if (isRunHeld(false)) {
            count = 0;
        }
        if (count >= 2 && isComboInput(row)) {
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
        int speed = getSpeed();
        frame = baseAnimation(frame);
        invalidIndex = -1;
        applyFrame();
        // Landing with run held guarantees at least 2560 speed.
        if (isRunHeld(true) && this.state != 13) {
            setAnimation(9, 14);
            if (Math.abs(speed) < 2560) {
                setSpeed(2560, true);
                speed = 2560;
            }
            applySpeedAnimation(speed, false);
            return;
        }
        if (frame != 29 && frame != 20 && frame != 34 || (!getInputPressed(8, true) || (flags & 1) != 0) && (!getInputPressed(2, true) || (flags & 1) == 0)) {
            if (frame != 29 && frame != 20 && frame != 34 && frame != 9 && frame != 1 && frame != 13 || !applySpeedAnimation(speed, false)) {
                if (frame == 19) {
                    setAnimation(1, 14);
                    return;
                }
                if (frame != 20 && frame != 34 && frame != 29) {
                    if (frame != 33 && velX != 0) {
                        int mode = 14;
                        if (frame == 32) {
                            // Frame 32 lands into the animation saved in params[6]; 6 is set with
                            // mode 0.
                            if (params[6] == 6) {
                                mode = 0;
                            }
                            setAnimation(params[6], mode);
                        }
                        if (frame == 20) {
                            setAnimation(6, 0);
                        }
                        return;
                    }
                    setAnimation(6, 0);
                    return;
                }
                if (checkSpecialState(true) && this.state != 13) {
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
        eventFlags |= 1;
        setAnimation(1, 14);
        if (Math.abs(speed) < 3584) {
            setSpeed(3584, true);
            speed = 3584;
        }
        applySpeedAnimation(speed, false);
    }

    private boolean isSteepSlope() {
        int segFlags;
        // Without flag 0x400, a segment counts as steep when it has a slope variant; off a track
        // slopeAnimation(0) gives 0.
        if (((segFlags = getFlag(cellX, auxA)) & 0x400) == 0) {
            if (slopeAnimation(0) != 0) {
                return true;
            }
            return false;
        }
        if ((segFlags & 0x8000) != 0) {
            return true;
        }
        loadSegment(cellX, auxA);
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
        // Also leaves the facing flags in scratch[0] for the caller. Off a track (cellX or auxA
        // below 0) the animation is returned unchanged.
        scratch[0] = flags;
        if (cellX >= 0 && auxA >= 0) {
            int baseAnim;
            if ((baseAnim = baseAnimation(anim)) != 0 && baseAnim != 9 && baseAnim != 1 && baseAnim != 13) {
                return baseAnim;
            }
            loadSegment(cellX, auxA);
            int steep = (getFlag(cellX, auxA) & 0x8000) != 0 ? 1 : 0;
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
                switch (getSegmentOrientation(cellX, auxA)) {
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
        if (World.activeScript != null) {
            return false;
        }
        // Slow rising jumps (|velX| under 1280) pass through tracks unless in frame 13 or 32.
        if (this.state == 1 && velY < 0 && frame != 13 && frame != 32 && Math.abs(velX) < 1280) {
            return false;
        }
        int foundObject = -1;
        int foundSegment = -1;
        int x = posX;
        int y = this.posY;
        int group = invalidIndex;
        for (int obj = 0; obj < segmentCount; obj++) {
            int tag;
            // The first segment found wins. Steep segments, the ignored key and, on grouped tracks
            // (tag low nibble 1), other groups are skipped unless the segment has bit 0x1000 or no
            // group is set.
            if (((tag = getTag(obj)) & 0x4000) != 16384 && isInsideBox(x, y, segments[obj][2], segments[obj][3], segments[obj][4], segments[obj][5])) {
                int grouped = (tag & 0xf) == 1 ? 1 : 0;
                for (int seg = 0; seg < segments[obj][1]; seg++) {
                    int segFlags;
                    if (((segFlags = getFlag(obj, seg)) & 0x8000) == 0
                            && (grouped == 0 || (segFlags & 0x1000) != 0 || group < 0 || (getFlag(obj, seg) & 0xf) == group)
                            && (ignoredSegmentKey < 0 || ignoredSegmentKey != (obj << 16 | seg)) && intersectsSegment(x, y, obj, seg, velX, velY)) {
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
            int previousState = this.state;
            invalidIndex = -1;
            cellX = foundObject;
            auxA = foundSegment;
            // Read the contact point before checkSight, which overwrites scratch[0] with the entry
            // speed.
            posX = scratch[0];
            this.posY = scratch[1];
            forward = (flags & 1) == 0;
            checkSight(cellX, auxA, velX, velY, (flags & 1) == 0);
            collisionX = scratch[0];
            updateTrackSpeed();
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
            if ((getTag(cellX) & 0x3000) != 0) {
                forward = segmentFacesForward(cellX, auxA);
                fixedDirection = 1;
            }
            if (isSteepSlope()) {
                setAnimation(0, 0);
            }
            if ((this.state & 0x80000000) == 0) {
                if ((getTag(cellX) & 0xf) == 1 && (getFlag(cellX, auxA) & 0x1000) == 0) {
                    setMode(3, 0);
                } else {
                    setMode(2, 0);
                }
                if (previousState == 1 && !isSteepSlope() && fixedDirection == 0) {
                    onLanding();
                }
                if (frame == 11 || frame == 19 || frame == 100) {
                    setAnimation(6, 0);
                }
            }
            cellOffsetX = posX;
            cellOffsetY = this.posY;
            velY = 0;
            return true;
        }
        return false;
    }

    private void turnAround() {
        flags ^= 1;
        forward = !forward;
        applyFrame();
        if (isOnTrack()) {
            updateTrackSpeed();
            // Backsliding keeps its travel direction: forward is flipped back and the slide state
            // ends.
            if (animState == 2) {
                frame = slopeAnimation(frame);
                applyFrame();
                animState = 0;
                forward = !forward;
            }
        }
    }

    /** Moves the chain of linked actors around this one on a circle. */
    private void updateOrbit() {
        if ((flags & 0x800000) != 0) {
            return;
        }
        if (frame == 1) {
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
                link = link.getLinked(6);
                // Angles are in thousandths of a radian: 6284 is a full turn, so 4 links sit 1571
                // apart. Radius params[4] = 10 gives 2560.
                int dx = radius * cosMilli(angle) / 1000;
                // The rider keeps its offset from the link it stands on.
                if (activeOwner == link) {
                    offsetX = player.posX - link.posX;
                    offsetY = player.posY - link.posY;
                }
                Actor attached = null;
                int attachedOffset = 0;
                if (link.params[8] > 0 && (attached = link.getLinked(8)) != null) {
                    attachedOffset = attached.posX - link.posX;
                }
                link.posX = posX + dx;
                link.posY = posY + radius * sinMilli(angle) / 1000;
                if (activeOwner == link) {
                    carrier = link;
                    carrierAngle = angle;
                    carrierX = link.posX;
                    player.posX = link.posX + offsetX;
                    player.posY = link.posY + offsetY;
                    eventFlags2 |= 1;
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
                if ((atTop = Math.abs((normalized = normalizeAngle(carrierAngle)) - 1571) > 43 && Math.abs(normalized - 1571 - 3142) > 43 ? 0 : 1) != 0) {
                    int normalizedCurrent = normalizeAngle(currentAngle);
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
                moveOnTrack(cellOffsetX, cellOffsetY, Math.abs(distance), cellX, auxA, forward, true, false);
                auxA = scratch[0];
                cellOffsetX = scratch[1];
                cellOffsetY = scratch[2];
                int spare = 0;
                posX = cellOffsetX;
                posY = cellOffsetY;
            }
            return;
        }
    }

    private void updateFollow() {
        if ((flags & 0x800000) != 0) {
            return;
        }
        // Bit 0x80000 with params[5] negative tracks the player's centre at 768 * scale * scale.
        if ((flags & 0x80000) != 0 && params[5] < 0) {
            moveTowards(player.posX + (player.bounds[0] + player.bounds[2]) / 2, player.posY + (player.bounds[1] + player.bounds[3]) / 2, 768 * scale * scale);
            velX = player.velX;
            velY = player.velY;
            return;
        }
        switch (frame) {
            case 0:
                // params[4] and params[5] are whole-unit targets. Clearing params[4] stops the
                // move.
                if (params[4] > 0 && moveTowards(params[4] << 8, params[5] << 8, 3072)) {
                    params[4] = 0;
                }
                break;
            default:
                break;
        }
    }

    private void updatePlatform(boolean stopped) {
        int moving = !stopped ? 1 : 0;
        Object target = null;
        // collisionX counts steps here. After 20 steps the actor is removed and the first matching
        // pooled actor of the 60 is released.
        if (params[3] == 0 && triggeredActor != null && triggeredActor.frame == 5 && triggeredActor.params[8] != 0 && triggeredActor.scale > 40) {
            collisionX++;
            if (collisionX > 20) {
                World.spawn(65545, 9, posX >> 8, posY >> 8, 0);
                for (int n = 0; n < 60; n++) {
                    Actor other;
                    if ((other = World.objectPool[n]) != null && other != this && other.slot != -1 && other.type == 65549
                            && other.params[3] == params[0]) {
                        other.params[3] = 0;
                        break;
                    }
                }
                World.remove(this);
            }
        }
        if (frame == 1) {
            return;
        }
        if (frame == 0) {
            int triggered = 0;
            // The trigger box is widened by 4096 on each side, and the player must be past the
            // partner on the side given by params[6].
            if (isInsideBox(player.posX, player.posY, segments[cellX][2] - 4096, segments[cellX][3], segments[cellX][4] + 4096, segments[cellX][5])) {
                Actor partner = getLinked(5);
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
        int startX = cellOffsetX;
        int startY = cellOffsetY;
        boolean savedForward = this.forward;
        if (moving != 0) {
            moveAlongTrack(768, 4);
        }
        this.forward = savedForward;
        velX = cellOffsetX - startX;
        velY = cellOffsetY - startY;
        velX = 0;
        velY = 0;
        int width = bounds[2] - bounds[0];
        boolean previousForward = this.forward;
        // The child is placed on the opposite side, and forward is restored afterwards.
        this.forward = !this.forward;
        placeChild(3, width);
        this.forward = previousForward;
        notifyActor(3, player);
    }
}
