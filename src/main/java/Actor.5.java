public final class Actor {
    public int slot;
    public int type;
    public int flags;
    public int posX;
    public int posY;
    
    public static int drawOffsetX;
    public static int counter;
    
    public int mode;
    public int animState;
    public int state;
    public int frame;
    public int counter2;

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
    public static Actor activeEntity;
    public static Actor activeOwner;
    public static Actor carried;
    public static Actor attacker;
    
    public static int cooldown;
    public static int cameraFlags;
    
    public static int[][] segments = new int[100][];

    public static int bonus;
    public static int cursorFlags;
    
    public int cellX = -1;
    public int auxA;
    public int cellOffsetX;
    public int cellOffsetY;
    
    public boolean forward;
    public int speed;

    public static int invalidIndex = -1;
    public static Actor trackedActor;
    public static boolean enabled = true;
    public static int lastSelected = -1;
    public boolean actionPending;
    public static boolean globalFlag;

    private boolean updateAction() {
        boolean result = false;
        
        switch (this.type) {
            case 65542:
            case 65571:
                if (this.ammo <= 0) {
                    break;
                }
                if (this.type == 65542 || this.type == 65571) {
                    setForward((player.flags & 1) == 0);
                    
                    if ((this.actionFlags & 8192) != 0) {
                        if (this.mode != 7) {
                            setAnimation(lookupState(8), 0);
                        }
                        if (this.ammo == 1 && this.state != 6) {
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
                    this.ammo--;
                    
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
                if (this.state == 7 || this.state == 8) {
                    this.ammo--;
                    setAnimation(7, 0);
                    int cy = (scratch[1] + scratch[3]) / 2 >> 8;
                    int cx = (scratch[0] + scratch[2]) / 2 >> 8;
                    GameView.createDynamic(65563, 28, cx, cy, 3);
                }
                break;
                
            case 65555:
                if (this.state == 2 || this.state == 12 || this.state == 13 || this.state == 14 || this.state == 1 || this.state == 7) {
                    setForward((player.flags & 1) == 0);
                    if (this.mode != 5 || this.state == 2) {
                        setAnimation(12, 0);
                    }
                    setMode(5, 0);
                    this.ammo--;
                    if (this.ammo == 0 && this.state != 14) {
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
        boolean check;
        Actor neighbor;
        
        switch (this.type) {
            case 65539:
                if (this.state == 3) {
                    boolean found = true;
                    if (player.state != 20) {
                        found = true;
                    } else {
                        found = false;
                    }
                    if (found) {
                        offsetSegment(posX, posY, 512, cellX, auxA, forward);
                        if (scratch[0] > posX) {
                            found = (player.flags & 1) == 0;
                        } else {
                            found = (player.flags & 1) != 0;
                        }
                    }
                    if (found) {
                        loadSegment(cellX, auxA);
                        // The two values left by loadSegment must lie within 768 of each other, or
                        // posY must be at or above their midpoint.
                        if (Math.abs(bonus - cursorFlags) <= 768 || posY <= (bonus + cursorFlags) / 2) {
                            found = true;
                        } else {
                            found = false;
                        }
                    }
                    if (!found || this.state != 2 && (player.mode == 11 || attacker == this || activeOwner == this)) {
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
                if (actor.type == 65540 && actor.state == 0 && this.ammo > 0 && player.mode != 12) {
                    this.mode = 7;
                    setForward((player.flags & 1) == 0);
                    setAnimation(lookupState(4), 1);
                    this.ammo--;
                    GameView.createDynamic(65563, 28,
                        (actor.posX + actor.velX + ((player.flags & 1) != 0 ? actor.bounds[0] : actor.bounds[2])) >> 8,
                        (actor.posY + (actor.bounds[3] + actor.bounds[1]) / 2) >> 8,
                        2);
                    
                    if (this.ammo == 0) {
                        setAnimation(lookupState(3), 0);
                    }
                    check = true;
                } else if (actor.type == 65540 && (actor.state == 2 || actor.state == 3) && this.ammo > 0) {
                    // Setting ammo to -1 empties it at once. Every ammo > 0 test in this class
                    // then fails.
                    this.ammo = -1;
                    this.mode = 7;
                    setForward((player.flags & 1) == 0);
                    setAnimation(lookupState(3), 1);
                    GameView.createDynamic(65563, 28,
                        (actor.posX + ((actor.flags & 1) != 0 ? actor.bounds[0] : actor.bounds[2])) >> 8,
                        (actor.posY + (actor.bounds[3] + actor.bounds[1]) / 2) >> 8,
                        2);
                    check = true;
                } else {
                    check = true;
                }
                return check;
                
            case 65546:
                if (this.state == 1) {
                    // Positive velY means moving down here, since jumps use negative values. A
                    // descending actor does not trigger the state-1 hit.
                    if (this.velY > 0) {
                        return false;
                    }
                    player.spinOut(5120);
                    player.setMode(18, 0);
                    player.setAnimation(6, 0);
                    setAnimation(2, 128);
                    this.speed = 0;
                    return true;
                } else if (this.state == 5) {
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
                switch (this.state) {
                    case 11:
                    case 13:
                        int targetState = (this.state == 11) ? 12 : 14;
                        setAnimation(targetState, 0);
                        neighbor = getLinkedPiece(3);
                        if (neighbor != null && neighbor.type == 65537) {
                            neighbor.extraFlags |= 0x20000;
                        }
                        return true;
                        
                    case 0:
                        if (actor.state == 2) {
                            // The redirect applies only when this piece's facing (1 when bit 0 is
                            // clear) equals the actor's direction (1 when velX is negative).
                            dir = (this.flags & 1) == 0 ? 1 : 0;
                            int actorDir = (actor.velX < 0) ? 1 : 0;
                            if (dir != actorDir) {
                                check = false;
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
                                check = false;
                            }
                        } else if (actor.state == 4) {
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
                            actor.setForward(actor.velX > 0);
                            check = false;
                        } else {
                            check = false;
                        }
                        return check;
                        
                    case 18:
                        if (actor.state == 2) {
                            // State 18 turns horizontal movers downward and upward movers
                            // horizontal. The latter are placed at this.posY - bounds[1].
                            actor.setAnimation(4, 14);
                            actor.velY = Math.abs(actor.velX);
                            actor.velX = 0;
                            actor.posX = this.posX;
                            actor.posY = this.posY + actor.velY;
                            check = false;
                        } else if (actor.state == 3) {
                            actor.setAnimation(2, 14);
                            actor.velX = Math.abs(actor.velY);
                            actor.velY = 0;
                            if ((this.flags & 1) != 0) {
                                actor.velX = -actor.velX;
                            }
                            actor.posX = this.posX + actor.velX;
                            actor.posY = this.posY - actor.bounds[1];
                            actor.setForward(actor.velX < 0);
                            check = false;
                        } else {
                            check = false;
                        }
                        return check;
                        
                    default:
                        return false;
                }
                
            case 65550:
                return updateLineup(true, false);
                
            case 65552:
                if (actor == activeEntity) {
                    return false;
                }
                if (this.state == 0) {
                    setAnimation(1, 0);
                    this.extraFlags |= 1073741824;
                    GameView.playSound(13);
                    return true;
                } else if (this.state == 4) {
                    setAnimation(5, 0);
                    this.extraFlags |= 1073741824;
                    GameView.playSound(13);
                    return true;
                }
                return false;
                
            case 65554:
                if (this.state == 7 || this.state == 8) {
                    if (isAheadOf(player)) {
                        player.changeState(this, 7, 85, 0);
                    }
                    setAnimation(7, 0);
                }
                return true;
                
            case 65555:
                if (actor.type == 65540 && actor.state == 0 && (this.state == 1 || this.state == 7)) {
                    setForward((player.flags & 1) == 0);
                    setMode(5, 0);
                    this.ammo--;
                    GameView.loadingMax = 9;
                    if (this.ammo > 0) {
                        setAnimation(2, 0);
                    } else {
                        setAnimation(10, 0);
                    }
                    check = true;
                } else {
                    check = true;
                }
                return check;
                
            case 65568:
                this.ammo--;
                if (this.ammo <= 0) {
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
                    this.extraFlags &= ~4096;
                    this.velY = 0;
                    this.velX = 0;
                    
                    // This piece snaps against the actor. For an actor in state 2 it snaps to the
                    // leading edge horizontally. Otherwise its bottom meets actor.posY +
                    // bounds[1]. The actor's speed on that axis is copied.
                    if (actor.state == 2) {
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
                    int remainingFrames = this.timer;
                    setAnimation(2, 14);
                    this.timer = remainingFrames;
                    return true;
                }
        }
        return false;
    }

    private void changeState(Actor actor, int targetState, int arg1, int arg2) {
        switch (targetState) {
            case 1:
                player.resolveHit();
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
                        if (cooldown == 0) {
                            this.ammo--;
                            enabled = true;
                            GameView.scale |= 2;
                            cooldown = 20;
                            boolean knockedBack = this.mode == 0 || player.isRacing() || this.mode == 1
                                    || this.mode == 4 && actor != null && actor.type == 65548
                                    || this.mode != 8 && actor != null && actor.type == 65557;
                            
                            if (knockedBack) {
                                setMode(19, 0);
                                if (actor != null && (actor.type == 65542 || actor.type == 65555 || actor.type == 65561)) {
                                    setForward(actor.posX < this.posX);
                                }
                                // Knockback motion is skipped only when the source is a 65548 in
                                // state 19.
                                if (actor == null || actor.type != 65548 || actor.state != 19) {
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
                clampPoint(cellX, auxA, cellOffsetX, cellOffsetY);
                setPosition(scratch[0], scratch[1]);
                if (this.type == 196608) {
                    player.updateGripLimit();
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

    private boolean tryClimb() {
        // A climb is tried only while velY is at least 256, that is, while moving down.
        if (this.velY < 256) {
            return false;
        }
        
        if (scanForPath(2, 1, 2)) {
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
            // are the two bits that configureChild and the depleted-piece paths clear.
            if (candidate.slot >= 0 && candidate.ammo > 0 && (candidate.flags & 10485760) == 0 && (candidate.type == 65542 || candidate.type == 65571 || candidate.type == 65555 || candidate.type == 65554) && (candidate.type != 65555 || candidate.velX == 0 && (candidate.state == 1 || candidate.state == 7)) && isAheadOf(candidate)) {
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
                // tryAttack reads it. When a candidate is accepted only through checkCollision,
                // the gap may be negative or past the limit.
                scratch[0] = dist;
                return candidate;
            }
        }
        return null;
    }

    private boolean tryAttack(int animType) {
        if (!isInputMaskSet(16416, (cameraFlags & 3) == 0) || activeEntity == null) {
            return false;
        }
        
        if ((this.animState & 8192) != 0) {
            return false;
        }
        
        Actor target = findNearbyTarget(12288);
        boolean agitated = animType == 6 || animType == 0 || animType == 23 || animType == 34 || animType == 35 || animType == 32 || animType == 33 || animType == 20 || animType == 22;
        
        if ((cameraFlags & 1) != 0 && agitated) {
            if (isInputMaskSet(16416, false)) {
                setAnimation(77, 14);
            }
            return true;
        }
        
        if ((cameraFlags & 2) != 0) {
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
                updateSequence(true);
                setMode(10, 1);
                setAnimation(action, 0);
            } else {
                player.changeState(target, 7, action, 0);
                if (target.type == 65555) {
                    target.timer = 0;
                }
            }
            return true;
        }
        
        if (activeEntity.mode != 0) {
            return false;
        }
        
        if (agitated && activeEntity.mode == 0) {
            if (this.mode == 1) {
                configureChild(0, 0);
                this.velY = 0;
                // -34 is ~0x21, so only bits 0 and 5 of animState are cleared.
                this.animState &= -34;
            } else {
                setAnimation(8, 0);
            }
            return true;
        }
        
        return false;
    }

    private boolean tryEvade(int animType) {
        if (animType != 6 && animType != 35 && animType != 23 && animType != 0 && animType != 9 && animType != 1 && animType != 13 && animType != 77) {
            return false;
        }
        
        boolean canEvade = isRacing();
        boolean dir0 = isInputMaskSet(1028, false);
        boolean dir1 = isInputMaskSet(2, false);
        boolean dir2 = isInputMaskSet(8, false);
        
        if (this.activeOwner != null && this.activeOwner.type == 65541 && this.activeOwner.state == 3) {
            dir0 = false;
        }
        
        if (!dir0 && !dir1 && !dir2) {
            return false;
        }
        
        if (canEvade) {
            // The low 4 bits of the cell flag and the packed cell (cellX high 16 bits, auxA low)
            // are saved before the 8192 test.
            invalidIndex = getFlag(cellX, auxA) & 15;
            lastSelected = cellX << 16 | auxA;
        }
        
        // Cell flag bit 8192 overrides normal jumps. The velocity is read from scratch straight
        // after setPerpendicular.
        if (canEvade && (getFlag(cellX, auxA) & 8192) != 0) {
            setAnimation(13, 256);
            this.params[6] = animType;
            setPerpendicular(3072, cellX, auxA);
            this.velX = scratch[0];
            this.velY = scratch[1];
            setMode(1, 1220);
            return true;
        }
        
        // While racing, a cell that allows a turn forces dir0 on and drops the side inputs.
        if (!dir0 && canEvade && canTurnAt(cellX, auxA, (this.flags & 1) == 0, 90)) {
            dir0 = true;
            dir1 = false;
            dir2 = false;
        }
        
        if (animType == 35 || animType == 23) {
            animType = 6;
        }
        
        if (animType == 6) {
            boolean forwardMode = (this.flags & 1) == 0;
            // params[7] records the input mask that chose the jump: 1028 for dir0, 8 for dir2, 2
            // for dir1. These match the masks read above.
            this.params[7] = 1028;
            // The actor turns around when the held direction is behind it: dir1 while flag bit 0
            // is clear, or dir2 while it is set.
            if (forwardMode && dir1 || !forwardMode && dir2) {
                reverseDirection();
            }
            
            setMode(1, 1537);
            this.velY = -5632;
            if (dir0) {
                setAnimation(33, 4);
            } else {
                this.params[7] = 8;
                setAnimation(32, 4);
                this.velX = 1280;
                if (dir1) {
                    this.velX = -1280;
                    this.params[7] = 2;
                }
            }
        } else {
            setMode(1, 1025);
            this.params[6] = animType;
            this.velY = -5632;
            
            // Jumps from states 1 and 13 are stronger (-6656 instead of -5632) and set animState
            // to 2.
            if (animType == 1 || animType == 13) {
                this.velY = -6656;
                this.animState = 2;
            }
            
            // Each side input shifts the current velX by 1536, so holding both cancels out.
            if (dir1) {
                this.velX -= 1536;
            }
            if (dir2) {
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
        
        // While racing, only tryEvade and tryAttack see the mapped surface category. The switch
        // below still uses the raw this.state.
        int state = this.state;
        if (isRacing()) {
            state = toSurfaceCategory(state);
        }
        
        // Priority order is evade, then the racing tag check, then attack. Each returns as soon as
        // it acts.
        if (tryEvade(state)) {
            return;
        }
        
        if (isRacing() && (getTag(this.cellX) & 16384) != 0) {
            setMode(1, 0);
            setAnimation(20, 0);
            return;
        }
        
        if (tryAttack(state)) {
            return;
        }
        
        int currentState = this.state;
        // States 6, 0, 9, 1 and 23 with input mask 2304 held take the else branch into state 31.
        // Every other case goes through the switch.
        if (currentState != 6 && currentState != 0 && currentState != 9 && currentState != 1 && currentState != 23 || !isInputMaskSet(2304, true)) {
            boolean check;
            switch (currentState) {
                case 0:
                    check = this.checkCollisionFlags(true);
                    if (!check) {
                    	check = this.isRacing() ? this.animState != 2 && this.speed == 0 : this.velX == 0 && !this.checkOppositeCollisionFlags(true);
                    }
                    if (!check) {
                        break;
                    }
                    this.setAnimation(6, 0);
                    return;
                case 5:
                    if (this.frame != 0 || this.timer <= 0) {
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
                    if (this.checkCollisionFlags(false)) {
                        this.setAnimation(6, 0);
                    }
                    if (this.checkOppositeCollisionFlags(false)) {
                        this.setAnimation(0, 17);
                        return;
                    }
                    // fall through
                case 35:
                    if (this.state == 35 && this.actionPending) {
                        this.setAnimation(6, 0);
                    }
                    // fall through
                case 6:
                    if (this.checkOppositeCollisionFlags(true)) {
                        this.setAnimation(0, 0);
                        if (this.isRacing()) {
                            this.speed = 1024;
                        } else {
                            this.accelerate(1024, true, true, 8192);
                        }
                    }
                    if (!this.checkCollisionFlags(true)) {
                        break;
                    }
                    this.reverseDirection();
                    return;
                case 7:
                    if (this.frame == 1) {
                        this.configureChild(activeEntity.params[3], 0);
                    }
                    if (!this.actionPending) {
                        break;
                    }
                    this.setAnimation(6, 0);
                    return;
                case 8:
                    if (!this.isInputMaskSet(16416, true)) {
                        activeEntity.params[3] = 0;
                        this.setAnimation(7, 0);
                        this.frame = 1;
                        this.configureChild(activeEntity.params[3], 0);
                        return;
                    }
                    if (!this.actionPending) {
                        break;
                    }
                    this.setAnimation(10, 0);
                    return;
                case 10:
                    if (this.isInputMaskSet(16416, true)) break;
                    activeEntity.params[3] = this.timer;
                    this.setAnimation(7, 0);
                    return;
                case 17:
                    if (!this.actionPending) {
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
                    int velY = this.velY;
                    this.state = 6;
                    this.frame = 0;
                    this.updateBounds();
                    this.velY = -256;
                    this.updateHitTiles();
                    this.setAnimation(31, 128);
                    this.frame = prevFrame;
                    this.updateBounds();
                    this.velY = velY;
                    // A zero in animTable[1][0] after the probe ends state 31 and returns to state
                    // 6.
                    if (this.animTable[1][0] != 0) break;
                    this.setAnimation(6, 0);
                    if (!this.isRacing() || this.animState != 2) break;
                    this.animState = 0;
                    return;
                case 76:
                    if (this.actionPending) {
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

    private void configureChild(int power, int animation) {
        if (power > 8) {
            power = 8;
        }
        
        activeEntity.setAnimation(animation, 0);
        activeEntity.params[3] = power;
        // Launch speed grows by 768 per power step from 7168. With the cap of 8, the top speed is
        // 7168 + 8*768 = 13312, and power 3 gives 9472.
        activeEntity.velX = 7168 + power * 768;
        // Bit 0 is cleared and then copied from this actor, so the launched entity faces the same
        // way. velX is negated below for that same bit.
        activeEntity.flags &= -2;
        activeEntity.flags |= this.flags & 1;
        
        if ((this.flags & 1) != 0) {
            activeEntity.velX = -activeEntity.velX;
        }
        
        activeEntity.posX = this.posX;
        activeEntity.posY = this.posY + this.bounds[3];
        activeEntity.mode = 1;
        // This clears the bits that make findNearbyTarget skip an actor. It sets bit 25
        // (0x2000000), the bit a grab clears on the player in handleCollision.
        activeEntity.flags &= ~10485760;
        activeEntity.flags |= 33554432;
        GameView.playSound(14);
    }
}
