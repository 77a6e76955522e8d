// Route, line-up, grab, switch and trigger handling of an actor, plus the fields these share.
public final class Actor {
	private static final int TRIGGER_LINED_UP = 1;
	private static final int TRIGGER_ARMED = 2;
	
	private static final int MODE_NORMAL = 0;
	private static final int MODE_FALL = 1;
	private static final int MODE_STUNNED = 2;
	private static final int MODE_HELD = 3;
	private static final int MODE_FALLING_SORTED = 4;
	
	public static final int STATE_NULL = 0;
	public static final int STATE_SPAWNER = 1;
	public static final int STATE_SWITCH = 2;
	public static final int STATE_LAUNCHER = 3;
	
	public static final int STATE_SOLID_BLOCKER = 4;
	
	public int slot;				/* This actor's slot ID						*/
	public int type;				/* Actor type								*/
	public int flags;				/* Actor flags								*/
	public int posX;				/* X position								*/
	public int posY;				/* Y position								*/
	
	public static int counter;
	
	public int mode;				/* Current mode number						*/
	public int animState;
	public Animation sprite;
	public int state;
	public int frame;				/* Current animation frame					*/
	public int[] bounds = new int[4];
	public int[] params;
	public int ammo;
	public int velX;				/* X velocity								*/
	public int velY;				/* Y velocity								*/
	public int extraFlags;			
	public int timer;
	
	public static int[] scratch = new int[32];
	
	public byte animTable[][] = new byte[3][8];
	
	public int actionFlags;
	
	public static Actor player;
	public static Actor activeOwner;
	public static Actor carried;
	public static Actor attacker;
	public static int cooldown;
	public static int cameraOffset;
	
	public static int eventFlags2;
	public static int cameraFlags;
	public static int cameraX;
	public static int baseY;
	public static int bonus;
	public static int cursorFlags;
	
	public int cellX = -1, auxA, cellOffsetX, cellOffsetY;
	
	public boolean forward;
	public int speed;
	
	public static int bestScore = -1;
	public static int attackCount;
	public static int pendingIndex;
	public static int spareCount;
	
	public static int lapCounter;
	public static int queueLength;
	public static int stepCount;
	public static byte[] byteBuffer2 = new byte[300];
	public static int lastLevel;
	public static int bonusCount;
	
	public boolean actionPending;
	
