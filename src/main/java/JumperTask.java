/*
 * Simulates one ski jump frame by frame on a timer, running a phase machine from the run-up
 * through a take-off meter, the fall, a landing meter, touchdown and the roll-out. Each run()
 * applies the current phase's routine, moves the clock by the current energy, and then eases the
 * camera values toward the jumper. Key handlers set hold flags that updateDrift reads each frame,
 * and they start whichever MeterBar getActiveController returns. scoreJump and onTouchdown read
 * those meters to set energy, power, adjust and bonus, and planSequence turns these into five
 * values and a score. The painter calls snapshot() to copy one frame's values under the same lock
 * run() holds, while saveState and loadState move all state through a single fixed field order
 * under the record name "Jumper".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

// Timer task that calculates the jumper's motion every frame.

public class JumperTask extends TimerTask {
    /**
     * Pose 0; setPose(ACTION_NONE) walks pose back to zero one step per frame.
     */
    static final byte ACTION_NONE = 0;
    /**
     * Animation frames stored in animation; updateGame picks one each frame from the phase,
     * stepTicks and energy.
     */
    static final byte FRAME_TAKE_OFF = 1;

    static final byte FRAME_FLIGHT = 2;
    /**
     * The mode value for which getSensor returns sensorA; mode 2 selects sensorB and mode 0 gives
     * null.
     */
    static final byte MODE_RUN_UP = 1;
    static final byte FRAME_OUTRUN = 3;
    static final byte FRAME_SLOWING = 6;
    static final byte FRAME_STOPPED = 7;
    static final byte FRAME_CRASH = 4;
    static final byte FRAME_FALLEN = 5;

    /**
     * Clock value at which the take-off is scored and PHASE_TAKE_OFF ends; stage and isEarly are
     * both measured from it.
     */
    public static final int PHASE_LIMIT = 16000;
    /**
     * Once gap falls to this value, the fall gives way to PHASE_LANDING and the landing meter
     * becomes active.
     */
    private static final int CLOSE_DISTANCE = 2500;

    /**
     * Values held in phase; updateGame only moves forward through them, and its second switch
     * picks the per-frame routine for each.
     */
    static final byte PHASE_RUN_UP = 1;
    static final byte PHASE_TAKE_OFF = 2;
    static final byte PHASE_FLIGHT = 4;

    static final byte PHASE_LANDING = 5;
    static final byte PHASE_OUTRUN = 6;
    static final byte PHASE_BRAKING = 7;

    /**
     * Copies written by snapshot(): each snapshot field holds the field of the same name, and
     * snapshotHeight holds targetHeight.
     */
    public int snapshotCameraHeight;

    public int snapshotCameraDistance;
    public byte snapshotPose;
    public byte snapshotPhase;
    public int snapshotSideOffset;
    public int snapshotHeight;

    public int snapshotClock;
    public byte snapshotAnimation;
    public int snapshotGap;
    private byte pose;
    private byte phase;
    private int sideOffset;
    /**
     * Jumper height: it follows computeTarget during the run-up, changes by speed in the air and
     * follows context.judgeTiming after touchdown.
     */
    private int targetHeight;
    /**
     * Horizontal progress; advanceClock adds energy / 6 each frame, and every phase threshold
     * compares against it.
     */
    private int clock;
    /**
     * targetHeight minus context.judgeTiming(clock), recomputed at the start of every frame; zero
     * or below triggers touchdown.
     */
    private int gap;
    private int cameraHeight;
    private int cameraDistance;
    private int spare;
    /**
     * Vertical velocity added to targetHeight in the air; it starts at energy / 15 in scoreJump
     * and falls toward -100.
     */
    private int speed;
    /**
     * Drives the clock's advance; the meters, drag and the phase routines all raise or lower it.
     */
    private int energy;
    private boolean failed;
    private short stateTicks;
    private short power;
    private short bonus;
    private short adjust;
    /**
     * Five values set by planSequence, each within 5..195.
     */
    public short[] sequence = new short[5];
    public short score = 0;
    boolean accepted;
    short stage;
    private short drift;
    /**
     * jumpCount counts runFall frames and cumulative sums their drag; onTouchdown turns the
     * average into bonus.
     */
    private int jumpCount;
    private int cumulative;
    private byte animation;
    private short stepTicks;
    public short idleTicks;
    public short airTicks;
    /**
     * Per-frame drift increment, redrawn every interval + 1 frames as randomOffset() + driftBase.
     */
    private short driftStep;
    private short driftBase;
    private byte mode;
    /**
     * 0 means no meter, 1 means primaryController and any other value means secondaryController;
     * it also decides whether save and load carry a meter value.
     */
    private byte activeSlot;
    private short stepSize;
    private short divisor;
    private int startThreshold;
    private short amplitude;
    private short interval;
    private MeterBar primaryController;
    private MeterBar secondaryController;
    private MeterBar sensorA;
    private MeterBar sensorB;
    private Random random;
    private SkiRenderer view;
    private GameData context;
    private boolean leftHeld = false;
    private boolean rightHeld = false;
    public int frameCounter;
    /**
     * Frames since driftStep was last redrawn.
     */
    private short counter;

    // restore runtime information
    public void loadState() {
        // A missing record leaves the constructor's values in place; a short or unreadable one
        // stops at the first failed read, keeping the fields already read, because the exception
        // is swallowed.
        try {
            // Fields are read in exactly the order saveState writes them; any change to one must
            // be mirrored in the other, or every later field is misread.
            byte[] record = GameData.readRecord("Jumper");
            if (record != null) {
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                DataInputStream dataIn = new DataInputStream(stream);
                pose = dataIn.readByte();
                phase = dataIn.readByte();
                sideOffset = dataIn.readInt();
                targetHeight = dataIn.readInt();
                clock = dataIn.readInt();
                gap = dataIn.readInt();
                cameraHeight = dataIn.readInt();
                cameraDistance = dataIn.readInt();
                this.spare = dataIn.readInt();
                speed = dataIn.readInt();
                energy = dataIn.readInt();
                failed = dataIn.readBoolean();
                stateTicks = dataIn.readShort();
                power = dataIn.readShort();
                bonus = dataIn.readShort();
                adjust = dataIn.readShort();
                for (int index = 0; index < 5; ++index) {
                    sequence[index] = dataIn.readShort();
                }
                score = dataIn.readShort();
                accepted = dataIn.readBoolean();
                stage = dataIn.readShort();
                drift = dataIn.readShort();
                jumpCount = dataIn.readInt();
                cumulative = dataIn.readInt();
                animation = dataIn.readByte();
                stepTicks = dataIn.readShort();
                idleTicks = dataIn.readShort();
                airTicks = dataIn.readShort();
                driftStep = dataIn.readShort();
                driftBase = dataIn.readShort();
                activeSlot = dataIn.readByte();
                mode = dataIn.readByte();
                // A meter value is present only when a meter was active, and activeSlot must
                // already be read so that getActiveController returns the meter that was saved.
                if (activeSlot != 0) {
                    MeterBar controller = getActiveController();
                    controller.setValue(dataIn.readInt());
                    if (dataIn.readBoolean()) {
                        controller.start();
                    }
                }
                dataIn.close();
            }
        } catch (Exception ex) {
        }
    }

    // save runtime information
    public void saveState() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(stream);
            dataOut.writeByte(pose);
            dataOut.writeByte(phase);
            dataOut.writeInt(sideOffset);
            dataOut.writeInt(targetHeight);
            dataOut.writeInt(clock);
            dataOut.writeInt(gap);
            dataOut.writeInt(cameraHeight);
            dataOut.writeInt(cameraDistance);
            dataOut.writeInt(spare);
            dataOut.writeInt(speed);
            dataOut.writeInt(energy);
            dataOut.writeBoolean(failed);
            dataOut.writeShort(stateTicks);
            dataOut.writeShort(power);
            dataOut.writeShort(bonus);
            dataOut.writeShort(adjust);
            for (int index = 0; index < 5; ++index) {
                dataOut.writeShort(sequence[index]);
            }
            dataOut.writeShort(score);
            dataOut.writeBoolean(accepted);
            dataOut.writeShort(stage);
            dataOut.writeShort(drift);
            dataOut.writeInt(jumpCount);
            dataOut.writeInt(cumulative);
            dataOut.writeByte(animation);
            dataOut.writeShort(stepTicks);
            dataOut.writeShort(idleTicks);
            dataOut.writeShort(airTicks);
            dataOut.writeShort(driftStep);
            dataOut.writeShort(driftBase);
            dataOut.writeByte(activeSlot);
            dataOut.writeByte(mode);
            // Uses the same condition as loadState, so the record length matches what loadState
            // expects.
            if (activeSlot != 0) {
                MeterBar controller = getActiveController();
                dataOut.writeInt(controller.getValue());
                dataOut.writeBoolean(controller.isStarted());
            }
            // DataOutputStream holds no buffer here, so the bytes are complete before close().
            GameData.writeRecord(stream.toByteArray(), "Jumper");
            dataOut.close();
        } catch (Exception ex) {
        }
    }

    public JumperTask(GameData context, SkiRenderer view) {
        this.context = context;

        this.view = view;

        // Starts in PHASE_RUN_UP with pose 0, no vertical speed and energy 40.
        this.pose = ACTION_NONE;
        this.sideOffset = 0;
        this.spare = 0;

        this.speed = 0;
        this.energy = 40;

        this.counter = 0;
        this.failed = false;

        this.phase = PHASE_RUN_UP;

        random = new Random();

        // initParams must run first: it sets clock, which computeTarget needs, and amplitude,
        // which randomOffset divides by.
        initParams();
        targetHeight = computeTarget(clock);

        primaryController = new MeterBar(view, 40, 30, true);
        secondaryController = new MeterBar(view, 50, 40, false);
        sensorA = new MeterBar(view, 4000);
        sensorB = new MeterBar(view, 4000);
        mode = MODE_RUN_UP;
        // no meter is active yet
        activeSlot = 0;
        driftBase = (short) (randomOffset() / 2);
        // Runs one frame at once, so gap, stepTicks and the first drift are set before the timer
        // starts.
        updateGame();
        score = 0;
    }

    // Store current game parameter for next painting
    public void snapshot() {
        // Holding the same lock as run() means the copied values all come from one finished frame,
        // not from a frame in progress.
        synchronized (this) {
            snapshotSideOffset = sideOffset;
            snapshotHeight = targetHeight;
            snapshotClock = clock;
            snapshotPose = pose;
            snapshotPhase = phase;
            snapshotCameraHeight = cameraHeight;
            snapshotCameraDistance = cameraDistance;
            snapshotAnimation = animation;
            snapshotGap = gap;
        }
    }

    public void onKeyEvent(int key) {
        // airTicks only rises from PHASE_OUTRUN on, so from the eleventh frame after touchdown any
        // key requests a redraw and no longer reaches the meters or the hold flags.
        if (airTicks > 10) {
            view.requestRedraw();
        } else {
            // FIRE starts whichever meter is active; with none active it is ignored.
            MeterBar active = getActiveController();
            if (key == Canvas.FIRE && active != null) {
                active.start();
            }
            // LEFT and RIGHT only set flags; updateDrift applies them once per frame until
            // onKeyReleased clears them.
            if (key == Canvas.LEFT) {
                leftHeld = true;
            } else if (key == Canvas.RIGHT) {
                rightHeld = true;
            }
        }
    }

    public void onKeyReleased(int key) {
        if (key == Canvas.LEFT) {
            leftHeld = false;
        } else if (key == Canvas.RIGHT) {
            rightHeld = false;
        }
    }

    // Set game state every frame
    public synchronized void run() {
        // Physics runs first and tracking second, so the camera follows this frame's targetHeight.
        updateGame();
        updateTracking();
    }

    private void updateGame() {
        // Computed before both switches, so the threshold checks and runSink see the distance left
        // by the previous frame's movement.
        gap = targetHeight - context.judgeTiming(clock);
        ++stepTicks;

        // Wraps through 0..255: 255 + 1 & 0xff gives 0.
        frameCounter = frameCounter + 1 & 0xff;
        // Set judger's current motion status, range, score of the motion.
        switch (phase) {
            case PHASE_RUN_UP:
                // startThreshold lies 40 stepSize units before PHASE_LIMIT, so the primary meter
                // is active for exactly the clock span that runHoldStep maps onto 0..40.
                if (clock >= startThreshold) {
                    phase = PHASE_TAKE_OFF;
                    activeSlot = 1;
                    mode = 0;
                }
                animation = 0;
                break;
            case PHASE_TAKE_OFF:
                // scoreJump reads the primary meter once, when the clock passes PHASE_LIMIT;
                // stepTicks and stateTicks restart here to time the fall animation and to switch
                // the meter off after 40 frames.
                if (clock >= PHASE_LIMIT) {
                    scoreJump();
                    phase = PHASE_FLIGHT;
                    animation = FRAME_TAKE_OFF;
                    stepTicks = 0;
                    drift = 0;
                    stateTicks = 0;
                    mode = 2;
                }
                break;
            case PHASE_FLIGHT:
                ++stateTicks;
                if (stepTicks > 3){
                        animation = FRAME_FLIGHT;
                }
                if (stateTicks == 40) {
                    activeSlot = 0;
                }
                if (gap <= CLOSE_DISTANCE) {
                    phase = PHASE_LANDING;
                    activeSlot = 2;
                    mode = 0;
                }
                break;
            case PHASE_LANDING:
                // The landing meter is read when the jumper reaches the ground curve, and
                // onTouchdown also computes the final score.
                if (gap <= 0) {
                    onTouchdown();
                    airTicks = 0;
                    idleTicks = 0;
                    phase = PHASE_OUTRUN;
                    stepTicks = 0;
                }
                break;
            case PHASE_OUTRUN:
                if (clock > context.timingWindowHigh) {
                    phase = PHASE_BRAKING;
                }
                break;
            case PHASE_BRAKING:
            default:
                break;
        }
        // These checks run every frame from PHASE_OUTRUN on and override the animation chosen
        // above; later assignments win, so energy 1200 in PHASE_BRAKING gives FRAME_STOPPED.
        if (phase >= PHASE_OUTRUN) {
            ++airTicks;
            if (airTicks > 40) {
                activeSlot = 0;
                mode = 0;
            }
            // Once more than 100 frames have been counted at zero energy, a redraw is requested
            // every frame.
            if (energy == 0) {
                ++idleTicks;
                if (idleTicks > 100) {
                    view.requestRedraw();
                }
            }
            if (failed) {
                if (stepTicks > 4) {
                    animation = FRAME_FALLEN;
                }
            } else {
                if (stepTicks > 25) {
                    animation = FRAME_OUTRUN;

                }
                if (phase == PHASE_BRAKING) {
                    if (energy < 1350) {
                        animation = FRAME_SLOWING;
                    }
                    if (energy < 1250) {
                        animation = FRAME_STOPPED;
                    }
                }
            }
        }
        // Separate the game to different phases
        switch (phase) {
            case PHASE_RUN_UP:
                runGlide();
                break;
            case PHASE_TAKE_OFF:
                runHoldStep();
                break;
            case PHASE_FLIGHT:
                runFall();
                break;
            case PHASE_LANDING:
                runSink();
                break;
            case PHASE_OUTRUN:
                runWait();
                break;
            case PHASE_BRAKING:
                runIdle();
                break;
        }
        // The clock moves after the phase routine, so the routine sees the same clock the
        // thresholds were checked against.
        advanceClock();
    }

    // Run-up: follow the slope, gain speed and apply the drift.
    private void runGlide() {
        targetHeight = computeTarget(clock);
        // Each frame adds 18 and then removes |sensorA reading| >> 8; a reading of 1024 costs 4,
        // so a large drift slows the gain.
        energy += 18;
        // The pose starts turning toward 20 only once energy passes 120, one step per frame.
        if (energy > 120) {
            setPose((byte) 20);
        }
        updateDrift();
        sensorA.setTarget(drift);
        int drop = Math.abs(sensorA.getCurrentValue()) >> 8;
        energy -= drop;
    }

    private void runHoldStep() {
        runGlide();
        // Maps the clock span startThreshold..PHASE_LIMIT onto meter targets 0..40; with stepSize
        // 250 and startThreshold 6000, clock 11000 gives 20.
        primaryController.setTarget((clock - startThreshold) / stepSize);
    }

    private void scoreJump() {
        primaryController.reset();
        // A reading of 30 or less costs 10 energy and 2 power per point below 30, so 25 gives -50
        // energy and power 40; above 30 it costs 120 plus 20 per point and 20 plus 3 per point, so
        // 35 gives -220 energy and power 15.
        int reading = primaryController.startAndGet();
        power = 50;
        if (reading <= 30) {
            energy -= (30 - reading) * 10;
            power -= (30 - reading) * 2;
            view.canvas.playStartSound();
        } else {
            energy -= 120 + (reading - 30) * 20;
            power -= 20 + (reading - 30) * 3;
            view.canvas.playLandingEffect();
        }
        // Levels 0 and 1 then remove one eighth or one sixteenth of the remaining energy; other
        // levels keep it all.
        if (context.difficulty == 0) {
            energy -= energy >> 3;
        } else if (context.difficulty == 1) {
            energy -= energy >> 4;
        }
        // Energy 1500 gives an initial upward speed of 100.
        speed = energy / 15;
    }

    private void runFall() {
        updateDrift();
        sensorB.setTarget(drift);
        // sideOffset keeps sensorB's reading >> 4 for painting, while drag is |reading| >> 7,
        // charged to energy and added to cumulative.
        sideOffset = sensorB.getCurrentValue() >> 4;
        int drag = Math.abs(sensorB.getCurrentValue()) >> 7;
        ++jumpCount;
        cumulative += drag;
        energy -= drag;
        // Energy never drops below 100 here, so the clock keeps advancing by at least 16 per
        // frame.
        if (energy < 100) {
            energy = 100;
        }
        // Speed falls by 3 per frame toward -100, and targetHeight moves by it.
        if (speed > -100) {
            speed -= 3;
        } else {
            speed = -100;
        }
        targetHeight += speed;
        setPose(ACTION_NONE);
    }

    private void updateDrift() {
        ++counter;
        // A new driftStep is drawn when counter exceeds interval, that is every interval + 1
        // frames, and it is added to drift every frame.
        if (counter > interval) {
            driftStep = (short) (randomOffset() + driftBase);
            counter = 0;
        }
        drift += driftStep;
        // Holding LEFT subtracts amplitude and RIGHT adds it each frame; holding both cancels
        // out.
        if (leftHeld) {
            drift -= amplitude;
        }
        if (rightHeld) {
            drift += amplitude;
        }
    }

    private short randomOffset() {
        // Java's % keeps the sign of nextInt(), so the result lies strictly between -(amplitude >>
        // 1) and amplitude >> 1, for example -49..49 for amplitude 100.
        return (short) (random.nextInt() % (amplitude >> 1));
    }

    private void runSink() {
        if (speed > -100) {
            speed -= 5;
        }
        targetHeight += speed;
        --energy;
        setPose((byte) 12);
        // gap / divisor shrinks as the jumper nears the ground, so the meter target climbs to 45
        // at gap 0; with divisor 62, gap 2500 gives 45 - 40 = 5.
        secondaryController.setTarget(45 - gap / divisor);
    }

    private void onTouchdown() {
        secondaryController.reset();
        int reading = secondaryController.startAndGet();
        // Distance past PHASE_LIMIT in units of 40 clock; clock 28000 gives stage 300.
        stage = (short) ((clock - PHASE_LIMIT) / 40);
        // A landing reading above 40 marks the jump as failed; otherwise adjust is 20 plus 2 per
        // point, so 30 gives 80.
        if (reading > 40) {
            failed = true;
            animation = FRAME_CRASH;
            view.canvas.playGameOverEffect();
            adjust = -20;
        } else {
            adjust = (short) (20 + reading * 2);
            view.canvas.playFallSound();
            animation = FRAME_TAKE_OFF;
        }
        // Bonus is 50 minus five times the average drag per fall frame, floored at 0; cumulative
        // 200 over 100 frames gives 40.
        bonus = (short) (50 - cumulative * 5 / jumpCount);
        if (bonus < 0) {
            bonus = 0;
        }
        planSequence(stage);
    }

    public static String formatTenths(int tenths) {
        // Splits a value given in tenths with integer division and remainder, so 123 gives "12.3".
        StringBuffer buffer = new StringBuffer(5);
        buffer.append(tenths / 10);
        buffer.append('.');
        buffer.append(tenths % 10);
        return buffer.toString();
    }

    private void runWait() {
        targetHeight = context.judgeTiming(clock);
        // After a failed landing, energy drains by 10 per frame to 0; otherwise it is steered
        // toward 2500 in steps of 10 and snapped there once it is within 2490..2510.
        if (failed) {
            if (energy > 10) {
                energy -= 10;
            } else {
                energy = 0;
            }
        } else if (energy > 2510) {
            energy -= 10;
        } else if (energy < 2490) {
            energy += 10;
        } else {
            energy = 2500;
        }
        setPose((byte) 10);
    }

    private void runIdle() {
        targetHeight = context.judgeTiming(clock);
        // Drains 30 per frame and stops at 0, which halts the clock.
        if (energy > 30) {
            energy -= 30;
        } else {
            energy = 0;
        }
        setPose(ACTION_NONE);
    }

    private void setPose(byte newPose) {
        // Moves pose one unit per call, so a new target is reached over several frames; pose
        // becomes snapshotPose, the index TrackTable.project uses for its 30-entry tables.
        if (pose < newPose) {
            ++pose;
        } else if (pose > newPose) {
            --pose;
        }
    }

    private void advanceClock() {
        // Energy 1200 moves the clock 200 per frame; zero energy stops it.
        clock += energy / 6;
    }

    public boolean isEarly() {
        // True until the clock is 1000 past PHASE_LIMIT.
        return clock < PHASE_LIMIT + 1000;
    }

    public static int computeTarget(int distance) {
        // A straight slope that meets a flat 5200 at 15000: an input of 3000 gives 9200, and 15000
        // or more gives 5200.
        if (distance < 15000)
            return 10200 - distance / 3;
        return 5200;
    }

    // make the camera moves with the judger
    private void updateTracking() {
        // The view position trails the clock by 1200.
        cameraDistance = clock - 1200;
        if (phase < PHASE_FLIGHT) {
            // Up to the take-off, the camera stays locked 900 above the jumper.
            cameraHeight = targetHeight + 900;
        } else if (phase < PHASE_OUTRUN) {
            int goal = targetHeight + 250;
            // In the air the goal is 250 above the jumper; the camera drops to it at once while
            // the jumper falls or is level, and otherwise moves at most 50 per frame.
            if (goal - cameraHeight <= 0 && this.speed <= 0) {
                cameraHeight = goal;
            } else {
                moveTowards(goal, 50);
            }
        } else if (phase == PHASE_OUTRUN) {
            // After touchdown the camera eases to 600 above, or 500 after a failed landing, and in
            // PHASE_BRAKING to 400 above at 25 per frame.
            if (failed) {
                moveTowards(targetHeight + 500, 50);
            } else {
                moveTowards(targetHeight + 600, 50);
            }
        } else {
            moveTowards(targetHeight + 400, 25);
        }


    }

    private void moveTowards(int goal, int maxStep) {
        int diff = goal - cameraHeight;
        int absDiff = Math.abs(diff);
        // The step is capped at maxStep, so it never overshoots: a difference of 120 with maxStep
        // 50 moves 50, and a difference of -30 moves the full -30.
        int step = absDiff > maxStep ? maxStep : absDiff;
        if (diff > 0) {
            cameraHeight += step;
        } else {
            cameraHeight -= step;
        }
    }

    private void initParams() {
        // The jump starts at context.landingLimit.
        clock = context.landingLimit;
        // Level 0 uses stepSize 250, interval 30 and amplitude 100; levels 1 and 2 shrink stepSize
        // and interval and raise amplitude.
        switch (context.difficulty) {
            case 0:
                stepSize = 250;
                interval = 30;
                amplitude = 100;
                break;
            case 1:
                stepSize = 150;
                interval = 20;
                amplitude = 150;
                break;
            case 2:
                stepSize = 100;
                interval = 14;
                amplitude = 180;
                break;
            default:
                break;
        }
        // A quarter of stepSize: 62, 37 or 25 for the three levels.
        divisor = (short) (stepSize / 4);
        // Places the primary meter window 40 steps before PHASE_LIMIT: 6000, 10000 or 12000 for
        // the three levels.
        startThreshold = PHASE_LIMIT - 40 * stepSize;
    }

    private void planSequence(int target) {
        // Power, bonus and adjust plus 2, rounded down to a multiple of 5 and kept within 5..195;
        // 40 + 40 + 80 + 2 = 162 gives base 160.
        short sum = (short) (power + bonus + adjust + 2);
        int base = sum - sum % 5;
        if (base < 5) {
            base = 5;
        } else if (base > 195) {
            base = 195;
        }
        // Both start values lie outside 5..195, so the first value always replaces both.
        short minS = 200;
        short maxS = 0;
        int total = 0;

        for (int index = 0; index < 5; ++index) {
            // nextInt() % 3 lies in -2..2, so each value is base -10, -5, 0, +5 or +10 before
            // clamping.
            short value = (short) (base + random.nextInt() % 3 * 5);
            if (value < 5) {
                value = 5;
            } else if (value > 195) {
                value = 195;
            }
            sequence[index] = value;
            total += value;
            if (value < minS) {
                minS = value;
            }
            if (value > maxS) {
                maxS = value;
            }

        }
        // Dropping the lowest and the highest value leaves the sum of the middle three.
        int trimmed = total - minS - maxS;
        int extra;
        // The distance allowance depends on context.speed; at speed 100 or less, a stage of 700
        // gives (700 - 600) * 20 = 2000, which adds 200 points, and stages below the line add
        // nothing.
        if (context.speed <= 100) {
            extra = (target - 600) * 20;
        } else if (context.speed <= 110) {
            extra = (target - 770) * 18;
        } else if (context.speed <= 120) {
            extra = (target - 880) * 18;
        } else {
            extra = (target - 1350) * 12;
        }
        if (extra < 0) {
            extra = 0;
        }
        score = (short) (extra / 10 + trimmed);
        // context.addScore decides whether the score is accepted, and only then does the win sound
        // play.
        accepted = context.addScore(score, target);
        if (accepted) {
            view.canvas.playWinSound();
        }
    }

    public MeterBar getSensor() {
        // Callers get null while mode is 0.
        if (mode == 0) {
            return null;
        } else {
            return mode == MODE_RUN_UP ? sensorA : sensorB;
        }
    }

    public MeterBar getActiveController() {
        // Returns null when no meter is active; loadState and saveState check activeSlot before
        // using it, and onKeyEvent checks the result.
        if (activeSlot == 0) {
            return null;
        } else {
            return activeSlot == 1 ? primaryController : secondaryController;
        }
    }

}
