import java.util.Vector;

public class Side {
    public byte kind;
    public int index;
    public Vector pieces;
    public boolean holdsFlag;
    public boolean aiDriven;

    public Side() {
        pieces = new Vector();
        pieces.removeAllElements();
    }

    /**
     * Clears earlier pieces and marks the side AI-driven and holding its flag, so it can be
     * reused for a new kind and index.
     */
    public void reset(final byte kind, final int index) {
        this.kind = kind;
        this.index = index;
        pieces.removeAllElements();
        aiDriven = true;
        holdsFlag = true;
    }

    /**
     * Pieces are kept in the order they are added.
     */
    public void addPiece(final int index, final int col, final int row, final int type, final byte kind) {
        pieces.addElement(new Piece(index, col, row, type, kind));
    }
}
