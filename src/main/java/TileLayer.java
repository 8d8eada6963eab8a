/**
 * A tile map drawn through the scrolling back buffer. dims holds 0 cols, 1 rows, 2-3 the tile
 * size, 4-7 the view x, y, width and height, 8-9 the map size in pixels and 10-11 the last drawn
 * view, which starts unset so the first view is always drawn. Each cell keeps the tile id in the
 * low byte and the flip flags in the high byte.
 */
public class TileLayer {
    public int[] dims = new int[12];
    public short[] cells;
    public ImageSet images;

    public int bufX, bufY;
    public int regionW, regionH;
    public int wrapW, wrapH;
    public int alignedLeft, alignedTop, alignedRight, alignedBottom;
    public int worldX, worldY;

    public TileLayer(int cols, int rows, ImageSet image, int tileW, int tileH) {
        dims[0] = cols;
        dims[1] = rows;
        dims[2] = tileW;
        dims[3] = tileH;
        // The map size in pixels; for example, 80 columns of 8-pixel tiles give 640.
        dims[8] = cols * tileW;
        dims[9] = rows * tileH;
        // MAX_VALUE matches no real view, so the first view never counts as unchanged.
        dims[10] = Integer.MAX_VALUE;
        dims[11] = Integer.MAX_VALUE;
        // There is one short per tile, so cols * rows must not overflow an int.
        cells = new short[cols * rows];
        images = image;
    }
}
