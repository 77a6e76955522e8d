import javax.microedition.lcdui.Graphics;

public final class Actor {
    public int spawnIndex;
    public int type;
    public int flags;
    /**
     * Positions and velocities are in 1/256 pixel units, so shifting by 8 gives pixels. Tiles are
     * 20 pixels.
     */
    public int x;
    public int y;
    public static int drawOffsetX;
    public static int drawOffsetY;
    public int depth;
    public int state;
    public int stateParam;
    public static int globalCounter;
    public Animation animation;
    public int anim;
    public int frame;
    public int frameTimer;
    /**
     * Left, top, right, bottom relative to x and y.
     */
    public int[] bounds = new int[4];
    public short[] extents = new short[4];
    public int[] params;
    public int velX;
    public int velY;
    public int behaviorFlags;
    public boolean marked;
    public int animTicks;
    public static int[] scratch = new int[32];
    public byte[][] stateTable = new byte[3][8];
    public int contactFlags;
    public static Actor player;
    public static Actor companion;
    public static Actor platform;
    public static Actor target;
    public static Actor effect;
    public static Actor secondary;
    public static int levelTimer;
    public static int invincibleTimer;
    public static int comboCount;
    public static int bonusCount;
    public static int itemCount;
    public static int previousState;
    public static int previousStateParam;
    public static int lives;
    // Pairs of (animation, replacement animation) used while the companion is active
    public static final int[] ALT_ANIM_MAP = {6, 36, 0, 24, 33, 25, 35, 26, 20, 27};
    public static int pathCount;
    public static int pathStartX;
    public static int pathStartMid;
    public static int pathStartY;
    public int pathIndex = -1;
    public int pathPos;
    public int pathX;
    public int pathY;
    public boolean pathActive;
    public int pathSpeed;
    public int pathDelay;
    public static int selectedIndex = -1;
    public static Actor pathWalker;
    public static int score;
    public static int bonusScore;
    public static int continues;
    public static boolean hasCheckpoint;
    public static int checkpoint;
    public static int checkpointSub;
    public static int checkpointExtra;
    /**
     * Both arrays and every loop over them use 300 entries.
     */
    public static byte[] savedCollected = new byte[300];
    public static byte[] collected = new byte[300];
    public static int markerX;
    public static int markerY;
    public static boolean keepProgress;
    public static int savedLives;
    public static int savedScore;
    public static boolean firstStart = true;
    public static int lastIndex = -1;
    public boolean animFinished;
    public static int stageFlags;
    public static Actor boss;

