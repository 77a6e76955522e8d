/**
 * Level object: position, collision bounds, velocity and path-following state.
 */
public final class Actor
{
	public int slot;
	public int type;
	public int flags;     // bit 0: facing
	public int posX;      // position
	public int posY;
	public static int drawOffsetX;
	public static int counter;
	public int heading;
	public int mode;
	public int animState;
	public Animation selectedAnimation;
	public int state;
	public int counter2;
	public int[] bounds = new int[4];
	public int[] params;
	public int ammo;
	public int velX, velY;
	public int extraFlags;
	public boolean finished;   // guards against re-entering update()

	/**
	 * Shared by every actor and overwritten by most helpers. Boxes go in 0..3 and 4..7 as left,
	 * top, right, bottom, and route results go in 0..2, so read a result before the next call.
	 */
	public static int[] scratch = new int[32];
	public byte[][] animTable = new byte[3][8];
	public int actionFlags;

	public static Actor player;
	public static Actor activeEntity;
	public static Actor activeOwner; // platform carrying the player along
	public static Actor attacker;
	public static Actor focusTarget;
	public static int eventFlags2;
	public static final int[] KIND_TABLE = {6, 36, 0, 24, 33, 25, 35, 26, 20, 27};
	public static int[][] segments = new int[100][];
	public static int cameraX;
	public static int baseY;
	public static int bonus;
	public static int cursorFlags;
	public int cellX = -1, cellY, cellOffsetX, cellOffsetY;
	public boolean forward;
	public int speed;
	public int accumulator;
	public static Actor probe;
	public static boolean paused;
	public static byte[] byteBuffer2 = new byte[300];
	public static boolean isRunning;
	public static int lastSelected = -1;
	public static final byte[] INDEX_TABLE = {3, 1, 0, 8, 5, 7, 9, -1, 4, 5, 6, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1,
			-1, 0, 6, 2, 5, 7, 8, 2, 3, 4};

	private boolean slideToward(final int seg_index, final int position) {
		boolean tmp = this.forward;
		this.routeTo(posX, posY, 512, seg_index, position, tmp, true, false);
		// scratch[2] holds the y left by routeTo. A result above the current position flips the
		// direction.
		if (this.scratch[2] < this.posY) { tmp = !tmp; }
		return tmp;
	}

