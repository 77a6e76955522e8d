/*
 * Draws a random particle burst. init picks a random origin in one of four areas chosen by
 * variant, gives 15 segments random velocities, and sets a random start colour. Each draw call
 * first advances the burst, random-walking the colour into one table row per frame. It then plots
 * the last fadeFrames frames of every segment along a path bent by gravity, with the shared
 * headSprite at the newest frame. The burst is marked done once age reaches frameCount plus
 * fadeFrames.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class TrailEffect {

    private int baseX;
    private int baseY;
    private int red;
    private int green;
    private int blue;
    private int age;
    private int[] offsetX;
    private int[] offsetY;
    public int spread;
    public int segmentCount;
    public int frameCount;
    public int variant;
    public boolean done = true;
    public byte[][] colors;
    /**
     * palette[0] is the colour that trail points fade toward in the second half of their life.
     */
    public static int[] palette = {6031882, 11555, 6199, 986949, 4328514};
    public static Random rnd = new Random();
    public boolean large;
    /**
     * This is how many older frames are drawn behind the newest one, and how many extra frames run
     * after frameCount before the burst is done.
     */
    public int fadeFrames = 6;
    /**
     * One sprite is shared by all bursts; its position is overwritten just before each draw.
     */
    public static Actor headSprite;
    public static TrailEffect[] instances;
    public static int count;


    public TrailEffect(int variant) {
        this.variant = variant;
    }

    /**
     * The random value is masked to 0..4095 and then reduced by mod, so mod 64 gives 0..63. A mod
     * of 0 returns 0 instead of dividing by zero.
     */
    public static int randomBelow(int mod) {
        if (mod == 0) {
            return 0;
        }
        return (rnd.nextInt() & 4095) % mod;
    }

    /**
     * Each channel is interpolated linearly, with step clamped to 0..total. For example, red going
     * from 0 to 255 at step 1 of 2 gives 127. The result is fully opaque.
     */
    private static int blendColor(int fromColor, int toColor, int step, int total) {
        if (step < 0) {
            step = 0;
        }
        if (step > total) {
            step = total;
        }
        int r1 = (fromColor >> 16) & 255;
        int g1 = (fromColor >> 8) & 255;
        int b1 = fromColor & 255;
        int r2 = (toColor >> 16) & 255;
        int g2 = (toColor >> 8) & 255;
        int b2 = toColor & 255;
        r1 += ((r2 - r1) * step) / total;
        g1 += ((g2 - g1) * step) / total;
        b1 += ((b2 - b1) * step) / total;
        return -16777216 + (r1 << 16) + (g1 << 8) + b1;
    }

    public final void draw(Graphics g) {
        if (frameCount == 0) {
            return;
        }
        int gravity = 600;
        // The drawing window is [age-fadeFrames, age], clamped to valid frames. For example, age
        // 20 with fadeFrames 6 draws frames 14 to 20.
        int startIdx = age - fadeFrames;
        int endIdx = age;

        if (startIdx < 0) {
            startIdx = 0;
        }
        if (endIdx >= frameCount) {
            endIdx = frameCount - 1;
        }
        // The window comes from the age before this advance. Nothing is drawn if the advance makes
        // the burst done.
        advance();

        if (!done) {
            for (int i = startIdx; i <= endIdx; i++) {
                // The downward drop grows with the square of the frame. For example, at i=10:
                // 600*100>>12 = 14 pixels.
                int frameGravity = ((gravity * i * i) >> 12);
                for (int seg = 0; seg < segmentCount; seg++) {
                    // Offsets are per-frame velocities in 1/64 pixel, so an offset of 32 at frame
                    // 10 moves 5 pixels. A positive offsetY moves the point up.
                    int px = baseX + (offsetX[seg] * i >> 6);
                    int py = baseY - ((offsetY[seg] * i >> 6) - frameGravity);

                    if (i != endIdx) {
                        int color = ((colors[i][0] & 255) << 16) + ((colors[i][1] & 255) << 8) + (colors[i][2] & 255);
                        // Past half the lifetime, the colour blends toward palette[0] in
                        // proportion to i/frameCount.
                        if (i > (frameCount >> 1)) {
                            g.setColor(blendColor(color, palette[0], i, frameCount));
                        } else {
                            g.setColor(color);
                        }

                        if (i <= 10 && !large) {
                            g.fillRect(px, py, 1, 1);
                        } else {
                            g.fillRect(px, py, 2, 2);
                        }
                    } else {
                        // The point is scaled by 256, and the view scroll is subtracted before the
                        // sprite is drawn.
                        headSprite.posX = (px << 8) - GameView.scrollX;
                        headSprite.posY = (py << 8) - GameView.scrollY;
                        headSprite.draw(g);
                    }
                }
            }
        }
    }

    public final void advance() {
        if (done) {
            return;
        }
        // the bound grows with age, so more steps run per call as the trail ages
        for (int i = 0; i <= age >> 4; i++) {
            age++;
            // colors has only frameCount rows, so the loop stops before writing past the end.
            // After that, age still rises by one per call until the fade tail runs out.
            if (age >= frameCount) {
                break;
            }
            byte speed = 64;
            // Each channel moves by a random step of -32..31. A step that would leave 0..255 is
            // skipped, so the channel keeps its value.
            int nr = randomBelow(speed) - (speed >> 1);
            nr += red;
            if (nr >= 0 && nr < 256) {
                red = nr;
            }
            nr = randomBelow(speed) - (speed >> 1);
            nr += green;
            if (nr >= 0 && nr < 256) {
                green = nr;
            }
            nr = randomBelow(speed) - (speed >> 1);
            nr += blue;
            if (nr >= 0 && nr < 256) {
                blue = nr;
            }
            colors[age][0] = (byte) red;
            colors[age][1] = (byte) green;
            colors[age][2] = (byte) blue;
        }

        if (age >= frameCount + fadeFrames) {
            done = true;
        }
    }

    public final void init(int spread, int frames, boolean large) {
        this.spread = spread;
        // The segment count is fixed at 15, whatever arguments are passed.
        int segments = 15;
        this.segmentCount = segments;
        this.frameCount = frames;
        this.large = large;
        this.offsetX = new int[segments];
        this.offsetY = new int[segments];
        this.colors = new byte[frames][3];
        // Each start channel is 128..255, so bursts begin bright. frames must be at least 1 for
        // row 0 to exist.
        red = randomBelow(128) + 128;
        green = randomBelow(128) + 128;
        blue = randomBelow(128) + 128;
        colors[0][0] = (byte) red;
        colors[0][1] = (byte) green;
        colors[0][2] = (byte) blue;

        // Variants 0 to 3 put x in 41..87 or 88..134 and y in 28..59 or 60..91. Any other variant
        // keeps the previous origin.
        switch (variant) {
            case 0:
                baseX = 11 + randomBelow(47) + 30;
                baseY = 18 + randomBelow(32) + 10;
                break;
            case 1:
                baseX = 11 + randomBelow(47) + 77;
                baseY = 18 + randomBelow(32) + 10;
                break;
            case 2:
                baseX = 11 + randomBelow(47) + 30;
                baseY = 18 + randomBelow(32) + 42;
                break;
            case 3:
                baseX = 11 + randomBelow(47) + 77;
                baseY = 18 + randomBelow(32) + 42;
                break;
            default:
                break;
        }

        for (int k = 0; k < segments; k++) {
            // Horizontal velocity is in -spread/2..spread/2-1. For example, spread 64 gives
            // -32..31, and vertical velocity gives -8..47.
            offsetX[k] = randomBelow(spread);
            offsetX[k] -= spread >> 1;
            // Vertical speed is biased upward: 0..7 spread/8 minus spread/8, while horizontal speed is
            // centred on zero.
            offsetY[k] = randomBelow(7 * spread) >> 3;
            offsetY[k] -= spread >> 3;
        }
        // Resetting age and done makes the next advance and draw calls run the burst from its
        // start.
        age = 0;
        done = false;
    }

}
