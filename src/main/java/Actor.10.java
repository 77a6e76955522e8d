// Game object with fixed-point position and velocity (8 fractional bits) and per-type update routines.
public final class Actor {

    public int slot;
    public int type;
    public int flags;
    public int posX;
    public int posY;
    public static int drawOffsetX;
    public int heading;
    public int mode;
    public int animState;
    public int state;
    public int frame;
    public int[] bounds = new int[4];
    public int[] params;
    public int ammo;
    public int velX;
    public int velY;
    public int extraFlags;
    public int timer;
    public static int[] scratch = new int[32];
    public byte[][] animTable = new byte[3][8];
    public int actionFlags;
    public static Actor player;
    public static Actor activeOwner;
    public static Actor focusTarget;
    public static int eventFlags2;
    public static final int[] KIND_TABLE = {6, 36, 0, 24, 33, 25, 35, 26, 20, 27};
    public static int[][] segments = new int[100][];
    public static int cameraX;
    public static int baseY;
    public static int cursorFlags;
    public int cellX = -1;
    public static boolean globalFlag;
    public static byte[] sharedBytes = new byte[300];
    public static boolean enabled = true;
    public boolean actionPending;
    public static Actor bestTarget;
    public static final byte[] transitionTable = {
        3, 1, 0, 8, 5, 7, 9, -1, 4, 5, 6, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, 1, -1, 0, 6, 2, 5, 7, 8, 2, 3, 4
    };