	/**
	 * Returns false when the start point is not free. The assert message is only printed, and
	 * execution continues.
	 */
	private boolean routeTo(final int end_x, final int end_y, final int amount, final int segIndex, final int max_dist, final boolean fn, final boolean b2, final boolean b3) {
		if (segIndex < 0 || max_dist < 0) {
			System.out.println("Assert failure at file ..\\source\\MotorolaV8\\..\\cObject\\commonai.h line 3535 Expression: seggroup >= 0 && segindex >= 0");
		}
		this.scratch[0] = max_dist;
		this.scratch[1] = end_x;
		this.scratch[2] = end_y;
		if (isSegmentFree(end_x, end_y, segIndex, max_dist)) {
			this.offsetSegment(end_x, end_y, amount, segIndex, max_dist, fn);
			// Slot 2 is written before 1, and 1 before 0, so each value moves up before it is
			// overwritten. This leaves point index, x, y, as the fallback branch below also does.
			this.scratch[2] = this.scratch[1];
			this.scratch[1] = this.scratch[0];
			this.scratch[0] = this.cellY;
			if (!isSegmentFree(this.scratch[1], this.scratch[2], segIndex, this.scratch[0])) {
				if (!this.stepAlongTrack(this.scratch[1], this.scratch[2], segIndex, max_dist, fn, b3)) {
					// When stepping fails and b2 is set, it falls back to the nearer end of the
					// segment and reports false.
					if (b2) {
						this.chooseRouteDirection(segIndex);
						this.scratch[0] = this.cellY;
						this.scratch[1] = this.cellOffsetX;
						this.scratch[2] = this.cellOffsetY;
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

	private boolean snapToPiece(final Actor actor, final boolean b) {
		if (b) {
			// With b, only the edge on the facing side is held inside actor's box. Without b, both
			// edges are.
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
		this.cellX = segIndex;
		// The first point's coordinates are read from cameraX and bonus, and the last point's from
		// baseY and cursorFlags, each after its loadSegment call.
		this.loadSegment(segIndex, 0);
		// Distances are in whole units, and the start end wins a tie.
		final int startDistance = approxHypot(this.posX - this.cameraX >> 8, this.posY - Actor.bonus >> 8);
		this.cellY = 0;
		this.forward = true;
		this.cellOffsetX = this.cameraX;
		this.cellOffsetY = Actor.bonus;
		this.loadSegment(segIndex, pointCount - 1);
		if (startDistance > approxHypot(this.posX - Actor.baseY >> 8, this.posY - cursorFlags >> 8)) {
			this.cellY = pointCount - 1;
			this.forward = false;
			this.cellOffsetX = Actor.baseY;
			this.cellOffsetY = cursorFlags;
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

	private static boolean isAwayMove(final int n) {
		return n == 1 || n == 2;
	}

	private static boolean isZero(final int n) {
		return n == 0;
	}

	private void toggleFacing() {
		this.flags ^= 0x1;
		this.updateBounds();
	}

	private int pickCorner(final boolean useOppositeR0) {
		// A true argument gives the leading edge for the current facing, and false the trailing
		// edge.
		final boolean b = useOppositeR0 ^ (this.flags & 0x1) != 0x0;
		return this.bounds[b ? 2 : 0];
	}

	private boolean scanForPath(final int maxRow, final int minRow, final int type) {
		int x2 = (this.posX + this.pickCorner(true) >> 8) / 20;
		final int scan_y = (this.posY >> 8) / 20;
		final int scan_x = x2;
		if ((this.flags & 0x1) != 0x0) {
			--x2;
		}
		else {
			++x2;
		}
		for (int row = maxRow; row >= minRow; --row) {
			// A match needs the tile above the target empty, this column empty at that row, and
			// the target tile equal to type. Rows are tried from maxRow down.
			if (isZero(GameView.getTile(x2, scan_y - row - 1)) && isZero(GameView.getTile(scan_x, scan_y - row)) && GameView.getTile(x2, scan_y - row) == type) {
				// For type 196608, the found tile's corner is stored in scratch 0..1 in fixed
				// point. Facing negative x adds one tile (5120 = 20 << 8) to reach that tile's
				// right side.
				if (this.type == 196608) {
					this.scratch[1] = (scan_y - row) * 20 << 8;
					this.scratch[0] = x2 * 20 << 8;
					if ((this.flags & 0x1) != 0x0) {
						this.scratch[0] += 5120;
					}
				}
				return true;
			}
		}
		return false;
	}

	private int findPieceWithId(final int n) {
		if (n == 0) {
			return -1;
		}
		for (int i = 0; i < 60; ++i) {
			final Actor ld;
			// A slot of -1 marks a free pool entry, and an id of 0 means no link.
			if (GameView.objectPool[i].slot != -1 && (ld = GameView.objectPool[i]) != null && ld != this && ld.params[0] == n) {
				return i;
			}
		}
		return -1;
	}

	private int findOtherPieceFor(final int n) {
		if (this.params[n] == 0) {
			return -1;
		}
		for (int i = 0; i < 60; ++i) {
			final Actor ld;
			if ((ld = GameView.objectPool[i]).slot != -1 && ld != null && ld != this && ld.params[0] == this.params[n]) {
				return i;
			}
		}
		return -1;
	}

	private Actor getLinkedPiece(final int n) {
		final int index;
		if ((index = this.findOtherPieceFor(n)) >= 0) {
			return GameView.objectPool[index];
		}

		// A positive id not found in the 60-entry pool is looked up with findObject.
		if (this.params[n] > 0) {
			return GameView.findObject(this.params[n]);
		}
		return null;
	}

	// resolves params[n] to a node index once and caches it with the top bit set
	private int claimSlot(final int n) {
		// A failed lookup leaves params[n] unchanged, so it is looked up again on the next call. A
		// stored -1 always means no slot.
		if (this.params[n] >= 0) {
			final int tag;
			if ((tag = this.findNodeByTag(this.params[n])) < 0) {
				return -1;
			}
			this.params[n] = (tag | Integer.MIN_VALUE);
		}
		if (this.params[n] == -1) {
			return -1;
		}
		return this.params[n] & Integer.MAX_VALUE;
	}

	private int countBlankRows() {
		int rows = 0;
		final int column = (this.posX >> 8) / 20;
		// rows grows one unit at a time, so the result is a distance in units below the bottom
		// edge, not a count of tile rows.
		while (GameView.getTile(column, ((this.posY + this.bounds[3] >> 8) + ++rows) / 20) != 1) {}
		return rows;
	}

	private boolean pushAgainst(final Actor actor, final boolean b) {
		actor.saveBounds(0);
		this.saveBounds(4);
		if (b) {
			this.scratch[3] += actor.velY;
		}
		else {
			// Without b, the other box's bottom is pinned one unit above this actor's bottom.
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
				if (this.state != 3) {
					break;
				}
				this.setAnimation(0, 0);
				break;
			}
			// Clears bits 0, 1 and 31 of eventFlags2, then falls through to default, which returns
			// false.
			case 65556: {
				Actor.eventFlags2 &= 0x7FFFFFFC;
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

	private boolean checkCollision(final Actor actor, final boolean b) {
		actor.saveBounds(0);
		this.saveBounds(4);
		if (b) {
			// Each box is stretched by its own velocity on the side it moves toward, so a fast
			// move still meets what it passes.
			if (this.velY > 0) {
				final int[] scratch = this.scratch;
				final int n = 7;
				scratch[n] += this.velY;
			}
			else {
				final int[] scratch2 = this.scratch;
				final int n2 = 5;
				scratch2[n2] += this.velY;
			}
			if (this.velX > 0) {
				final int[] scratch3 = this.scratch;
				final int n3 = 6;
				scratch3[n3] += this.velX;
			}
			else {
				final int[] scratch4 = this.scratch;
				final int n4 = 4;
				scratch4[n4] += this.velX;
			}
			if (actor.velY > 0) {
				final int[] scratch5 = this.scratch;
				final int n5 = 3;
				scratch5[n5] += actor.velY;
			}
			else {
				final int[] scratch6 = this.scratch;
				final int n6 = 1;
				scratch6[n6] += actor.velY;
			}
			if (actor.velX > 0) {
				final int[] scratch7 = this.scratch;
				final int n7 = 2;
				scratch7[n7] += actor.velX;
			}
			else {
				final int[] scratch8 = this.scratch;
				final int n8 = 0;
				scratch8[n8] += actor.velX;
			}
		}
		return boxesOverlap(this.scratch, 0, this.scratch, 4);
	}

	private void saveBounds(final int n) {
		this.scratch[n] = this.posX + this.bounds[0];
		this.scratch[n + 1] = this.posY + this.bounds[1];
		this.scratch[n + 2] = this.posX + this.bounds[2];
		this.scratch[n + 3] = this.posY + this.bounds[3];
	}

	// records the tiles touched along each moving edge; entry 0 holds the count, 0x10 marks a solid tile
	private void updateHitTiles() {
		int n = -1;
		int n2 = -1;
		for (int i = 0; i < 3; ++i) {
			for (int j = 0; j < 8; ++j) {
				this.animTable[i][j] = 0;
			}
		}
		if (this.bounds[2] > this.bounds[0] && this.bounds[3] > this.bounds[1]) {
			// Row 0 records the side edge, row 1 the top or bottom edge by the sign of velY, and
			// row 2 the bottom edge when actionFlags bit 2 is set.
			if ((this.actionFlags & 0x2) != 0x0 && this.velY > 0) {
				n = 1;
			}
			if ((this.actionFlags & 0x4) != 0x0) {
				n2 = 2;
			}
			if (n >= 0 || n2 >= 0) {
				int n3 = 0;
				int n4 = 1;
				int n5 = 0;
				// Probes one unit below the bottom edge.
				final int n6 = (this.posY + this.bounds[3] + 256 >> 8) / 20;
				final int n7 = (this.posX + this.bounds[0] >> 8) / 20;
				// The end column is exclusive. Adding one tile less one unit to the right edge
				// rounds up so every overlapped column is scanned.
				int k = (this.posX + this.bounds[2] + 5120 - 256 >> 8) / 20;
				if (n7 == k && this.bounds[0] != this.bounds[2]) {
					++k;
				}
				for (int l = n7; l < k; ++l) {
					final int tile = GameView.getTile(l, n6);
					++n3;
					if (n >= 0) {
						// Rows hold 8 bytes with the count in entry 0, so one edge can record at
						// most 7 tiles.
						this.animTable[n][n3] = (byte)tile;
					}
					if (n2 >= 0) {
						this.animTable[n2][n3] = (byte)tile;
					}
					if (tile != 0) {
						n4 = 0;
						if (tile == 1 || tile == 2) {
							n5 |= 16;
						}
					}
				}
				// For example, three tiles with one of value 1 give 3 | 0x10 = 19. All-empty tiles
				// give 0.
				int n8 = n3 | n5;
				if (n4 != 0) {
					n8 = 0;
				}
				if (n >= 0) {
					this.animTable[n][0] = (byte)n8;
				}
				if (n2 >= 0) {
					this.animTable[n2][0] = (byte)n8;
				}
			}
			if ((this.actionFlags & 0x2) != 0x0 && this.velY < 0) {
				int n9 = 0;
				int n10 = 1;
				int n11 = 0;
				final int n12 = (this.posY + this.bounds[1] - 256 >> 8) / 20;
				final int n13 = (this.posX + this.bounds[0] >> 8) / 20;
				int i2 = (this.posX + this.bounds[2] + 5120 - 256 >> 8) / 20;
				if (n13 == i2 && this.bounds[0] != this.bounds[2]) {
					++i2;
				}
				for (int n14 = n13; n14 < i2; ++n14) {
					final int tile2 = GameView.getTile(n14, n12);
					++n9;
					this.animTable[1][n9] = (byte)tile2;
					if (tile2 != 0) {
						n10 = 0;
						if (tile2 == 1 || tile2 == 2) {
							n11 |= 16;
						}
					}
				}
				int n15 = n9 | n11;
				if (n10 != 0) {
					n15 = 0;
				}
				this.animTable[1][0] = (byte)n15;
			}
			if ((this.actionFlags & 0x1) != 0x0 && this.velX != 0) {
				int n16 = 0;
				int n17 = 1;
				int n18 = 0;
				int column;
				if (this.velX > 0) {
					column = (this.posX + this.bounds[2] + 256 >> 8) / 20;
				}
				else {
					final int n19 = this.posX + this.bounds[0] - 256 >> 8;
					column = n19 / 20;
					// Java division truncates toward zero, so an edge a few units left of 0 would
					// land in column 0. It is moved to column -1 instead.
					if (n19 < 0 && column == 0) {
						column = -1;
					}
				}
				final int n20 = (this.posY + this.bounds[1] >> 8) / 20;
				int n21 = (this.posY + this.bounds[3] + 5120 - 256 >> 8) / 20;
				if (n20 == n21 && this.bounds[1] != this.bounds[3]) {
					++n21;
				}
				for (int n22 = n20; n22 < n21; ++n22) {
					final int tile3 = GameView.getTile(column, n22);
					++n16;
					this.animTable[0][n16] = (byte)tile3;
					if (tile3 != 0) {
						n17 = 0;
						if (tile3 == 1 || tile3 == 2) {
							n18 |= 16;
						}
					}
				}
				int n23 = n16 | n18;
				if (n17 != 0) {
					n23 = 0;
				}
				this.animTable[0][0] = (byte)n23;
			}
		}
	}
	
	/**
	 * Every path past the guard clears finished before returning, so a nested call returns at once
	 * but the next call runs.
	 */
	public final void update() {
	    if (finished) return;
	    finished = true;

	    if (type == 196608) {
	        if (player.isRacing()) {
	            player.snapToTrack();
	            finished = false;
	            return;
	        }
	    } else if (cellX >= 0 && (flags & 0x20000) != 0) {
	        moveAlongRouteSteps(speed, 0);
	        finished = false;
	        return;
	    }

	    if (velX != 0 || velY != 0 || (actionFlags & 4) != 0) {
	        int vxAbs = velX;
	        int vyAbs = velY;
	        int largest = Math.abs(vxAbs);
	        if (largest < Math.abs(vyAbs)) largest = Math.abs(vyAbs);
	        int maxVx = 0x1300;
	        int maxVel = 0x1300;

	        // Substep loop
	        int iterations = largest / 0x1300;

	        int prevX = posX, prevY = posY;
	        int lastX = prevX;

	        if (type == 196608) {
	            if (tryLatchOntoSegment()) iterations = -1;
	            lastSelected = -1;
	            if (iterations < 0) { finished = false; return; }
	        }

	        for (int i = 0; i < iterations + 1; i++) {
	            int tempX = maxVx;
	            if (vxAbs < 0) tempX = -maxVx;
	            if (Math.abs(vxAbs) < Math.abs(tempX)) tempX = vxAbs;
	            vxAbs -= tempX;
	            posX += tempX;

	            int tempY = maxVel;
	            if (vyAbs < 0) tempY = -maxVel;
	            if (Math.abs(vyAbs) < Math.abs(tempY)) tempY = vyAbs;
	            vyAbs -= tempY;
	            posY += tempY;

	            updateHitTiles();

	            if (type == 196608) {
	                if (!player.advanceMovement()) break;
	            } else {
	                if ((flags & 0x20000) != 0 && tryMoveToSegment()) break;

	                settleMotion();

	                // the player riding this platform moves with it
	                if ((extraFlags & 0x400) != 0 && activeOwner == this) {
	                    player.posX += (posX - prevX);
	                    player.posY += (posY - prevY);
	                }
	            }

	            // Zero velocity here means settleMotion stopped that axis, so the rest of its
	            // travel is dropped.
	            if (velX == 0) { vxAbs = 0; maxVx = 0; }
	            if (velY == 0) { vyAbs = 0; maxVel = 0; }
	            if (vxAbs == 0 && vyAbs == 0) break;
	            
	            // The platform carry above needs only the delta of the current substep.
	            prevX = posX;
	            prevY = posY;
	        }

	        // re-check the horizontal move with the probe object
	        if (posX != lastX && type == 196608) {
	            probe.copyStateFrom(this);
	            probe.actionFlags = 33;
	            probe.velX = probe.posX - lastX; 
	            
	            // The probe is backed off by at most one unit (256) against the move, then settled
	            // on x alone. If settling moves it, its x is taken.
	            int leash = 256;
	            if (256 > Math.abs(probe.velX)) leash = Math.abs(probe.velX);
	            probe.posX += -sign(probe.velX) * leash;
	            int myPos = probe.posX;
	            
	            probe.velY = 0;
	            probe.cellX = -1;
	            probe.updateHitTiles();
	            probe.settleMotion();
	            
	            if (myPos != probe.posX) posX = probe.posX;
	        }
	    }

	    finished = false;
	}

	private int moveAlongRouteSteps(final int limit, final int mode) {
		int flags2 = 0;
		// These locals shadow the fields and keep the entry values. The platform carry and the
		// leftover distance below are measured from them.
		final int cellOffsetX = this.cellOffsetX;
		final int cellOffsetY = this.cellOffsetY;
		final int posX = this.posX;
		final int posY = this.posY;
		if (limit > 0 && this.cellX >= 0) {
			this.offsetSegment(this.cellOffsetX, this.cellOffsetY, limit, this.cellX, this.cellY, this.forward);
			int divisor = this.scratch[0] - this.cellOffsetX;
			int magnitude = this.scratch[1] - this.cellOffsetY;
			this.velX = divisor;
			this.velY = magnitude;
			final int velX = this.velX;
			final int velY = this.velY;
			int divisor2 = 2;
			// Step size is a fraction of the whole move. A 30-unit move uses divisor 10, so 0x1E00
			// advances 0x300 per step.
			int n2 = Math.max(Math.abs(divisor), Math.abs(magnitude)) >> 8;
			if (n2 > 20) {
				divisor2 = 10;
			}
			else if (n2 > 40) {
				divisor2 = 20;
			}
			else if (n2 > 80) {
				divisor2 = 40;
			}
			int n3 = Math.abs(divisor / divisor2);
			int n4 = Math.abs(magnitude / divisor2);
			if (n3 == 0) {
				divisor = 0;
			}
			if (n4 == 0) {
				magnitude = 0;
			}
			// An axis whose step rounds to zero is dropped. If both do, nothing moves.
			if (n3 == 0 && n4 == 0) {
				return 0;
			}
			while (divisor != 0 || magnitude != 0) {
				int n5 = n3;
				if (divisor < 0) {
					n5 = -n3;
				}
				if (Math.abs(divisor) < Math.abs(n5)) {
					n5 = divisor;
				}
				divisor -= n5;
				final Actor actor = this;
				actor.posX += n5;
				final Actor actor2 = this;
				actor2.cellOffsetX += n5;
				int n6 = n4;
				if (magnitude < 0) {
					n6 = -n4;
				}
				if (Math.abs(magnitude) < Math.abs(n6)) {
					n6 = magnitude;
				}
				magnitude -= n6;
				final Actor actor3 = this;
				actor3.posY += n6;
				final Actor actor4 = this;
				actor4.cellOffsetY += n6;
				if (this.stepAlongTrack(this.cellOffsetX, this.cellOffsetY, this.cellX, this.cellY, this.forward, (mode & 0x1) != 0x0)) {
					this.speed = this.edgeDistance(this.cellX, this.cellY, this.speed, this.forward);
					if (this.speed < 0) {
						this.speed = -this.speed;
					}
					this.cellY = this.scratch[0];
					if (this.type == 196608) {
						if ((this.mode & 0x80000000) == 0x0) {
							if ((getTag(this.cellX) & 0xF) != 0x1 || (getFlag(this.cellX, this.cellY) & 0x1000) != 0x0) {
								this.setMode(2, this.animState);
							}
							else {
								this.setMode(3, this.animState);
							}
						}
						player.updateGripLimit();
						this.setAnimation(player.resolveSurfaceType(this.state), 14);
						this.flags = this.scratch[0];
					}
					this.cellOffsetX = this.scratch[1];
					this.cellOffsetY = this.scratch[2];
					this.posX = this.cellOffsetX;
					this.posY = this.cellOffsetY;
					// continue on the next segment with the distance still left
					final int n7 = limit - approxHypot(cellOffsetX - this.cellOffsetX, cellOffsetY - this.cellOffsetY) + this.accumulator;
					if ((this.extraFlags & 0x400) != 0x0 && Actor.activeOwner == this) {
						player.posX += this.posX - posX;
						player.posY += this.posY - posY;
					}
					final int result = this.moveAlongRouteSteps(n7, mode);
					this.clearRoute(2);
					return result;
				}
				if ((this.actionFlags & 0x3) != 0x0) {
					final Actor actor5 = this;
					// Raising the bottom edge by two units makes the downward probe read one unit
					// above the bottom rather than below it. The edge is restored right after.
					actor5.bounds[3] -= 512;
					this.updateHitTiles();
					final Actor actor6 = this;
					actor6.bounds[3] += 512;
					if (this.type == 196608) {
						player.updateIdleState();
					}
				}
				// If the tile check changed velocity, the last step is undone and movement stops
				// with speed 0.
				if (velX != this.velX || velY != this.velY) {
					this.posX -= n5;
					this.cellOffsetX -= n5;
					this.posY -= n6;
					this.cellOffsetY -= n6;
					this.speed = 0;
					break;
				}
				if (this.type == 196608 && (this.mode & 0x80000000) == 0x0) {
					if (player.advanceMovement()) {
						continue;
					}
					break;
				}
				else {
					if (isSegmentFree(this.cellOffsetX, this.cellOffsetY, this.cellX, this.cellY)) {
						continue;
					}
					// Mode bit 0x2 or 0x4 turns to the nearer end of the segment and returns mode,
					// and 0x4 keeps the old direction. Otherwise the route is dropped.
					if ((mode & 0x6) != 0x0) {
						final boolean forward = this.forward;
						this.chooseRouteDirection(this.cellX);
						this.posX = this.cellOffsetX;
						this.posY = this.cellOffsetY;
						if ((mode & 0x4) != 0x0) {
							this.forward = forward;
						}
						flags2 = mode;
						break;
					}
					this.clearRoute(1);
					break;
				}
			}
			if ((this.extraFlags & 0x400) != 0x0 && Actor.activeOwner == this) {
				player.posX += this.posX - posX;
				player.posY += this.posY - posY;
			}
			return flags2;
		}
		return 0;
	}
	
	/**
	 * Off a route, a true b makes a positive value point the way the actor faces, and false the
	 * opposite way. Bit 0 set faces toward negative x. On a route, the value is stored as speed.
	 */
	private void setVelocity(final int velX, final boolean b) {
		if (this.cellX < 0) {
			this.velX = velX;
			if (b && (this.flags & 0x1) != 0x0 || !b && (this.flags & 0x1) == 0x0) {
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
		if (this.cellX >= 0) {
			if (this.forward) {
				return this.speed;
			}
			return -this.speed;
		}
		else {
			return this.velX;
		}
	}

	private boolean isAheadOf(final Actor actor) {
		return ((this.flags & 0x1) != 0x0 && actor.posX < this.posX) || ((this.flags & 0x1) == 0x0 && actor.posX > this.posX);
	}

	private int distanceToLeader() {
		return Math.abs(this.posX - player.posX) >> 8;
	}

	private boolean isNearLeader() {
		// Near means within 50 units vertically.
		return Math.abs(player.posY - this.posY) >> 8 < 50;
	}

	// a limit of 2139062143 means unlimited
	private void accelerate(final int acceleration, final boolean b, final boolean b2, final int limit) {
		// A velocity already above the limit is left as is. Otherwise the result is clamped, e.g.
		// limit 0x800 with velX 0x700 plus 0x200 gives 0x800.
		if (limit == 2139062143 || Math.abs(this.velX) <= limit) {
			// A true b changes velocity toward the facing direction and false against it. b2 stops
			// the change at zero instead of letting the sign reverse.
			if (b) {
				if ((this.flags & 0x1) == 0x0) {
					this.velX += acceleration;
					if (b2 && this.velX < 0) {
						this.velX = 0;
					}
				}
				else {
					this.velX -= acceleration;
					if (b2 && this.velX > 0) {
						this.velX = 0;
					}
				}
			}
			else if ((this.flags & 0x1) == 0x0) {
				this.velX -= acceleration;
				if (b2 && this.velX < 0) {
					this.velX = 0;
				}
			}
			else {
				this.velX += acceleration;
				if (b2 && this.velX > 0) {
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
	private void clearRoute(final int n) {
		if (n == 1) {
			this.cellX = -1;
		}
	}

	private void unlinkNeighbour(final int n, final Actor actor) {
		Actor ld = this;
		Actor ld2 = null;
		// Keeps the linked piece nearest in x among those whose swept box meets actor.
		int n2 = 629145;
		while ((ld = ld.getLinkedPiece(n)) != null && ld != this) {
			if (ld.checkCollision(actor, true)) {
				final int abs;
				if ((abs = Math.abs(ld.posX - actor.posX)) < n2) {
					n2 = abs;
					ld2 = ld;
				}
			}
		}
		if (ld2 != null) {
			// The 0x180 bits are set only for the duration of the shouldSkipUpdate call.
			ld2.extraFlags |= 0x180;
			ld2.shouldSkipUpdate();
			ld2.extraFlags &= ~0x180;
		}
	}
}
