package unnamed;

/**
 * Fixed pixel positions and rectangles; each highlightRects entry is x, y, width, height.
 */
public class ScreenLayout {

    public static final int[] bounds = new int[]{7, 27, 162, 148};
    public static final int[] menuBounds = new int[]{105, 72, 64, 20};

    public static final int[][] highlightRects = new int[][]{
        {4, 1, 52, 31},
        {59, 1, 59, 31},
        {120, 1, 51, 31},
        {4, 33, 80, 24},
        {4, 60, 80, 24},
        {88, 33, 83, 24},
        {88, 60, 83, 24}
    };
}