    private void updateAttackMode() {
        // enabled is set only when this actor's ammo differs from the shared cellY, so an
        // unchanged value is not flagged again.
        if (state != 11) {
            if (GameView.cellY != ammo) {
                enabled = true;
            }
            GameView.cellY = ammo;
        }
        switch (mode) {
            case 0:
                if (state == 11) {
                    actionFlags = 0;
                    if (!isVisible(5120, 0)) {
                        GameView.removeDynamic(this);
                    }
                } else if (state == 6) {
                    if (actionPending) {
                        setAnimation(1, 0);
                    }
                } else if (state == 1) {
                    if (animState == 0 && (isPathClear(120) || checkCollision(Actor.player, true))) {
                        animState = 1;
                        GameView.loadingMax = 9;
                    } else if (animState == 1 && timer > 10) {
                        if (!isAheadOf(Actor.player)) {
                            toggleFacing();
                        }
                        mode = 7;
                        setAnimation(0, 0);
                    }
                } else if (state == 7) {
                    if (timer > 15) {
                        setAnimation(1, 0);
                    }
                }
                break;
            case 6:
                GameView.loadingMax = 0;
                enabled = true;
                flags |= 0xa00000;
                // createDynamic takes whole pixels, hence the >> 8 on each coordinate.
                Actor spawned = GameView.createDynamic(0x10009, 9, posX >> 8, posY >> 8, 0);
                Actor linked = getLinkedPiece(4);
                if (linked != null && linked.type == 0x10009) {
                    spawned.params[3] = params[4];
                }
                // Kind 5 needs menuArg other than 2 and a player ammo of 1, or an ammo of 2 plus a
                // random roll below 51; otherwise kind 1.
                spawned.params[7] = GameView.menuArg != 2 && (Actor.player.ammo == 1 || (Actor.player.ammo == 2 && randomInRange(1, 100) < 51)) ? 5 : 1;
                GameView.removeObject(this);
                break;
            case 3:
                if (state == 5) {
                    // Gravity adds 512 (2 px) to velY on each update while in this state.
                    velY += 512;
                    if (actionPending) {
                        setAnimation(8, 6);
                        animState = 1;
                    } else if (Math.abs(posX - Actor.player.posX) < (bounds[0] + bounds[1] + Actor.player.bounds[0] + Actor.player.bounds[2]) / 2) {
                        setAnimation(8, 0);
                        animState = 2;
                    }
                } else if (state == 8) {
                    if (animState == 2) {
                        if (timer > 10) {
                            setAnimation(4, 0);
                        }
                    } else if (Math.abs(posX - Actor.player.posX) < 5120) {
                        timer = 0;
                        velY = 0;
                        velX = 0;
                        animState = 2;
                    } else if (velY != 0 || (animTable[2][0] & 0x10) == 0) {
                        velY += 512;
                    } else {
                        setAnimation(4, 0);
                    }
                } else if (state == 4) {
                    if (checkCollision(Actor.player, true)) {
                        Actor.player.changeState(this, 2, 0, 0);
                        animState = 4;
                    }
                    if (velY == 0 && (animTable[2][0] & 0x10) != 0) {
                        GameView.setShake(8);
                        // On landing the object moves down by bounds[3].
                        posY += bounds[3];
                        if (params[3] == 2) {
                            setAnimation(9, 0);
                        } else {
                            setMode(4, animState);
                            setAnimation(1, 1);
                        }
                    }
                    velY += 512;
                } else if (state == 9) {
                    if (actionPending) {
                        Actor left = GameView.createDynamic(0x10013, 19, (posX + bounds[0]) >> 8, posY >> 8, 11);
                        Actor right = GameView.createDynamic(0x10013, 19, (posX + bounds[2]) >> 8, posY >> 8, 11);
                        // Only the left piece gets bit 0 of flags, so the two pieces leave in
                        // opposite directions.
                        left.flags |= 1;
                        // -385 is ~0x180, clearing the bits that modes 3 and 4 set in extraFlags.
                        left.extraFlags &= -385;
                        left.setVelocity(5120 / 4, true);
                        right.extraFlags &= -385;
                        right.setVelocity(5120 / 4, true);
                        setMode(4, animState);
                        setAnimation(1, 1);
                    }
                }
                break;
            case 4:
                if (params[3] == 1 || params[3] == 2) {
                    if (animState == 4) {
                        setAnimation(1, 0);
                    } else {
                        setAnimation(7, 0);
                    }
                    setMode(0, 1);
                }
                extraFlags |= 0x180;
                break;
            case 5:
                if (params[3] == 1 || params[3] == 2) {
                    flags |= 0x400000;
                    if (state == 10) {
                        flags |= 0x400000;
                        if (timer == 1) {
                            GameView.playSound(0xf);
                        }
                        if (actionPending) {
                            mode = 6;
                        } else if (frame < 4) {
                            setVelocity(2560, false);
                        } else {
                            velX = 0;
                        }
                    } else if (state == 15) {
                        if (timer == 1) {
                            GameView.playSound(0xf);
                        }
                        if (actionPending) {
                            mode = 6;
                        }
                    } else if (Actor.player.mode == 10 || ammo <= 0) {
                        if (Actor.player.state == 0x56) {
                            setAnimation(0xd, 0);
                        } else if (Actor.player.state == 0x57) {
                            setAnimation(0xe, 0);
                        }
                    } else {
                        if (!isAheadOf(Actor.player)) {
                            toggleFacing();
                        }
                        mode = 7;
                        setAnimation(0, 0);
                        setVelocity(2048, true);
                    }
                    if (state == 14) {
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
                        if (timer > 4 && ammo <= 0) {
                            setAnimation(0xf, 0);
                        }
                    }
                }
                break;
            case 7:
                if (state == 0) {
                    // Within 80 px (20480) it jumps at the player, and higher (-7680) when within
                    // 45 px (11520).
                    if (Math.abs(posX - Actor.player.posX) < 20480) {
                        mode = 3;
                        if (!isAheadOf(Actor.player)) {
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

    private void updateSpecialState() {
        switch (state) {
            case 0:
                if (state == 0 && actionPending) {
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
                    if (timer > 30 && linked.mode != 1) {
                        linked.timer = 4;
                    }
                }
                break;
            case 14:
                if (actionPending) {
                    Actor spawned = GameView.createDynamic(0x10019, 26, posX >> 8, posY >> 8, 16);
                    spawned.heading = 101;
                    spawned.velY = -3072;
                    spawned.params[3] = params[3];
                    setAnimation(0xf, 0);
                }
                break;
            case 15:
                if (timer > 18) {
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
                if (params[4] <= 0 || timer < params[4]) {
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
                if (actionPending) {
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
                extraFlags |= 0x4000_0000;
                return;
        }
        // Cases that return above skip this removal test. params[6], when nonzero, holds the
        // expected velX + velY sum, and any other sum removes the object.
        if (!isVisible(61440, 71680) || (velX == 0 && velY == 0 && (state == 0 || state == 13)) || (params[6] != 0 && params[6] != velX + velY) || (state == 12 && timer > 30)) {
            GameView.removeDynamic(this);
        }
    }

    private void updateTargetMode() {
        switch (mode) {
            case 0:
                switch (state) {
                    case 0:
                        if (velX == 0) {
                            if (!isAheadOf(Actor.player)) {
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
                        if (timer > 20 || randomInRange(1, 100) > 96 || (posX < params[3] && velX < 0) || (posX > params[4] && velX > 0)) {
                            setAnimation(1, 0);
                        }
                        break;
                    case 1:
                        if (actionPending) {
                            setAnimation(0, 0);
                            Actor spawned = GameView.createDynamic(0x10019, 26, posX >> 8, (posY + bounds[3]) >> 8, 20);
                            spawned.velY = 512;
                        }
                        break;
                    case 2:
                        if (actionPending) {
                            setAnimation(0, 0);
                        }
                        break;
                }
                break;
            case 1:
                if (state == 2 && actionPending) {
                    setAnimation(0, 14);
                }
                if (animState == 0) {
                    if ((params[7] & 0xff) == 0) {
                        if (!isAheadOf(Actor.player)) {
                            toggleFacing();
                        }
                        setAnimation(0, 0);
                        setVelocity(1536, true);
                        timer = 1;
                        animState = 1;
                        // A received 0x8000 bit turns into 0x4000 when this piece starts its own
                        // pass.
                        if ((actionFlags & 0x8000) != 0) {
                            actionFlags &= ~0x8000;
                            actionFlags |= 0x4000;
                        }
                    } else {
                        params[7]--;
                    }
                } else if (animState == 1) {
                    if (state == 1) {
                        if (actionPending) {
                            setAnimation(0, 14);
                            Actor spawned = GameView.createDynamic(0x10019, 26, posX >> 8, (posY + bounds[3]) >> 8, 20);
                            spawned.velY = 512;
                        }
                    } else if (timer % 15 == 0 && (actionFlags & 0x4000) != 0) {
                        setAnimation(1, 14);
                    }
                    // Stops once the box has passed 10 px (0xa00) beyond either side of the camera
                    // span while still moving outward.
                    if ((bounds[0] + posX > 61440 - GameView.cameraX + 0xa00 && velX > 0)
                            || (bounds[2] + posX < -GameView.cameraX - 0xa00 && velX < 0)) {
                        velX = 0;
                        animState = 0;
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
                    } else if (timer == 7) {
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
                    int index = GameView.menuArg != 2 && (Actor.player.ammo == 1 || (Actor.player.ammo == 2 && randomInRange(1, 100) < 51)) ? 4 : 0;
                    GameView.createDynamic(0x10007, 7, posX >> 8, (posY >> 8) - 10, index);
                    GameView.removeObject(this);
                }
                break;
        }
    }

    private void updateFollower() {
        if (params[4] == 2 && actionPending) {
            // -8388609 is ~0x800000.
            GameView.objectPool[params[5]].flags &= -8388609;
            GameView.removeObject(this);
        }
        if (params[4] == 1) {
            if ((flags & 0x800000) != 0) {
                return;
            }
            if (actionPending) {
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
        } else if (actionPending) {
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
        switch (state) {
            case 1:
                extraFlags |= 0x20;
                if (Actor.player.mode != 13) {
                    // -33 is ~0x20, so the bit set just above survives only while the player is in
                    // mode 13.
                    extraFlags &= -33;
                }
                Actor linked = getLinkedPiece(3);
                Actor linked2 = getLinkedPiece(4);
                if (activeOwner == this) {
                    // The mask clears bit 2, which the hit-box trigger sets, and also the sign
                    // bit.
                    eventFlags2 &= 0x7fff_fffb;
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
                            Actor.player.ammo = 0;
                        }
                    } else {
                        if (Actor.player.velX < 512) {
                            Actor.player.velX = 512;
                        }
                        Actor player = Actor.player;
                        player.velX += 16 * 15;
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

    private void updateMovementAi() {
        switch (state) {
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
                    if (animState == 1 && approxHypot(posX - Actor.player.posX >> 8, posY - Actor.player.posY >> 8) < 60) {
                        // 225/256 is about 0.88, so a player speed of 2048 gives 1800; this is
                        // also the floor applied below.
                        speed = playerSpeed * 225 / 256;
                        animState = 0;
                    }
                    if (Actor.player.mode != 0 && !Actor.player.isRacing()) {
                        animState = 0;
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
                    // gives 2560) and flags itself with animState 1 so it drops back once within
                    // 60 px.
                    if (approxHypot(posX - Actor.player.posX >> 8, posY - Actor.player.posY >> 8) > 0x78) {
                        chased = playerSpeed * 320 / 256;
                        animState = 1;
                    }
                    // Never slower than 1536 (6 px per update), even when the player is stopped.
                    if (chased < 1536) {
                        chased = 1536;
                    }
                    setVelocity(chased, true);
                    eventFlags2 |= 1;
                }
                if (mode == 1 && velY == 0) {
                    GameView.removeObject(this);
                }
                break;
            case 3:
                if (velY == 0 && (animTable[2][0] & 0x10) != 0) {
                    setAnimation(10, 0);
                    GameView.playSound(0xd);
                    extraFlags |= 0x4000_0000;
                }
                velY += 512;
                break;
            case 5:
                if (timer > 21) {
                    GameView.removeDynamic(this);
                }
                break;
        }
        switch (mode) {
            case 3:
                extraFlags |= 0x180;
                if (state == 0 || state == 9) {
                    if (timer == 2) {
                        Actor spawned = GameView.createDynamic(0x10012, 18, posX >> 8, posY >> 8, 3);
                        spawned.posY += bounds[1];
                        spawned.setVelocity(params[8], true);
                        spawned.velY = -3072;
                        GameView.addObject(spawned);
                    } else if (actionPending) {
                        if (params[4] == 1) {
                            params[5]--;
                            setAnimation(params[5] > 0 ? 12 : 6, 0);
                            setVelocity(512, true);
                        } else {
                            setAnimation(6, 0);
                        }
                    }
                } else if (state == 4) {
                    flags |= 0x400000;
                    velY += 512;
                    if (!isVisible(61440, 0)) {
                        GameView.removeObject(this);
                    }
                } else if (params[4] == 0 || ((state == 12 || state == 6) && timer > 30)) {
                    // With params[4] == 0 the early trigger at timer 15 fires only once, because
                    // params[9] is set to 1 below; other variants fire at timer 33.
                    if ((timer == 15 && params[4] == 0 && params[9] == 0) || timer == 33) {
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
                    } else if ((timer == 18 && params[4] == 0) || timer == 38) {
                        int anim = 0;
                        if (params[4] == 0) {
                            anim = 0;
                        } else if (state == 12) {
                            anim = 9;
                        }
                        setAnimation(anim, 0);
                    }
                } else if (state == 6 || state == 12) {
                    if (timer == 30) {
                        velX = 0;
                    } else if (countBlankRows() < 80 && params[6] == 0) {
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
                        timer = 29;
                    } else if (velX == 0) {
                        toggleFacing();
                        setVelocity(512, true);
                    }
                } else if (state == 8) {
                    params[6] = 0;
                    extraFlags |= 0x180;
                    if (timer > 40) {
                        setAnimation(12, 0);
                        extraFlags &= -385;
                        GameView.setScreen(GameView.dynamicPool[params[9]]);
                    }
                } else if (state == 7) {
                    GameView.cellY = ammo;
                    enabled = true;
                    // While the player is in one of these four states and ammo remains, nothing
                    // happens on this update.
                    if ((Actor.player.state == 0x55 || Actor.player.state == 0x56 || Actor.player.state == 0x57 || Actor.player.state == 0x54) && ammo > 0) {
                    } else {
                        GameView.setScreen(GameView.dynamicPool[params[9]]);
                        if (ammo <= 0) {
                            GameView.loadingMax = 0;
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
                } else if (state == 11) {
                    flags |= 0x400000;
                    extraFlags &= -385;
                    if (actionPending) {
                        flags |= 0x200000;
                        GameView.releaseCamera();
                    }
                }
                break;
            case 4:
                // Keeps falling while above -baseY or while countBlankRows() exceeds the 40 or 80
                // limit for this variant.
                if (posY + bounds[1] < -GameView.baseY || countBlankRows() > (params[4] == 0 ? 40 : 80)) {
                    velY += 512;
                } else {
                    velY = 0;
                    timer = 0;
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
        if (!isNearLeader() || !isAheadOf(Actor.player) || distanceToLeader() >= maxDistance) {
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
                if (isAwayMove(tile)) {
                    return false;
                }
            }

            return true;
        }
    }

    private void updateHitBox() {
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
                    eventFlags2 |= 4;
                }
                if (params[8] == 0) {
                    eventFlags2 |= 8;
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
}
