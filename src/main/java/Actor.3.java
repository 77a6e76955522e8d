public final class Actor {
	public static Actor player;
	public static Actor activeEntity;
	public static Actor activeOwner;
	public static Actor carried;
	public static Actor attacker;
	public static int cameraOffset;
	public static int eventFlags2;
	public static int cameraFlags;
	public static int killCount;
	public static int[][] segments = new int[100][];
	public static int bonus;
	public static int cursorFlags;
	public static Actor probe;
	public static int bestScore;
	public static int attackCount;
	public static int globalCounter;
	public static int globalIndex;
	public static int savedX;
	public static int savedY;
	public static int savedBestScore;
	public static byte[] byteBuffer = new byte[300];
	public static byte[] byteBuffer2 = new byte[300];
	public static int lastLevel;
	public static int bonusCount;
	public static boolean enabled = true;
	public static final byte[] transitionTable = {
		3, 1, 0, 8, 5, 7, 9, -1, 4, 5, 6, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1,
		-1, 0, 6, 2, 5, 7, 8, 2, 3, 4,
	};

	public int slot;
	public int type;
	public int flags;
	public int posX;
	public int posY;
	public int heading;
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
	public int actionFlags;
	public int cellX = -1;
	public int auxA;
	public int cellOffsetX;
	public boolean forward;
	public int speed;
	public boolean flagged;
	/**
	 * Shared buffer read right after offsetSegment and collectCrossing; the next call reuses it.
	 */
	public static int[] scratch = new int[32];
	/**
	 * Returns true only from type handlers that end the contact. Every push-out path returns
	 * false.
	 */
	private boolean resolveContact(Actor other, int ctrl) {
		// Actors with any 0xa00000 bit set are skipped. The one exception is type 65560 in state
		// 3.
		if ((flags & 0xa00000) != 0 && type != 65560 && state != 3) return false;
		if ((other.flags & 0xa00000) != 0) return false;
		if (this == other) return false;
		// An empty or inverted box never collides.
		if (bounds[2] <= bounds[0] || bounds[3] <= bounds[1]) return false;
		if (other.bounds[2] <= other.bounds[0] || other.bounds[3] <= other.bounds[1]) return false;
		if (other == player) {
			if (other.mode == 20) return false;
			if (other.state == 84) return false;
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
				if (player.mode == 0 && (player.state == 6 || player.state == 0
				 || player.state == 9)) break;
				boolean skate65538 = (stateCategory(player.state) == 13);
				player.setMode(4, 0);
				activeOwner = this;
				player.setAnimation(15, 17);
				player.posX = posX;
				// -2048 when the player's Y lies past the vertical midpoint of this box.
				params[6] = 2048;
				if (player.posY > posY + (bounds[1] + bounds[3]) / 2)
					params[6] = -2048;
				if (state == 3 || state == 2) {
					setAnimation(2, 0);
					speed = 2048;
					if (skate65538) speed = 4096;
					params[6] = 0;
				}
				break;
			case 65539:
				if (activeOwner == this) break;
				if (state != 2 && state != 3) {
					player.setMode(4, 0);
					activeOwner = this;
					player.setAnimation(14, 17);
					player.posY = posY;
					player.flags &= ~1;
					if ((flags & 1) != 0) player.flags |= 1;
					int brd0;
					if ((brd0 = findOtherPieceFor(4)) >= 0)
						Game.objectPool[brd0].handleCollision(activeEntity);
					else
						player.setAnimation(14, 0);
					break;
				}
				boolean below65539 = (player.state != 20);
				if (below65539) {
					// The side test reads scratch[0] right after offsetSegment.
					offsetSegment(posX, posY, 512, cellX, auxA, forward);
					if (scratch[0] > posX) below65539 = ((player.flags & 1) == 0);
					else below65539 = ((player.flags & 1) != 0);
				}
				if (below65539) {
					loadSegment(cellX, auxA);
					// bonus and cursorFlags are read right after loadSegment. A gap over 768 with
					// posY beyond their midpoint skips the grab.
					if (Math.abs(bonus - cursorFlags) > 768) {
						if (posY > (bonus + cursorFlags) / 2)
							break;
					}
				}
				if (below65539)
					below65539 = !(state != 2 &&
						(player.mode == 11 || attacker == this || activeOwner == this));
				if (below65539) {
					player.setMode(11, 0);
					activeOwner = this;
					player.setAnimation(75, 0);
					player.posX = posX;
					player.posY = posY - player.bounds[1];
					Game.dragY = posY + Game.camY;
					loadSegment(cellX, auxA);
					// A gap under 1024 pins dragY to 35840 instead of the position-based value.
					if (Math.abs(bonus - cursorFlags) < 1024)
						Game.dragY = 35840;
				}
				break;
			case 65540:
				if (state != 7 || activeOwner == this) break;
				player.setMode(4, 0);
				activeOwner = this;
				player.setAnimation(14, 17);
				player.posX = posX + (bounds[0] + bounds[2]) / 2;
				player.posY = posY;
				player.flags &= ~1;
				if ((flags & 1) != 0) player.flags |= 1;
				break;
			case 65541:
				dispatchAction();
				break;
			case 65542:
				// When not in category 13, or when params[5] is 3, the player is hit or bounced
				// instead of stomping.
				if (stateCategory(player.state) != 13 || params[5] == 3) {
					if (player.state == 15) {
						setMode(9, 0);
						break;
					}
					if ((mask & 1) != 0 && ammo > 0) {
						player.changeState(this, 3, 1280, 0);
						setMode(8, 0);
						setAnimation(7, 0);
						break;
					}
					if (ammo > 0 && state != 9 && mode != 7
					 && params[5] != 4 && player.mode != 12
					 && player.mode != 10 && player.mode != 8)
						player.changeState(this, 2, 0, 0);
					break;
				}
				if ((mask & 1) != 0 && ammo > 0) {
					player.changeState(this,
						3, (player.flags & 1) == 0 ? 1792 : -1792, 1);
					mode = 7;
					// When the last ammo is used, the animation switches to the empty state.
					setAnimation(lookupState(4), 1);
					ammo--;
					if (ammo <= 0)
						setAnimation(lookupState(3), 0);
				} else {
					setMode(9, 0);
				}
				return true;
			case 65543:
				if (state == 0 && params[4] == 0) {
					setAnimation(1, 0);
					if (params[5] >= 0)
						Game.dynamicPool[params[5]].params[5] = -1;
					bestScore++;
					attackCount++;
					// Every 100th pickup wraps bestScore to 0. It raises killCount until killCount
					// reaches 9.
					if (bestScore == 100) {
						bestScore = 0;
						if (killCount < 9) {
							killCount++;
							Game.scale |= 4;
						}
					}
					extraFlags |= 0x40000000;
					enabled = true;
				}
				if (state == 2) {
					player.setAnimation(76, 0);
					player.spinOut(5120);
					player.setMode(0, 0);
					cameraFlags = 1;
					setAnimation(1, 0);
					extraFlags |= 0x40000000;
					Game.playSound(9);
				}
				// The cap depends on menuArg: 0 gives 4, 2 gives 1, any other value gives 3.
				int maxOwned = 3;
				if (Game.menuArg == 0) maxOwned = 4;
				if (Game.menuArg == 2) maxOwned = 1;
				if (state == 4) {
					// At the cap, ammo stays the same, but the sound and animation still play.
					if (player.ammo < maxOwned) {
						player.ammo++;
						Game.scale |= 1;
						enabled = true;
					}
					Game.playSound(9);
					setAnimation(5, 0);
					extraFlags |= 0x40000000;
				}
				if (state == 6) {
					player.setAnimation(76, 0);
					player.spinOut(5120);
					player.setMode(0, 0);
					cameraFlags = 2;
					setAnimation(1, 0);
					extraFlags |= 0x40000000;
					Game.playSound(9);
				}
				break;
			case 65546:
				if (state == 1
				 && (player.state == 13 || player.state == 97)) {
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
						player.spinOut(5120);
					player.setAnimation(94, 128);
					player.setMode(18, 0);
					setAnimation(2, 128);
					speed = 0;
					break;
				}
				if (state == 5 && player.state == 13) {
					setAnimation(6, 0);
					Actor t1;
					if ((t1 = getLinkedPiece(3)) != null)
						t1.flags &= ~0xa00000;
					break;
				}
				break;
			case 65551:
				if (state == 6 || state == 8 || state == 7) {
					if (state == 6 && carried != this) {
						carried = this;
						player.setMode(9, 0);
						speed = 0;
						// One tenth of the player's speed, held in [1792, 2560]. A speed of 30000
						// gives 2560; a speed of 10000 gives 1792.
						velY = Math.abs(player.getVelocity()) / 10;
						if (velY > 2560) velY = 2560;
						if (velY < 1792) velY = 1792;
						cellOffsetX = velY;
						velX = velY;
						onTrigger(2);
					}
					break;
				}
				// Saved before line 281 overwrites them; the state 2 and state 4 branches restore
				// from these.
				int oldPlayerX65551 = other.posX;
				boolean oldPlayerForward65551 = ((other.flags & 1) != 0);
				other.posX = posX + bounds[2];
				other.flags &= ~1;
				if ((flags & 1) != 0) {
					other.posX = posX + bounds[0];
					other.flags |= 1;
				}
				if (state == 0) {
					int doRet65551 = claimSlot(6);
					if (doRet65551 >= 0)
						setTag(doRet65551,
							getTag(doRet65551) & ~0x4000);
				}
				else if (other == player) {
					player.setMode(1, 0);
				}
				if (state == 2) {
					player.posX = oldPlayerX65551 + player.bounds[2];
				}
				if (state == 4) {
					player.posX = posX + (bounds[0] + bounds[2]) / 2;
					player.setForward(oldPlayerForward65551);
				}
				if (other == player)
					other.setAnimation(13, 17);
				if (state == 0)
					player.spinOut(5120);
				// params[3] is scaled by 256, so 10 gives 2560.
				other.velX = params[3] << 8;
				if ((flags & 1) != 0) player.velX = -player.velX;
				if (state == 1) {
					player.velY = -Math.abs(player.velX);
					player.posY = posY + bounds[1];
				}
				// While racing, the launch goes into speed and velX is cleared.
				if (other == player && player.isRacing()) {
					player.speed = Math.abs(player.velX);
					player.velX = 0;
				}
				switch(state) {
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
						player.animState &= ~0x100;
					else
						player.animState |= 0x100;
					setAnimation(10, 0);
					getLinkedPiece(5).flags |= 0x800000;
					Game.playSound(9);
					break;
				case 4:
					player.velX = 0;
					// Unary minus binds before the shift, so this is (-params[3]) * 256; params[3]
					// = 10 gives -2560.
					player.velY = -params[3] << 8;
					player.animState |= 0x40;
					player.setAnimation(71, 14);
					setAnimation(9, 0);
					getLinkedPiece(5).flags |= 0x800000;
					Game.playSound(9);
					break;
				default:
					break;
				}
				break;
			case 65552:
				if (state == 0
				 && stateCategory(player.state) == 13) {
					Game.playSound(13);
					setAnimation(1, 0);
					if (other == player) {
						if (params[3] != 0) {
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
						if (player.isRacing()) {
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
				if (state != 4
				 || stateCategory(player.state)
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
				if (state == 1) {
					int dir = params[4];
					Actor t1;
					if ((t1 = getLinkedPiece(3)) == carried) break;
					t1.velX = 0;
					// Directions 0/1 take the player's X speed and 2/3 take the Y speed. The push
					// is zeroed when its sign opposes the direction.
					switch(dir) {
					case 0: case 1:
						t1.velX = player.velX;
						if ((dir == 0 && t1.velX >= 0)
						 || (dir == 1 && t1.velX <= 0))
							t1.velX = 0;
						break;
					case 2: case 3:
						t1.velX = player.velY;
						if ((dir == 2 && t1.velX <= 0)
						 || (dir == 3 && t1.velX >= 0))
							t1.velX = 0;
						break;
					}
					if (t1.velX < 0) t1.velX = -t1.velX;
					// Integer division truncates, so a speed under 256 becomes 0 and stops here.
					// For example, 2000 gives 7 and then 224 after *32; 5000 gives 19, capped to
					// 12, then 384.
					t1.velX /= 0x100;
					if (t1.velX > 12) t1.velX = 12;
					if (t1.velX == 0) break;
					// A velY of exactly 3142 reverses the push direction.
					if (t1.velY == 3142) {
						t1.velX = -t1.velX;
					}
					t1.forward = (t1.velX > 0);
					t1.velX *= 32;
					player.changeState(t1,
						5, 0, 0);
				}
				break;
			case 65554:
				if (stateCategory(player.state) == 13
				 && (state == 6 || state == 0)) {
					Game.createDynamic(65563, 28,
						player.posX >> 8, player.posY >> 8, 3);
					player.setMode(1, 0);
					player.setAnimation(13, 0);
					player.velY = -2560;
					player.velX = 0;
					setAnimation(8, 0);
					Actor bb = Game.createDynamic(65565,
						30, posX >> 8, (posY + bounds[1] >> 8) + 80 - 60, 7);
					params[9] = bb.slot;
					params[5] = 3;
					velY = 4608;
					break;
				}
				// && binds before ||: mode 3 outside states 8, 11 and 7, or else state 2 or 12 on
				// its own.
				if (mode == 3 && state != 8 && state != 11 && state != 7
				 || state == 2 || state == 12) {
					if (state == 2) {
						player.ammo = 0;
						enabled = true;
						player.checkDeath();
						break;
					}
					player.changeState(this, 2, 0, 0);
				}
				break;
			case 65555:
				if (stateCategory(player.state) == 13 && params[3] == 1
				 && animState == 0) {
					player.changeState(this, 9,
						-2560, (player.flags & 1) != 0
						? 2048 : -2048);
					if (state == 1) {
						setMode(0, 1);
						setAnimation(6, 0);
					}
					Game.goalCount = 9;
					return true;
				}
				if (state == 8
				 || state == 11) {
					player.changeState(this, 2, 0, 0);
					break;
				}
				break;
			case 65556:
				if (state == 1 && activeOwner != this) {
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
				if (state == 2) {
					if (cellX >= 0) {
						eventFlags2 |= 0x80000001;
					}
					if (params[6] != 1
					 && params[6] != 2) break;
					extraFlags |= 0x20000;
					if (params[6] == 2)
						extraFlags |= 0x800000;
					params[6] = 0;
					updateScript();
				}
				break;
			case 65559:
				triggerEvents();
				break;
			case 65560:
				switch(state) {
				case 0:
					setAnimation(1, 0);
					player.flags |= 0xa00000;
					player.posX = 0;
					player.posY = 0;
					Actor t0;
					if ((t0 = getLinkedPiece(3)) != null)
						Game.lockCameraTo(t0);
					break;
				case 2:
					setAnimation(5, 0);
					player.flags |= 0xa00000;
					player.velX = 0;
					player.velY = 0;
					break;
				case 3:
					if (player.mode == 13) {
						flags &= 0x800000;
						setAnimation(4, 0);
						player.flags &= ~0xa00000;
						player.setMode(13, 0);
						player.setAnimation(83, 0);
						player.velY = -5120;
						player.posX = posX;
						player.posY = posY + bounds[1];
						activeOwner = null;
						eventFlags2 |= 0x80000004;
						activeOwner = null;
					}
					break;
				default:
					break;
				}
				break;
			case 65561:
				// State 12 triggers only while the player is in mode 4.
				if (state != 5 && state != 16
				 && state != 20 && state != 21
				 && state != 0 && state != 13
				 && (state != 12 || player.mode != 4)) break;
				player.changeState(this, 2, 0, 0);
				// This actor is removed only in states 0, 13 and 5; the other trigger states stay.
				if (state != 0 && state != 13
				 && state != 5) break;
				Game.removeDynamic(this);
				break;
			case 65562:
				switch(state) {
				case 5:
					player.posX = posX;
					player.posY = posY + bounds[1] - player.bounds[3];
					player.setMode(1, 0x4000);
					player.setAnimation(22, 0);
					player.velY = -(params[3] << 8);
					activeOwner = null;
					eventFlags2 |= 1;
					if (attacker != null
					 && attacker.type == 65562
					 && attacker.state == 6) {
						attacker.flags |= 0xa00000;
						attacker = null;
					}
					setAnimation(4, 0);
					break;
				case 8:
					if (activeOwner != this) {
						boolean done65562 = true;
						// Only a horizontal speed above 3072 grabs. Below that, or with no linked
						// piece 4, the player takes the ammo-zero death path.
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
								done65562 = false;
							}
						}
						if (done65562) {
							player.posY = posY + bounds[1];
							player.ammo = 0;
							player.checkDeath();
							player.setAnimation(95, 0);
						}
					}
					break;
				default: break;
				}
				break;
			case 65563:
				if (state == 4) {
					// Snapshots all 300 bytes of byteBuffer2 together with position, score and
					// flags.
					for (int i0 = 0; i0 < 300; i0++) {
						byteBuffer[i0] = byteBuffer2[i0];
					}
					savedX = posX;
					savedY = posY;
					savedBestScore = bestScore;
					lastLevel = player.flags;
					bonusCount = cameraFlags;
					extraFlags |= 0x40000000;
				}
				break;
			case 65564:
				switch(state) {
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
						extraFlags |= 0x400;
					}
					// Returns false here, so the push-out code below is skipped.
					return false;
				case 18:
					int d65564 = claimSlot(4);
					if (player.cellX != d65564) {
						setAnimation(11, 128);
					}
					break;
				case 19:
					int mx65564 = posX + (bounds[0] + bounds[2]) / 2;
					int se0 = collectCrossing(mx65564, player.posY, mx65564,
						player.posY + player.velY);
					// Indices come from scratch, one for each crossing counted. Any other state 19
					// actor of this type with a smaller posY on the path ends the contact here.
					if (se0 > 0) {
						for (int i0 = 0; i0 < se0; i0++) {
							Actor d65564a = Game.objectPool[scratch[i0]];
							if (d65564a.type == 65564 && d65564a.state == 19
							 && d65564a.posY < posY) return true;
						}
					}
					if (player.state == 13
					 && player.mode == 1
					 && (player.animState & 0x800) != 0) {
						Game.playSound(13);
						setAnimation(20, 0);
						// Assignment, not OR: every other extraFlags bit is cleared.
						extraFlags = 0x40000000;
						return true;
					}
					if (player.state == 93) return true;
					break;
				default: break;
				}
				break;
			case 65566:
				if (state == 1) {
					// Clears the same 0x80000004 bits that state 3 of type 65560 sets.
					eventFlags2 &= 0x7ffffffb;
					Game.releaseCamera();
				}
				break;
			case 65571:
				if (stateCategory(player.state) == 13) {
					if ((cameraFlags & 2) != 0) {
						player.changeState(this, 9,
							-1280, (player.flags & 1) != 0 ? 2048 : -2048);
						mode = 8;
						setAnimation(7, 0);
						return true;
					}
					if ((mask & 1) != 0 && ammo > 0) {
						player.changeState(this,
							3, (player.flags & 1) == 0 ? 1792 : -1792, 1);
						mode = 7;
						setAnimation(lookupState(4), 1);
						ammo--;
						if (ammo <= 0)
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
				if ((mask & 1) != 0 && ammo > 0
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
		// xb 0x1F and xa 0x1F; higher bits of xb are dropped.
		int xb = ctrl >> 5;
		int xa = xb & 0x1ff;
		// A negative product means probe and other move in opposite directions on that axis, so
		// probe takes other's speed before the recheck.
		if (probe.velX * other.velX < 0)
			probe.velX = other.velX;
		if (probe.velY * other.velY < 0)
			probe.velY = other.velY;
		int hitMask = checkCollisionMask(probe, xa);
		if (hitMask == 0) {
			return false;
		}
		// 1 when bit 0 of this actor's flags is clear; this picks which box edge each side bit
		// pushes to.
		int impactNeg = ((flags & 1) == 0) ? 1 : 0;
		if ((hitMask & 0xc) != 0) {
			// A side hit stops the player. With extraFlags 0x8000 set, it only caps speed at 2560.
			if ((extraFlags & 0x8000) == 0)
				player.setVelocity(0, true);
			else
			if (Math.abs(player.getVelocity()) > 2560)
				player.setVelocity(2560, true);
			// 0x7F7F7F7F means no push-out position was chosen
			int lx = 0x7F7F7F7F;
			// If both side bits are set, the bit 8 branch runs last and its position wins.
			if ((hitMask & 4) != 0) {
				if (impactNeg != 0)
					lx = posX + bounds[2] - player.bounds[0] + 256;
				else lx = posX + bounds[0] - player.bounds[2] - 256;
			}
			if ((hitMask & 8) != 0) {
				if (impactNeg == 0)
					lx = posX + bounds[2] - player.bounds[0] + 256;
				else lx = posX + bounds[0] - player.bounds[2] - 256;
			}
			// 0x7F7F7F7F is left only when neither side bit chose a position.
			if (lx != 0x7F7F7F7F) {
				// The player is moved through a probe update rather than assigned lx directly, so
				// the move goes through update. cellX -1 and actionFlags 0x21 are set for that
				// pass.
				probe.copyStateFrom(player);
				probe.actionFlags = 0x21;
				probe.velX = lx - probe.posX;
				probe.velY = 0;
				probe.cellX = -1;
				probe.update();
				player.posX = probe.posX;
			}
		}
		if (other == player && (hitMask & 3) != 0) {
			// This is the player's bounds[3] edge minus this actor's bounds[1] edge. The up
			// response runs when this is at most zero, or smaller than the two vertical speeds
			// added together.
			int pxboundary = player.posY + player.bounds[3] - (posY + bounds[1]);
			// up
			if ((hitMask & 1) != 0 && activeOwner != this
			 && (pxboundary <= 0 || pxboundary < velY + player.velY)) {
				player.changeState(this, 1, 0, 0);
				if ((extraFlags & 0x10000) == 0)
					player.velY = 0;
			}
			// down
			if ((hitMask & 2) != 0) {
				player.posY = posY + bounds[3] - player.bounds[1];
				if ((extraFlags & 0x10000) == 0)
					player.velY = 0;
			}
		}
		return false;
	}

}
