import java.util.Vector;

public class SoundSequence {
    public byte kind;
    public int index;
    public Vector events;
    public boolean ready;
    public boolean running;

    public SoundSequence() {
        events = new Vector();
        events.removeAllElements();
    }

    /**
     * Clears earlier events and marks the sequence running and ready (still holding its flag), so
     * it can be reused for a new kind and index.
     */
    public void reset(final byte kind, final int index) {
        this.kind = kind;
        this.index = index;
        events.removeAllElements();
        running = true;
        ready = true;
    }

    /**
     * Events are kept in the order they are added.
     */
    public void addEvent(final int index, final int length, final int channel, final int effect, final byte volume) {
        events.addElement(new Piece(index, length, channel, effect, volume));
    }
}
