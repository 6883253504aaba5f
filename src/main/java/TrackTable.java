// Points along the hill that are projected into screen coordinates.

public class TrackTable {
    /**
     * Fixed-point table paired with COS_TABLE and indexed by snapshotPose in project; products
     * with its entries are shifted right by 8, so 256 acts as 1, and any index must stay within
     * the 30 entries.
     */
    static final short[] SIN_TABLE =
            {0, 4, 8, 13, 17, 22, 26, 31, 35,
                    40, 44, 48, 53, 57, 61, 66, 70, 74,
                    79, 83, 87, 91, 95, 100, 104, 108,
                    112, 116, 120, 124};
    static final short[] COS_TABLE =
            {256, 255, 255, 255, 255, 255, 254, 254,
                    253, 252, 252, 251, 250, 249, 248,
                    247, 246, 244, 243, 242, 240, 238,
                    237, 235, 233, 232, 230, 228, 226, 223};
    /**
     * Parallel arrays with one entry per point: sideOffsets become the projected X extent, heights
     * are compared with snapshotCameraHeight, and distances with snapshotCameraDistance.
     */
    int[] sideOffsets;
    int[] heights;
    int[] distances;
    /**
     * Screen coordinates written by project, sized to match the input arrays.
     */
    public int[] scaledX;
    public int[] scaledY;

    public TrackTable(int[] sideOffsets, int[] heights, int[] distances) {
        this.sideOffsets = sideOffsets;
        this.heights = heights;
        this.distances = distances;
        scaledX = new int[sideOffsets.length];
        scaledY = new int[heights.length];
    }

    public void project(JumperTask snapshot, SkiRenderer view) {
        int cameraHeight = snapshot.snapshotCameraHeight;
        int cameraDistance = snapshot.snapshotCameraDistance;
        short stride = view.stride;
        int shift = view.stride << 5;
        short cos = COS_TABLE[snapshot.snapshotPose];
        short sin = SIN_TABLE[snapshot.snapshotPose];
        // Each point is made relative to the snapshot's camera values and rotated by the pose's
        // table entries before the perspective divide.
        for (int index = 0; index < distances.length; ++index) {
            int dx = heights[index] - cameraHeight;
            int dz = distances[index] - cameraDistance;
            int rotX = dx * cos + dz * sin >> 8;
            int rotZ = dz * cos - dx * sin >> 8;
            // Three depth bands: near points add 3000 and scale by stride, while farther ones add
            // 30000 or 100000 and scale by stride * 32; rotZ 0 with side offset 2000 and stride 100
            // gives 2000 * 100 / 3000 = 66.
            if (rotZ > -2560) {

                int depth = rotZ + 3000;
                scaledX[index] = sideOffsets[index] * stride / depth;
                scaledY[index] = -rotX * stride / depth;
            } else if (rotZ > -25600) {
                int depth = rotZ + 30000;
                scaledX[index] = sideOffsets[index] * shift / depth;
                scaledY[index] = -(rotX * shift) / depth;
            } else {
                int depth = rotZ + 100000;
                scaledX[index] = sideOffsets[index] * shift / depth;
                scaledY[index] = -(rotX * shift) / depth;
            }
            // Oversized results are pulled back by dividing them by |scaledX| / width - 1; 5000 on
            // a width of 240 is divided by 19, giving 263.
            if (Math.abs(scaledX[index]) > 1000) {
                int depth = Math.abs(scaledX[index]) / view.width - 1;
                scaledX[index] = scaledX[index] / depth;
                scaledY[index] = scaledY[index] / depth;
            }
            // Until here the coordinates are relative to the screen centre.
            scaledX[index] += view.centerX;
            scaledY[index] += view.centerY;
        }
    }

