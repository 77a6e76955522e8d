public final class Actor {

    private void updatePhase() {
        Actor head;
        switch(state) {
            case 3: // '\003'
            case 4: // '\004'
                if((head = getLinkedPiece(3)) != null && head.type == 65564 && head.state == 1 && activeOwner == head && checkCollision(player, false))
                    if(onKeys(17444, true)) {
                        setAnimation(4, 128);
                        player.setAnimation(90, 0);
                        // Each confirmed key press counts one, and the fifteenth releases both the
                        // head and the player.
                        ammo++;
                        if(ammo >= 15) {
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
                    if(actionPending) {
                        flags |= 0x800000;
                        // Marks this actor for the rebound scan in state 6, which tests and clears
                        // the same value.
                        params[0] = 1466003047;
                    }
                } else {
                    extraFlags |= 0x40000000;
                }
                break;

            case 6: // '\006'
                if(player.mode != 16)
                    break;
                    if(activeOwner == this && onKeys(16416, false)) {
                    extraFlags &= -1025;
                    activeOwner = null;
                    player.velX = 2048;
                    player.velY = -2048;
                    params[8] = player.velX;
                    params[9] = player.velY;
                    attacker = this;
                }
                if(onKeys(8256, true))
                    velX = 2048;
                else if(onKeys(4112, true))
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
                                if((head = Game.objectPool[scan]).slot != -1 && head.type == 65564 && head.params[0] == 1466003047) {
                                    head.params[0] = 0;
                                    found = scan;
                                    if(randomInRange(0, 3) == 1)
                                        break;
                                }

                            if(found >= 0) {
                                head = Game.objectPool[found];
                                Actor other;
                                (other = Game.createDynamic(65545, 9, head.posX >> 8, head.posY >> 8, 0)).params[4] = 2;
                                other.params[5] = found;
                                head.setAnimation(0, 0);
                            }
                            player.setMode(0, 0);
                            player.spinOut(5120);
                            player.setAnimation(6, 0);
                        }
                    }
                    // In state 13 this keeps the two whole-unit speeds unequal by adding half a
                    // unit to x.
                    if(player.velX >> 8 == player.velY >> 8 && player.state == 13)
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
                if(timer == 5) {
                    Actor other;
                    (other = Game.createDynamic(65561, 26, posX >> 8, posY >> 8, 12)).posX = posX <= player.posX ? (posX + bounds[2]) - other.bounds[2] : (posX + bounds[0]) - other.bounds[0];
                    other.velX = 1;
                    other.params[3] = params[0];
                }
                break;

            case 11: // '\013'
                if(actionPending) {
                    Game.playSound(16);
                    setAnimation(18, 0);
                    int cellId = claimSlot(4);
                    // Routes the player only when not already on the claimed cell.
                    if(player.cellX != cellId) {
                        player.setMode(-2147483631, 0);
                        player.chooseRouteDirection(cellId);
                        player.posX = player.cellOffsetX;
                        player.posY = player.cellOffsetY;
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
                    storeSegment(cellX, segmentId, (centreX - (width * done) / total) + 0, centreY + 0, (centreX + (width * remaining) / total) - 0, centreY + 0, false);
                    setHeight(cellX, segmentId, width);
                    delta = 0;
                }
                moveSegmentSlot(cellX, segmentId, delta * sign, centreX, centreY, false);
                chooseRouteDirection(cellX);
                posX = cellOffsetX;
                posY = cellOffsetY;
                followChain(3, bounds[2] - bounds[0]);
                break;

            case 20: // '\024'
                if(actionPending)
                    Game.removeObject(this);
                if(frame == 2) {
                    if(player.state == 93)
                        player.setAnimation(13, 14);
                    player.flags |= 0x2000000;
                    // Clears bit 21 and sets bit 25 of the player's flags.
                    player.flags &= 0xffdfffff;
                }
                break;
        }
    }


    private void updateRelease() {
        switch(state) {
            case 4: // '\004'
                if(actionPending)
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


    private void updateSpawn() {
        switch(state) {
            case 2: // '\002'
                if(timer == 1) {
                    Actor linked;
                    if((linked = getLinkedPiece(3)) != null)
                        linked.flags |= 0x800000;
                    Game.playSound(13);
                }
                if(actionPending) {
                    flags |= 0x800000;
                    // speed serves as a once-only flag, so the shot total from randomInRange(5,
                    // 10) is drawn a single time.
                    if(speed == 0) {
                        speed = 1;
                        animState = randomInRange(5, 10);
                    }
                    if(animState > 0) {
                        // At most two shots go out per tick. count is subtracted before spawning,
                        // so shots are no longer owed even if creation stops early.
                        int count = 2 <= animState ? 2 : animState;
                        animState -= count;
                        int dir = 1;
                        Actor proj;
                        for(int shot = 0; shot < count && (proj = Game.createDynamic(65546, 10, 0, 0, 3)) != null; shot++) {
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
                        if(animState == 0)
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
                if(timer == 1)
                    Game.playSound(13);
                if(actionPending) {
                    Actor linked;
                    if((linked = getLinkedPiece(3)) != null && linked.type == 65550)
                        linked.setAnimation(2, 0);
                    Game.removeObject(this);
                }
                break;

            case 4: // '\004'
            case 5: // '\005'
            default:
                break;
        }
    }


    private void updateMovement() {
        switch(state) {
            case 3: // '\003'
                if(params[5] == 1)
                    extraFlags &= -33;
                if(cellX >= 0) {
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
                loadCachedPosition();
                // scratch[0] and scratch[1] are compared after << 8, so they hold whole-unit
                // coordinates.
                if(velX == 0 && velY == 0 && posY >= scratch[1] << 8) {
                    // Launches only on the first tick or after a wait longer than params[6] ticks.
                    // params[4] and params[5] are whole-unit speeds.
                    if(timer == 0 || timer > params[6]) {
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
                        timer = 1;
                        posX = scratch[0] << 8;
                        posY = scratch[1] << 8;
                    }
                }
                break;

            case 12: // '\f'
            case 14: // '\016'
                if(actionPending)
                    setAnimation(state != 12 ? 13 : 11, 0);
                break;

            case 15: // '\017'
                if(timer >= params[4])
                    setAnimation(16, 0);
                break;

            case 16: // '\020'
                if(actionPending)
                    if((flags & 0x1000000) == 0)
                        setAnimation(17, 0);
                    else
                        setAnimation(15, 0);
                break;

            case 17: // '\021'
                if(timer >= params[6])
                    setAnimation(16, 64);
                break;

            case 19: // '\023'
                if(player.mode != 20) {
                    // The mode is read before changeState, so the test sees the mode from before
                    // the call.
                    int mode = player.mode;
                    player.changeState(this, 2, 0, 0);
                    if(mode == 0 || mode == 1 || mode == 4 || mode == 19) {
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
        byte byte0 = -1;
        if(type == 65542)
            byte0 = 0;
        else if(type == 65571)
            byte0 = 2;
        if(byte0 == -1)
            System.out.println("Assert failure at file ..\\source\\MotorolaV8\\..\\cObject\\rabbitai.h line 248 Expression: position != -1");
        // Each type reads an 11-entry row of transitionTable: type 65542 uses row 0 and type 65571
        // uses row 2. The mask returns -1 entries as 255.
        return transitionTable[11 * byte0 + index] & 0xff;
    }


    private void updateAi() {
        // Triggers when touching the player. It also triggers when the player's bottom lies within
        // this actor's vertical span and the player is within 20 units (5120) horizontally of its
        // near edge.
        if(ammo > 0 && mode != 7 && (checkCollision(player, true) || player.posY + player.bounds[3] < posY && player.posY + player.bounds[3] > posY + bounds[1] && (posX > player.posX && posX < player.posX + player.bounds[2] + 5120 || posX < player.posX && posX > (player.posX + player.bounds[0]) - 5120)))
            if(player.state == 15 || player.state == 89) {
                Game.createDynamic(65563, 28, posX >> 8, posY + bounds[1] >> 8, 2);
                mode = 7;
                // ammo drops to 0 so this check cannot fire again.
                ammo = 0;
                setForward((int)posX > player.posX);
                setAnimation(lookupState(3), 0);
            } else if(player.state == 75)
                player.changeState(this, 2, 0, 0);
        switch(mode) {
            case 0: // '\0'
                if((actionFlags & 0x800) != 0) {
                    Game.addObject(this);
                    actionFlags &= 0xfffff7ff;
                }
                if((actionFlags & 0x100) != 0 && isNearLeader() && !isAheadOf(player) && distanceToLeader() < 25 && state == lookupState(0)) {
                    toggleFacing();
                    setAnimation(lookupState(1), 0);
                    mode = 1;
                    break;
                }
                if((actionFlags & 0x400) != 0 && state == lookupState(2)) {
                    if(posX + bounds[0] < params[3] && velX < 0 || posX + bounds[2] > params[4] && velX > 0) {
                        // When params[3] equals params[4], the turn at a range edge is skipped.
                        if(params[3] != params[4]) {
                            toggleFacing();
                            setVelocity(512, true);
                            break;
                        }
                    }
                    if(velX == 0 && speed == 0) {
                        if(cellX < 0)
                            toggleFacing();
                        setVelocity(512, true);
                    }
                    if(cellX >= 0 && velX != 0)
                        setForward(velX < 0);
                    if((cameraFlags & 2) != 0)
                        extraFlags &= -385;
                    if(checkCollision(player, true) && player.mode != 10 && player.mode != 12) {
                        if(player.state == 97 && player.isAheadOf(this)) {
                            // Pulls this actor flush against the player's leading edge in one
                            // update.
                            velX = (player.posX + ((player.flags & 1) == 0 ? player.bounds[2] : player.bounds[0])) - posX;
                            update();
                            // If the actor is still overlapping after the update, the player is
                            // moved to sit flush instead.
                            if((player.flags & 1) == 0 && (int)posX < player.posX + player.bounds[2] || (player.flags & 1) != 0 && (int)posX > player.posX + player.bounds[2])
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
                if((actionFlags & 0x200) != 0 && isVisible(0, 0) && isPathClear(170) && state == lookupState(0)) {
                    setAnimation(lookupState(1), 0);
                    mode = 1;
                    break;
                }
                break;

            case 1: // '\001'
                if(actionPending) {
                    mode = 2;
                    if(params[5] == 2)
                        setAnimation(2, 0);
                    else
                        System.out.println("Assert failure at file ..\\source\\MotorolaV8\\..\\cObject\\rabbitaicommon.h line 479 Expression: false");
                    if(!isAheadOf(player))
                        toggleFacing();
                }
                break;

            case 2: // '\002'
                if(distanceToLeader() > 170 && params[7] == 0) {
                    mode = 0;
                    setAnimation(3, 1);
                } else if(!isAheadOf(player) && distanceToLeader() < 58 && params[5] != 3) {
                    toggleFacing();
                }
                if(state == 3) {
                    if(timer == 25)
                        setAnimation(2, 0);
                    break;
                }
                if(state != 2)
                    break;
                if(timer == 6) {
                    if(params[9] == 1) {
                        Actor other;
                        other = Game.createDynamic(65561, 26, posX + ((flags & 1) == 0 ? bounds[2] : bounds[0]) >> 8, (posY - 6400) >> 8, 5);
                        int deltaX = player.posX - other.posX;
                        // deltaY aims at the player's vertical middle.
                        int deltaY = (player.posY + (player.bounds[1] + player.bounds[3]) / 2) - other.posY;
                        boolean swap = false;
                        // Axes are swapped so the larger offset gets the fixed speed 1280 and the
                        // other is scaled to keep the direction. For example, deltaX 3000 and
                        // deltaY 1500 give velX 1280 and velY 640.
                        if(Math.abs(deltaX) < Math.abs(deltaY)) {
                            int tmp = deltaX;
                            deltaX = deltaY;
                            deltaY = tmp;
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
                        proj = Game.createDynamic(65540, 4, posX + ((flags & 1) == 0 ? bounds[2] : bounds[0]) >> 8, (posY - 4096) >> 8, 7);
                        proj.heading = 100;
                        proj.setForward((flags & 1) != 0);
                        proj.setVelocity(1536, true);
                        proj.mode = 4;
                        proj.params[5] = -1;
                        // params[8] counts down and a linked spark is added only while it stays
                        // above -3. Both objects then store each other's slot in params[5].
                        if(params[8] > -3) {
                            params[8]--;
                            Actor spark = Game.createDynamic(65543, 7, 0, 0, 0);
                            spark.posX = proj.posX + (proj.bounds[0] + proj.bounds[2]) / 2;
                            spark.posY = proj.posY + proj.bounds[1];
                            spark.velX = proj.velX;
                            proj.params[5] = spark.slot;
                            spark.params[5] = proj.slot;
                        }
                        break;
                    } else {
                        Actor proj;
                        (proj = Game.createDynamic(65561, 26, posX + ((flags & 1) == 0 ? bounds[2] : bounds[0]) >> 8, (posY - 6400) >> 8, 0)).setForward((flags & 1) != 0);
                        proj.setVelocity(1280, true);
                    }
                } else if(actionPending) {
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
                if(state == lookupState(3)) {
                    if(timer == 1)
                        Game.playSound(15);
                    flags |= 0x400000;
                    // Clears bits 5 to 8; the next mask clears bit 17.
                    flags &= 0xfffffe1f;
                    flags &= 0xfffdffff;
                    if(actionPending && velY == 0 || !isVisible(0, 0)) {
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
                        if(actionPending && player.mode != 10 && ammo > 0) {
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
                        } else if(player.state == 73) {
                            setAnimation(lookupState(9), 0);
                        } else if(player.state == 74) {
                            setAnimation(lookupState(10), 0);
                            flags |= 0x400000;
                            flags &= 0xfffdffff;
                            ammo = 0;
                        }
                        if(state == lookupState(10)) {
                            if(timer == 1)
                                Game.playSound(15);
                            if(actionPending && velY == 0 || !isVisible(0, 0)) {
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
                    if(state == lookupState(4)) {
                        flags |= 0x400000;
                        if(ammo <= 0) {
                            setAnimation(lookupState(3), 0);
                        } else if(actionPending && player.mode != 10) {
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
                if(state == lookupState(5)) {
                    if(actionPending)
                        setAnimation(lookupState(6), 0);
                } else if(state == lookupState(6) && timer > 20)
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
                    Actor explosion = Game.createDynamic(65545, 9, posX >> 8, posY >> 8, 0);
                    int slot = 6;
                    if(type == 65571)
                        slot = 5;
                    Actor piece;
                    // Type 65571 reads its linked piece from slot 5, other types from slot 6.
                    if(slot > 0 && (piece = getLinkedPiece(slot)) != null && piece.type == 65545)
                        explosion.params[3] = params[slot];
                    // params[7] is 5 only when menuArg is not 2 and either player.ammo is 1, or
                    // player.ammo is 2 and the roll is below 51. Otherwise it is 1.
                    explosion.params[7] = Game.menuArg == 2 || player.ammo != 1 && (player.ammo != 2 || randomInRange(1, 100) >= 51) ? 1 : 5;
                    Game.removeObject(this);
                    break;
                }

            case 18: // '\022'
                if(timer > 12) {
                    if(state == 9) {
                        mode = 0;
                        setAnimation(lookupState(2), 0);
                        attacker = null;
                    } else {
                        // After the timer passes 12, the state steps down by one each tick until
                        // state 9 is reached.
                        setAnimation(--state, 0);
                    }
                }
                break;

            case 19: // '\023'
                // Rises two units per tick until at least 80 blank rows are counted, then holds.
                if(countBlankRows() < 80) {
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
                        if(piece.state == 1) {
                            // Offsets are fixed point: 35840 is 140 units above the player, 15360
                            // is 60 up and 10240 is 40 to either side.
                            piece.posY = player.posY - 35840;
                            piece.posX = player.posX;
                            // cellPositions holds two shorts per slot, in whole units: x at the
                            // even index and y at the odd one.
                            Game.cellPositions[piece.slot * 2 + 1] = (short)(piece.posY >> 8);
                            Game.cellPositions[piece.slot * 2] = (short)(piece.posX >> 8);
                        } else if(piece.state == 0) {
                            piece.posY = player.posY - 15360;
                            piece.posX = player.posX - 10240;
                            Game.cellPositions[piece.slot * 2 + 1] = (short)(piece.posY >> 8);
                            Game.cellPositions[piece.slot * 2] = (short)(piece.posX >> 8);
                        } else if(piece.state == 2) {
                            piece.posY = player.posY - 15360;
                            piece.posX = player.posX + 10240;
                            Game.cellPositions[piece.slot * 2 + 1] = (short)(piece.posY >> 8);
                            Game.cellPositions[piece.slot * 2] = (short)(piece.posX >> 8);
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
                    if(countBlankRows() < 70)
                        velY = -512;
                    else if(countBlankRows() > 100 || randomInRange(1, 100) > 50)
                        velY = 512;
                    else
                        velY = -512;
                // Stops vertical drift every 20 ticks or by chance.
                if(timer % 20 == 0 || randomInRange(1, 100) > 96)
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


    public int slot;
    public int type;
    public int flags;
    public int posX;
    public int posY;
    public static int globalTimer;
    public int heading;
    public int mode;
    public int animState;
    public static int globalCount;
    public int state;
    public int frame;
    public int subState;
    public int[] bounds = new int[4];
    public int[] params;
    public int ammo;
    public int velX;
    public int velY;
    public int extraFlags;
    public int timer;
    public static int[] scratch = new int[32];
    public int actionFlags;
    public static Actor player;
    public static Actor activeOwner;
    public static Actor attacker;
    public static Actor focusTarget;
    public static int cameraFlags;
    public static final int[] animationIds = {6, 36, 0, 24, 33, 25, 35, 26, 20, 27};
    public static int[][] frameData = new int[100][];
    public int cellX = -1;
    public int segmentId;
    public int cellOffsetX;
    public int cellOffsetY;
    public int speed;
    public static int originX;
    public static int originY;
    public static boolean enabled = true;
    public static int selectedIndex = -1;
    public boolean actionPending;
    public static int pendingEvent;
    public static Actor lastSpawned;
    public static final byte[] transitionTable = {
        3, 1, 0, 8, 5, 7, 9, -1, 4, 5, 
        6, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
        -1, 1, -1, 0, 6, 2, 5, 7, 8, 2, 
        3, 4
    };
}
