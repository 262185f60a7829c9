/**
 * One pawn of a side, as Side.addPiece registers it. The index and kind it is built with
 * are the side's own record and are not kept.
 */
public class Piece
{
  public int col;
  public int row;
  /**
   * 1 rock, 2 paper, 3 scissors, 8 flag, 9 not yet assigned, 10 trap, 12 queen.
   */
  public int type;
  public int moves = 0;
  public boolean revealed = false;
  public boolean alive = true;
  /**
   * Set while a queen fights with a plain type, so runFight can give it back type 12.
   */
  public boolean queenActive = false;

  public Piece(final int index, final int col, final int row, final int type, final byte kind)
  {
    this.col = col;
    this.row = row;
    this.type = type;
  }
}