    public static TrackTable createRandomized(int count, GameData context, int spacing) {
        int[] sideOffsets = new int[count];
        int[] heights = new int[count];
        int[] distances = new int[count];

        // Every point has side offset 2000, starts 15000 past timingWindowLow at the given spacing,
        // and sits on the judgeTiming curve.
        for (int i = 0; i < count; ++i) {
            sideOffsets[i] = 2000;
            distances[i] = context.timingWindowLow + 15000 + i * spacing;
            heights[i] = context.judgeTiming(distances[i]);
        }

        return new TrackTable(sideOffsets, heights, distances);

    }

    public static TrackTable createWide(GameData context) {
        int high = context.timingWindowHigh;
        int jumpPower = context.jumpPower;

        int[] sideOffsets = new int[8];
        int[] heights = new int[8];
        int[] distances = new int[8];

        sideOffsets[0] = 3500;
        sideOffsets[2] = 3500;

        sideOffsets[4] = 3500;
        sideOffsets[6] = 1500;
        distances[0] = high - 5 * jumpPower;
        distances[2] = high;
        distances[4] = high + 29000;
        distances[6] = high + 35000;
        // Each odd entry copies the side offset and distance of the even entry before it and sits
        // 800 higher, giving eight points in four pairs at the distances set above.
        for (int i = 0; i < 8; i += 2) {
            heights[i] = context.judgeTiming(distances[i]);
            sideOffsets[i + 1] = sideOffsets[i];

            distances[i + 1] = distances[i];
            heights[i + 1] = heights[i] + 800;
        }

        return new TrackTable(sideOffsets, heights, distances);

    }

    public static TrackTable createDefault() {
        return new TrackTable(new int[]{400, 400, 450}, new int[]{5000, 5000, 5200}, new int[]{15000, 15500, 16000});

    }

    public static TrackTable createMedium(GameData context) {
        int count;
        // The point count grows with context.speed and stays even, since the loop fills both index
        // and index + 1.
        if (context.speed > 150) {
            count = 8;
        } else if (context.speed > 100) {
            count = 6;
        } else {
            count = 4;
        }
        int[] sideOffsets = new int[count];

        int[] heights = new int[count];

        int[] distances = new int[count];

        int base = context.landingLimit + 2000;
        // Spreads the points from landingLimit + 2000 to about 15000; with landingLimit 3000 and
        // four points, a step of 3333 gives 5000, 8333, 11666 and 14999.
        int step = (15000 - base) / (count - 1);
        for (int index = 0; index < sideOffsets.length; index += 2) {
            // Side offsets alternate +600 and -600 within each pair.
            sideOffsets[index] = 600;

            sideOffsets[index + 1] = -600;
            distances[index] = base + step * index;

            distances[index + 1] = base + step * (index + 1);

            // Heights come from JumperTask.computeTarget, the same slope the run-up follows.
            heights[index] = JumperTask.computeTarget(distances[index]);

            heights[index + 1] = JumperTask.computeTarget(distances[index + 1]);

        }

        return new TrackTable(sideOffsets, heights, distances);
    }

    public static TrackTable createLinear(GameData context) {
        int count = 6;

        // Side offsets stay zero, so every point projects onto centerX and only the heights vary
        // along the slope.
        int[] sideOffsets = new int[count];
        int[] heights = new int[count];
        int[] distances = new int[count];

        // Six points from landingLimit + 3000 toward 15000 in five equal steps.
        int base = context.landingLimit + 3000;
        int step = (15000 - base) / (count - 1);
        for (int index = 0; index < count; ++index) {
            distances[index] = base + step * index;

            heights[index] = JumperTask.computeTarget(distances[index]);

        }

        return new TrackTable(sideOffsets, heights, distances);
    }

    public static TrackTable createSingle(GameData context) {
        // One point with side offset 0, 40000 past timingWindowHigh and 1000 above the judgeTiming
        // curve there.
        int distance = context.timingWindowHigh + 40000;
        int height = context.judgeTiming(distance) + 1000;

        return new TrackTable(new int[]{0}, new int[]{height}, new int[]{distance});
    }

}
