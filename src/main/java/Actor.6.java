public final class Actor {
    public int slot;
    public int type;
    public int flags;
    public int posX;
    public int posY;
    public static int globalTick;
    public int mode;
    public int animState;
    public Animation sprite;
    public int state;
    public int[] bounds = new int[4];
    public int[] params;
    public int health;
    public int velX;
    public int velY;
    public int collisionFlags;
    public int timer;
    public static int[] scratch = new int[32];
    public byte[][] animTable = new byte[3][8];
    public int auxValue;
    public static Actor player;
    public static Actor companion;
    public static Actor attachedTo;
    public static Actor target;
    public static Actor carried;
    public static int holdFlags;
    public static int tintTimer;
    public static int effectTimer;
    public static int cameraFlags;
    public static int spareY;
    public static int savedMode;
    public static int savedModeParam;
    public static int lives;
    public static int tally;
    public static int reserve;
    public static int marker;
    public int hookX = -1;
    public int hookY;
    public int ropeX;
    public int ropeY;
    public boolean ropeSide;
    public int ropeLength;
    public static Actor ropeProbe;
    public static int deathCount;
    public static byte[] buffer = new byte[300];
    public static boolean justDied;
    public static boolean needsReset = true;
    public boolean animationDone;
    public static int lastPressTime;
    public static boolean quickPress;
    public static Actor auxActor;

    private void updateAirborne() {
        if (attachedTo != null && !attachedTo.pushAgainst(this, true)) {
            attachedTo = null;
        }
        // Bit 0x800 marks the hold entered here. The next block keeps returning early while velY
        // is nonzero, so nothing below runs until the hold ends or the vertical speed reaches
        // zero.
        if ((animState & 0x400) != 0 && checkKeys(2304, true) && this.state != 13) {
            setAnimation(13, 14);
            animState |= 0x800;
            return;
        }
        if ((animState & 0x800) != 0) {
            if (!checkKeys(2304, true) || velY == 0) {
                setAnimation(20, 14);
                animState &= ~0x800;
            }
            if (velY != 0) {
                return;
            }
        }
        // handleSpecialState runs both before and after the glide and checkInterrupt steps, so a
        // state change made by those steps is handled in the same frame.
        if (handleSpecialState(this.state)) {
            return;
        }
        if (velY == 0 && (animTable[2][0] & 0x10) != 0) {
            posY += bounds[3];
            if (mode == 1) {
                setMode(0, 0);
                onLanded();
                velY = 0;
            }
            // Snap the feet onto the 20-pixel tile grid
            posY = ((posY + bounds[3] + 256 >> 8) / 20 << 8) * 20 - 256 - bounds[3];
            // Positions are fixed point with 8 fractional bits, so 256 is one pixel. Adding 256
            // before the shift lets feet that are up to one pixel short of a tile line still round
            // onto it.
            if (checkKeys(2304, true)) {
                setAnimation(31, 128);
            }
            return;
        }
        // The boost only applies while 0x40 or 0x80 do not block the current vertical direction
        // and 0x200 is still set. Each frame adds 256 of lift, capped at -5632, and 416 of
        // horizontal speed, capped at ±1792.
        if (((animState & 0x40) == 0 || velY > 0) && ((animState & 0x80) == 0 || velY < 0) && (animState & 0x200) != 0 && this.state != 29 && this.state != 13) {
            if (checkKeys(params[7], true)) {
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
                animState &= ~0x200;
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
        if (this.state == 33 || this.state == 32) {
            flags |= 0x400000;
        }
        if (checkInterrupt()) {
            return;
        }
        if (handleSpecialState(this.state)) {
            return;
        }
        switch (this.state) {
            case 29:
                // State 29 persists only while the key stored in params[5] is held and timer is
                // below 10. After that it drops to the fall animation and sets 0x1000.
                if (checkKeys(params[5], true) && timer < 10) {
                    break;
                }
                setAnimation(20, 6);
                clearInput(1038);
                animState &= ~0x200;
                animState |= 0x1000;
                break;
            default:
                break;
        }
        // Once mask 1038 is seen released, 0x1000 is set. The entry below requires it clear, so
        // this method cannot start state 29 again after that.
        if (!checkKeys(1038, true)) {
            animState |= 0x1000;
        }
        // Entry needs velY >= 0, so it only starts at or past the top of the arc. params[5]
        // defaults to 1028 and is replaced by 8 or 2 when a direction is held. That same key then
        // keeps state 29 alive.
        if (((animState & 0x40) == 0 || velY > 0) && ((animState & 0x80) == 0 || velY < 0) && this.state != 29 && this.state != 19
                && (animState & 0x1000) == 0 && velY >= 0 && checkKeys(1038, true)) {
            setAnimation(29, 6);
            GameView.playSound(12);
            params[5] = 1028;
            velY = 256;
            if (checkKeys(8, true)) {
                if (velX < 2048) {
                    velX = 2048;
                }
                flags &= ~1;
                params[5] = 8;
            }
            if (checkKeys(2, true)) {
                if (velX > -2048) {
                    velX = -2048;
                }
                flags |= 1;
                params[5] = 2;
            }
        }
        if ((isFacingWall(false) || (flags & 1) == 0 && checkKeys(2, true) || (flags & 1) != 0 && checkKeys(8, true)) && this.state != 13 && this.state != 19) {
            turnAround();
        }
        int nextState;
        int base;
        // Finished sub-states step back one state at a time toward their base. For base 0, state
        // 40 becomes 39; state 38 becomes 37, which is below 38, so it snaps to 0. Bases 1, 9 and
        // 13 work the same with thresholds 54, 46 and 62.
        if (animationDone && (base = baseState(nextState = this.state)) != nextState) {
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
        // animState bit 4 owns the animation. Bits 0x21 choose animation 34 instead of 20.
        if (velY >= 0 && this.state != 13 && this.state != 1 && this.state != 19 && this.state != 20 && this.state != 29 && (animState & 4) == 0
                && this.state != 77) {
            if ((animState & 0x21) != 0) {
                setAnimation(34, 14);
            } else {
                setAnimation(20, 14);
            }
            flags |= 0x400000;
        }
    }

    private void updateGround() {
        int tile;
        // Tile bits 0x3000 under hookX cancel ground movement and switch to state 13, facing the
        // current horizontal direction.
        if (((tile = tileAt(hookX)) & 0x3000) != 0) {
            setAnimation(13, 14);
            setForward(velX < 0);
            return;
        }
        updatePhysics();
    }

    private void updateClimb() {
        if (attachedTo != null && attachedTo.pushAgainst(this, false)) {
            int released = 0;
            switch (state) {
                case 14:
                    {
                        int onPlatform;
                        // On a type 65540 actor in state 7 the rider is centred on that actor's
                        // box instead of edge and wall handling.
                        if ((onPlatform = attachedTo.type == 65540 && attachedTo.state == 7 ? 1 : 0) != 0) {
                            posX = attachedTo.posX + (attachedTo.bounds[0] + attachedTo.bounds[2]) / 2;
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
                        if (checkKeys(1028, false)) {
                            velX = 0;
                            velY = -5120;
                            released = 1;
                        }
                        if (checkKeys(2304, false)) {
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
                            attachedTo = null;
                        }
                        if (attachedTo != null && overlaps(attachedTo, false)) {
                            velX = 0;
                        }
                        break;
                    }
                case 15:
                    // A side jump-off is ±4096 horizontally. It gets 768 of lift only when the
                    // plain direction key (2 or 8) is in the pressed set.
                    if (checkKeys(4114, false)) {
                        velX = -4096;
                        velY = 0;
                        if (checkKeys(2, false)) {
                            velY = -768;
                        }
                        released = 1;
                        flags |= 1;
                    }
                    if (checkKeys(8264, false)) {
                        velX = 4096;
                        velY = 0;
                        if (checkKeys(8, false)) {
                            velY = -768;
                        }
                        released = 1;
                        flags &= ~1;
                    }
                    // On a type 65538 actor with params[10] bit 8, bit 2 or bit 4 blocks leaving
                    // toward one side. Bit 2 blocks the 4114 direction and bit 4 blocks 8264.
                    // Pressing toward the open side adds the offset in scratch[30] and
                    // scratch[31].
                    if (attachedTo.type == 65538 && (attachedTo.params[10] & 8) != 0) {
                        if ((attachedTo.params[10] & 2) != 0) {
                            if (checkKeys(4114, false)) {
                                velY = 0;
                                velX = 0;
                                released = 0;
                                flags &= ~1;
                            }
                            if (checkKeys(8264, false)) {
                                velX += scratch[30];
                                velY += scratch[31];
                            }
                        } else if ((attachedTo.params[10] & 4) != 0) {
                            if (checkKeys(8264, false)) {
                                velY = 0;
                                velX = 0;
                                released = 0;
                                flags |= 1;
                            }
                            if (checkKeys(4114, false)) {
                                velX += scratch[30];
                                velY += scratch[31];
                            }
                        }
                        // The attached actor's params[6] is its vertical slide speed, ±2048 from
                        // the up and down keys. Below it is reversed whenever the rider would pass
                        // the top or bottom of that actor's box.
                        if (checkKeys(1028, true)) {
                            attachedTo.params[6] = -2048;
                        } else if (checkKeys(2304, true)) {
                            attachedTo.params[6] = 2048;
                        } else {
                            attachedTo.params[6] = 0;
                        }
                        if (released != 0) {
                            // On release, one tenth of the support's bounds[1] + bounds[3] is
                            // added to or taken from velY, depending on which half of the support
                            // the rider's top is in.
                            if (posY + bounds[1] < attachedTo.posY + (attachedTo.bounds[1] + attachedTo.bounds[3]) / 2) {
                                velY += (attachedTo.bounds[1] + attachedTo.bounds[3]) / 10;
                            } else {
                                velY -= (attachedTo.bounds[1] + attachedTo.bounds[3]) / 10;
                            }
                            animState |= 0x100;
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
                        attachedTo = null;
                        // Bits 0xc0 are the ones that block the glide boost in updateAirborne in
                        // either vertical direction.
                        animState |= 0xc0;
                    }
                    if (attachedTo != null) {
                        posY += attachedTo.params[6];
                        if (posY + bounds[1] < attachedTo.posY + attachedTo.bounds[1]) {
                            posY = attachedTo.posY + attachedTo.bounds[1] - bounds[1];
                            attachedTo.params[6] = -attachedTo.params[6];
                        }
                        if (posY + bounds[3] > attachedTo.posY + attachedTo.bounds[3]) {
                            posY = attachedTo.posY + attachedTo.bounds[3] - bounds[3];
                            attachedTo.params[6] = -attachedTo.params[6];
                        }
                    }
                    break;
                default:
                    break;
            }
            updatePhysics();
            return;
        }
        attachedTo = null;
        setMode(1, 0);
    }

    private void updateKnockback() {
        switch (state) {
            case 37:
                // When the animation ends the actor is thrown into mode 1 with 512 toward the
                // facing side and 1792 upward.
                if (animationDone) {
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
        boolean upPressed = checkKeys(1028, false);
        boolean leftPressed = checkKeys(2, false);
        boolean rightPressed = checkKeys(8, false);
        if (checkKeys(16416, true) && companion.mode == 0) {
            triggerAction(0, 0);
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
            // attachedTo.params[6] is the grab position. Within one step of either end (at or
            // below 1, or at or above getAttribute(16) - 2), the jump is replaced by a fixed 2048
            // / -2560 kick outward. At the low end it goes toward the negative side.
            if ((position = attachedTo.params[6]) <= 1 || position >= sprite.getAttribute(16) - 1 - 1) {
                flags &= ~1;
                velX = 2048;
                velY = -2560;
                if (position <= 1) {
                    flags |= 1;
                    velX = -velX;
                }
            }
            setAnimation(32, 46);
            attachedTo.release(false, true);
        }
    }

    private void updateCombo(boolean reset) {
        if (reset) {
            lastPressTime = 0;
            quickPress = false;
            return;
        }
        if (checkKeys(16416, false)) {
            // A press counts as quick when it comes fewer than 6 frames after the previous one.
            // Any other key resets the timing, so only uninterrupted presses chain.
            quickPress = GameView.frameTick - lastPressTime < 6;
            lastPressTime = GameView.frameTick;
        } else if (checkOtherKeys(false)) {
            lastPressTime = 0;
            quickPress = false;
        } else {
            quickPress = false;
        }
        int finished = 0;
        // The combo advances when the last press was quick or came fewer than 3 frames ago.
        // Otherwise a finished step ends the chain.
        int chain = !quickPress && GameView.frameTick - lastPressTime >= 3 ? 0 : 1;
        switch (state) {
            case 72:
                params[8] = 2;
                if (animationDone) {
                    if (chain != 0) {
                        setAnimation(73, 0);
                        setCooldown(512, true);
                        break;
                    }
                    finished = 1;
                }
                break;
            case 73:
                params[8] = 2;
                if (animationDone) {
                    if (chain != 0) {
                        setAnimation(74, 0);
                        setCooldown(512, true);
                        break;
                    }
                    finished = 1;
                }
                break;
            case 74:
                params[8] = 5;
                if (animationDone) {
                    finished = 1;
                }
                break;
            case 85:
                if (animationDone) {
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
                if (animationDone) {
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
                if (animationDone) {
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
            // Saved mode 12 is never restored here; the actor falls back to mode 0.
            if (savedMode == 12) {
                savedMode = 0;
                savedModeParam = 0;
            }
            setMode(savedMode, savedModeParam);
            setAnimation(6, 0);
        }
    }

    private void updatePush() {
        switch (state) {
            case 84:
                if (velX != 0) {
                    posX += velX;
                    posX -= velX;
                    int baseX = carried.posX;
                    int edgeX;
                    if (velX > 0) {
                        edgeX = baseX + carried.bounds[0];
                    } else {
                        edgeX = baseX + carried.bounds[2];
                    }
                    boolean reached;
                    // The actor moves toward the carried actor's near edge at 5120 per step. On
                    // arrival its own box is placed flush against that edge, except type 65566,
                    // whose top it is set onto instead.
                    if (reached = moveToward(edgeX, carried.posY, 5120)) {
                        posX = edgeX;
                        if (carried.type == 65566) {
                            posY = carried.posY;
                            setMode(0, 0);
                            setAnimation(6, 0);
                            adjustHeight(5120);
                        } else if (velX > 0) {
                            posX -= bounds[2];
                        } else {
                            posX -= bounds[0];
                        }
                        carried = null;
                        velX = 0;
                        timer = 0;
                        return;
                    }
                    break;
                }
                // With no horizontal speed the actor stays in mode 10 and keeps the current
                // animation.
                setAnimation(animState, 128);
                setMode(10, 1);
                break;
            default:
                break;
        }
    }

    private void updateCrouch() {
        switch (state) {
            case 75:
                if (checkKeys(16416, false)) {
                    setAnimation(89, 0);
                    return;
                }
                break;
            case 89:
                if (animationDone && !checkKeys(16416, false)) {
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
            for (int count = 0; count < 20 && (link = GameView.spawnActor(65564, 29, posX >> 8, this.posY >> 8, 10)) != null; count++) {
                link.params[8] = 2;
                link.params[9] = randomRange(minLength, maxLength);
                link.params[7] = -1;
                previous.params[7] = link.slot;
                previous = link;
                minLength = maxLength;
                maxLength += 256;
            }
        }
        if (hookX < 0) {
            return;
        }
        randomRange(4096, 6144);
        int oldX = ropeX;
        int oldY = ropeY;
        boolean side = this.ropeSide;
        // The swing step is 6144 plus the current rope length, but never below 4096. ropeSide is
        // restored after swingRope because the swing may flip it.
        ropeLength = computeDistance(hookX, hookY, 1536, this.ropeSide);
        int swing;
        if ((swing = 6144 + ropeLength) < 4096) {
            swing = 4096;
        }
        flags &= 0xfdffffff;
        cameraFlags |= 3;
        swingRope(swing, 0);
        this.ropeSide = side;
        // Velocity is taken as the rope point's movement this frame, so the fall after detaching
        // keeps the swing's momentum.
        velX = ropeX - oldX;
        velY = ropeY - oldY;
        // hookX below zero after the swing means the rope let go. Link slots are gathered into
        // scratch before any removal, so the walk never follows a link through an actor already
        // removed. The 20-link cap fits within scratch's 32 entries.
        if (hookX < 0) {
            int count = 0;
            Actor link = this;
            while (link.params[7] >= 0 && (link = GameView.dynamicPool[link.params[7]]) != null) {
                scratch[count++] = link.slot;
            }
            while (count > 0) {
                count--;
                GameView.removeActor(GameView.dynamicPool[scratch[count]]);
            }
            flags |= 0x2000000;
            setForward(velX < 0);
            setMode(1, 0);
            setAnimation(20, 0);
            return;
        }
        ropeProbe.copyStateFrom(this);
        ropeProbe.ropeSide = !this.ropeSide;
        Actor link = this;
        randomRange(4096, 12288);
        // Each link reruns the swing on ropeProbe with a step 512 longer than the last, starting
        // at 6144. After 10 links the probe and step restart from this actor and the side flips,
        // so the second half swings the other way.
        int segment = 6144;
        int index = 0;
        while (link.params[7] >= 0 && (link = GameView.dynamicPool[link.params[7]]) != null) {
            if (index < 10) {
                ropeProbe.ropeSide = this.ropeSide;
            } else {
                ropeProbe.ropeSide = !this.ropeSide;
            }
            ropeProbe.swingRope(segment, 0);
            if (ropeProbe.hookX < 0) {
                break;
            }
            link.flags &= ~0x800000;
            link.copyStateFrom(ropeProbe);
            int linkX = link.posX;
            int linkY = link.posY;
            int angle = angleOf(link.hookX, link.hookY);
            // params[8] is ±2 while params[9] shrinks by 512 a frame and ±1 while it grows. Its
            // sign flips each time params[9] goes below zero, and params[9] is clamped at 5120.
            if (link.params[8] < 0) {
                rotate(link.hookX, link.hookY, angle ^ 0x8000);
            }
            scaleVector(link.params[9], link.hookX, link.hookY);
            if (Math.abs(link.params[8]) == 2) {
                link.params[9] -= 512;
            } else {
                link.params[9] += 512;
            }
            if (link.params[9] < 0) {
                link.params[9] = randomRange(128, 256);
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
            // scaleVector leaves the link's offset in scratch[0] and scratch[1].
            int newX = linkX + scratch[0];
            int newY = linkY + scratch[1];
            rotate(link.hookX, link.hookY, angle);
            link.posX = newX;
            link.posY = newY;
            segment += 512;
            if (++index == 10) {
                segment = 6144;
                ropeProbe.copyStateFrom(this);
            }
        }
        ropeX = posX;
        ropeY = this.posY;
    }

    private void updateFalling() {
        updatePhysics();
        if (velY == 0 && (animTable[2][0] & 0x10) != 0) {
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
        // The sound plays on tick 10 of state 94. When the animation ends, animState 2 restarts
        // timer, and the actor is destroyed once timer passes 30.
        if (state == 94 && animState != 2) {
            if (timer == 10) {
                GameView.playSound(6);
            }
            if (animationDone) {
                animState = 2;
                timer = 0;
                return;
            }
        }
        if (animState == 2 && timer > 30) {
            destroy(true, false);
        }
    }

    private void updateRiding() {
        if (attachedTo != null && !attachedTo.pushAgainst(this, false)) {
            attachedTo = null;
            setMode(1, 0);
            setAnimation(20, 0);
            return;
        }
        switch (state) {
            case 97:
                if (animationDone) {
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
                if (carried != null && animationDone && checkKeys(16416, false)) {
                    if (carried.state != 12) {
                        setAnimation(98, 1);
                        carried.setAnimation(carried.state + 1, 0);
                    }
                    if (carried.state == 12) {
                        carried.setMode(19, 0);
                        carried = null;
                    }
                }
                if (carried == null) {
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
                    if (velY == 0 && (animTable[2][0] & 0x10) != 0) {
                        posY += bounds[3];
                        setMode(0, 0);
                        setAnimation(6, 0);
                        onLanded();
                        velY = 0;
                        posY = ((posY + bounds[3] + 256 >> 8) / 20 << 8) * 20 - 256 - bounds[3];
                        carried.setMode(19, 0);
                        carried.velX = 0;
                        carried.velY = 0;
                        carried.collisionFlags |= 0x18c;
                        carried = null;
                        return;
                    }
                    cameraFlags |= 1;
                    // This keeps the camera and the actor's top below 140 px (35840).
                    GameView.limitY = 35840 - bounds[1];
                    boolean leftPressed = checkKeys(2, true);
                    boolean rightPressed = checkKeys(8, true);
                    // With no key held the actor sinks by 64 a frame up to 1024. Any of up, left
                    // or right makes it rise by 128 a frame up to -1024.
                    if (!checkKeys(1028, true) && !leftPressed && !rightPressed) {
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
                    if (!checkKeys(4112, true) && !leftPressed) {
                        if (!checkKeys(8256, true) && !rightPressed) {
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
                    carried.posX = posX;
                    carried.posY = posY;
                    carried.velX = velX;
                    carried.velY = velY;
                    carried.collisionFlags &= ~0x18c;
                    break;
                }
            default:
                break;
        }
    }

    private boolean checkDeath() {
        // State 11 is exempt. Dying clears the shared attachedTo, target and carried references so
        // no other update keeps using them.
        if (health <= 0 && state != 11) {
            setAnimation(12, 0);
            setMode(20, 0);
            attachedTo = null;
            target = null;
            carried = null;
            GameView.playSound(10);
            return true;
        }
        return false;
    }

    private void tick() {
        // params[3] and params[4] keep the velocity from before this tick's update.
        params[3] = velX;
        params[4] = velY;
        if (tintTimer > 0) {
            tintTimer--;
            if (tintTimer == 0) {
                sprite.tintMode = 0;
            }
        }
        if (effectTimer > 0) {
            effectTimer--;
            // While effectTimer runs, the input bits in 12368 are cleared every frame.
            clearInput(12368);
        }
        if (mode == 20) {
            flags &= 0xfdffffff;
            if (animationDone) {
                // lives is clamped at zero and health reset to 3 before destroy. Running out of
                // lives also spends a continue, and the same flag is passed to destroy.
                lives--;
                needsReset = true;
                if (lives <= 0) {
                    lives = 0;
                }
                GameView.stateFlags |= 8;
                health = 3;
                boolean outOfLives = lives <= 0;
                if (lives <= 0) {
                    GameView.continues--;
                    GameView.playSound(4);
                }
                deathCount++;
                justDied = true;
                destroy(outOfLives, outOfLives);
            }
            return;
        }
        if (checkDeath()) {
            return;
        }
        if ((holdFlags & 1) != 0) {
            // While holdFlags bit 1 is set and the direction matching the facing is held, that
            // direction is kept asserted in GameView.inputFlags.
            if (checkKeys(8, true) && (flags & 1) == 0 || checkKeys(2, true) && (flags & 1) != 0) {
                if ((flags & 1) == 0) {
                    GameView.inputFlags |= 0x2000;
                } else {
                    GameView.inputFlags |= 0x1000;
                }
            } else {
                holdFlags &= ~1;
                GameView.inputFlags &= ~0x1000;
            }
        }
        if (state == 77 && animationDone) {
            Actor spawned;
            (spawned = GameView.spawnActor(65540, 4, 0, 0, 2)).posX = posX;
            spawned.posY = posY;
            boolean facingLeft = (flags & 1) != 0;
            spawned.setMode(3, 0);
            spawned.setForward(facingLeft);
            spawned.setCooldown(5120, true);
            GameView.addActor(spawned);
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
                updatePhysics();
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
                updateKnockback();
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
        updateAnimation();
    }

    private void applyFriction() {
        // State 17 always decelerates by 416, whatever the surface.
        if (state == 17) {
            accelerate(416, false, true, 8192);
            return;
        }
        boolean moving;
        if (moving = isMoving(Math.abs(velX))) {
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
                if (state == 13) {
                    accelerate(256, false, true, 8192);
                    return;
                }
                if (state != 0 && state != 9) {
                    setAnimation(17, 10);
                    return;
                }
                setAnimation(6, 0);
                return;
            }
            // States 0 and 9 brake by 336; other moving states brake by 512.
            if (state == 0 || state == 9) {
                accelerate(336, false, true, 8192);
                return;
            }
            accelerate(512, false, true, 8192);
        }
    }
}