    public final void setup() {
        // Bit 0x8000 makes setup run once. Types that clear it again below are set up anew on
        // every call.
        if ((flags & 0x8000) != 0) {
            return;
        }
        flags |= 0x8000;
        typeSwitch: switch (type) {
            case 65537:
                if (anim == 1) {
                    // Count the actors chained behind this one
                    Actor linked = this;
                    params[9] = 0;
                    while ((linked = linked.getLinked(6)) != null) {
                        params[9]++;
                    }
                }
                break;
            case 65538:
                {
                    if (anim == 2) {
                        setState(2, 0);
                        if (params[5] != 5) {
                            params[10] |= 1;
                        }
                    }
                    if (anim != 3 && state != 2) {
                        break;
                    }
                    int path;
                    if ((path = getPathIndex(4)) >= 0) {
                        beginPath(path);
                        x = pathX;
                        y = pathY;
                    }
                    // Pixel x in the high 16 bits and pixel y in the low 16. For example, x=25600
                    // and y=12800 pack to (100<<16)+50.
                    params[7] = (x >> 8 << 16) + (y >> 8);
                    switch (params[5]) {
                        case 2:
                            setAnimation(2, 0);
                            pathSpeed = 2048;
                            break;
                        default:
                            break;
                    }
                    Actor bridge;
                    if ((bridge = getLinked(3)) != null && bridge.type == 65564) {
                        int bridgePath;
                        if ((bridgePath = bridge.getPathIndex(4)) >= 0) {
                            bridge.beginPath(bridgePath);
                            bridge.x = bridge.pathX;
                            bridge.y = bridge.pathY;
                        }
                        x = bridge.x + bridge.bounds[0];
                        // Puts this actor's bottom edge at the vertical middle of the bridge's
                        // box.
                        y = bridge.y + bridge.bounds[1] - bounds[3] + (bridge.bounds[3] - bridge.bounds[1]) / 2;
                        Actor next;
                        if ((next = bridge.getLinked(3)) != null && next.type == 65538) {
                            next.x = bridge.x + bridge.bounds[2];
                            next.y = bridge.y + bridge.bounds[1] - bounds[3] + (bridge.bounds[3] - bridge.bounds[1]) / 2;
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
                        contactFlags |= 0x800;
                        behaviorFlags |= 0x200000;
                    }
                    contactFlags |= 0x2000;
                    if (params[5] == 0) {
                        contactFlags |= 0x400;
                    } else {
                        contactFlags |= 0x300;
                    }
                    Actor linked;
                    // Resting on a carrier takes its top edge as the floor and gives the carrier
                    // this actor's id in params[7]. Otherwise the actor falls to the tile floor.
                    if ((linked = getLinked(6)) != null && linked.type == 65556) {
                        y = linked.y + linked.bounds[1];
                        linked.params[7] = params[0];
                    } else {
                        dropToGround();
                    }
                } else if (type == 65571) {
                    contactFlags |= 0x2400;
                }
                // The assignment sets 0x400 before the test, so the test passes whenever 0x20000
                // is clear. Patrol limits are kept as absolute fixed-point x values: zero means
                // scan for them, and a value below 256 is a pixel distance from the start.
                if ((contactFlags |= 0x400) != 0 && (flags & 0x20000) == 0) {
                    // Scan the floor row for the patrol limits
                    int right = 0;
                    // Tile row just below the feet, 10 pixels down: (y + bounds[3] + 2560) >> 8,
                    // then divided by the 20-pixel tile size.
                    int row = (y + bounds[3] + 2560 >> 8) / 20;
                    if (params[4] == 0) {
                        // Step right one pixel at a time while the tile is nonzero, up to 480
                        // pixels. For example, a 37-pixel run gives params[4] = x + 37*256.
                        while (Game.getTile(((x >> 8) + ++right) / 20, row) != 0 && right < 480) {}
                        params[4] = x + (right << 8);
                    } else if (params[4] < 256) {
                        params[4] = x + (params[4] << 8);
                    }
                    if (params[3] == 0) {
                        int left = 0;
                        while (Game.getTile(((x >> 8) - ++left) / 20, row) != 0 && left < 480) {}
                        params[3] = x - (left << 8);
                        // After a scan params[3] is already absolute, so the break skips the
                        // pixel-distance conversion below.
                        break;
                    }
                    if (params[3] < 256) {
                        params[3] = x - (params[3] << 8);
                    }
                }
                break;
            case 65546:
                switch (anim) {
                    case 1:
                        behaviorFlags |= 0x411bf;
                        break;
                    case 5:
                        {
                            behaviorFlags |= 0x11ef;
                            depth = 91;
                            Actor linked;
                            if ((linked = getLinked(3)) != null) {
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
                // Clearing 0x2000000 means animate never calls onAnimationTick for this actor.
                flags &= 0xfdffffff;
                if (anim == 0) {
                    pathIndex = getPathIndex(4);
                    pathPos = params[7];
                    pathActive = params[6] != 0;
                    initPath(pathIndex, pathPos, x, y);
                    setPosition(scratch[0], scratch[1]);
                    updatePathMover(true);
                }
                behaviorFlags |= 0x20;
                break;
            case 65551:
                flags &= 0xfdffffff;
                contactFlags = 0;
                if (anim == 8) {
                    Actor linked = getLinked(5);
                    linked.params[7] = params[0];
                }
                if (anim == 6) {
                    behaviorFlags |= 0xf;
                    updateSwitch(1);
                }
                break;
            case 65552:
                if (anim == 0) {
                    behaviorFlags |= 0x41000;
                    if (params[3] != 0) {
                        behaviorFlags |= 1;
                    }
                }
                if (anim == 0 || anim == 2) {
                    behaviorFlags |= 0x18c;
                }
                if (anim == 2) {
                    behaviorFlags |= 0x80000;
                }
                break;
            case 65553:
                flags &= 0xfdffffff;
                contactFlags = 0;
                if (anim == 1) {
                    Actor linked = getLinked(3);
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
                if (anim == 2) {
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
                if (anim == 15) {
                    animTicks = 8;
                }
                flags &= ~0x8000;
                break;
            case 65564:
                bridgeSetup: {
                    switch (anim) {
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
                                int path = getPathIndex(4);
                                Actor anchor = getLinked(5);
                                params[8] = anchor.x;
                                params[9] = anchor.y;
                                // Count the segments of the chain and find the anchor's place in it
                                int count = 1;
                                int anchorIndex = 0;
                                Actor segment = this;
                                while (true) {
                                    if ((segment = segment.getLinked(3)) == anchor) {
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
                                createPath(path, 0, anchor.x - span * anchorIndex / count, anchor.y, anchor.x + span * after / count, anchor.y, false);
                                setPathLength(path, 0, span);
                                beginPath(path);
                                x = pathX;
                                y = pathY;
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
                beginPath(pathIndex);
                x = pathX;
                y = pathY;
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
                if ((options & 0x100) == 0 && hasAltForm()) {
                    if (newAnim == 6 && baseAnim(anim) != anim) {
                        return;
                    }
                    newAnim = player.resolveAltAnim(newAnim);
                    flags = scratch[0];
                }
                if (state == 13) {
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
                    effect = Game.spawnActor(65562, 27, x >> 8, y >> 8, 9);
                    effect.behaviorFlags |= 0x40000000;
                }
                break;
            default:
                break;
        }
        if (newAnim != anim || (options & 1) != 0) {
            animFinished = false;
            if ((options & 0x20) != 0) {
                // This shift applies only on a restart. The one after updateBounds applies on
                // every call with 0x20, using the new bounds.
                y += bounds[3];
            }
            animTicks = 0;
            anim = newAnim;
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
                pathSpeed = 0;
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
                frame = animation.getFrameCount(anim) - 1;
            }
        }
        updateBounds();
        if ((options & 0x20) != 0) {
            y += bounds[3];
        }
        // While the player stands on this platform (state 4), keep the player one pixel (256)
        // above its top edge as its frames change.
        if ((behaviorFlags & 0x4000) != 0 && platform == this && player.state == 4) {
            player.y = y + bounds[1] - 256;
        }
    }

    private void drawSprite(Graphics graphics) {
        if (animation == null) {
            return;
        }
        int screenX = 0 + (x + drawOffsetX >> 8) + (Game.cameraX >> 8);
        int screenY = 40 + (y + drawOffsetY >> 8) + (Game.cameraY >> 8);
        // A negative frameTimer selects whole-animation drawing, and a negative anim draws module
        // number frame.
        if (frameTimer >= 0) {
            animation.drawFrame(graphics, anim, frame, screenX, screenY, flags, 0, 0);
            return;
        }
        if (anim >= 0) {
            animation.drawAnimation(graphics, anim, screenX, screenY, flags);
            return;
        }
        if (frame >= 0) {
            animation.drawModule(graphics, frame, screenX, screenY, flags, 0, 0);
        }
    }

    public final void draw(Graphics graphics) {
        int remapped = 0;
        int savedAnim = anim;
        int offsetAnim;
        // Anim numbers of 1000 and up are drawn as anim-1000. The value is put back after drawing.
        if ((offsetAnim = anim >= 1000 ? 1 : 0) != 0) {
            anim -= 1000;
        }
        if (type == 196608) {
            if (invincibleTimer > 0) {
                // Blink while invincible
                if ((invincibleTimer & 2) == 0) {
                    animation.paletteIndex = 1;
                } else {
                    animation.paletteIndex = 0;
                }
            }
            // The remap only lasts for this draw, so logic still sees the base anim.
            if (companion.state != 0) {
                for (int i = 0; i < ALT_ANIM_MAP.length; i += 2) {
                    if (anim == ALT_ANIM_MAP[i]) {
                        remapped = 1;
                        savedAnim = anim;
                        anim = ALT_ANIM_MAP[i + 1];
                        break;
                    }
                }
            }
        } else if (animation == null || (animation.flags & 0x1000000) == 0) {
            return;
        }
        if ((flags & 0x800000) != 0) {
            return;
        }
        updateDrawOffset();
        drawSprite(graphics);
        if (remapped != 0) {
            anim = savedAnim;
        }
        if (offsetAnim != 0) {
            anim = savedAnim;
        }
    }

    private void updateDrawOffset() {
        // frameData holds five values per frame. Values 2 and 3 are the pixel draw offsets, scaled
        // to fixed point and mirrored by flag bits 1 and 2.
        int index = (animation.frameStart[anim] + frame) * 5;
        drawOffsetX = animation.frameData[index + 2] << 8;
        if ((flags & 1) != 0) {
            drawOffsetX = -drawOffsetX;
        }
        drawOffsetY = animation.frameData[index + 3] << 8;
        if ((flags & 2) != 0) {
            drawOffsetY = -drawOffsetY;
        }
    }

    public final void animate() {
        // animFinished is true only for the single call in which the end was passed.
        animFinished = false;
        animTicks++;
        if (animation == null) {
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
        if ((duration = animation.getFrameDuration(anim, frame)) == 0) {
            return;
        }
        frameTimer++;
        if (duration > frameTimer) {
            if ((flags & 0x2000000) != 0) {
                onAnimationTick();
            }
        } else {
            frameTimer = 0;
            if ((flags & 0x1000000) == 0) {
                frame++;
            } else {
                frame--;
            }
            if (frame < animation.getFrameCount(anim) && frame >= 0) {
                updateBounds();
                if ((flags & 0x2000000) != 0) {
                    onAnimationTick();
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
                        frame = animation.getFrameCount(anim) - 1;
                    }
                    drawOffsetX = 0;
                    drawOffsetY = 0;
                    updateBounds();
                }
                if ((flags & 0x2000000) != 0) {
                    onAnimationTick();
                }
            }
        }
        if ((behaviorFlags & 0x4000) != 0 && platform == this && player.state == 4) {
            player.y = y + bounds[1] - 256;
        }
    }

    private void updateBounds() {
        if (animation != null) {
            animation.getBounds(bounds, anim, frame, x, y, flags, 0, 0);
            updateDrawOffset();
            // Bounds are stored relative to the actor's position with the draw offset removed.
            // isOnScreen and the player carry add x and y back.
            bounds[0] -= x - drawOffsetX;
            bounds[2] -= x - drawOffsetX;
            bounds[1] -= y - drawOffsetY;
            bounds[3] -= y - drawOffsetY;
        }
    }

    private void getCollisionBox(int[] box, int index, int kind) {
        if (animation != null) {
            animation.getCollisionBox(box, anim, frame, x, y, kind, index, flags);
        }
    }

    public final boolean isOnScreen(int marginX, int marginY) {
        // The camera is stored negated, in fixed point. 61440 and 71680 are the 240 by 280 pixel
        // view.
        if (bounds[0] + x < 61440 - Game.cameraX + marginX && bounds[2] + x >= -Game.cameraX - marginX && bounds[1] + y < 71680 - Game.cameraY + marginY
                && bounds[3] + y >= -Game.cameraY - marginY) {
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
                updateFalling();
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
        y = (y >> 8) - (y >> 8) % 20 - 1 - 20 << 8;
        velY = 5120;
        // Descend one tile (5120) per step until tile type 1 or 2 lies one pixel below. Then lift
        // by bounds[3] so the feet rest on it.
        while (Game.getTile((x >> 8) / 20, (y + 256 >> 8) / 20) != 1 && Game.getTile((x >> 8) / 20, (y + 256 >> 8) / 20) != 2
                && ((flags & 0x20000) == 0 || !hasGroundBelow())) {
            y += 5120;
        }
        y -= bounds[3];
        velY = 0;
    }

    private static void prepareLevel(boolean restart, boolean enter) {
        if (restart) {
            // On easy difficulty with keepProgress the checkpoint survives a restart.
            if (Game.difficulty != 0 || !keepProgress) {
                hasCheckpoint = false;
                checkpoint = 0;
                checkpointSub = 0;
            }
            // Lives and score are saved before the level is rebuilt, so restoreProgress can return
            // to them.
            savedLives = lives;
            savedScore = score;
            Game.beginLevel();
        } else {
            hasCheckpoint = checkpoint != 0;
            Game.resumeLevel();
        }
        if (restart) {
            int oldScore = score;
            int oldLives = lives;
            boolean oldKeepProgress = keepProgress;
            // resetProgress clears keepProgress and score, so both are carried across the call.
            resetProgress();
            keepProgress = oldKeepProgress;
            score = oldScore;
            firstStart = true;
            if (oldLives > 0) {
                lives = oldLives;
                // Level 6 always starts from a zero score on restart.
                if (Game.currentLevel == 6) {
                    score = 0;
                }
            } else {
                score = 0;
            }
        }
        if (enter) {
            if (Game.difficulty == 0) {
                hasCheckpoint = checkpoint != 0;
            }
            Game.changeMode(9);
            Game.pushMode(11, 1);
        }
        // An out-of-lives state falls back to 3 lives, or 2 on difficulty 2.
        if (lives <= 0) {
            lives = 3;
            if (Game.difficulty == 2) {
                lives = 2;
            }
        }
    }

    public static void clearReferences() {
        player = null;
        companion = null;
        boss = null;
        platform = null;
        target = null;
        effect = null;
        secondary = null;
        levelTimer = 0;
        invincibleTimer = 0;
        comboCount = 0;
        bonusCount = 0;
        itemCount = 0;
        previousState = 0;
        previousStateParam = 0;
        Game.focusX = 0;
        Game.focusY = 0;
        Game.focusTimer = 0;
        Game.resetActors();
    }

    public static void clearSaved() {
        savedLives = 0;
        savedScore = 0;
        continues = 0;
    }

    public static void resetProgress() {
        // Collected items and the checkpoint are kept only on easy difficulty with keepProgress.
        // Score and lives are always reset.
        if (Game.difficulty != 0 || !keepProgress) {
            hasCheckpoint = false;
            checkpoint = 0;
            for (int i = 0; i < 300; i++) {
                collected[i] = 0;
            }
        }
        score = 0;
        lives = 3;
        if (Game.difficulty == 2) {
            lives = 2;
        }
        firstStart = true;
        keepProgress = false;
    }

    public static void restoreProgress() {
        if (!keepProgress && savedLives > 0) {
            lives = savedLives;
        }
        if (!hasCheckpoint || checkpoint <= 0) {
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
        for (int i = 0; i < pathCount; i++) {
            if ((getPathFlags(i) & 0x800) != 0) {
                // Walk the whole path once, placing its tiles
                pathWalker.pathIndex = i;
                pathWalker.pathPos = 0;
                preparePath(i, 0);
                pathWalker.pathActive = true;
                pathWalker.contactFlags = 0;
                pathWalker.x = pathStartX;
                pathWalker.y = pathStartY;
                pathWalker.pathX = pathWalker.x;
                pathWalker.pathY = pathWalker.y;
                while (pathWalker.pathActive) {
                    Game.spawnEffect(pathWalker.pathX >> 8, pathWalker.pathY >> 8, 28, 5, false);
                    pathWalker.advancePath(4096, 2);
                }
            }
        }
    }

    public static final int randomPercent() {
        return Math.abs(Game.random.nextInt()) % 100;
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
     * Flag bit 1 mirrors the actor, which swaps the key masks for forward and backward.
     */
    private boolean isPressingForward(boolean pressed) {
        int keys = pressed ? Game.keysPressed : Game.keysHeld;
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

    private boolean isPressingBackward(boolean pressed) {
        int keys = pressed ? Game.keysPressed : Game.keysHeld;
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
    private void setState(int newState, int param) {
        if (type == 196608) {
            previousState = state;
            previousStateParam = stateParam;
        }
        state = newState;
        stateParam = param;
        if (type == 196608) {
            if (player.hasAltForm() || (state & 0x80000000) != 0) {
                contactFlags &= ~0x70;
                return;
            }
            contactFlags |= 0x70;
            pathIndex = -1;
        }
    }

    private void loadSpawnPosition() {
        scratch[0] = Game.spawnPositions[2 * spawnIndex];
        scratch[1] = Game.spawnPositions[2 * spawnIndex + 1];
    }

    private static Animation getAnimation(int index) {
        if (index < 0) {
            return null;
        }
        return Game.animations[index];
    }

    private static boolean spawnAreaVisible(int index, int offset, int extra, boolean alternate, boolean nearPlayer) {
        // The area rectangle sits 13 entries past the offset, or 16 for the alternate set, and is
        // relative to the spawn position in pixels.
        offset += 13;
        if (alternate) {
            offset += 3;
        }
        int base = offset + extra;
        int left = Game.spawnPositions[2 * index] + Game.areaData[base];
        int top = Game.spawnPositions[2 * index + 1] + Game.areaData[base + 1];
        int right = left + Game.areaData[base + 2];
        int bottom = top + Game.areaData[base + 3];
        int viewLeft;
        int viewRight;
        int viewTop;
        int viewBottom;
        if (nearPlayer) {
            viewLeft = player.x + player.bounds[0] >> 8;
            viewRight = player.x + player.bounds[2] >> 8;
            viewTop = player.y + player.bounds[1] >> 8;
            viewBottom = player.y + player.bounds[3] >> 8;
        } else {
            viewLeft = -(Game.cameraX >> 8);
            viewTop = -(Game.cameraY >> 8);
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
            Game.removeActor(this);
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
                    if (anim == 2 && params[5] > 0 && getLinkedSlot(5) < 0) {
                        canMove = 0;
                    }
                    break;
                default:
                    break;
            }
            int speed = pathSpeed;
            if (canMove != 0 && pathIndex >= 0) {
                int mode = 2;
                if ((behaviorFlags & 0x800000) != 0) {
                    mode = 4;
                }
                advancePath(speed, mode);
                pathSpeed = speed;
                // A lift the player stands on passes its own velocity to the player.
                if (type == 65548 && platform == this) {
                    player.applyCarry(velX, velY);
                }
            }
        }
        if ((behaviorFlags & 0x1ef) != 0 && checkPlayerContact(player, behaviorFlags)) {
            return true;
        }
        // Equal to testing the bit. Doors never end the tick here.
        if ((behaviorFlags & 0x1000) == 4096 && checkPlayerAttack() && type != 65554) {
            return true;
        }
        return false;
    }
}
