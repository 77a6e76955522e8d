public final class Actor {

    private static final int TRACK_FLAG_LOOP = 0x8000;

    private static final int HEADING_LIMIT = 6284;

    public int type;
    public int slot;

    public int posX, posY;
    public static int sharedCounter;
    public int heading;
    public int mode;
    public int animState;
    public static int lastObjectIndex;
    public int state;
    public int frame;
    public int counter;

    public int[] params;

    public static int[] scratch = new int[32];

    public static Actor player;

    public static int[][] segments = new int[100][];
    public static int segmentCount;

    // endpoints of the segment last loaded by loadSegment
    public static int scratchX;
    /**
     * scanBound and scanIndex hold the end point's x and y; scratchX and scratchY hold the start
     * point's.
     */
    public static int scanBound;
    public static int scratchY;
    public static int scanIndex;

    public static boolean sharedFlag;
    public static boolean altFlag;
    public static Actor lastActor;

    /**
     * Offsets of the padded bounding box inside each segment array, filled by computeBounds.
     */
    static final int SCRATCH_BOUNDS_MIN_X = 2;
    static final int SCRATCH_BOUNDS_MIN_Y = 3;
    static final int SCRATCH_BOUNDS_MAX_X = 4;
    static final int SCRATCH_BOUNDS_MAX_Y = 5;

    /**
     * Segment array layout: [0] tag, [1] point count, [2..5] padded bounds, then from [6] the
     * point x,y pairs, one height per edge, and, when the tag has 0x8000, one flag int per edge.
     * Edge i runs from point i to point i+1.
     */
    private static final int SEGMENT_TAG = 0;
    private static final int SEGMENT_POINT_COUNT = 1;
    private static final int SEGMENT_POINTS_ARRAY = 6;

    private static final int BOUNDS_PAD = 60 << 8;

    private static final int SQRT_K0 = 1000;
    private static final int SQRT_K1 = 2000;
    private static final int SQRT_K2 = 6000000;

    private boolean checkSight(int segment, int index, int velX, int velY, boolean flipX) {
        if (velX == 0 && velY == 0) {
            loadSegment(segment, 0);
            boolean result = scratchX < scanBound;
            loadSegment(segment, index);
            // Java binds == tighter than ^, so this reads (result == current) ^ !flipX. With zero
            // velocity it is true when edge index runs the same x direction as edge 0 and flipX is
            // set, or the opposite direction and flipX is clear.
            return result == (scratchX < scanBound) ^ !flipX;
        }
        loadSegment(segment, index);
        int ux = scratchX;
        int uy = scratchY;
        // With negate true the point moves 8 units (2048) toward the edge's end point, so dx and
        // dy below give the edge's start-to-end direction.
        offsetSegment(ux, uy, 2048, segment, index, true);
        int dx = scratch[0] - ux;
        int dy = scratch[1] - uy;
        scratch[0] = 0;
        if (dx == 0 && dy == 0) {
            return true;
        }
        if (dx != 0) {
            // scratch[0] is left holding |2048 * velocity / step|, the speed as a multiple of the
            // 8-unit step. It stays 0 when the edge has no direction.
            scratch[0] = 2048 * velX / dx;
        } else {
            scratch[0] = 2048 * velY / dy;
        }
        scratch[0] = Math.abs(scratch[0]);
        // Only the first non-zero velocity component is compared, so the result says whether
        // motion runs from the edge's start toward its end.
        if (velX > 0) {
            return dx > 0;
        } else if (velX < 0) {
            return dx < 0;
        } else if (velY > 0) {
            return dy > 0;
        } else if (velY < 0) {
            return dy < 0;
        }
        return true;
    }

    private static void setPerpendicular(int perpLength, int segment, int index) {
        loadSegment(segment, index);
        int dx = Math.abs(scratchX - scanBound);
        int dy = Math.abs(scratchY - scanIndex);
        int len = approxHypot(dx, dy);
        // The divisions come before the axis checks, so a zero-length edge throws
        // ArithmeticException. perpX comes from dy and perpY from dx, turning the edge direction a
        // quarter turn.
        int perpX = (perpLength * dy) / len;
        int perpY = (perpLength * dx) / len;
        if (dx == 0 || dy == 0) {
            if (dx == 0) {
                perpX = perpLength;
            } else {
                perpY = perpLength;
            }
            if ((getFlag(segment, index) & 0x8000) == 0) {
                perpX = -perpX;
                perpY = -perpY;
            }
        } else {
            switch (segmentQuadrant(segment, index)) {
                case 1:
                    perpY = -perpY;
                    break;
                case 2:
                    perpX = -perpX;
                    perpY = -perpY;
                    break;
                case 3:
                    perpX = -perpX;
                    break;
            }
        }
        scratch[0] = perpX;
        scratch[1] = perpY;
    }

    /**
     * Puts a point offset units along edge index into scratch[0..1]. negate true steps toward the
     * end point and false toward the start. On a vertical or horizontal edge the fixed axis is
     * taken from the edge itself, not from x or y.
     */
    private static void offsetSegment(int x, int y, int offset, int segment, int index, boolean negate) {
        loadSegment(segment, index);
        int dx, dy;
        if (scratchX == scanBound) {
            dx = scratchX;
            if (scratchY > scanIndex) {
                dy = negate ? -offset : offset;
            } else {
                dy = negate ? offset : -offset;
            }
            dy += y;
        } else if (scratchY == scanIndex) {
            dx = scratchX < scanBound
                ? (negate ? offset : -offset)
                : (negate ? -offset : offset);
            dx += x;
            dy = scratchY;
        } else {
            // The height slot serves as the edge length here, so a stored 0 throws
            // ArithmeticException.
            int len = getHeight(segment, index);
            dx = Math.abs(offset * (scratchX - scanBound) / len);
            dy = Math.abs(offset * (scratchY - scanIndex) / len);
            switch (segmentQuadrant(segment, index)) {
                case 1:
                case 3:
                    if (scratchX < scanBound) {
                        if (!negate) {
                            dx = -dx;
                            dy = -dy;
                        }
                    } else if (negate) {
                        dx = -dx;
                        dy = -dy;
                    }
                    break;
                case 2:
                case 4:
                    if (scratchX < scanBound) {
                        if (negate) {
                            dy = -dy;
                        } else {
                            dx = -dx;
                        }
                    } else if (negate) {
                        dx = -dx;
                    } else {
                        dy = -dy;
                    }
                    break;
            }
            dx += x;
            dy += y;
        }
        scratch[0] = dx;
        scratch[1] = dy;
    }

    private static void loadSegment(int segment, int index) {
        if (segment < 0 || index < 0) {
            // deliberately throws ArithmeticException on negative arguments
            index = 1 / 0;
        }
        // Edge index reads points index and index+1, so valid indexes run from 0 to pointCount -
        // 1.
        int base = SEGMENT_POINTS_ARRAY + index * 2;
        scratchX = segments[segment][base + 0];
        scratchY = segments[segment][base + 1];
        scanBound = segments[segment][base + 2];
        scanIndex = segments[segment][base + 3];
    }

    private static void storeSegment(int segment, int index, int x1, int y1, int x2, int y2, boolean updateLen) {
        // The edge index is kept for updateLength, because index is rewritten to an array offset.
        int idx = index;
        index = SEGMENT_POINTS_ARRAY + index * 2;
        segments[segment][index + 0] = x1;
        segments[segment][index + 1] = y1;
        segments[segment][index + 2] = x2;
        segments[segment][index + 3] = y2;
        computeBounds(segment);
        if (updateLen) {
            updateLength(segment, idx);
        }
    }

    private static int segmentScale(int segment, int index, int length, boolean flip) {
        loadSegment(segment, index);
        if (scratchY == scanIndex) {
            return 0;
        }
        if (scratchX == scanBound) {
            return (scratchY < scanIndex) ^ flip ? -length : length;
        }
        int dx = Math.abs(scratchX - scanBound);
        int dy = Math.abs(scratchY - scanIndex);
        // Lengths are reduced to whole units before dividing, so an edge whose approximate length
        // is under one unit divides by zero. Example: dx = 3 units and dy = 4 units give hypot
        // 1290 >> 8 = 5, and length 100 becomes 100 * 4 / 5 = 80.
        length = length * (dy >> 8) / (approxHypot(dx, dy) >> 8);
        switch (segmentQuadrant(segment, index)) {
            case 1:
            case 3:
                if ((scratchX < scanBound) ^ flip) {
                    length = -length;
                }
                break;
            case 2:
            case 4:
                if ((scratchX > scanBound) ^ flip) {
                    length = -length;
                }
                break;
        }
        return length;
    }

    private static int edgeDistance(int segment, int index, int dist, boolean forward) {
        loadSegment(segment, index);
        int x1, y1, x2, y2;
        if (forward) {
            x1 = scratchX >> 8;
            x2 = scanBound >> 8;
            y1 = scratchY >> 8;
            y2 = scanIndex >> 8;
        } else {
            x1 = scanBound >> 8;
            x2 = scratchX >> 8;
            y1 = scanIndex >> 8;
            y2 = scratchY >> 8;
        }
        int lenA = getHeight(segment, index) >> 8;
        if (forward) {
            index++;
        } else {
            index--;
        }
        // Without a neighbour on that side, dist is returned unchanged.
        if (index < 0 || index >= getPointCount(segment)) {
            return dist;
        }
        loadSegment(segment, index);
        int x3, y3, x4, y4;
        if (forward) {
            x3 = scratchX >> 8;
            x4 = scanBound >> 8;
            y3 = scratchY >> 8;
            y4 = scanIndex >> 8;
        } else {
            x3 = scanBound >> 8;
            x4 = scratchX >> 8;
            y3 = scanIndex >> 8;
            y4 = scratchY >> 8;
        }
        int lenB = getHeight(segment, index) >> 8;
        // The result is dist times a dot-product-like sum for this edge and its neighbour, over
        // lenA * lenB in whole units. A straight continuation keeps roughly dist.
        int firstDeltaX = x2 - x1;
        int firstDeltaY = y2 - y1;
        int deltaX1 = x3 - x1;
        int deltaX2 = x4 - x1;
        int deltaY1 = y3 - y1;
        int deltaY2 = y4 - y1;
        firstDeltaY = -firstDeltaY;
        deltaY1 = -deltaY1;
        deltaY2 = -deltaY2;
        if (firstDeltaX < 0) {
            firstDeltaX = -firstDeltaX;
            deltaX1 = -deltaX1;
            deltaX2 = -deltaX2;
        }
        if (firstDeltaY < 0) {
            firstDeltaY = -firstDeltaY;
            deltaY1 = -deltaY1;
            deltaY2 = -deltaY2;
        }
        int d3 = deltaX2 < deltaX1 ? -1 : 1;
        int d0 = Math.abs(firstDeltaX - 0);
        int d1 = Math.abs(firstDeltaY - 0);
        int d2 = Math.abs(deltaX2 - deltaX1);
        int d4 = Math.abs(deltaY2 - deltaY1);
        return Math.abs(dist * d0 * d2 / (lenA * lenB) + d3 * (dist * d1 * d4) / (lenA * lenB));
    }

    private static void clampPoint(int segment, int index, int srcX, int srcY) {
        scratch[0] = srcX;
        scratch[1] = srcY;
        loadSegment(segment, index);
        int lower = scratchY;
        if (lower > scanIndex) {
            lower = scanIndex;
        }
        // The probe is a vertical drop from 4 units (1024) before the edge's smaller y to 4 units
        // past its larger y. On a miss the result is the probe's start point.
        int top = lower - 1024;
        int bottom = Math.abs(scanIndex - scratchY) + 1024;
        if (moveWithin(srcX, top, segment, index, 0, bottom)) {
            srcX = scratch[0];
            top = scratch[1];
        } else {
            moveWithin(srcX, top, segment, index, 0, bottom);
        }
        scratch[0] = srcX;
        scratch[1] = top;
    }

    private static int segmentQuadrant(int segment, int index) {
        loadSegment(segment, index);
        int x1 = scratchX;
        int y1 = scratchY;
        int x2 = scanBound;
        int y2 = scanIndex;
        int t;
        if (x1 > x2) {
            t = x1;
            x1 = x2;
            x2 = t;
            t = y1;
            y1 = y2;
            y2 = t;
        }
        // With x ascending, this gives 2 or 4 only when y falls by at least one whole unit (256).
        // Flat, vertical and rising edges give 1 or 3. The 0x8000 flag picks 3 or 4 over 1 or 2,
        // so tracks without a flag block only yield 1 or 2.
        if (((x1 - x2) >> 8) * ((y1 - y2) >> 8) < 0) {
            if ((getFlag(segment, index) & 0x8000) != 0) {
                return 4;
            }
            return 2;
        }
        if ((getFlag(segment, index) & 0x8000) != 0) {
            return 3;
        }
        return 1;
    }

    /**
     * Returns false while (x, y) still lies in edge index's extent. Otherwise it moves to the next
     * (forward) or previous edge, wrapping to the other end only when wrap is set. It writes the
     * new index to scratch[0] and the new edge's start (forward) or end (backward) to
     * scratch[1..2].
     */
    private static boolean stepAlongTrack(int x, int y, int segment, int index, boolean forward, boolean wrap) {
        if (isSegmentFree(x, y, segment, index)) {
            return false;
        }
        if (forward) {
            index++;
        } else {
            index--;
        }
        if (index < 0 || index >= getPointCount(segment)) {
            if (!wrap) {
                return false;
            }
            if (index < 0) {
                index = getPointCount(segment) - 1;
            } else {
                index = 0;
            }
        }
        loadSegment(segment, index);
        scratch[0] = index;
        if (forward) {
            scratch[1] = scratchX;
            scratch[2] = scratchY;
        } else {
            scratch[1] = scanBound;
            scratch[2] = scanIndex;
        }
        return true;
    }

    /**
     * Tests whether the move from (px, py) by (stepX, stepY) crosses edge index. On true the
     * crossing point is in scratch[0..1] in fixed point. Points more than 160 units outside the
     * edge's extent are rejected first.
     */
    private static boolean moveWithin(int px, int py, int segment, int index, int stepX, int stepY) {
        int offset = 160 << 8;
        loadSegment(segment, index);
        if (!isNear(px, scratchX, scanBound, offset) || !isNear(py, scratchY, scanIndex, offset)) {
            return false;
        }
        int d4x = px + stepX;
        int d4y = py + stepY;
        // Adding 128 before >> 8 rounds to the nearest whole unit instead of toward negative
        // infinity.
        int sx = (px + 128) >> 8;
        int sy = (py + 128) >> 8;
        int ex = (d4x + 128) >> 8;
        int ey = (d4y + 128) >> 8;
        // Once past the proximity check, these rounded whole-unit values overwrite the shared
        // endpoints, so afterwards scratchX..scanIndex no longer hold fixed-point values.
        scratchX = (scratchX + 128) >> 8;
        scratchY = (scratchY + 128) >> 8;
        scanBound = (scanBound + 128) >> 8;
        scanIndex = (scanIndex + 128) >> 8;
        // An edge within one unit of flat, with the move's midpoint within one unit of it, is
        // treated as horizontal. The result snaps to the edge's y and only the end x is
        // range-checked.
        if (Math.abs(scratchY - scanIndex) <= 1 && Math.abs(((sy + ey) / 2) - scratchY) <= 1) {
            scratch[0] = ex << 8;
            scratch[1] = scratchY << 8;
            return isBetween(ex, scratchX, scanBound);
        }
        if (intersectLines(sx, sy, ex, ey, scratchX, scratchY, scanBound, scanIndex)) {
            scratch[0] <<= 8;
            scratch[1] <<= 8;
            return isInBox(scratch[0] >> 8, scratch[1] >> 8, sx, sy, ex, ey)
                && isInBox(scratch[0] >> 8, scratch[1] >> 8, scratchX, scratchY, scanBound, scanIndex);
        }
        return false;
    }

    private static boolean isSegmentFree(int x, int y, int segment, int s) {
        s = SEGMENT_POINTS_ARRAY + s * 2;
        int sx = segments[segment][s + 0];
        int sy = segments[segment][s + 1];
        int ex = segments[segment][s + 2];
        int ey = segments[segment][s + 3];
        // An axis on which the edge spans under 2 units always counts as inside.
        if ((Math.abs(sx - ex) < (2 << 8) || isBetween(x, sx, ex)) && (Math.abs(sy - ey) < (2 << 8) || isBetween(y, sy, ey))) {
            return true;
        }
        return false;
    }

    private static int findNodeByTag(int targetTag) {
        // Only the top byte is compared, so only the low 8 bits of targetTag matter. The first
        // match wins, and -1 means none.
        int searchTag = targetTag << 24;
        for (int i = 0; i < segmentCount; i++) {
            if (((getTag(i)) & 0xff000000) == searchTag) {
                return i;
            }
        }
        return -1;
    }

    private static int getTag(int node) {
        return segments[node][SEGMENT_TAG];
    }

    private static void setTag(int node, int val) { segments[node][SEGMENT_TAG] = val; }

    private static int getPointCount(int node) {
        return segments[node][SEGMENT_POINT_COUNT];
    }

    private static int flagIndex(int node, int index) {
        int count = getPointCount(node);
        // Flags follow the point pairs and the heights: 6 + 2 * (count + 1) + count + index.
        return SEGMENT_POINTS_ARRAY + index + 3 * count + 2;
    }

    private static int getFlag(int node, int index) {
        // Tracks without the 0x8000 bit have no flag block, so reads give 0 and writes are
        // dropped.
        if ((getTag(node) & TRACK_FLAG_LOOP) == 0) {
            return 0;
        }
        return segments[node][flagIndex(node, index)];
    }

    private static void setFlag(int node, int index, int val) {
        if ((getTag(node) & TRACK_FLAG_LOOP) == 0) {
            return;
        }
        segments[node][flagIndex(node, index)] = val;
    }

    private static int heightIndex(int node, int index) {
        int count = getPointCount(node);
        // Heights start right after the count + 1 point pairs: 6 + 2 * (count + 1) + index.
        return SEGMENT_POINTS_ARRAY + index + 2 * count + 2;
    }

    private static int getHeight(int node, int index) {
        return segments[node][heightIndex(node, index)];
    }

    private static void setHeight(int node, int index, int val) {
        segments[node][heightIndex(node, index)] = val;
    }

    private static void updateLength(int segId, int index) {
        loadSegment(segId, index);
        segments[segId][heightIndex(segId, index)] = approxHypot(scratchX - scanBound, scratchY - scanIndex);
    }

    /**
     * Replaces the whole segment table. Each record holds an int tag, a short point count, count +
     * 1 short x,y pairs, count short heights and, with tag bit 0x8000, count int flags.
     */
    public static void loadTrack(byte[] data) {
        int offset = 0;
        int count = GameView.readShort(data, 0);
        segmentCount = count;
        offset += 2;
        segments = new int[count][];
        for (int i = 0; i < count; i++) {
            int tag = GameView.readInt(data, offset);
            offset += 4;
            int pointCount = GameView.readShort(data, offset);
            offset += 2;
            int len;
            if ((tag & 0x8000) != 0) {
                len = 5 + 1 + (pointCount + 1) * 2 + pointCount * 2 + pointCount * 2;
            } else {
                len = 5 + 1 + (pointCount + 1) * 2 + pointCount * 2;
            }
            segments[i] = new int[len];
            segments[i][SEGMENT_TAG] = tag;
            segments[i][SEGMENT_POINT_COUNT] = pointCount;
            int n = SEGMENT_POINTS_ARRAY;
            for (int j = 0; j < (pointCount + 1) * 2; j++) {
                // Coordinates are stored shifted left 8, with 256 per unit. Heights are also
                // divided by 10.
                segments[i][n++] = GameView.readShort(data, offset) << 8;
                offset += 2;
            }
            for (int j = 0; j < pointCount; j++) {
                segments[i][n++] = (GameView.readShort(data, offset) << 8) / 10;
                offset += 2;
            }
            if ((tag & 0x8000) != 0) {
                for (int j = 0; j < pointCount; j++) {
                    segments[i][n++] = GameView.readInt(data, offset);
                    offset += 4;
                }
            }
            // Bounds must be recomputed here and in storeSegment, since box tests read slots 2..5.
            computeBounds(i);
        }
    }

    private static void computeBounds(int node) {
        segments[node][SCRATCH_BOUNDS_MIN_X] = Integer.MAX_VALUE;
        segments[node][SCRATCH_BOUNDS_MIN_Y] = Integer.MAX_VALUE;
        // Maxima start at 0, so before padding a box never ends below 0 on either axis. The pad
        // then widens it by 60 units each way.
        segments[node][SCRATCH_BOUNDS_MAX_X] = 0;
        segments[node][SCRATCH_BOUNDS_MAX_Y] = 0;
        int count = getPointCount(node);
        for (int i = SEGMENT_POINTS_ARRAY; i < count * 2 + 2 + SEGMENT_POINTS_ARRAY; i += 2) {
            int x = segments[node][i];
            int y = segments[node][i + 1];
            if (x < segments[node][SCRATCH_BOUNDS_MIN_X]) {
                segments[node][SCRATCH_BOUNDS_MIN_X] = x;
            }
            if (x > segments[node][SCRATCH_BOUNDS_MAX_X]) {
                segments[node][SCRATCH_BOUNDS_MAX_X] = x;
            }
            if (y < segments[node][SCRATCH_BOUNDS_MIN_Y]) {
                segments[node][SCRATCH_BOUNDS_MIN_Y] = y;
            }
            if (y > segments[node][SCRATCH_BOUNDS_MAX_Y]) {
                segments[node][SCRATCH_BOUNDS_MAX_Y] = y;
            }
        }
        segments[node][SCRATCH_BOUNDS_MIN_X] -= BOUNDS_PAD;
        segments[node][SCRATCH_BOUNDS_MAX_X] += BOUNDS_PAD;
        segments[node][SCRATCH_BOUNDS_MIN_Y] -= BOUNDS_PAD;
        segments[node][SCRATCH_BOUNDS_MAX_Y] += BOUNDS_PAD;
    }

    // angles are in thousandths of a radian
    private static int wrapAngle(int angle) {
        if (angle < 0) {
            // Negative angles are folded into range, so -100 becomes 6184. An exact negative
            // multiple of 6284 yields 6284 rather than 0, which sinFixed and cosFixed still map to
            // sin 0 and cos 0.
            return HEADING_LIMIT - (-angle % HEADING_LIMIT);
        }
        return angle % HEADING_LIMIT;
    }

    private static int sinFixed(int angle) {
        angle = wrapAngle(angle);
        if (angle <= 785) {
            // Two-term Taylor series on [0, 785], about pi/4. For 500 it gives 500 -
            // 125000000/6000000 = 480, against sin 0.5 = 0.479. The cube stays under 2^31 up to
            // 785.
            return angle - (angle * angle * angle) / SQRT_K2;
        } else if (angle <= 1571) {
            // The remaining branches reduce by symmetry about 1571, 3142 and 4713 until the
            // argument lies in [0, 785], so the mutual recursion ends.
            return cosFixed(1571 - angle);
        } else if (angle <= 3142) {
            return sinFixed(3142 - angle);
        } else if (angle <= 4713) {
            return -sinFixed(angle - 3142);
        } else {
            return -sinFixed(6284 - angle);
        }
    }

    private static int cosFixed(int angle) {
        angle = wrapAngle(angle);
        if (angle <= 785) {
            // 1 - x^2/2 in thousandths: 500 gives 1000 - 125 = 875, against cos 0.5 = 0.878.
            return SQRT_K0 - (angle * angle) / SQRT_K1;
        } else if (angle <= 1571) {
            return sinFixed(1571 - angle);
        } else if (angle <= 3142) {
            return -cosFixed(3142 - angle);
        } else if (angle <= 4713) {
            return -cosFixed(angle - 3142);
        } else {
            return cosFixed(6284 - angle);
        }
    }

    private static boolean isInBox(int px, int py, int x1, int y1, int x2, int y2) {
        return isBetween(px, x1, x2) && isBetween(py, y1, y2);
    }

    private static boolean isBetween(int v, int a, int b) {
        if (a < b) {
            return v >= a && v <= b;
        }
        return v >= b && v <= a;
    }

    private static boolean isNear(int v, int a, int b, int mp) {
        if (a < b) {
            return v >= a - mp && v <= b + mp;
        }
        return v >= b - mp && v <= a + mp;
    }

    // integer approximation of sqrt(a * a + b * b)
    private static int approxHypot(int a, int b) {
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
        int mx, mi;
        if (a < b) {
            mi = a;
            mx = b;
        } else {
            mi = b;
            mx = a;
        }
        // Because + binds tighter than >>, the whole sum is shifted, giving about 0.961*max +
        // 0.398*min (246/256 and 102/256). Example (3, 4): (984 + 306) >> 8 = 5. The shifts
        // overflow int once an argument passes about 2^23.
        return (mx << 8) + (mx << 3) - (mx << 4) - (mx << 1)
            + (mi << 7) - (mi << 5) + (mi << 3) - (mi << 1) >> 8;
    }

    private static int sign(int v) {
        return v < 0 ? -1 : (v > 0 ? 1 : 0);
    }

    private static int randomInRange(int a, int b) {
        // Equal bounds return a directly, avoiding a modulo by zero.
        if (a == b) {
            return a;
        }
        return Math.abs(GameView.random.nextInt()) % (b - a) + a;
    }

    /**
     * Intersects the infinite lines through A-B and C-D, with the result in scratch[0..1] in input
     * units. Two vertical lines, or equal slopes (b == c), return false. A vertical line against a
     * horizontal one is solved directly when each crossing coordinate lies in the other's span.
     */
    private static boolean intersectLines(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        long d1x = ax - bx;
        long d1y = ay - by;
        long d2x = cx - dx;
        long d2y = cy - dy;
        long c1 = bx * ay - ax * by;
        long c2 = dx * cy - cx * dy;
        long d1x8 = d1x << 8;
        long d1y8 = d1y << 8;
        long d2x8 = d2x << 8;
        long d2y8 = d2y << 8;
        long c1_8 = c1 << 8;
        long c2_8 = c2 << 8;
        if (d1x8 == 0 && d2x8 == 0) {
            return false;
        }
        if (d1x8 == 0 && d2y8 == 0 && isBetween(ax, cx, dx) && isBetween(cy, ay, by)) {
            scratch[0] = ax;
            scratch[1] = cy;
            return true;
        }
        if (d1y8 == 0 && d2x8 == 0 && isBetween(cx, ax, bx) && isBetween(ay, cy, dy)) {
            scratch[0] = cx;
            scratch[1] = ay;
            return true;
        }
        long a = d2x8 * d1y8 - d1x8 * d2y8;
        long b = d2x8 * d1y8;
        long c = d1x8 * d2y8;
        if (b == c) {
            return false;
        }
        long d = d2x8 * c1_8 - d1x8 * c2_8;
        long e = c1_8 * a;
        long f = c2_8 * a;
        long y = (d2y8 == 0 && d2x8 != 0) ? ((d2y8 * d) - f) / (d2x8 * a)
            : ((d1y8 == 0 && d1x8 != 0) ? ((d1y8 * d) - e) / (d1x8 * a)
                : (d1x8 != 0 ? ((d1y8 * d) - e) / (d1x8 * a) : ((d2y8 * d) - f) / (d2x8 * a)));
        // d / a is x. y is solved from whichever line is not vertical.
        scratch[0] = (int) (d / a);
        scratch[1] = (int) y;
        return true;
    }

    private static boolean isInputActive(boolean check) {
        if (check) {
            return GameView.keysPrev != 0;
        }
        return GameView.keysPressed != 0;
    }

    private static boolean isInputMaskSet(int mask, boolean check) {
        if (check) {
            return (mask & GameView.keysPrev) != 0;
        }
        return (mask & GameView.keysPressed) != 0;
    }

    private static void clearInputMask(int mask) {
        // Cleared in both so the key reads as released whichever state check selects.
        GameView.keysPrev &= ~mask;
        GameView.keysPressed &= ~mask;
    }

    /**
     * Tracks overlap between the four box values at scratch[0] and this actor's box. animState
     * becomes 1 on the tick overlap starts, 2 on the tick it ends, and 0 otherwise. mode remembers
     * whether overlap held last tick.
     */
    private void updateVehicle() {
        Actor v = player;
        animState = 0;
        v.saveBounds(0);
        scratch[4] = posX;
        scratch[5] = posY;
        // params[0] and params[1] are the box size in whole units, shifted into fixed point.
        scratch[6] = posX + (params[0] << 8);
        scratch[7] = posY + (params[1] << 8);
        if (boxesOverlap(scratch, 0, scratch, 4)) {
            if (mode == 0) {
                // With params[4] == 1 the actor is removed on first contact but still reports
                // animState 1 this tick.
                if (params[4] == 1) {
                    GameView.removeObject(this);
                }
                animState = 1;
            }
            mode = 1;
        } else {
            if (mode == 1) {
                animState = 2;
            }
            mode = 0;
        }
    }

    /**
     * On contact, command params[2] fires with params[3] only once lastObjectIndex is 0. Until
     * then a positive count is decremented and mode reset, so continued overlap counts as a new
     * contact each tick. A negative count never fires.
     */
    private void tickRace() {
        updateVehicle();
        if (animState == 1) {
            int data = lastObjectIndex;
            if (data == 0) {
                if (params[2] != 0) {
                    GameView.onCommand(params[2], params[3]);
                }
            } else {
                if (data > 0) {
                    lastObjectIndex = --data;
                }
                mode = 0;
            }
        }
    }

}
