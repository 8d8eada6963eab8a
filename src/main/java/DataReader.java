/**
 * One resource entry read from a pack: its bytes, a read cursor that starts at 0, and the id of
 * the entry it was loaded from.
 */
public class DataReader {
    public byte[] buffer;
    public int position;
    public int index;

    /**
     * The array is kept as given, not copied, and position starts at 0.
     */
    public DataReader(byte[] bytes, int index) {
        this.buffer = bytes;
        this.index = index;
    }
}