	private void updateAttached() {
		Actor attachment;
		Actor secondAttachment;
		Actor thirdAttachment;
		int rotX = 0;
		int rotY = 0;
		
		if(state == STATE_SWITCH || state == STATE_LAUNCHER) {
			if(cellX >= 0) {
				int oldX = params[7] & 0xFFFF;
				int oldY = params[7] >> 16;
				
				boolean dead = false;
				
				if(speed != 0) {
					// routeTo leaves its result in scratch[0..2]. It is copied out right away
					// because other calls reuse scratch.
					dead = routeTo(cellOffsetX, cellOffsetY, speed, cellX, auxA, forward, true, false);
					
					// Speed decays by 0x100 per update while above 0x800, e.g. 0xA00, 0x900,
					// 0x800, then holds.
					if(speed > 0x800) {
						speed -= 0x100;
					}
					
					auxA = scratch[0];
					cellOffsetX = scratch[1];
					cellOffsetY = scratch[2];
					
					int nextX = cellOffsetX - posX;
					int nextY = cellOffsetY - posY;
					
					posX = cellOffsetX;
					posY = cellOffsetY;
					
					// A player riding this actor moves by the same step and is pulled toward the
					// middle height of its bounds.
					if(activeOwner == this) {
						player.posX += nextX;
						player.posY += nextY;
						player.stepToward(posX, posY + ((bounds[3] + bounds[1]) / 2), 0x800);
					}
					
					if(!dead) {
						switch(params[5]) {
							case 1:
							case 3:
								if(oldY != cellOffsetX >> 8 || oldX != cellOffsetY >> 8) {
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
					} else if(oldY != cellOffsetX >> 8 || oldX != cellOffsetY >> 8){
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
									thirdAttachment.timer = 0;
									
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
							
							if(secondAttachment.state == STATE_LAUNCHER) {
								secondAttachment.setAnimation(2, 0);
							}
							
							
							if((params[10] & 1) != 0 
							|| (secondAttachment.state == STATE_SWITCH && (activeOwner == this || activeOwner == secondAttachment))) {
								if(attachment.state == 8) {
									attachment.setAnimation(9, 0);
									// Setting bit value 1 in params[10] keeps the lift moving on
									// later updates, even once neither end is activeOwner.
									params[10] |= 1;
								}
								
								if((params[10] & 1) != 0) {
									boolean dead = attachment.routeTo(attachment.cellOffsetX, attachment.cellOffsetY, attachment.params[6] << 8, attachment.cellX, attachment.auxA,
										attachment.forward, params[5] != 5, false);
									
									attachment.auxA = scratch[0];
									attachment.cellOffsetX = scratch[1];
									attachment.cellOffsetY = scratch[2];
									
									// The step is kept in the attachment's params[8] and params[9]
									// and copied to the velocity of both ends.
									attachment.params[8] = rotX = attachment.cellOffsetX - attachment.posX;
									attachment.params[9] = rotY = attachment.cellOffsetY - attachment.posY;
									
									attachment.posX = attachment.cellOffsetX;
									attachment.posY = attachment.cellOffsetY;
									
									secondAttachment.velX = rotX;
									velX = rotX;
									
									secondAttachment.velY = rotY;
									velY = rotY;
									
									
									// A player in state 19 between the two ends is pushed 0x1400
									// away from the top or bottom edge when it is within 0x1400 of
									// it.
									if(player.state == 19 && player.posX > posX && player.posX < secondAttachment.posX) {
										if((player.posY - posY - bounds[1]) < 0x1400) {
											player.posY += 0x1400;
										} else if((posY + bounds[3] - player.posY) < 0x1400) {
											player.posY -= 0x1400;
										}
									}
									
									if(!dead) {
										if(params[5] != 5) {
											// In mode 2 the route end removes all four pieces,
											// this one included, so the method returns at once.
											if(mode == 2) {
												thirdAttachment = secondAttachment.getLinkedPiece(3);
												gameView.removeObject(thirdAttachment);
												
												gameView.removeObject(attachment);
												gameView.removeObject(secondAttachment);
												gameView.removeObject(this);
												return;
											}
										} else {
											params[10] &= ~2;
											params[10] |= 4;
											secondAttachment.params[10] &= ~2;
											secondAttachment.params[10] |= 4;
											
											attachment.extraFlags |= 0x180;
										}
									}
								}
							}
							
							secondAttachment.posX = attachment.posX + attachment.bounds[2] - secondAttachment.bounds[2];
							secondAttachment.posY = attachment.posY + attachment.bounds[1] - bounds[3];
						}
						
						posX = attachment.posX + attachment.bounds[0] - secondAttachment.bounds[0];
						posY = attachment.posY + attachment.bounds[1] - bounds[3];
						
						shouldSkipUpdate();
						secondAttachment.shouldSkipUpdate();
						
						if(activeOwner == this || activeOwner == secondAttachment) {
							// The step is also left in scratch[30] and scratch[31], above the
							// slots routeTo writes.
							scratch[30] = rotX;
							scratch[31] = rotY;
							player.posX = activeOwner.posX;
							player.posY += rotY;
						}
					}
				}
			}
		}
	}
	
	private boolean updateLineup(boolean tapped, boolean returning) {
		int clipFrameLimit;
		int baseX;
		int baseY;
		Actor thisActor;
		Actor nextActor;
		
		clipFrameLimit = player.sprite.frameAt(16);
		
		if(state == STATE_SWITCH) {
			// A switch moves along its route at 0x800. On reaching the route end it resets its
			// animation and clears bit value 4 of params[7].
			boolean dead = routeTo(cellOffsetX, cellOffsetY, 0x800, cellX, auxA, forward, true, false);
								
			auxA = scratch[0];
			cellOffsetX = scratch[1];
			cellOffsetY = scratch[2];
			
			posX = cellOffsetX;
			posY = cellOffsetY;
			
			if(!dead) {
				setAnimation(0, 0);
				extraFlags |= 0x1000;
				params[7] &= ~4;
			}
		}
	
		// Only the null state takes part in the line-up below.
		if(state != STATE_NULL) {
			return false;
		}
		
		if(returning) {
			thisActor = this;
			activeOwner = null;
			
			// Slots are gathered before any removal, since the chain is walked through params[8]
			// of the very pieces being removed. Removal then runs from the last piece back.
			for(int i = 0; i < 4; ++i) {
				scratch[i] = thisActor.params[8];
				thisActor = gameView.dynamicPool[thisActor.params[8]];
			}
			
			for(int i = 3; i >= 0; --i) {
				gameView.removeDynamic(gameView.dynamicPool[scratch[i]]);
			}
			
			params[7] = 0;
			return true;
		}
		
		int segmentIndex = 0;
		int segmentCount;
		int segmentStart;
		int segmentNext;
		
		/* Packed grid cells (x << 16 | y) along the arc around this actor */
		if(tapped || (params[7] & 1) != 0) {
			int loop;
			
			// The loop below fills exactly clipFrameLimit entries of scratch: for 5 frames it runs
			// -392, -196, 0, 196, 392, and for 4 frames -392 to 196. A clipFrameLimit above 32
			// would run past the end of scratch.
			segmentCount = (clipFrameLimit / 2) * 196;
			segmentStart = (clipFrameLimit - 1) / 2 * 196;
			segmentNext = 196;
			
			for(loop = -segmentCount; loop <= segmentStart; loop += segmentNext) {
				int nextPosX;
				int nextPosY;
				int encoded;
				
				nextPosX = posX + 8192 * sinFixed(loop) / 1000;
				nextPosX = nextPosX >> 8;
				
				nextPosY = posY + 8192 * cosFixed(loop) / 1000;
				nextPosY = nextPosY >> 8;
				
				// Grid y goes in the low 16 bits and is read back with & 0xFFFF, so it must stay
				// within 0..0xFFFF or it spills into the x half.
				encoded = (nextPosX << 16) + nextPosY;
				scratch[segmentIndex++] = encoded;
			}
		}
		
		baseX = player.posX;
		baseY = player.posY;
		
		int dx;
		int dy;
		int start;
		int end;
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
				activeOwner.updateLineup(false, true);
			}
			
			params[7] |= 1;
			thisActor = this;
			
			// Builds a chain of four 0x1000E pieces starting from this actor, each new slot stored
			// in params[8] of the piece before it.
			for(i = 0; i < 4; ++i) {
				nextActor = gameView.createDynamic(0x1000E, 0xE, 0, 0, 1);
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
			
			start = player.posX >> 8;
			end = player.posY >> 8;
			minDist = Integer.MAX_VALUE;
			
			params[6] = 0;
			
			for(i = 0; i < clipFrameLimit; ++i) {
				dx = start - (scratch[i] >> 16);
				dy = end - (scratch[i] & 0xFFFF);
				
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
		
		eventFlags2 |= 1;
		
		if(player.state == 16) {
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
		
		dx = baseX;
		dy = baseY;
		
		int currentX = posX;
		int currentY = this.posY;
		// The four chain pieces sit at 1/4, 2/4, 3/4 and 4/4 of the way to the player. From 0 to
		// 0x1000 that is 0x400, 0x800, 0xC00, 0x1000. Truncating division can leave the last piece
		// up to 3 units short.
		dx = (dx - currentX) / 4;
		dy = (dy - currentY) / 4;
		
		thisActor = this;
		
		for(i = 0; i < 4; ++i) {
			nextActor = gameView.dynamicPool[thisActor.params[8]];
			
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
	
	private void finishTransition() {
		Actor other;
		
		switch(state) {
			case STATE_SPAWNER:
				if(timer == 1) {
					player.flags &= ~(0x200000);
					player.flags |= 0x2000000;
				}
				
				if(actionPending) {
					gameView.removeObject(this);
				}
				break;
			case STATE_LAUNCHER:
				if(actionPending) {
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
					
					gameView.removeObject(this);
				}
				break;
		}
	}
	
	private void handleRoute(boolean tapped, int variant) {
		Actor linked;
		boolean flag;
		int step;
		
		linked = null;
		
		switch(state) {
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
				flag = tapped;
				
				if(!tapped) {
					if(carried == this) {
						flag = true;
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
						
						variant = velY;
					} else {
						if(params[8] > 3) {
							if(velY != 0xC46) {
								flag = true;
								velY = 0xC46;
							} else {
								flag = false;
							}
						} else {
							if(velY != 0) {
								flag = true;
								velY = 0;
							} else {
								flag = false;
							}
						}
						
						if(flag) {
							variant = velY;
							
							linked = getLinkedPiece(5);
							flag = !linked.isVisible(20480,20480);
							
							if(!flag) {
								// 0x188C is twice 0xC46, so this swaps the ends: 0 becomes 0xC46
								// and 0xC46 becomes 0. variant keeps the angle from before the
								// swap for placing the chain.
								velY = (velY + 0xC46) % 0x188C;
							}
						}
					}
				}
				
				if(flag) {	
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
						
						offsetX = step * sinFixed(variant) / 1000;
						offsetY = step * cosFixed(variant) / 1000;
						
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
	
	private void onTrigger(int type) {
		Actor thisActor;
		
		switch(state) {
			case 6:
			case 7:
			case 8:
				if(state == 6) {
					if(type == TRIGGER_LINED_UP || type == TRIGGER_ARMED) {
						thisActor = this;
						while((thisActor = thisActor.getLinkedPiece(5)) != null && thisActor != this) {
							if(type == TRIGGER_LINED_UP) {
								thisActor.flags |= 0x800000;
							} else {
								thisActor.flags &= ~0x800000;
							}
							
							thisActor.posX = posX;
							thisActor.posY = posY;
						}
					}
					
					if(carried == this) {
						// Chain pieces hang below at velX, 2*velX, 3*velX and so on.
						int prevX = velX;
						thisActor = this;
						
						while((thisActor = thisActor.getLinkedPiece(5)) != null) {
							if(thisActor == this) {
								break;
							}
							
							thisActor.posX = posX;
							thisActor.posY = posY + prevX;
							prevX += velX;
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
								
								// Launch speed is six times cellOffsetX, capped at 0x2C00: 0x400
								// gives 0x1800, while 0x800 is capped.
								cellOffsetX *= 6;
								if(cellOffsetX > 0x2C00) {
									cellOffsetX = 0x2C00;
								}
								
								player.velY = -cellOffsetX;
								player.setForward((flags & 0x1) != 0);
								player.posX = thisActor.posX;
								player.posY = thisActor.posY + bounds[1] - player.bounds[3] - 0x100;
								
								// carried is already null, so this only collapses the chain onto
								// this actor and sets 0x800000 on its pieces.
								onTrigger(TRIGGER_LINED_UP);
							}
						}
						
						if(carried == this) {
							thisActor = getLinkedPiece(7);
							player.posX = thisActor.posX;
							player.posY = thisActor.posY;
						}
					}
				}
				break;
			case 10:
				if(actionPending) {
					setAnimation(2, 0);
					getLinkedPiece(5).flags &= ~0x800000;
				}
				break;
			case 9:
				if(actionPending) {
					setAnimation(4, 0);
					getLinkedPiece(5).flags &= ~0x800000;
				}
				break;
		}
	}
	
	private void updateOnPress() {
		Actor attachment;
		
		if(state == STATE_NULL) {
			activeOwner = this;
			
			player.mode = 4;
			player.posX = posX + (bounds[0] + bounds[2]) / 2;
			player.posY = posY + bounds[1] - 0x100;
			
			if(actionPending) {
				player.posX = (posX + ((bounds[0] + bounds[2]) / 2));
				setAnimation(0, 1);
				
				if(mode == 0) {
					frame = sprite.frameAt(state) - 1;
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
				
				extraFlags |= 0x20;
				extraFlags &= ~0x1;
			}
		} else if(state == STATE_SWITCH) {
			attachment = getLinkedPiece(7);
			
			if(attachment != null) {
				if(attachment.type == 0x10006 && attachment.ammo > 0) {
					// The attachment rides on top only while it overlaps horizontally. Otherwise
					// it drops into mode 4 with ammo set to -1.
					if(((attachment.posX + attachment.bounds[2]) > (posX + bounds[0])) && ((attachment.posX + attachment.bounds[0]) < (posX + bounds[2]))) {
						attachment.posY = posY + bounds[1];
					} else if(attachment.state != 8) {
						attachment.setMode(4, 0);
						attachment.velY += 0x200;
						attachment.ammo = -1;
					}
				}
			}
		}
	}
	
	private void updateStartGrid() {
		boolean hit;
		int prevY;
		boolean prevForward;
		
		if(state == STATE_SWITCH || state == STATE_LAUNCHER) {
			if(activeOwner == this) {
				eventFlags2 |= 0x20;

				prevForward = forward;
				// auxA is captured before routeTo overwrites it, so the release can use the
				// segment just left.
				prevY = auxA;
				hit = !routeTo(cellOffsetX, cellOffsetY, 0x1100, cellX, auxA, forward, true, false);
				
				auxA = scratch[0];
				cellOffsetX = scratch[1];
				cellOffsetY = scratch[2];
				
				posX = cellOffsetX;
				posY = cellOffsetY;
				
				player.posX = posX;
				player.posY = posY - player.bounds[1];
				
				if(hit) {
					player.setMode(1, 0);
					player.setAnimation(75, 0);
					player.setAnimation(34, 174);
					
					activeOwner = null;
					
					offsetSegment(posX, posY, 0x1100, cellX, prevY, prevForward);
					
					// At the route end the player is released with half the distance to the offset
					// segment as its velocity.
					player.velX = (scratch[0] - posX) / 2;
					player.velY = (scratch[1] - posY) / 2;
				}
			} else if(state == STATE_LAUNCHER) {
				if(attacker == this) {
					if(player.stepToward(posX, posY - player.bounds[1] , 0x2000)) {
						attacker = null;
						
						player.flags |= 0x2000000;
						player.setMode(11, 0);
						
						activeOwner = this;
						player.setAnimation(75, 0);
						player.posX = posX;
						player.posY = posY - player.bounds[1];
						
						gameView.dragY = (posY + gameView.camY);
						
						loadSegment(cellX, auxA);
						
						if(Math.abs(bonus - cursorFlags) < 0x400) {
							gameView.dragY = 0x8C00;
						}
					}
				}
			}
		}
	}
	
	private void checkRelease() {
		Actor actor;
		
		if((flags & 0x800000) != 0) {
			return;
		}
		
		if(actionPending) {	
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
						actor.posY = -(gameView.baseY + actor.bounds[3]);
						actor.mode = 4;
						actor.setAnimation(0xC, 0);
						actor.actionFlags = 0;
					}
					
					gameView.requestRedraw(false);
					gameView.removeObject(this);
				}
			} else {
				gameView.requestRedraw(false);
				gameView.removeObject(this);
			}
		}
	}
	
	private void emitSelf() {
		if(state == STATE_NULL && activeOwner == this && cooldown == 0) {
			player.changeState(this, STATE_SWITCH, 0, 0);
		}
	}
	
	private void updateEvents() {
		if(state == STATE_SPAWNER && actionPending) {
			player.flags &= ~0xA00000;
			player.setMode(1, 0x20C8);
			player.setAnimation(22, 0);
			player.velY = -0x2800;
			player.posX = posX;
			player.posY = posY + bounds[1];
			
			setAnimation(0, 0);
			activeOwner = null;
			eventFlags2 |= 0x80000004;
			
			gameView.playSound(0x10);
		}
		
		if(state == STATE_SOLID_BLOCKER && actionPending) {
			setAnimation(3, 0);
		}
		
		if (state == 5 && actionPending) {
			player.flags &= ~0xA00000;
			if(player.state == 83) {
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
	
	private void updateGrab(Actor attachment) {
		boolean out;
			
		switch(mode) {
			case(MODE_FALL):
				out = false;
				
				// The actor turns back when it is not moving, at the right limit 0xF000 past the
				// camera offset, or at the left limit.
				if(velX == 0 || (velX > 0 && (posX + bounds[2] + velX + gameView.cameraX) >= 0xF000) 
				|| (velX < 0 && (posX + bounds[0] + velX) <= -gameView.cameraX)) {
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
					mode = MODE_STUNNED;
					flags &= ~0x2000000;
				} else {
					accelerate(0x600, false, true, 0x7F7F7F7F);
				}
				
				// Only this case and MODE_STUNNED reach the homing step below.
				if(attachment != null && attachment.type == 0x1000E) {
					mode = MODE_NORMAL;
					flags |= 0x800000;
					break;
				}
				return;
			case(MODE_STUNNED):
				break;
			case(MODE_HELD):
				if((velX != 0 || velY != 0) && isVisible(bounds[0] - bounds[2], bounds[1] - bounds[3])) {
					return;
				}
				gameView.removeDynamic(this);
				return;
			case(MODE_FALLING_SORTED):
				// params[4] counts updates spent stopped. The first one also stops the partner in
				// params[5]. A negative params[5] means there is no partner.
				if(velX == 0) {
					if(params[4] == 0 && params[5] >= 0) {
						gameView.dynamicPool[params[5]].velX = 0;
					}
					
					++params[4];
				}
				
				// After 31 stopped updates, or once off screen, this actor and its partner are
				// both removed.
				if(params[4] > 0x1E || !isVisible(0x1E000, 0x1E000)){
					if(params[5] >= 0) {
						gameView.removeDynamic(gameView.dynamicPool[params[5]]);
					}
					
					gameView.removeDynamic(this);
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
	
	private void updateSwitch() {
		switch(state) {
			case(STATE_LAUNCHER):
				if(actionPending) {
					setAnimation(0, 0);
				}
				break;
			case 6:
				if(activeOwner == this) {
					eventFlags2 |= 0x80000001;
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
					eventFlags2 &= 0x7FFFFFFE;
				}
				break;
			case 9:
				if(actionPending) {
					setAnimation(6, 0);
				}
				break;
		}
	}
	
	private void markPersistent() {
		switch(state) {
			case(STATE_SWITCH):
			case(STATE_LAUNCHER):
				extraFlags |= 0x40000000;
				break;
		}
	}
}
