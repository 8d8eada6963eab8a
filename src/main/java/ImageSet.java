import javax.microedition.lcdui.Image;

/**
 * The image slots of one image entry, with the id of the entry they were loaded from, so the set
 * can be loaded again with another palette.
 */
public class ImageSet {
    public Image[] images;
    public int index;

    /**
     * Every slot starts null, and index stays 0 until it is set.
     */
    public ImageSet(int count) {
        images = new Image[count];
    }
}
