/*
 * Draws the ski jump game screen with MIDP lcdui graphics: a blinking title screen in attract
 * mode, or a jump view built from projected track tables. The constructor sizes the view from the
 * canvas and makes an off-screen image when the canvas is not double buffered. Outside attract
 * mode it also builds the traces and the JumperTask, restoring its saved state on resume. start
 * schedules either this task or the jumper task on a java.util.Timer, and paint draws one frame by
 * layering back to front, projecting each trace through the jumper's snapshot before reading its
 * points. Most shapes are drawn twice, mirrored about the vertical centre line as width minus x.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends TimerTask so that in attract mode the timer can drive run, which counts the ticks behind
 * the title blink and its timeout.
 */
public class SkiRenderer
extends TimerTask {
    /**
     * Tick counter advanced by run; start schedules this object only in attract mode, so the
     * counter stays at zero during play.
     */
    int frameCount;
    /**
     * Wall-clock time, from System.currentTimeMillis, of the first play frame painted after start.
     */
    long startTime;
    /**
     * Play frames painted since start; start resets it to 0 so that the next paint records
     * startTime.
     */
    int frameTicks;
    /**
     * Null while stopped; start creates it and stop cancels it.
     */
    private Timer timer;
    SkiFlying game;
    /**
     * Off-screen image made only when the canvas is not double buffered; when it stays null, paint
     * draws straight to the screen.
     */
    private Image backBuffer;
    /**
     * Strip of five split values built once in paintHud after airTicks passes 20; null means it is
     * not built yet.
     */
    private Image speedImage;
    /**
     * Boxed label, built together with speedImage and only if the jump is accepted at that moment.
     */
    private Image labelImage;
    public int width;
    public int height;
    /**
     * Four times the height, narrowed to short; 208 rows give 832.
     */
    short stride;
    public int centerX;
    public int centerY;
    GameData course;
    public PlayCanvas canvas;
    public JumperTask skier;
    /**
     * Each trace must be projected with the skier's snapshot before its scaledX and scaledY arrays
     * are read.
     */
    TrackTable slopeTrace;
    TrackTable farTrace;
    TrackTable nearTrace;
    TrackTable leftTrace;
    TrackTable snowTrace;
    TrackTable flagTrace;
    TrackTable scratchTrace;
    TrackTable treeTrace;
    /**
     * Scratch polygon vertices for paintEdges; the final band fill reads whatever the last loop
     * pass left here.
     */
    int[] xs = new int[4];
    int[] ys = new int[4];

    /**
     * The canvas size is read only once, here. In attract mode neither traces nor skier are made,
     * so isAttract must not change afterwards, because paintFrame and start use skier whenever it
     * is false.
     */
    public SkiRenderer(PlayCanvas pc, GameData course, SkiFlying game, boolean resume) {
        this.frameCount = 0;
        this.backBuffer = null;
        this.speedImage = null;
        this.labelImage = null;
        this.game = game;
        this.course = course;
        this.canvas = pc;
        this.width = pc.getWidth();
        this.height = pc.getHeight();
        this.stride = (short)(this.height * 4);
        this.centerX = this.width / 2;
        this.centerY = this.height / 2;
        if (!pc.isDoubleBuffered()) {
            this.backBuffer = Image.createImage(this.width, this.height);
        }
        if (!pc.isAttract) {
            this.initTraces(course);
            this.skier = new JumperTask(course, this);
            if (resume) {
                // On resume, the new jumper's saved state is restored before any timer is started.
                this.skier.loadState();
            }
        }
    }

    /**
     * Does nothing while a timer exists. Attract mode ticks this object every 75 ms, play mode
     * ticks the jumper every 50 ms, and both start with no delay.
     */
    public void start() {
        if (this.timer == null) {
            this.timer = new Timer();
            if (this.canvas.isAttract) {
                this.timer.scheduleAtFixedRate(this, 0L, 75L);
            } else {
                this.timer.scheduleAtFixedRate(this.skier, 0L, 50L);
                this.frameTicks = 0;
            }
        }
    }

    /**
     * Cancelling stops whichever task start scheduled; clearing the field lets the null check in
     * start pass again.
     */
    public void stop() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * paintTitle calls this on every title frame after 35 ticks; it hands control to the canvas's
     * finishRound.
     */
    public void requestRedraw() {
        this.canvas.finishRound();
    }

    /**
     * With a back buffer, the frame is drawn off screen and copied with one drawImage anchored at
     * TOP|LEFT; otherwise it goes straight to g.
     */
    public void paint(Graphics g) {
        if (this.backBuffer != null) {
            Graphics bufferGraphics = this.backBuffer.getGraphics();
            this.paintFrame(bufferGraphics);
            g.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            this.paintFrame(g);
        }
    }

    /**
     * Layers go back to front: sky first, because it covers the whole screen, then edges, grid
     * and, while isEarly holds, boundary, snow and trees; then the skier, the overlays and, once
     * snapshotPhase reaches PHASE_OUTRUN, the HUD. snapshot is called before any layer, so every
     * layer reads snapshot fields taken for this frame.
     */
    private void paintFrame(Graphics g) {
        if (this.canvas.isAttract) {
            this.paintTitle(g);
        } else {
            if (this.frameTicks == 0) {
                this.startTime = System.currentTimeMillis();
            }
            ++this.frameTicks;
            this.skier.snapshot();
            this.paintSky(g);
            this.paintEdges(g);
            this.paintGrid(g);
            if (this.skier.isEarly()) {
                this.paintBoundary(g);
                this.paintSnow(g);
                this.paintTrees(g);
            }
            this.paintSkier(g);
            this.paintOverlays(g);
            if (this.skier.snapshotPhase >= JumperTask.PHASE_OUTRUN) {
                this.paintHud(g);
            }
        }
    }

    /**
     * The near table is used while snapshotCameraDistance is below 20000 and the far table from
     * 20000 on. Each entry becomes a horizontal line from width minus x to x at its projected y,
     * and entries whose distance snapshotCameraDistance has passed are skipped.
     */
    private void paintGrid(Graphics g) {
        TrackTable grid = this.skier.snapshotCameraDistance < 20000 ? this.nearTrace : this.farTrace;
        grid.project(this.skier, this);
        g.setColor(GameData.colorShadow);
        // On S40 the first lines are dotted; the far table turns solid at entry 4, and
        // the stroke is reset to solid after the loop in every case.
        if (GameData.isS40) {
            g.setStrokeStyle(Graphics.DOTTED);
        }
        int count = grid.scaledX.length;
        for (int i = 0; i < count; ++i) {
            // The colour switch comes before the skip test, so it still takes effect when the
            // switching entry itself has been passed.
            if (grid == this.farTrace) {
                if (i == 4) {
                    g.setColor(GameData.colorPlayer);
                    g.setStrokeStyle(Graphics.SOLID);
                }
            } else if (i == 2) {
                g.setColor(GameData.colorPlayer);
            }
            if (this.skier.snapshotCameraDistance > grid.distances[i]) continue;
            int y = grid.scaledY[i];
            g.drawLine(this.width - grid.scaledX[i], y, grid.scaledX[i], y);
        }
        g.setStrokeStyle(Graphics.SOLID);
    }

    private void paintEdges(Graphics g) {
        this.leftTrace.project(this.skier, this);
        g.setColor(GameData.colorRed);
        for (int i = 0; i < 6; i += 2) {
            // Each pass uses points i to i+3 and is skipped when the skier is past point i+2 or
            // that point projects beyond the right edge.
            if (this.skier.snapshotCameraDistance > this.leftTrace.distances[i + 2] || this.leftTrace.scaledX[i + 2] > this.width) continue;
            // S40 fills solid quads: x comes from points i to i+3, y from i and i+1 and then from
            // i+3 and i+2. The same quad is then filled mirrored, with consecutive palette entries
            // for the left and right sides.
            if (this.course.s40Mode) {
                for (int j = 0; j < 4; ++j) {
                    this.xs[j] = this.leftTrace.scaledX[i + j];
                    if (j >= 2) continue;
                    this.ys[j] = this.leftTrace.scaledY[i + j];
                }
                this.ys[2] = this.leftTrace.scaledY[i + 3];
                this.ys[3] = this.leftTrace.scaledY[i + 2];
                this.canvas.fillPolygon(g, this.xs, 0, this.ys, 0, 4, GameData.palette[i]);
                // mirror the polygon onto the other side of the screen
                for (int j = 0; j < 4; ++j) {
                    this.xs[j] = this.width - this.xs[j];
                }
                this.canvas.fillPolygon(g, this.xs, 0, this.ys, 0, 4, GameData.palette[i + 1]);
                continue;
            }
            // Otherwise only outlines are drawn: the rung from i to i+1 and the rails from i to
            // i+2 and from i+1 to i+3, each with its mirror.
            this.drawSegment(g, this.leftTrace, i, i + 1);
            this.drawSegment(g, this.leftTrace, i, i + 2);
            this.drawSegment(g, this.leftTrace, i + 1, i + 3);
        }
        // The closing S40 band reuses xs and ys from the last pass: there xs[2] is width minus
        // x[6], so xs[0] returns to x[6]. This gives a quad from x[6] on the left to the mirrored
        // x[6] and x[7], filled with palette entry 6.
        if (this.course.s40Mode) {
            this.xs[0] = this.width - this.xs[2];
            this.xs[1] = this.xs[0];
            this.ys[0] = this.ys[3];
            this.ys[1] = this.ys[2];
            this.canvas.fillPolygon(g, this.xs, 0, this.ys, 0, 4, GameData.palette[6]);
            return;
        }
        // Outline mode closes with the rail from 6 to 7 and with lines across the screen at the y
        // of points 6 and 7.
        this.drawSegment(g, this.leftTrace, 6, 7);
        g.drawLine(this.width - this.leftTrace.scaledX[6], this.leftTrace.scaledY[6], this.leftTrace.scaledX[6], this.leftTrace.scaledY[6]);
        g.drawLine(this.width - this.leftTrace.scaledX[7], this.leftTrace.scaledY[7], this.leftTrace.scaledX[7], this.leftTrace.scaledY[7]);
    }

    /**
     * Draws the slope outline in rock colour: two 45-degree lines from the bottom edge up to the
     * first point, the mirrored chain through every point, and a line across at the last point.
     */
    private void paintBoundary(Graphics g) {
        this.slopeTrace.project(this.skier, this);
        g.setColor(GameData.colorRock);
        int last = this.slopeTrace.scaledX.length - 1;
        int pivotY = this.slopeTrace.scaledY[0];
        // pivotX makes the run equal the rise: with height 208, x0 40 and y0 150 it is 98, and the
        // line from (98, 208) to (40, 150) moves 58 each way.
        int pivotX = this.height + this.slopeTrace.scaledX[0] - pivotY;
        g.drawLine(this.width - pivotX, this.height, this.width - this.slopeTrace.scaledX[0], pivotY);
        g.drawLine(pivotX, this.height, this.slopeTrace.scaledX[0], pivotY);
        for (int i = 0; i < last; ++i) {
            this.drawSegment(g, this.slopeTrace, i, i + 1);
        }
        pivotY = this.slopeTrace.scaledY[last];
        g.drawLine(this.slopeTrace.scaledX[last], pivotY, this.width - this.slopeTrace.scaledX[last], pivotY);
    }

    /**
     * Marks each snow point as a one-pixel line on the centre column; the loop length comes from
     * sideOffsets, so distances and scaledY must be at least that long.
     */
    private void paintSnow(Graphics g) {
        g.setColor(GameData.colorShade);
        this.snowTrace.project(this.skier, this);
        for (int i = 0; i < this.snowTrace.sideOffsets.length; ++i) {
            // Points more than 2000 behind snapshotCameraDistance are dropped; with it at 10000,
            // anything at 8000 or less is skipped.
            if (this.snowTrace.distances[i] <= this.skier.snapshotCameraDistance - 2000) continue;
            int y = this.snowTrace.scaledY[i];
            g.drawLine(this.centerX, y, this.centerX, y);
        }
    }

    // draws a line between two trace points and its mirror image
    private void drawSegment(Graphics g, TrackTable trace, int start, int end) {
        // Both lines share the two y values and only x is reflected, so with width 176 a point at
        // x 30 mirrors to 146.
        int y1 = trace.scaledY[start];
        int y2 = trace.scaledY[end];
        g.drawLine(trace.scaledX[start], y1, trace.scaledX[end], y2);
        g.drawLine(this.width - trace.scaledX[start], y1, this.width - trace.scaledX[end], y2);
    }

    /**
     * The flag point's y splits the screen: colorSnow fills rows 0 to slopeY inclusive and
     * colorSky fills the rest. When slopeY is 0 or negative the whole screen ends up sky, which
     * covers the single snow row drawn at 0.
     */
    private void paintSky(Graphics g) {
        this.flagTrace.project(this.skier, this);
        int slopeY = this.flagTrace.scaledY[0];
        if (slopeY >= 0) {
            g.setColor(GameData.colorSnow);
            g.fillRect(0, 0, this.width, slopeY + 1);
        }
        g.setColor(GameData.colorSky);
        if (slopeY > 0) {
            g.fillRect(0, slopeY, this.width, this.height - slopeY);
            int draw = 0;
            // The background image is tiled from x 0 in steps of its own width and anchored
            // BOTTOM|LEFT on slopeY, so it sits just above the line; the do-while always
            // draws at least one copy.
            int step = this.game.backgroundImage.getWidth();
            do {
                g.drawImage(this.game.backgroundImage, draw, slopeY, Graphics.BOTTOM | Graphics.LEFT);
            } while ((draw += step) < this.width);
        } else {
            g.fillRect(0, 0, this.width, this.height);
        }
    }

    /**
     * Walks from the last entry to the first, so lower-index trees are drawn on top.
     */
    private void paintTrees(Graphics g) {
        this.treeTrace.project(this.skier, this);
        for (int i = this.treeTrace.sideOffsets.length - 1; i >= 0; --i) {
            int idx;
            // The distance ahead of snapshotClock picks the marker image, one step per 2500 and
            // capped at the last image; 6000 ahead gives index 2, and any tree behind uses index 0.
            int d = this.treeTrace.distances[i] - this.skier.snapshotClock;
            if (d < 0) {
                idx = 0;
            } else {
                idx = d / 2500;
                if (idx >= this.game.markerImages.length) {
                    idx = this.game.markerImages.length - 1;
                }
            }
            int w = this.game.markerImages[idx].getWidth();
            int left = this.treeTrace.scaledX[i] - (w >> 1);
            // The clip covers only the image's own column, centred on the projected x, and the
            // full-screen clip is restored after the loop.
            g.setClip(left, 0, w, this.height);
            g.drawImage(this.game.markerImages[idx], left, this.treeTrace.scaledY[i], Graphics.BOTTOM | Graphics.LEFT);
        }
        g.setClip(0, 0, this.width, this.height);
    }

    /**
     * Driven by airTicks: the split strip is built on the first frame above 20 and drawn from the
     * next frame on. The distance is always shown, and the score and blinking label appear above
     * 50.
     */
    private void paintHud(Graphics g) {
        int i;
        int w2;
        int w1;
        int signY = 0;
        short delay = this.skier.airTicks;
        if (this.speedImage != null) {
            if (delay < 44) {
                // Slides the strip down from above; the shift applies after the subtraction, so 30
                // ticks give -7, 43 give -1, and from 44 on the strip rests at y 0.
                signY = -12 + (delay - 20 >> 1);
            }
            g.drawImage(this.speedImage, this.centerX, signY, Graphics.TOP | Graphics.HCENTER);
        }
        if (delay > 20) {
            int left = 0;
            int right = 95;
            if (this.speedImage == null) {
                String label;
                int cursor = 0;
                // Built only once, so the five values shown are those in sequence when airTicks
                // first passes 20.
                this.speedImage = Image.createImage(96, 12);
                Graphics sg = this.speedImage.getGraphics();
                sg.setColor(GameData.colorSky);
                sg.fillRect(left, 0, right, 12);
                sg.setColor(GameData.colorZero);
                sg.drawLine(left, 0, right, 0);
                sg.drawLine(left, 11, right, 11);
                // Five cells of 19 pixels, each with a separator at its left edge; 5 times 19 is
                // 95, where the closing border is drawn.
                for (i = 0; i < 5; ++i) {
                    sg.drawLine(cursor, 0, cursor, 11);
                    this.drawText(sg, JumperTask.formatTenths(this.skier.sequence[i]), cursor + 2, 2);
                    sg.setClip(0, 0, this.width, this.height);
                    cursor += 19;
                }
                sg.drawLine(right, 0, right, 11);
                // The label image is made only here, so accepted must already be true when the
                // strip is built.
                if (this.skier.accepted) {
                    Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    label = SkiFlying.bestLabel;
                    w1 = f.stringWidth(label) + 5;
                    w2 = f.getHeight() + 5;
                    this.labelImage = Image.createImage(w1, w2);
                    Graphics lg = this.labelImage.getGraphics();
                    lg.setColor(GameData.colorSky);
                    lg.fillRect(0, 0, w1, w2);
                    lg.setColor(GameData.colorSlope);
                    lg.drawRect(0, 0, w1 - 1, w2 - 1);
                    // Centred horizontally with its bottom 3 pixels above the box's lower edge.
                    lg.drawString(label, w1 >> 1, w2 - 3, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
        }
        g.setColor(GameData.colorSlope);
        // Small plain system font for the distance and score lines.
        Font stat = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(stat);
        String dist = JumperTask.formatTenths(this.skier.stage) + "m";
        // Anchored LEFT|BOTTOM, two pixels in from the left edge.
        g.drawString(dist, 2, this.height - 1, Graphics.LEFT | Graphics.BOTTOM);
        if (delay > 50) {
            String pts = SkiFlying.scoreLabel + ":" + JumperTask.formatTenths(this.skier.score);
            w1 = stat.stringWidth(pts);
            w2 = stat.getHeight() + 1;
            g.setColor(GameData.colorSky);
            // A sky-coloured box sized to the text covers the scene behind the score, which is
            // then drawn right-aligned over it.
            g.fillRect(this.width - 1 - w1, this.height - w2 - 1, w1, w2);
            g.setColor(GameData.colorSlope);
            g.drawString(pts, this.width - 1, this.height - 1, Graphics.RIGHT | Graphics.BOTTOM);
            // blink the label
            if (this.labelImage != null && (delay - 50 & 0x10) == 0) {
                // The test reads (delay - 50) & 16, giving 16 ticks on and 16 off: visible from 51
                // to 65, hidden from 66 to 81, visible again from 82.
                g.drawImage(this.labelImage, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Places images at projected points through the one-entry scratch table, which is loaded and
     * projected separately for each point.
     */
    private void paintSkier(Graphics g) {
        int y;
        boolean showSkier = true;
        // While snapshotAnimation is FRAME_FLIGHT and snapshotGap is below 4000, the body is hidden
        // and iconImage is drawn at a shifted point; with side offset 1000 and gap 200 the side
        // offset is 200, the height is snapshotHeight minus 200 and the distance is snapshotClock
        // plus 600.
        if (this.skier.snapshotAnimation == JumperTask.FRAME_FLIGHT && this.skier.snapshotGap < 4000) {
            showSkier = false;
            int seg = this.skier.snapshotSideOffset - this.skier.snapshotGap >> 2;
            this.scratchTrace.sideOffsets[0] = seg;
            this.scratchTrace.heights[0] = this.skier.snapshotHeight - this.skier.snapshotGap;
            this.scratchTrace.distances[0] = this.skier.snapshotClock + this.skier.snapshotGap * 3;
            this.scratchTrace.project(this.skier, this);
            int x = this.scratchTrace.scaledX[0] - 1;
            y = this.scratchTrace.scaledY[0] + this.course.getFrameOffset(8);
            g.drawImage(this.game.iconImage, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (this.skier.snapshotPhase > JumperTask.PHASE_TAKE_OFF && (this.skier.snapshotPhase <= JumperTask.PHASE_FLIGHT || this.skier.snapshotAnimation == JumperTask.FRAME_FALLEN || this.skier.snapshotAnimation == JumperTask.FRAME_STOPPED)) {
            showSkier = false;
        }
        // Reloading the scratch entry with the skier's own point overwrites the icon point, so the
        // icon must be drawn before this step.
        this.scratchTrace.sideOffsets[0] = this.skier.snapshotSideOffset;
        this.scratchTrace.heights[0] = this.skier.snapshotHeight;
        this.scratchTrace.distances[0] = this.skier.snapshotClock;
        this.scratchTrace.project(this.skier, this);
        if (showSkier) {
            g.drawImage(this.game.overlayImage, this.scratchTrace.scaledX[0], this.scratchTrace.scaledY[0], Graphics.BOTTOM | Graphics.HCENTER);
        }
        int imgX = this.scratchTrace.scaledX[0];
        // FRAME_STOPPED is shifted 5 pixels right; each frame's y offset comes from
        // course.getFrameOffset with the frame index, and every image here is anchored
        // BOTTOM|HCENTER on the point.
        if (this.skier.snapshotAnimation == JumperTask.FRAME_STOPPED) {
            imgX += 5;
        }
        y = this.scratchTrace.scaledY[0] + this.course.getFrameOffset(this.skier.snapshotAnimation);
        g.drawImage(this.game.digitImages[this.skier.snapshotAnimation], imgX, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * The controller is painted before the sensor, so the sensor appears on top; either one may be
     * absent.
     */
    private void paintOverlays(Graphics g) {
        if (this.skier.getActiveController() != null) {
            this.skier.getActiveController().paint(g);
        }
        if (this.skier.getSensor() != null) {
            this.skier.getSensor().paint(g);
        }
    }

    /**
     * Creates every table that the play layers read; attract mode skips this call, which leaves
     * them null.
     */
    private void initTraces(GameData course) {
        this.farTrace = TrackTable.createRandomized(6, course, course.jumpPower);
        this.nearTrace = TrackTable.createRandomized(3, course, course.airBonus);
        this.leftTrace = TrackTable.createWide(course);
        this.slopeTrace = TrackTable.createDefault();
        this.snowTrace = TrackTable.createLinear(course);
        this.flagTrace = TrackTable.createSingle(course);
        // Single entry, filled by paintSkier before each projection.
        this.scratchTrace = new TrackTable(new int[1], new int[1], new int[1]);
        this.treeTrace = TrackTable.createMedium(course);
    }

    // draws a number string with the digit strip image, returns the width used
    private int drawText(Graphics g, String text, int left, int top) {
        // Strings shorter than 4 characters get a 5-pixel lead, one digit wide, so 3- and
        // 4-character values end at the same x: 9.5 and 12.3 both take 17 pixels, which fits the
        // 19-pixel cell after its 2-pixel inset.
        int cursor = 0;
        if (text.length() < 4) {
            cursor += 5;
        }
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            // A dot maps to glyph 10, and each digit maps to 0 to 9 by its offset from the
            // character zero.
            int val = c == '.' ?  10 : c - '0';
            cursor += this.drawDigit(g, val, left + cursor, top);
        }
        return cursor;
    }

    // draws one glyph from the digit strip; index 10 is the decimal point
    private int drawDigit(Graphics g, int val, int left, int top) {
        int clipW;
        // Glyphs sit 5 pixels apart in frameImage, and the image is shifted left by that amount so
        // the chosen glyph lands at left. Glyph 3 is drawn from left minus 15 and shows strip
        // columns 15 to 19 through a clip 5 wide and 8 high; the dot uses a clip only 2 wide.
        int w = val * 5;
        if (val >= 10) {
            clipW = 2;
        } else {
            clipW = 5;
        }
        g.setClip(left, top, clipW, 8);
        g.drawImage(this.game.frameImage, left - w, top, Graphics.TOP | Graphics.LEFT);
        // Restores a full-screen clip sized by the renderer, not by g's target, before returning
        // the glyph width.
        g.setClip(0, 0, this.width, this.height);
        return clipW;
    }

    @Override
    public void run() {
        // Each tick only advances the counter that paintTitle reads; it draws nothing itself.
        ++this.frameCount;
    }

    /**
     * Title frame: highlight background, the splash image centred, and a
     * boxed alert that blinks on bit 3 of frameCount, shown for 8 ticks and hidden for 8, which is
     * 600 ms each at the 75 ms rate.
     */
    private void paintTitle(Graphics g) {
        g.setColor(GameData.colorHighlight);
        g.fillRect(0, 0, this.width, this.height);
        Image logo = this.game.splashImage;
        g.drawImage(logo, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
        if ((this.frameCount & 8) == 8) {
            int y;
            Font alertFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            String alert = SkiFlying.promptText;
            int w = alertFont.stringWidth(alert);
            int h = alertFont.getHeight();
            g.setColor(GameData.colorSky);
            int x = this.centerX - w / 2 - 2;
            // The box is placed 2 pixels left of and above the centred text, and the text is inset
            // 3 pixels from the box corner.
            g.fillRect(x, y = this.centerY - h / 2 - 2, w + 5, h + 5);
            g.setColor(GameData.colorSlope);
            g.drawRect(x, y, w + 5, h + 5);
            g.drawString(alert, x + 3, y + 3, Graphics.LEFT | Graphics.TOP);
        }
        // From 36 ticks on, about 2.7 s at 75 ms, each further title frame calls requestRedraw.
        if (this.frameCount > 35) {
            this.requestRedraw();
        }
    }
}
