/*
 * Runs a two-sided rock, paper and scissors flag-capture board game on a MIDP canvas, with one
 * side played from the keypad and the other by planAiMove. The constructor loads every image, and
 * resetGame lays out a grid where each side fills two rows. FIRE then walks the player through
 * marking a flag, a trap and an optional queen before the Shuffle and Start buttons appear. tick
 * is the driver: it counts the turn and fight timers, steps the battle animation, handles one
 * queued key, and ends the game once a flag is gone, while paint draws whatever the current state
 * and selectionMode call for. A move goes through handleSelect, runFight, resolveBattle and
 * switchTurn, and all of them share the board byte grid, the two Side piece vectors, the cursor
 * fields and the fight fields.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.ToneControl;

public class FlagBattleGame extends Screen {
    /**
     * buildTunes fills these and registerTunes hands them to the sound player under fixed names;
     * they stay null until then.
     */
    public byte[] gameWinTune = null;
    public byte[] battleWinTune = null;
    public byte[] gameLoseTune = null;
    public byte[] battleLoseTune = null;
    public long sessionStart;

    /**
     * The two sides and piece indices of the current fight. They are kept while a queen or tie
     * dialog waits for a choice and while the battle animation runs, so handleSelect and
     * resolveBattle can pick the fight up later.
     */
    private Side fightSideA, fightSideB;
    private int fightIndexA = -1, fightIndexB = -1;
    /**
     * The attacker's and defender's board cells, copied from runFight's arguments; paint fills
     * them red while a tie or a battle is shown.
     */
    private int[] fightFromCell = new int[2];
    private int[] fightToCell = new int[2];
    /**
     * 1 while playerOne is to move and 2 while playerTwo is; moveCursor and handleKey refuse board
     * input unless it is 1.
     */
    private int turnSide = 1;
    /**
     * tieOngoing marks a fight that left both pieces alive and now waits for a new choice.
     * fightPending marks a fight with a queen whose type is still open. Either one stops the turn
     * timer in tick and runs the five-second fight timer instead.
     */
    private boolean tieOngoing = false;
    private boolean fightPending = false;

    /**
     * Set when Start is pressed. Until then handleSelect ignores board moves, tick runs no turn
     * timer and paint shows the Shuffle and Start buttons.
     */
    private boolean opponentPlaced = false;
    public boolean queenEnabled = true;

    /**
     * Set from the menu option as 1 or 2 and passed to playerOne by resetGame; playerTwo is given
     * the other value.
     */
    public int startingSide = 1;
    private boolean sideSelected = false;

    public boolean hintsEnabled = true;
    private boolean pieceSelected = false;
    private boolean moveAllowed = true;

    /**
     * 0 moves the cursor over the board, 1 over the two-button row, and 2 over the three choices
     * of the tie or queen dialog.
     */
    private int selectionMode = 0;

    public int buttonWidth;
    public int buttonGap;
    public int buttonRowY;
    public int buttonRowX;
    /**
     * Top-left corners of the Shuffle button (index 0) and the Start button (index 1), matching
     * buttonImages and the options of handleMenuOption.
     */
    public int[][] buttonPositions = new int[2][2];

    /**
     * The cells around the selected piece in DIRECTIONS order, so paint draws arrow
     * cursorImages[k] on entry k.
     */
    public int[][] moveTargets = new int[4][2];

    /**
     * 1 asks for the flag, 2 for the trap and 3 for the queen; -1 means placement is over and FIRE
     * goes to handleSelect instead of handlePlacement.
     */
    private int placementStage = -1;

    /**
     * Indexed [column][row]. A cell holds 0 when empty, or the kind of the side standing on it: 2
     * for playerOne or 4 for playerTwo. handleSelect and resolveBattle clear and set these as
     * bits.
     */
    private byte[][] board;

    private int cursorX, cursorY;
    /**
     * The cursor of the side not to move. It is swapped with cursorX and cursorY on every
     * switchTurn, so each side resumes where it left off.
     */
    private int lastCursorX, lastCursorY;
    /**
     * The cell of the selected piece, or -1 when none is selected; in button and dialog modes they
     * hold the option just chosen instead.
     */
    private int fromX, fromY;
    private String emptyString = "";
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private Side playerOne = new Side();
    private Side playerTwo = new Side();

    private boolean splashActive = true;
    private long splashStart;

    /**
     * Start of the game clock; resumeGame pushes it forward by the time spent paused.
     */
    private long elapsedBase;
    private long turnTimerStart;
    private long fightTimerStart;
    private long cursorBlinkStart;
    private long animationStart;
    private long idlePieceStart;
    /**
     * The frame, and the playerTwo piece, of the idle pawn animation that paint runs.
     */
    private int animFrame;
    private int idlePieceIndex;
    private long pauseStart;
    private long pausedDuration;

    private int boardX, boardY;
    /**
     * turnTimeLeft counts down from 15 seconds and fightTimeLeft from 5, each once a second in
     * tick; paint shows whichever one is in use.
     */
    private long turnTimeLeft, fightTimeLeft;

    /**
     * Types shown by the left fighter (the side with index 2) and the right fighter (the other
     * side) in the battle panel; runFight assigns them by the attacker's side index.
     */
    private int leftBattleType, rightBattleType;
    /**
     * Side index of the winner of the battle being shown; resolveBattle compares it with the
     * attacker's index to decide who moves in.
     */
    private int battleWinner;
    private boolean battleActive = false;
    private long battleStepStart;
    /**
     * 0, 1 and 2 select the ready, hand and result poses; tick advances it every 1500 ms and
     * applies the result once it passes 2.
     */
    private int battleStep;
    private boolean battleEndNotified = false;
    private int clipWidth, clipHeight;
    /**
     * layoutBoard overwrites these before any game starts.
     */
    private byte boardCols = 8, boardRows = 8;
    /**
     * The key waiting for the next tick, or -1 when none is waiting.
     */
    private int pendingKey = -1;

    /**
     * Entry 0 is one row down, 1 one row up, 2 one column left and 3 one column right; handleKey,
     * getAdjacentCells and the arrow images in paint all rely on this order.
     */
    private static final int[][] DIRECTIONS = {{0, 1}, {0, -1}, {-1, 0}, {1, 0}};
    private Image boardImage;
    private Image[] iconImages = new Image[8];
    private Image[] cursorImages = new Image[7];
    private Image[] pieceImages = new Image[11];
    private Image[] bluePawnImages = new Image[5];
    private Image[] redPawnImages = new Image[5];
    private Image[] tileImages = new Image[2];
    private Image[] buttonImages = new Image[2];
    private Image[] borderImages = new Image[8];
    private Image[] battleImages = new Image[13];

    private Graphics boardGraphics;
    private Vector pendingEvents = new Vector();

    /**
     * Starts in splash state 10, takes each image out of the table loaded from images.res by its
     * file name, and fills the help page. The six helpImages are added in the order in which the
     * rules in helpText list the pieces.
     */
    public FlagBattleGame() {
        state = 10;
        Hashtable pngTable = loadResources(this, "images.res", "");
        borderImages[0] = (Image) pngTable.get("BTopL.png");
        borderImages[1] = (Image) pngTable.get("BTop.png");
        borderImages[2] = (Image) pngTable.get("BTopR.png");
        borderImages[3] = (Image) pngTable.get("BLeft.png");
        borderImages[4] = (Image) pngTable.get("BRight.png");
        borderImages[5] = (Image) pngTable.get("BBottomL.png");
        borderImages[6] = (Image) pngTable.get("BBottom.png");
        borderImages[7] = (Image) pngTable.get("BBottomR.png");
        iconImages[0] = (Image) pngTable.get("Tie.png");
        iconImages[1] = (Image) pngTable.get("ChooseFlag.png");
        iconImages[2] = (Image) pngTable.get("ChooseDecoy.png");
        iconImages[3] = (Image) pngTable.get("ChooseQueen.png");
        iconImages[4] = (Image) pngTable.get("BlueWin.png");
        iconImages[5] = (Image) pngTable.get("RedWin.png");
        iconImages[6] = (Image) pngTable.get("QueenHand.png");
        iconImages[7] = (Image) pngTable.get("NumCircle.png");
        cursorImages[0] = (Image) pngTable.get("MoveDown.png");
        cursorImages[1] = (Image) pngTable.get("MoveUp.png");
        cursorImages[2] = (Image) pngTable.get("MoveLeft.png");
        cursorImages[3] = (Image) pngTable.get("MoveRight.png");
        cursorImages[4] = (Image) pngTable.get("Cursor1.png");
        cursorImages[5] = (Image) pngTable.get("Cursor2.png");
        cursorImages[6] = (Image) pngTable.get("Cursor3.png");
        pieceImages[0] = (Image) pngTable.get("RockShow.png");
        pieceImages[1] = (Image) pngTable.get("RockHide.png");
        pieceImages[2] = (Image) pngTable.get("PaperShow.png");
        pieceImages[3] = (Image) pngTable.get("PaperHide.png");
        pieceImages[4] = (Image) pngTable.get("ScissorShow.png");
        pieceImages[5] = (Image) pngTable.get("ScissorHide.png");
        pieceImages[6] = (Image) pngTable.get("BP_Decoy.png");
        pieceImages[7] = (Image) pngTable.get("RP_Decoy.png");
        pieceImages[8] = (Image) pngTable.get("BlueFlag.png");
        pieceImages[9] = (Image) pngTable.get("RedFlag.png");
        pieceImages[10] = (Image) pngTable.get("Crown.png");
        battleImages[0] = (Image) pngTable.get("FightBackground.png");
        battleImages[1] = (Image) pngTable.get("BluePawnFight1.png");
        battleImages[2] = (Image) pngTable.get("BluePawnRock.png");
        battleImages[3] = (Image) pngTable.get("BluePawnPaper.png");
        battleImages[4] = (Image) pngTable.get("BluePawnScissors.png");
        battleImages[5] = (Image) pngTable.get("BluePawnLose.png");
        battleImages[6] = (Image) pngTable.get("BluePawnWin.png");
        battleImages[7] = (Image) pngTable.get("RedPawnFight1.png");
        battleImages[8] = (Image) pngTable.get("RedPawnRock.png");
        battleImages[9] = (Image) pngTable.get("RedPawnPaper.png");
        battleImages[10] = (Image) pngTable.get("RedPawnScissors.png");
        battleImages[11] = (Image) pngTable.get("RedPawnLose.png");
        battleImages[12] = (Image) pngTable.get("RedPawnWin.png");
        redPawnImages[0] = (Image) pngTable.get("RedPawn.png");
        redPawnImages[1] = (Image) pngTable.get("RedPawnB.png");
        redPawnImages[2] = (Image) pngTable.get("RedPawn1.png");
        redPawnImages[3] = (Image) pngTable.get("RedPawn2.png");
        redPawnImages[4] = (Image) pngTable.get("RedPawn3.png");
        bluePawnImages[0] = (Image) pngTable.get("BluePawn.png");
        bluePawnImages[1] = (Image) pngTable.get("BluePawnB.png");
        bluePawnImages[2] = (Image) pngTable.get("BluePawn1.png");
        bluePawnImages[3] = (Image) pngTable.get("BluePawn2.png");
        bluePawnImages[4] = (Image) pngTable.get("BluePawn3.png");
        tileImages[0] = (Image) pngTable.get("DarkTile.png");
        tileImages[1] = (Image) pngTable.get("LightTile.png");
        buttonImages[0] = (Image) pngTable.get("Shuffle.png");
        buttonImages[1] = (Image) pngTable.get("Start.png");
        helpImages.addElement(pieceImages[0]);
        helpImages.addElement(pieceImages[2]);
        helpImages.addElement(pieceImages[4]);
        helpImages.addElement(pieceImages[10]);
        helpImages.addElement(pieceImages[6]);
        helpImages.addElement(pieceImages[8]);
        helpText = "<p>Game play<br>"
                + "Start by first selecting to include Queen or not. Once selected setup your flag, then your trap and queen (if selected). Then shuffle until you are satisfied with the arrangement of your rock/paper/scissors pawns. Once your ready click start, and the game begins. <br>"
                + "Make the first move by first selecting a pawn and then selecting where you want the pawn to move. To attack just click the pawn to move over opponent's pawn. If there is a draw, a tie screen will pop up asking you to select. If you do not select after 5 sec the computer will move for you. If you do not move after 15 sec you miss a turn.</p>"
                + "<p>Navigation  controls<br>"
                + "[left] moves selector mark to the left<br>"
                + "[right] moves selector to the right<br>"
                + "[down] moves selector down<br>"
                + "[up] moves selector up<br>"
                + "Fire button select pawn or tile right function key pauses game and returns to main menu.</p>"
                + "<p>Game Rules<br>"
                + "<img>0.0.24</img> Rock beats Scissors.<br>"
                + "<img>1.0.24</img> Paper beats Rocks.<br>"
                + "<img>2.0.24</img> Scissor beats Paper.<br>"
                + "<img>3.0.24</img> Gets to choose to be rock/paper/scissors each battle.<br>"
                + "<img>4.0.24</img> Everyone loose to a trap. Not moveable pawn.<br>"
                + "<img>5.0.24</img> To win capture the pawn with the flag. Not moveable pawn.</p>"
                + "<p>About<br>"
                + "Common Version: R_1.20.0<br>"
                + "Game Version:R_2.1.0</p>";
    }

    /**
     * Restarts the splash clock when the screen gets its display, so the two seconds tick waits
     * for count from here; canvas is kept for the repaint calls in tick.
     */
    public void setDisplay(GameCanvas display) {
        super.setDisplay(display);
        splashStart = System.currentTimeMillis();
        canvas = display;
    }

    /**
     * Unconfirmed commands only record a menu choice: id 2 maps selection 0 or 1 to starting side
     * 1 or 2, and id 3 turns the queen on when its first option is chosen. A confirmed id 1 starts
     * a fresh game through resumeFromMenu. Confirmed ids 2 and 3 need no further step because the
     * choice is already stored, and all other ids go to the superclass.
     */
    public void handleCommand(MenuItem command, boolean confirmed) {
        if (!confirmed) {
            switch (command.id) {
                case 2:
                    startingSide = command.selection + 1;
                    break;
                case 3:
                    queenEnabled = command.selection == 0;
                    break;
                default:
                    super.handleCommand(command, confirmed);
            }
        } else {
            switch (command.id) {
                case 1:
                    MainApp.instance.gameScreen.resumeFromMenu(0);
                    break;
                case 2:
                case 3:
                    break;
                default:
                    super.handleCommand(command, confirmed);
            }
        }
    }

    /**
     * Chooses the grid from the queen option, using 24-pixel cells: 6 by 6 with the queen (12
     * pieces a side) or 7 by 6 without it (14 a side). The board is centred with one extra row of
     * height left below it for the buttons and timers. On a 240 by 320 screen with 6 columns and 6
     * rows, boardX is 120 - 72 = 48 and boardY is 160 - 84 = 76.
     */
    public void layoutBoard() {
        if (queenEnabled) {
            boardCols = 6;
            boardRows = 6;
        } else {
            boardCols = 7;
            boardRows = 6;
        }

        boardX = width / 2 - boardCols * 24 / 2;
        boardY = height / 2 - (boardRows + 1) * 24 / 2;
        clipWidth = width;
        clipHeight = height;
        boardImage = Image.createImage(boardCols * 24, boardRows * 24);
    }

    /**
     * Only a running game (state 2) can pause. State 3 marks it paused, which syncContinueItem
     * reports to the menu.
     */
    public void pauseGame() {
        if (state == 2) {
            state = 3;
            syncContinueItem();
            // resumeGame subtracts pauseStart from the current time to measure how long the game
            // was paused.
            pauseStart = System.currentTimeMillis();
            active = false;
            visible = false;
            MainApp.instance.currentScreen = MainApp.instance.menuScreen;
            MainApp.instance.menuScreen.visible = true;
            MainApp.instance.menuScreen.active = true;
        }
    }

    /**
     * The paused time is added to elapsedBase so it doesn't count as play. The queued key is
     * dropped so the key pressed in the menu isn't replayed on the board.
     */
    public void resumeGame() {
        if (state == 3) {
            pendingKey = -1;
            state = 2;
            pausedDuration = System.currentTimeMillis() - pauseStart;
            elapsedBase += pausedDuration;
            active = true;
            visible = true;
            MainApp.instance.currentScreen = this;
            MainApp.instance.menuScreen.visible = false;
            MainApp.instance.menuScreen.active = false;
        }
    }

    /**
     * Ignores mode, starts a new game through resetGame, and takes the screen back from the menu.
     */
    public void resumeFromMenu(int mode) {
        resetGame();
        active = true;
        visible = true;
        MainApp.instance.currentScreen = this;
        MainApp.instance.menuScreen.visible = false;
        MainApp.instance.menuScreen.active = false;
    }

    private void resetGame() {
        // While state is 3 during the reset, tick returns early and paint skips the board, so
        // half-set fields are never used; the last step sets state back to 2.
        state = 3;
        System.gc();
        // playerOne is the lower side with board kind 2 and is passed startingSide. playerTwo is
        // the upper side with kind 4 and gets the other value, so 1 gives it 2 and 2 gives it 1.
        playerOne.reset((byte) 2, startingSide);
        playerTwo.reset((byte) 4, startingSide == 1 ? 2 : 1);
        playerOne.aiDriven = false;
        // An AI-driven side is the one switchTurn and runFight play for.
        playerTwo.aiDriven = true;
        turnTimeLeft = 15L;
        pendingKey = -1;
        selectionMode = 0;
        turnSide = 1;
        tieOngoing = false;
        fightPending = false;
        opponentPlaced = false;
        sideSelected = false;
        pieceSelected = false;
        battleActive = false;
        battleStep = 0;
        layoutBoard();
        // Must come after layoutBoard; both size the grid from queenEnabled, so the board array
        // and boardImage agree.
        board = createBoardLayout(playerOne, playerTwo);
        placementStage = 1;
        // The cursor starts at column 3, row 4, the first of the two rows holding playerOne's
        // pieces. lastCursor gets the same cell, so switchTurn restores it when Start hands over
        // the first turn.
        lastCursorX = 3;
        lastCursorY = 4;
        fromX = -1;
        fromY = -1;
        cursorX = 3;
        cursorY = 4;
        buttonWidth = 48;
        buttonGap = 4;
        // The button row starts 2 pixels below the board, and the Start button sits 48 + 2 pixels
        // to the right of Shuffle.
        buttonRowY = boardRows * 24 + boardY + 2;
        buttonRowX = boardX;
        buttonPositions[0][0] = buttonRowX;
        buttonPositions[0][1] = buttonRowY + 1;
        buttonPositions[1][0] = buttonRowX + 48 + 2;
        buttonPositions[1][1] = buttonRowY + 1;
        // Every clock starts from the same moment, so all timers and animations begin fresh.
        elapsedBase = System.currentTimeMillis();
        turnTimerStart = System.currentTimeMillis();
        cursorBlinkStart = System.currentTimeMillis();
        animationStart = System.currentTimeMillis();
        idlePieceStart = System.currentTimeMillis();
        sessionStart = System.currentTimeMillis();
        animFrame = 0;
        idlePieceIndex = 0;
        // The checkerboard is drawn into boardImage once, here; paint only copies that image on
        // each frame.
        drawBoardImage();
        System.gc();
        state = 2;
    }

    /**
     * Walks the grid column by column: rows 0 and 1 go to upper, rows 2 and 3 stay empty, and rows
     * 4 and 5 go to lower. Pieces are numbered in this walk, so piece 2c sits in the first of
     * column c's two rows and 2c+1 in the second. Each is passed 9, the unassigned type that
     * handlePlacement and shufflePieces look for.
     */
    private byte[][] createBoardLayout(Side lower, Side upper) {
        int columns = queenEnabled ? 6 : 7;
        byte[][] layout = new byte[columns][6];
        int upperCount = 0;
        int lowerCount = 0;
        for (int col = 0; col < layout.length; ++col) {
            for (int row = 0; row < layout[col].length; ++row) {
                if (row < 2 && row >= 0) {
                    upper.addPiece(upperCount, col, row, 9, (byte) 4);
                    layout[col][row] = 4;
                    ++upperCount;
                } else if (row < 4 && row >= 2) {
                    layout[col][row] = 0;
                } else if (row < 6 && row >= 4) {
                    lower.addPiece(lowerCount, col, row, 9, (byte) 2);
                    layout[col][row] = 2;
                    ++lowerCount;
                }
            }
        }

        return layout;
    }

    private void drawBoardImage() {
        boardGraphics = boardImage.getGraphics();
        for (int i = 0; i < board.length; ++i) {
            for (int j = 0; j < board[i].length; ++j) {
                drawTile(boardGraphics, i, j, i * 24, j * 24);
            }
        }
    }

    /**
     * Cells whose column and row have the same parity get tileImages[0] and the others get
     * tileImages[1]. For example, (0,0) and (1,1) get the first image, and (1,0) and (0,1) the
     * second. Anchor 20 is TOP|LEFT.
     */
    private void drawTile(Graphics g, int col, int row, int x, int y) {
        if (row % 2 == 0) {
            if (col % 2 == 0) {
                g.drawImage(tileImages[0], x, y, 20);
            } else {
                g.drawImage(tileImages[1], x, y, 20);
            }
        } else if (col % 2 != 0) {
            g.drawImage(tileImages[0], x, y, 20);
        } else {
            g.drawImage(tileImages[1], x, y, 20);
        }
    }

    public synchronized void tick() {
        // The splash in state 10 lasts 2000 ms and then hands over to the menu in state 4.
        if (splashActive && System.currentTimeMillis() - splashStart >= 2000L) {
            if (state == 10) {
                state = 4;
                splashActive = false;
                active = false;
                visible = false;
                MainApp.instance.currentScreen = MainApp.instance.menuScreen;
                MainApp.instance.menuScreen.active = true;
                MainApp.instance.menuScreen.visible = true;
            } else {
                ++state;
                splashStart = System.currentTimeMillis();
                canvas.repaint();
                canvas.serviceRepaints();
            }
        }

        // After a game ends, state 5 shows the result for 1000 ms from the moment tick set that
        // state, then returns to the menu with the continue item updated.
        if (state == 5 && System.currentTimeMillis() - splashStart >= 1000L) {
            if (state == 5) {
                state = 4;
                syncContinueItem();
                active = false;
                visible = false;
                MainApp.instance.currentScreen = MainApp.instance.menuScreen;
                MainApp.instance.menuScreen.visible = true;
                MainApp.instance.menuScreen.active = true;
            }
        }

        if (state != 2) {
            return;
        }

        // Steps advance every 1500 ms: the hand pose shows at 1.5 s, the result pose at 3 s, step
        // 3 is reached at 4.5 s, and the next tick calls resolveBattle. The win or lose tune plays
        // once when step 2 is reached; runFight clears battleEndNotified for each new battle.
        if (battleActive) {
            if (System.currentTimeMillis() - battleStepStart >= 1500L && battleStep <= 2) {
                battleStepStart = System.currentTimeMillis();
                ++battleStep;
            } else if (battleStep > 2) {
                battleStep = 0;
                battleActive = false;
                resolveBattle(fightSideA, fightSideB, fightIndexA, fightIndexB);
            }

            if (battleStep == 2 && !battleEndNotified) {
                battleEndNotified = true;
                if (battleWinner == playerOne.index) {
                    sound.play("battleWin", false);
                } else {
                    sound.play("battleLose", false);
                }
            }
        } else if (opponentPlaced && !tieOngoing && !fightPending && playerOne.holdsFlag && playerTwo.holdsFlag) {
            if (System.currentTimeMillis() - turnTimerStart >= 1000L) {
                --turnTimeLeft;
                turnTimerStart = System.currentTimeMillis();
                if (turnTimeLeft < 0L) {
                    if (turnSide == 1) {
                        switchTurn(playerOne.kind);
                    } else {
                        switchTurn(playerTwo.kind);
                    }

                    turnTimeLeft = 15L;
                }
            }
        } else if ((fightPending || tieOngoing) && System.currentTimeMillis() - fightTimerStart >= 1000L) {
            --fightTimeLeft;
            fightTimerStart = System.currentTimeMillis();
            if (fightTimeLeft < 0L) {
                // time is up: pick rock, paper or scissors at random
                int timeoutPick = randomInt(3);
                cursorX = timeoutPick;
                cursorY = timeoutPick;
                handleSelect(null);
            }
        }

        // Keys queued by setPendingKey are handled here, on the tick thread, one per tick. The
        // slot is cleared before handling, so a key that arrives meanwhile waits for the next tick.
        if (pendingKey != -1) {
            int key = pendingKey;
            pendingKey = -1;
            handleKey(key);
        }

        // A side's holdsFlag is cleared only when its flag is taken. State 5 stops play, and the
        // tune tells whether the player won.
        if (!playerOne.holdsFlag || !playerTwo.holdsFlag) {
            splashStart = System.currentTimeMillis();
            state = 5;
            if (playerOne.holdsFlag) {
                sound.play("gameWin", false);
            } else {
                sound.play("gameLose", false);
            }
        }

        canvas.repaint(0, 0, width, height);
        canvas.serviceRepaints();
    }

    /**
     * Takes the absolute value of a fresh Random's nextInt modulo bound; tick calls it with 3 to
     * pick a dialog choice.
     */
    private int randomInt(int bound) {
        return Math.abs((new Random()).nextInt()) % bound;
    }

    /**
     * For each DIRECTIONS entry, returns the neighbour's column, row and board value, with -1 as
     * the value when the neighbour is off the grid. planAiMove uses this to tell edges, empty
     * cells (0) and each side's pieces (2 or 4) apart.
     */
    private int[][] getNeighbors(Piece piece) {
        int[][] neighbors = new int[4][3];
        for (int dir = 0; dir < 4; ++dir) {
            neighbors[dir][0] = piece.col + DIRECTIONS[dir][0];
            neighbors[dir][1] = piece.row + DIRECTIONS[dir][1];
            if (neighbors[dir][0] < 0 || neighbors[dir][0] >= boardCols || neighbors[dir][1] < 0 || neighbors[dir][1] >= boardRows) {
                neighbors[dir][2] = -1;
            } else {
                neighbors[dir][2] = board[neighbors[dir][0]][neighbors[dir][1]];
            }
        }

        return neighbors;
    }

    /**
     * Sets the type an AI-played piece fights with. During a queen fight against a revealed,
     * non-queen rival, it counters the rival by the beats rule: 1 gets 2, 2 gets 3 and 3 gets 1.
     * Otherwise, including every tie retry (where fightPending is false), it picks 1, 2 or 3 at
     * random. A rival type outside 1 to 3 leaves the piece's type unchanged.
     */
    private void assignFightChoice(Side side, int index, Side opponent, int opponentIndex) {
        int choices = 3;
        Random random = new Random();
        Piece piece = (Piece) side.pieces.elementAt(index);
        Piece rival = (Piece) opponent.pieces.elementAt(opponentIndex);
        if (fightPending && rival.revealed && !rival.queenActive) {
            // counter the known type of the rival
            switch (rival.type) {
                case 1:
                    piece.type = 2;
                    break;
                case 2:
                    piece.type = 3;
                    break;
                case 3:
                    piece.type = 1;
            }
        } else {
            int roll = Math.abs(random.nextInt()) % choices;
            switch (++roll) {
                case 1:
                    piece.type = 1;
                    break;
                case 2:
                    piece.type = 2;
                    break;
                case 3:
                    piece.type = 3;
            }
        }

    }

    /**
     * Scores each move of every piece that isn't a flag (8) or trap (10) and plays one of the
     * best. Attacking a revealed trap scores -100, a revealed piece it beats 20, and a revealed
     * piece it doesn't beat -20; a hidden piece scores 10, plus 5 if the target has never moved.
     * An empty cell scores 0, and a cell of its own side -30, or -50 when it holds the flag. Only
     * scores of 0 or more that match or beat the best so far are recorded.
     */
    private void planAiMove(Side side) {
        Random random = new Random();
        int bestScore = -1000;
        int candidateCount = 0;
        // each row: piece index, score, target column, target row
        int[][] candidates = new int[side.pieces.size() * 4][4];

        // Each row's piece index starts at -1, so an empty list can be detected when the move is
        // applied.
        for (int k = 0; k < candidates.length; ++k) {
            candidates[k][0] = -1;
        }

        Side opponent;
        if (side.kind == 2) {
            opponent = playerTwo;
        } else {
            opponent = playerOne;
        }

        for (int pieceIndex = 0; pieceIndex < side.pieces.size(); ++pieceIndex) {
            int stepScore = 0;
            Piece piece = (Piece) side.pieces.elementAt(pieceIndex);
            if (piece.type != 8 && piece.type != 10) {
                int[][] neighbors = getNeighbors(piece);

                for (int dir = 0; dir < 4; ++dir) {
                    if (neighbors[dir][2] != -1) {
                        if (neighbors[dir][2] == opponent.kind) {
                            int found = this.findPieceIndex(opponent.pieces, new int[]{neighbors[dir][0], neighbors[dir][1]}, new int[]{-1});
                            if (found != -1) {
                                Piece target = (Piece) opponent.pieces.elementAt(found);
                                if (target.revealed) {
                                    if (target.type == 10) {
                                        stepScore = -100;
                                    } else if (beats(piece, target)) {
                                        stepScore = 20;
                                    } else {
                                        stepScore = -20;
                                    }
                                } else {
                                    stepScore = 10;
                                }

                                if (target.moves == 0) {
                                    stepScore += 5;
                                }
                            }
                        } else if (neighbors[dir][2] == 0) {
                            stepScore = 0;
                        } else if (neighbors[dir][2] == side.kind) {
                            int found = this.findPieceIndex(side.pieces, new int[]{neighbors[dir][0], neighbors[dir][1]}, new int[]{-1});
                            if (found != -1) {
                                Piece own = (Piece) side.pieces.elementAt(found);
                                if (own.type == 8) {
                                    stepScore = -50;
                                } else {
                                    stepScore = -30;
                                }
                            } else {
                                stepScore = -30;
                            }
                        }

                        int score = stepScore;
                        if (score >= bestScore && score >= 0) {
                            bestScore = score;
                            candidates[candidateCount][0] = pieceIndex;
                            candidates[candidateCount][1] = score;
                            candidates[candidateCount][2] = neighbors[dir][0];
                            candidates[candidateCount][3] = neighbors[dir][1];
                            ++candidateCount;
                        }

                        // For direction 0 (one row down), a non-negative score ends the search for
                        // that piece, and its other directions aren't scored. For playerTwo, whose
                        // pieces start in rows 0 and 1, down is the way toward the other side.
                        if (dir == 0 && score >= 0) {
                            break;
                        }
                    }
                }
            }
        }

        // Finds the highest recorded score. If another candidate ties with it, the move is drawn
        // at random from all recorded candidates. For scores 0, 10, 10, the best becomes 10 at the
        // second entry, the third entry ties, and the pick is random over all three.
        int best = candidates[0][1];
        boolean unique = true;
        int bestIndex = 0;
        if (best != -1) {
            for (int k = 1; k < candidateCount; ++k) {
                if (candidates[k][1] == best) {
                    unique = false;
                } else if (candidates[k][1] > best) {
                    best = candidates[k][1];
                    unique = true;
                    bestIndex = k;
                }
            }

            int chosen;
            if (!unique) {
                chosen = Math.abs(random.nextInt()) % candidateCount;
            } else {
                chosen = bestIndex;
            }

            // With nothing recorded, entry 0 keeps -1 as its piece index and no move is made, so
            // switchTurn hands the turn straight back. Otherwise the move goes through
            // handleSelect with the piece pre-selected, as a second FIRE from the player would.
            if (candidates[chosen][0] != -1) {
                Piece mover = (Piece) side.pieces.elementAt(candidates[chosen][0]);
                if (mover.type != 8 && mover.type != 10) {
                    pieceSelected = true;
                    fromX = mover.col;
                    fromY = mover.row;
                    cursorX = candidates[chosen][2];
                    cursorY = candidates[chosen][3];
                    handleSelect(side);
                }
            }
        }

    }

    /**
     * Type 1 beats 3, 2 beats 1 and 3 beats 2; any other pair, including equal types, gives false.
     */
    private boolean beats(Piece attacker, Piece defender) {
        return attacker.type == 1 && defender.type == 3 || attacker.type == 2 && defender.type == 1 || attacker.type == 3 && defender.type == 2;
    }

    /**
     * Returns false only when board input is refused because it is not side 1's turn. On the board
     * the cursor is clamped to the grid. On the button row, cursorX and cursorY move together as
     * the button index and stay at 0 or 1, because paint reads buttonPositions with both. In the
     * dialog, cursorX picks a choice from 0 to 2. In modes 1 and 2, each move also clears the
     * option held in fromX, fromY and pieceSelected, so paint draws the marker at the cursor
     * again.
     */
    private boolean moveCursor(int direction) {
        if (selectionMode == 0) {
            if (turnSide != 1) {
                return false;
            }

            cursorX += DIRECTIONS[direction][0];
            cursorY += DIRECTIONS[direction][1];
            if (cursorX < 0) {
                cursorX = 0;
            }

            if (cursorX > boardCols - 1) {
                cursorX = boardCols - 1;
            }

            if (cursorY < 0) {
                cursorY = 0;
            }

            if (cursorY > boardRows - 1) {
                cursorY = boardRows - 1;
            }
        } else if (selectionMode == 1) {
            fromX = -1;
            fromY = -1;
            pieceSelected = false;
            if (direction == 3) {
                ++cursorX;
                ++cursorY;
            } else if (direction == 2) {
                --cursorX;
                --cursorY;
            }

            if (cursorX > buttonPositions.length - 1) {
                cursorX = buttonPositions.length - 1;
                cursorY = buttonPositions.length - 1;
            }

            if (cursorX < 0) {
                cursorX = 0;
                cursorY = 0;
            }
        } else if (selectionMode == 2) {
            fromX = -1;
            fromY = -1;
            pieceSelected = false;
            if (direction == 3) {
                ++cursorX;
                if (cursorX > 2) {
                    cursorX = 2;
                }
            } else if (direction == 2) {
                --cursorX;
                if (cursorX < 0) {
                    cursorX = 0;
                }
            }
        }

        return true;
    }

    /**
     * Always drops the selection. In the button and dialog modes the cursor restarts at the first
     * option, while on the board it keeps its cell.
     */
    private void setSelectionMode(int mode) {
        fromX = -1;
        fromY = -1;
        pieceSelected = false;
        selectionMode = mode;
        if (mode != 0) {
            cursorX = 0;
            cursorY = 0;
        }

    }

    /**
     * FIRE selects, for placement, a board move on side 1's turn, or a button or dialog choice.
     * The right soft key (-7), GAME_B and KEY_NUM0 pause, KEY_POUND is ignored, and UP, LEFT, RIGHT
     * and DOWN map to DIRECTIONS entries 1, 2, 3 and 0. Other keys do nothing.
     */
    private void handleKey(int key) {
        // During placement, FIRE marks a piece whatever the turn. After placement, board FIRE acts
        // only on playerOne's turn, and button and dialog FIRE pass a null side because those
        // modes don't read it.
        if (key == Canvas.FIRE) {
            if (this.placementStage != -1) {
                this.handlePlacement();
            } else if (this.selectionMode == 0) {
                if (this.turnSide == 1) {
                    this.handleSelect(this.playerOne);
                }
            } else {
                this.handleSelect(null);
            }
        } else if (key != -7 && key != Canvas.GAME_B && key != Canvas.KEY_NUM0) {
            if (key != Canvas.KEY_POUND) {
                int direction;
                switch (key) {
                    case Canvas.UP:
                        direction = 1;
                        break;
                    case Canvas.LEFT:
                        direction = 2;
                        break;
                    case Canvas.RIGHT:
                        direction = 3;
                        break;
                    case Canvas.DOWN:
                        direction = 0;
                        break;
                    default:
                        return;
                }

                this.moveCursor(direction);
            }
        } else {
            this.pauseGame();
        }

    }

    // a type filter of {-1} accepts any piece on the cell
    private int findPieceIndex(Vector pieces, int[] cell, int[] types) {
        // With a type filter, the last matching piece on the cell is returned; without one, the
        // first piece on the cell is. -1 means no piece matched.
        int result = -1;

        nextPiece:
        for (int k = 0; k < pieces.size(); ++k) {
            Piece piece = (Piece) pieces.elementAt(k);
            if (piece.col == cell[0] && piece.row == cell[1]) {
                if (types[0] != -1) {
                    for (int t = 0; t < types.length; ++t) {
                        if (piece.type == types[t]) {
                            result = k;
                            continue nextPiece;
                        }
                    }
                } else {
                    return k;
                }
            }
        }

        return result;
    }

    /**
     * Each stage accepts FIRE only on a playerOne cell whose piece is still unassigned (type 9),
     * so one piece can't take two roles. The flag becomes type 8, the trap 10 and the queen 12.
     * After the last stage, assignPieceTypes gives the rest types 1 to 3 and the Shuffle/Start row
     * takes the cursor.
     */
    private void handlePlacement() {
        int found;
        switch (placementStage) {
            case 1:
                if (board[cursorX][cursorY] == 2) {
                    found = findPieceIndex(playerOne.pieces, new int[]{cursorX, cursorY}, new int[]{9});
                    if (found != -1) {
                        ((Piece) playerOne.pieces.elementAt(found)).type = 8;
                        placementStage = 2;
                    }
                }
                break;
            case 2:
                if (board[cursorX][cursorY] == 2) {
                    found = findPieceIndex(playerOne.pieces, new int[]{cursorX, cursorY}, new int[]{9});
                    if (found != -1) {
                        ((Piece) playerOne.pieces.elementAt(found)).type = 10;
                        if (queenEnabled) {
                            placementStage = 3;
                        } else {
                            assignPieceTypes(playerOne);
                            placementStage = -1;
                            setSelectionMode(1);
                            cursorX = 0;
                            cursorY = 0;
                        }
                    }
                }
                break;
            case 3:
                if (board[cursorX][cursorY] == 2) {
                    found = findPieceIndex(playerOne.pieces, new int[]{cursorX, cursorY}, new int[]{9});
                    if (found != -1) {
                        ((Piece) playerOne.pieces.elementAt(found)).type = 12;
                        assignPieceTypes(playerOne);
                        placementStage = -1;
                        setSelectionMode(1);
                        cursorX = 0;
                        cursorY = 0;
                    }
                }
        }

    }

    // movedKind is the board kind of the side that just had its turn
    private void switchTurn(byte movedKind) {
        int savedX;
        // Each side keeps its own cursor: the current one is saved in lastCursor and the other
        // side's saved one is restored. If the side now to move is AI-driven, its move is planned
        // and played at once. A plain move hands the turn back through handleSelect, an attack
        // through resolveBattle once the battle or the choice dialog is over (the dialog reads its
        // choice from cursorX), so the turn is handed back here only when no move was made.
        if (movedKind == 2) {
            turnSide = 2;
            savedX = lastCursorX;
            int savedY = lastCursorY;
            lastCursorX = cursorX;
            lastCursorY = cursorY;
            cursorX = savedX;
            cursorY = savedY;
            if (playerTwo.aiDriven) {
                planAiMove(playerTwo);
                if (turnSide == 2 && !battleActive && !tieOngoing && !fightPending) {
                    switchTurn(playerTwo.kind);
                }
            }
        } else {
            turnSide = 1;
            savedX = lastCursorX;
            int savedY = lastCursorY;
            lastCursorX = cursorX;
            lastCursorY = cursorY;
            cursorX = savedX;
            cursorY = savedY;
            if (playerOne.aiDriven) {
                planAiMove(playerOne);
                if (turnSide == 1 && !battleActive && !tieOngoing && !fightPending) {
                    switchTurn(playerOne.kind);
                }
            }
        }

        pieceSelected = false;
        fromX = -1;
        fromY = -1;
        turnTimerStart = System.currentTimeMillis();
        // Each turn gets a fresh 15 seconds from this moment, including a turn handed over by a
        // timeout.
        turnTimeLeft = 15L;
    }

    /**
     * On the board, the first FIRE selects one of the side's own pieces of type 12, 1, 2 or 3, so
     * flags and traps never move. The second FIRE moves the piece onto an adjacent empty cell or
     * starts a fight on an adjacent enemy cell; any other target just drops the selection.
     */
    private void handleSelect(Side side) {
        int index;
        int cell;
        if (selectionMode == 0) {
            if (!opponentPlaced) {
                return;
            }

            if (pieceSelected) {
                Side opponent;
                if (side.kind == 2) {
                    opponent = playerTwo;
                } else {
                    opponent = playerOne;
                }

                if (hasAdjacentCell(new int[]{fromX, fromY}, new int[]{cursorX, cursorY}, (byte) 0)) {
                    index = findPieceIndex(side.pieces, new int[]{fromX, fromY}, new int[]{-1});
                    if (index != -1) {
                        // The owner bit moves with the piece: a source cell of 2 becomes 2 & ~2 =
                        // 0, and an empty target becomes 0 | 2 = 2.
                        cell = board[fromX][fromY];
                        cell &= ~side.kind;
                        board[fromX][fromY] = (byte) cell;
                        cell = board[cursorX][cursorY];
                        cell |= side.kind;
                        board[cursorX][cursorY] = (byte) cell;
                        Piece moved = (Piece) side.pieces.elementAt(index);
                        moved.col = cursorX;
                        moved.row = cursorY;
                        ++moved.moves;
                    }

                    switchTurn(side.kind);
                } else if (hasAdjacentCell(new int[]{fromX, fromY}, new int[]{cursorX, cursorY}, opponent.kind)) {
                    index = findPieceIndex(side.pieces, new int[]{fromX, fromY}, new int[]{-1});
                    int targetIndex = findPieceIndex(opponent.pieces, new int[]{cursorX, cursorY}, new int[]{-1});
                    if (index != -1 && targetIndex != -1) {
                        runFight(side, opponent, index, targetIndex, new int[]{fromX, fromY}, new int[]{cursorX, cursorY});
                    }
                }

                // The selection is dropped whether a move, a fight or nothing happened.
                pieceSelected = false;
                fromX = -1;
                fromY = -1;
            } else if (board[cursorX][cursorY] == side.kind) {
                index = findPieceIndex(side.pieces, new int[]{cursorX, cursorY}, new int[]{12, 1, 2, 3});
                if (index != -1) {
                    fromX = cursorX;
                    fromY = cursorY;
                    moveTargets = getAdjacentCells(new int[]{fromX, fromY});
                    pieceSelected = true;
                }
            }
        } else if (selectionMode == 1) {
            // On the button row, the button index goes to handleMenuOption and is kept in fromX
            // and fromY so paint marks the pressed button.
            fromX = cursorX;
            fromY = cursorY;
            pieceSelected = true;
            handleMenuOption(fromX);
        } else if (selectionMode == 2 && fightPending) {
            fromX = cursorX;
            fromY = cursorY;
            pieceSelected = true;
            Piece pieceA = (Piece) fightSideA.pieces.elementAt(fightIndexA);
            Piece pieceB = (Piece) fightSideB.pieces.elementAt(fightIndexB);
            if (fightSideA.aiDriven && pieceA.queenActive) {
                this.assignFightChoice(fightSideA, fightIndexA, fightSideB, fightIndexB);
            } else if (!fightSideA.aiDriven && pieceA.queenActive) {
                this.setPieceType(fightSideA, fightIndexA, cursorX);
            }

            if (fightSideB.aiDriven && pieceB.queenActive) {
                this.assignFightChoice(fightSideB, fightIndexB, fightSideA, fightIndexA);
            } else if (!fightSideB.aiDriven && pieceB.queenActive) {
                this.setPieceType(fightSideB, fightIndexB, cursorX);
            }

            this.runFight(fightSideA, fightSideB, fightIndexA, fightIndexB, fightFromCell, fightToCell);
        } else if (selectionMode == 2 && tieOngoing && cursorX >= 0 && cursorX <= 2) {
            fromX = cursorX;
            fromY = cursorY;
            pieceSelected = true;
            if (fightSideA.aiDriven) {
                this.setPieceType(fightSideB, fightIndexB, cursorX);
                this.assignFightChoice(fightSideA, fightIndexA, fightSideB, fightIndexB);
            } else {
                this.setPieceType(fightSideA, fightIndexA, cursorX);
                this.assignFightChoice(fightSideB, fightIndexB, fightSideA, fightIndexA);
            }

            this.runFight(fightSideA, fightSideB, fightIndexA, fightIndexB, fightFromCell, fightToCell);
        }

    }

    /**
     * Maps choice 0, 1 or 2 to type 1, 2 or 3 and also closes the dialog, so it must run before
     * runFight, which may open a new one.
     */
    private void setPieceType(Side side, int index, int choice) {
        Piece piece = (Piece) side.pieces.elementAt(index);
        switch (choice) {
            case 0:
                piece.type = 1;
                break;
            case 1:
                piece.type = 2;
                break;
            case 2:
                piece.type = 3;
        }

        tieOngoing = false;
        setSelectionMode(0);
    }

    /**
     * Fights attacker against defender. It returns false while waiting on a dialog or after a flag
     * is taken, and true once a battle has been started or fought through. A queen (type 12) first
     * needs a type: for an AI side the type is chosen at once and runFight calls itself again. For
     * the human side, the fight is saved and the dialog opens in mode 2 with a five-second timer,
     * and handleSelect finishes it.
     */
    private boolean runFight(Side attacker, Side defender, int attackerIndex, int defenderIndex, int[] fromCell, int[] toCell) {
        Piece attacking = (Piece) attacker.pieces.elementAt(attackerIndex);
        Piece defending = (Piece) defender.pieces.elementAt(defenderIndex);
        int diff = attacking.type - defending.type;
        tieOngoing = false;
        fightPending = false;
        if (attacking.type == 12) {
            if (!attacker.aiDriven) {
                fightPending = true;
                fightSideA = attacker;
                fightSideB = defender;
                fightIndexA = attackerIndex;
                fightIndexB = defenderIndex;
                fightFromCell[0] = fromCell[0];
                fightFromCell[1] = fromCell[1];
                fightToCell[0] = toCell[0];
                fightToCell[1] = toCell[1];
                this.setSelectionMode(2);
                attacking.queenActive = true;
                fightTimerStart = System.currentTimeMillis();
                fightTimeLeft = 5L;
                return false;
            }

            fightPending = true;
            this.assignFightChoice(attacker, attackerIndex, defender, defenderIndex);
            fightPending = false;
            attacking.queenActive = true;
            this.runFight(attacker, defender, attackerIndex, defenderIndex, fromCell, toCell);
            return true;
        } else if (defending.type == 12) {
            if (defender.aiDriven) {
                fightPending = true;
                this.assignFightChoice(defender, defenderIndex, attacker, attackerIndex);
                fightPending = false;
                defending.queenActive = true;
                this.runFight(attacker, defender, attackerIndex, defenderIndex, fromCell, toCell);
                return true;
            } else {
                fightPending = true;
                fightSideA = attacker;
                fightSideB = defender;
                fightIndexA = attackerIndex;
                fightIndexB = defenderIndex;
                fightFromCell[0] = fromCell[0];
                fightFromCell[1] = fromCell[1];
                fightToCell[0] = toCell[0];
                fightToCell[1] = toCell[1];
                this.setSelectionMode(2);
                defending.queenActive = true;
                fightTimerStart = System.currentTimeMillis();
                fightTimeLeft = 5L;
                return false;
            }
        } else {
            // Without a queen, 1 beats 3, 2 beats 1 and 3 beats 2; a trap (10) beats any attacker,
            // and a flag (8) falls to any attacker. Any other pair of different types kills the
            // attacker: 1 against 2 gives diff -1, and the attacker dies. Equal types leave both
            // pieces alive.
            if (attacking.type == 1 && defending.type == 3) {
                defending.alive = false;
            } else if (attacking.type == 2 && defending.type == 1) {
                defending.alive = false;
            } else if (attacking.type == 3 && defending.type == 2) {
                defending.alive = false;
            } else if (defending.type == 10) {
                attacking.alive = false;
            } else if (defending.type == 8) {
                defending.alive = false;
                defender.holdsFlag = false;
                return false;
            } else if (diff != 0) {
                attacking.alive = false;
            }

            fightFromCell[0] = fromCell[0];
            fightFromCell[1] = fromCell[1];
            fightToCell[0] = toCell[0];
            fightToCell[1] = toCell[1];
            // The attacker won, so the battle animation starts; tick calls resolveBattle when it
            // ends.
            if (attacking.alive && !defending.alive) {
                battleActive = true;
                battleStep = 0;
                battleEndNotified = false;
                battleStepStart = System.currentTimeMillis();
                if (attacker.index == 2) {
                    leftBattleType = attacking.type;
                    rightBattleType = defending.type;
                } else {
                    rightBattleType = attacking.type;
                    leftBattleType = defending.type;
                }

                battleWinner = attacker.index;
                fightSideA = attacker;
                fightIndexA = attackerIndex;
                fightSideB = defender;
                fightIndexB = defenderIndex;
            } else if (attacking.alive || !defending.alive) {
                // nobody lost: both sides have to choose again
                fightSideA = attacker;
                fightSideB = defender;
                fightIndexA = attackerIndex;
                fightIndexB = defenderIndex;
                fightFromCell[0] = fromCell[0];
                fightFromCell[1] = fromCell[1];
                fightToCell[0] = toCell[0];
                fightToCell[1] = toCell[1];
                // Both types go hidden again for the retry, and the dialog opens with five seconds
                // to choose.
                attacking.revealed = false;
                defending.revealed = false;
                tieOngoing = true;
                this.setSelectionMode(2);
                fightTimerStart = System.currentTimeMillis();
                fightTimeLeft = 5L;
                return false;
            } else {
                battleActive = true;
                battleStep = 0;
                battleEndNotified = false;
                battleStepStart = System.currentTimeMillis();
                if (attacker.index == 2) {
                    leftBattleType = attacking.type;
                    rightBattleType = defending.type;
                } else {
                    rightBattleType = attacking.type;
                    leftBattleType = defending.type;
                }

                battleWinner = defender.index;
                fightSideA = attacker;
                fightIndexA = attackerIndex;
                fightSideB = defender;
                fightIndexB = defenderIndex;
            }

            // A queen fights with the type chosen for this battle and then goes back to type 12,
            // so its next fight asks again; leftBattleType and rightBattleType already hold the
            // chosen type for the animation.
            if (attacking.queenActive) {
                attacking.type = 12;
                attacking.queenActive = false;
            }

            if (defending.queenActive) {
                defending.type = 12;
                defending.queenActive = false;
            }

            return true;
        }
    }

    /**
     * Applies a battle result once the animation has finished. battleWinner names the winning
     * side. If the attacker won, both cells lose their old owner bits, the attacker's kind is set
     * on the defender's cell, the defender's piece is removed and the attacker moves in. Otherwise
     * only the attacker's piece and its bit are removed. Either way the turn passes.
     */
    private void resolveBattle(Side attacker, Side defender, int attackerIndex, int defenderIndex) {
        Piece attacking = (Piece) attacker.pieces.elementAt(attackerIndex);
        Piece defending = (Piece) defender.pieces.elementAt(defenderIndex);
        // Both pieces are shown from now on, so paint draws their types and planAiMove scores them
        // as known.
        attacking.revealed = true;
        defending.revealed = true;
        int[] attackerCell = new int[]{attacking.col, attacking.row};
        int[] defenderCell = new int[]{defending.col, defending.row};
        int cell;
        if (battleWinner == attacker.index) {
            // When the attacker wins, a source cell of 2 and a target cell of 4 end as 0 and 2.
            cell = board[defenderCell[0]][defenderCell[1]];
            cell &= ~defender.kind;
            board[defenderCell[0]][defenderCell[1]] = (byte) cell;
            cell = board[attackerCell[0]][attackerCell[1]];
            cell &= ~attacker.kind;
            board[attackerCell[0]][attackerCell[1]] = (byte) cell;
            cell = board[defenderCell[0]][defenderCell[1]];
            cell |= attacker.kind;
            board[defenderCell[0]][defenderCell[1]] = (byte) cell;
            // Removing from the vector shifts every later piece down by one, so a stored index
            // into defender.pieces past defenderIndex no longer matches after this line.
            defender.pieces.removeElementAt(defenderIndex);
            attacking.col = defenderCell[0];
            attacking.row = defenderCell[1];
            ++attacking.moves;
        } else {
            cell = board[attackerCell[0]][attackerCell[1]];
            cell &= ~attacker.kind;
            board[attackerCell[0]][attackerCell[1]] = (byte) cell;
            // A losing attacker leaves the defender's cell and piece untouched.
            attacker.pieces.removeElementAt(attackerIndex);
        }

        switchTurn(attacker.kind);
    }

    /**
     * Option 0 (Shuffle) re-rolls playerOne's types 1 to 3 and leaves the flag, trap and queen
     * where the player put them. Option 1 (Start) sets up playerTwo at random and calls switchTurn
     * with playerTwo's kind, which hands the first turn to playerOne; a second Start does nothing.
     */
    private void handleMenuOption(int option) {
        switch (option) {
            case 0:
                assignPieceTypes(playerOne);
                break;
            case 1:
                if (!opponentPlaced) {
                    shufflePieces(playerTwo);
                    opponentPlaced = true;
                    setSelectionMode(0);
                    switchTurn(playerTwo.kind);
                }
        }

    }

    /**
     * Makes no bounds check, so cells may lie off the grid; paint filters them with inBounds,
     * while hasAdjacentCell only compares them.
     */
    private int[][] getAdjacentCells(int[] cell) {
        int[][] adjacent = new int[4][2];

        for (int dir = 0; dir < 4; ++dir) {
            adjacent[dir][0] = cell[0] + DIRECTIONS[dir][0];
            adjacent[dir][1] = cell[1] + DIRECTIONS[dir][1];
        }

        return adjacent;
    }

    /**
     * Resets every type to 9, then places the flag, the trap and, with the queen option, the queen
     * at distinct random indices, and lets assignPieceTypes fill in the rest. Each draw is taken
     * below a count that drops by one for each placed piece: with the queen option, the flag comes
     * from 0 to 11, the trap from 0 to 10 and the queen from 0 to 9.
     */
    private void shufflePieces(Side side) {
        boolean trapPlaced = false;
        Random random = new Random();
        int remaining;
        if (queenEnabled) {
            remaining = 12;
        } else {
            remaining = 14;
        }

        for (int k = 0; k < side.pieces.size(); ++k) {
            ((Piece) side.pieces.elementAt(k)).type = 9;
        }

        // A roll of 7 becomes index 6 (column 3), and a roll of 6 stays 6.
        int roll = Math.abs(random.nextInt()) % remaining;
        // the flag always goes to an even index, the first row of its column
        int flagIndex = roll % 2 > 0 ? roll - 1 : roll;
        --remaining;
        ((Piece) side.pieces.elementAt(flagIndex)).type = 8;

        int trapIndex;
        // The trap is drawn again until it misses the flag's index.
        do {
            trapIndex = Math.abs(random.nextInt()) % remaining;
            if (trapIndex != flagIndex) {
                --remaining;
                trapPlaced = true;
            }
        } while (!trapPlaced);

        boolean queenPlaced = false;
        ((Piece) side.pieces.elementAt(trapIndex)).type = 10;

        if (queenEnabled) {
            int queenIndex;
            do {
                queenIndex = Math.abs(random.nextInt()) % remaining;
                if (queenIndex != flagIndex && queenIndex != trapIndex) {
                    --remaining;
                    queenPlaced = true;
                }
            } while (!queenPlaced);

            ((Piece) side.pieces.elementAt(queenIndex)).type = 12;
        }

        this.assignPieceTypes(side);
    }

    /**
     * Gives each piece that isn't a flag, trap or queen a random type from 1 to 3, drawing again
     * when that type already has perType pieces. The counts fit exactly: with the queen, 12 - 3 =
     * 9 pieces take 3 of each type; without it, 14 - 2 = 12 pieces take 4 of each.
     */
    private void assignPieceTypes(Side side) {
        int perType;
        if (queenEnabled) {
            perType = 3;
        } else {
            perType = 4;
        }

        int rocks = 0;
        int papers = 0;
        int scissors = 0;
        Random random = new Random();
        int chosen = 9;

        for (int k = 0; k < side.pieces.size(); ++k) {
            boolean searching = true;
            Piece piece = (Piece) side.pieces.elementAt(k);
            if (piece.type != 8 && piece.type != 10 && piece.type != 12) {
                do {
                    int roll = Math.abs(random.nextInt()) % 3;
                    ++roll;
                    if (rocks == 0 && papers == 0 && scissors == 0) {
                        searching = false;
                    }

                    switch (roll) {
                        case 1:
                            if (rocks != perType) {
                                chosen = 1;
                                ++rocks;
                                searching = false;
                            }
                            break;
                        case 2:
                            if (papers != perType) {
                                chosen = 2;
                                ++papers;
                                searching = false;
                            }
                            break;
                        case 3:
                            if (scissors != perType) {
                                chosen = 3;
                                ++scissors;
                                searching = false;
                            }
                    }
                } while (searching);

                piece.type = chosen;
            }
        }

    }

    /**
     * True when the cell lies on the current grid; paint checks this before reading the board for
     * the move arrows.
     */
    private boolean inBounds(int[] cell) {
        if (cell[0] < 0) {
            return false;
        } else if (cell[0] > boardCols - 1) {
            return false;
        } else if (cell[1] < 0) {
            return false;
        } else if (cell[1] > boardRows - 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True only when to is one of from's four neighbours and that board cell equals value exactly,
     * so value 0 asks for an empty cell and an enemy kind asks for an enemy cell. From (3,4) to
     * (3,3), with the cell empty and value 0, gives true; from (3,4) to (3,2) gives false without
     * reading the board.
     */
    private boolean hasAdjacentCell(int[] from, int[] to, byte value) {
        boolean result = false;
        int[][] adjacent = this.getAdjacentCells(from);
        if ((to[0] != adjacent[0][0] || to[1] != adjacent[0][1])
                && (to[0] != adjacent[1][0] || to[1] != adjacent[1][1])
                && (to[0] != adjacent[2][0] || to[1] != adjacent[2][1])
                && (to[0] != adjacent[3][0] || to[1] != adjacent[3][1])) {
            return false;
        } else {
            if (board[to[0]][to[1]] == value) {
                result = true;
            }

            return result;
        }
    }

    /**
     * The continue command is checked exactly when the game screen is paused (state 3), and the
     * continue item's mode follows it.
     */
    public void syncContinueItem() {
        continueCommand.checked = MainApp.instance.gameScreen.state == 3;
        MainApp.instance.menuScreen.continueItem.mode = continueCommand.checked ? 0 : 1;
    }

    /**
     * Only the command with id 0 is kept, as the continue command that syncContinueItem updates.
     */
    public void setContinueCommand(MenuItem command) {
        if (command.id == 0) {
            continueCommand = command;
        }

    }

    /**
     * Maps a piece type to pieceImages: types 1, 2 and 3 to their shown or hidden image by
     * revealed, the flag (8) and trap (10) to the side-1 or side-2 image by sideIndex, and the
     * queen (12) to the crown.
     */
    public void drawPiece(Graphics graphics, int x, int y, int type, boolean revealed, int sideIndex) {
        int imageIndex = -1;
        switch (type) {
            case 1:
                if (revealed) {
                    imageIndex = 0;
                } else {
                    imageIndex = 1;
                }
                break;
            case 2:
                if (revealed) {
                    imageIndex = 2;
                } else {
                    imageIndex = 3;
                }
                break;
            case 3:
                if (revealed) {
                    imageIndex = 4;
                } else {
                    imageIndex = 5;
                }
                break;
            case 8:
                if (sideIndex == 1) {
                    imageIndex = 8;
                } else if (sideIndex == 2) {
                    imageIndex = 9;
                }
                break;
            case 10:
                if (sideIndex == 1) {
                    imageIndex = 6;
                } else if (sideIndex == 2) {
                    imageIndex = 7;
                }
                break;
            case 12:
                imageIndex = 10;
        }

        if (imageIndex != -1 || imageIndex < pieceImages.length) {
            graphics.drawImage(pieceImages[imageIndex], x, y, 20);
        }

    }

    /**
     * Draws by state: state 2 the game, 10 the splash and 5 the result; other states draw nothing.
     */
    public void paint(Graphics graphics) {
        if (state == 2) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, width, height);
            // The border is laid in 16-pixel tiles over the screen size rounded down to whole
            // tiles, so 250 by 330 gives 240 by 320. Corners and edges get their border images,
            // and the inside is left to the background colour.
            int tile = 16;
            int areaWidth = width / tile * tile;
            int areaHeight = height / tile * tile;

            for (int bx = 0; bx < areaWidth; bx += tile) {
                for (int by = 0; by < areaHeight; by += tile) {
                    if (bx == 0) {
                        if (by == 0) {
                            graphics.drawImage(borderImages[0], bx, by, 20);
                        } else if (by == areaHeight - tile) {
                            graphics.drawImage(borderImages[5], bx, by, 20);
                        } else {
                            graphics.drawImage(borderImages[3], bx, by, 20);
                        }
                    } else if (bx == areaWidth - tile) {
                        if (by == 0) {
                            graphics.drawImage(borderImages[2], bx, by, 20);
                        } else if (by == areaHeight - tile) {
                            graphics.drawImage(borderImages[7], bx, by, 20);
                        } else {
                            graphics.drawImage(borderImages[4], bx, by, 20);
                        }
                    } else if (by == 0) {
                        graphics.drawImage(borderImages[1], bx, by, 20);
                    } else if (by == areaHeight - tile) {
                        graphics.drawImage(borderImages[6], bx, by, 20);
                    }
                }
            }

            graphics.setFont(font);
            graphics.setClip(0, 0, clipWidth, clipHeight);
            graphics.drawImage(boardImage, boardX, boardY, 20);
            graphics.setColor(0, 0, 0);
            graphics.drawRect(boardX, boardY, boardCols * 24, boardRows * 24);
            // The tie or queen dialog is drawn one cell below the top of the board.
            int secondRowY = boardY + 24;
            // During play, the row below the board shows the pawn of the side to move and the turn
            // countdown inside a circle; during a fight dialog it shows the fight countdown alone.
            // Anchor 17 is TOP|HCENTER, which centres the number on the circle.
            if (opponentPlaced && !battleActive) {
                if (!fightPending && !tieOngoing) {
                    graphics.setColor(0, 0, 0);
                    int rowY = buttonPositions[0][1];
                    int pawnX = buttonPositions[0][0] + (buttonWidth + buttonGap);
                    if (turnSide == 1) {
                        if (playerOne.index == 1) {
                            graphics.drawImage(bluePawnImages[0], pawnX, rowY, 20);
                        } else {
                            graphics.drawImage(redPawnImages[0], pawnX, rowY, 20);
                        }
                    } else if (playerTwo.index == 1) {
                        graphics.drawImage(bluePawnImages[0], pawnX, rowY, 20);
                    } else {
                        graphics.drawImage(redPawnImages[0], pawnX, rowY, 20);
                    }

                    int circleX = pawnX + (24 + buttonGap);
                    graphics.drawImage(iconImages[7], circleX, rowY, 20);
                    int textX = circleX + iconImages[7].getWidth() / 2;
                    graphics.drawString(Long.toString(turnTimeLeft), textX, rowY + 6, 17);
                } else {
                    graphics.setColor(0, 0, 0);
                    int textX = width / 2;
                    int textY = buttonPositions[0][1];
                    graphics.drawString(Long.toString(fightTimeLeft), textX, textY, 20);
                }
            } else if (!opponentPlaced && !battleActive) {
                for (int k = 0; k < buttonPositions.length; ++k) {
                    int buttonX = buttonPositions[k][0];
                    int buttonY = buttonPositions[k][1];
                    graphics.drawImage(buttonImages[k], buttonX, buttonY, 20);
                }
            }

            if (tieOngoing || battleActive) {
                graphics.setColor(255, 0, 0);
                // The attacker's source cell is filled bright red and the target dark red, offset
                // by 1 pixel like the pieces.
                graphics.fillRect(fightFromCell[0] * 24 + boardX + 1, fightFromCell[1] * 24 + boardY + 1, 24, 24);
                graphics.setColor(100, 0, 0);
                graphics.fillRect(fightToCell[0] * 24 + boardX + 1, fightToCell[1] * 24 + boardY + 1, 24, 24);
            }

            // Own pieces show their type at all times once it is set: a revealed type is drawn
            // under the pawn overlay and a hidden one over it, and traps get no overlay.
            for (int k = 0; k < playerOne.pieces.size(); ++k) {
                Piece piece = (Piece) playerOne.pieces.elementAt(k);
                int pieceX = piece.col * 24 + boardX + 1;
                int pieceY = piece.row * 24 + boardY + 1;
                if (piece.revealed && piece.type != 9) {
                    this.drawPiece(graphics, pieceX, pieceY, piece.type, piece.revealed, playerOne.index);
                }

                if (playerOne.index == 1 && piece.type != 10) {
                    graphics.drawImage(bluePawnImages[1], pieceX, pieceY, 20);
                } else if (playerOne.index == 2 && piece.type != 10) {
                    graphics.drawImage(redPawnImages[1], pieceX, pieceY, 20);
                }

                if (!piece.revealed && piece.type != 9) {
                    this.drawPiece(graphics, pieceX, pieceY, piece.type, piece.revealed, playerOne.index);
                }
            }

            // Every 2 seconds a playerTwo piece index from 0 to size - 2 is picked to fidget, and
            // every 500 ms it gets a new frame. The draw gives 0 to 3 and 1 is turned into 0, so
            // frames 0, 2 and 3 are used and the overlay image at index 1 is not.
            Random random = new Random();
            if (System.currentTimeMillis() - idlePieceStart >= 2000L) {
                idlePieceIndex = Math.abs(random.nextInt()) % (playerTwo.pieces.size() - 1);
                idlePieceStart = System.currentTimeMillis();
            }

            for (int k = 0; k < playerTwo.pieces.size(); ++k) {
                Piece piece = (Piece) playerTwo.pieces.elementAt(k);
                int pieceX = piece.col * 24 + boardX + 1;
                int pieceY = piece.row * 24 + boardY + 1;
                if (System.currentTimeMillis() - animationStart >= 500L && k == idlePieceIndex) {
                    animFrame = Math.abs(random.nextInt()) % (redPawnImages.length - 1);
                    if (animFrame == 1) {
                        animFrame = 0;
                    }

                    animationStart = System.currentTimeMillis();
                }

                int frame;
                if (k == idlePieceIndex) {
                    frame = animFrame;
                } else {
                    frame = 0;
                }

                if (playerTwo.index == 2) {
                    graphics.drawImage(redPawnImages[frame], pieceX, pieceY, 20);
                } else {
                    graphics.drawImage(bluePawnImages[frame], pieceX, pieceY, 20);
                }

                // Opponent types appear only after a battle has revealed them.
                if (piece.revealed && piece.type != 9) {
                    this.drawPiece(graphics, pieceX, pieceY, piece.type, piece.revealed, playerTwo.index);
                }
            }

            // The panel is centred, with the red fighter 3 pixels in from the left and the blue
            // one 3 pixels in from the right; battleWinner 2 gives the left fighter the win pose
            // and 1 gives it to the right one.
            if (battleActive) {
                int panelX = (width - battleImages[0].getWidth()) / 2;
                int panelY = (height - battleImages[0].getHeight()) / 2;
                graphics.drawImage(battleImages[0], panelX, panelY, 20);
                int fighterY = panelY + 13;
                int redX = panelX + 3;
                // The red fighter on the left uses leftBattleType. Step 0 shows the ready pose,
                // step 1 the chosen hand, step 2 a win or lose pose from battleWinner.
                switch (battleStep) {
                    case 0:
                        graphics.drawImage(battleImages[7], redX, fighterY, 20);
                        break;
                    case 1:
                        graphics.drawImage(battleImages[7], redX, fighterY, 20);
                        switch (leftBattleType) {
                            case 1:
                                graphics.drawImage(battleImages[8], redX, fighterY, 20);
                                break;
                            case 2:
                                graphics.drawImage(battleImages[9], redX, fighterY, 20);
                                break;
                            case 3:
                                graphics.drawImage(battleImages[10], redX, fighterY, 20);
                        }
                        break;
                    case 2:
                        if (battleWinner == 2) {
                            graphics.drawImage(battleImages[12], redX, fighterY, 20);
                        } else {
                            graphics.drawImage(battleImages[11], redX, fighterY, 20);
                        }
                }

                int blueX = panelX + battleImages[0].getWidth() - 3 - battleImages[1].getWidth();
                switch (battleStep) {
                    case 0:
                        graphics.drawImage(battleImages[1], blueX, fighterY, 20);
                        break;
                    case 1:
                        graphics.drawImage(battleImages[1], blueX, fighterY, 20);
                        switch (rightBattleType) {
                            case 1:
                                graphics.drawImage(battleImages[2], blueX, fighterY, 20);
                                break;
                            case 2:
                                graphics.drawImage(battleImages[3], blueX, fighterY, 20);
                                break;
                            case 3:
                                graphics.drawImage(battleImages[4], blueX, fighterY, 20);
                        }
                        break;
                    case 2:
                        if (battleWinner == 1) {
                            graphics.drawImage(battleImages[6], blueX, fighterY, 20);
                        } else {
                            graphics.drawImage(battleImages[5], blueX, fighterY, 20);
                        }
                }
            } else if (selectionMode == 0) {
                int markX;
                int markY;
                if (pieceSelected) {
                    if (this.inBounds(moveTargets[0]) && board[moveTargets[0][0]][moveTargets[0][1]] != 2) {
                        markX = moveTargets[0][0] * 24 + boardX;
                        markY = moveTargets[0][1] * 24 + boardY;
                        graphics.drawImage(cursorImages[0], markX, markY, 20);
                    }

                    if (this.inBounds(moveTargets[1]) && board[moveTargets[1][0]][moveTargets[1][1]] != 2) {
                        markX = moveTargets[1][0] * 24 + boardX;
                        markY = moveTargets[1][1] * 24 + boardY;
                        graphics.drawImage(cursorImages[1], markX, markY, 20);
                    }

                    if (this.inBounds(moveTargets[2]) && board[moveTargets[2][0]][moveTargets[2][1]] != 2) {
                        markX = moveTargets[2][0] * 24 + boardX;
                        markY = moveTargets[2][1] * 24 + boardY;
                        graphics.drawImage(cursorImages[2], markX, markY, 20);
                    }

                    if (this.inBounds(moveTargets[3]) && board[moveTargets[3][0]][moveTargets[3][1]] != 2) {
                        markX = moveTargets[3][0] * 24 + boardX;
                        markY = moveTargets[3][1] * 24 + boardY;
                        graphics.drawImage(cursorImages[3], markX, markY, 20);
                    }
                }

                graphics.setColor(0, 0, 0);
                markX = cursorX * 24 + boardX;
                markY = cursorY * 24 + boardY;
                // The cursor blinks on a 600 ms cycle: Cursor2 for the first 300 ms and Cursor1
                // for the next 300, after which the clock restarts.
                if (System.currentTimeMillis() - cursorBlinkStart >= 300L) {
                    if (System.currentTimeMillis() - cursorBlinkStart >= 600L) {
                        cursorBlinkStart = System.currentTimeMillis();
                    }

                    graphics.drawImage(cursorImages[4], markX, markY, 20);
                } else {
                    graphics.drawImage(cursorImages[5], markX, markY, 20);
                }
            } else if (selectionMode == 1) {
                int markX;
                int markY;
                if (pieceSelected) {
                    markX = buttonPositions[fromX][0];
                    markY = buttonPositions[fromY][1] - cursorImages[6].getHeight() / 2;
                } else {
                    markX = buttonPositions[cursorX][0];
                    markY = buttonPositions[cursorY][1] - cursorImages[6].getHeight() / 2;
                }

                graphics.drawImage(cursorImages[6], markX, markY, 20);
            } else if (selectionMode == 2) {
                int dialogX = (width - iconImages[0].getWidth()) / 2;
                int dialogY = secondRowY;
                if (tieOngoing) {
                    graphics.drawImage(iconImages[0], dialogX, dialogY, 20);
                } else {
                    graphics.drawImage(iconImages[6], dialogX, dialogY, 20);
                }

                int handY = dialogY - 12;
                int handX = dialogX + 6;
                if (cursorX == 1) {
                    handX = dialogX + 26;
                } else if (cursorX == 2) {
                    handX = dialogX + 50;
                }

                graphics.drawImage(cursorImages[6], handX, handY, 20);
            }

            // The prompt for the current placement stage, centred horizontally and 10 pixels below
            // the top of the board.
            if (placementStage != -1) {
                int promptY = boardY + 10;
                int promptX;
                switch (placementStage) {
                    case 1:
                        promptX = (width - iconImages[1].getWidth()) / 2;
                        graphics.drawImage(iconImages[1], promptX, promptY, 20);
                        break;
                    case 2:
                        promptX = (width - iconImages[2].getWidth()) / 2;
                        graphics.drawImage(iconImages[2], promptX, promptY, 20);
                        break;
                    case 3:
                        promptX = (width - iconImages[3].getWidth()) / 2;
                        graphics.drawImage(iconImages[3], promptX, promptY, 20);
                }
            }
        } else if (state == 10) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, width, height);
            // The splash image is loaded from splash.res each time this state is painted; anchor
            // 40 (BOTTOM|RIGHT) puts the version text in the bottom-right corner.
            Image splash = (Image) loadResources(this, "splash.res", "Splash.png").get("Splash.png");
            graphics.drawImage(splash, (width - splash.getWidth()) / 2, (height - splash.getHeight()) / 2, 20);
            graphics.setFont(font);
            graphics.setColor(0, 0, 0);
            graphics.drawString("R_2.1.0", width, height, 40);
        } else if (state == 5) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, width, height);
            graphics.setFont(font);
            graphics.setColor(0, 0, 0);
            // The winner image is chosen by which side still holds its flag and by that side's
            // index, and the text tells playerOne whether it won.
            if (playerOne.holdsFlag) {
                if (playerOne.index == 1) {
                    graphics.drawImage(iconImages[4], (width - iconImages[4].getWidth()) / 2, (height - iconImages[4].getHeight()) / 2, 20);
                } else {
                    graphics.drawImage(iconImages[5], (width - iconImages[5].getWidth()) / 2, (height - iconImages[5].getHeight()) / 2, 20);
                }
            } else if (playerTwo.index == 1) {
                graphics.drawImage(iconImages[4], (width - iconImages[4].getWidth()) / 2, (height - iconImages[4].getHeight()) / 2, 20);
            } else {
                graphics.drawImage(iconImages[5], (width - iconImages[5].getWidth()) / 2, (height - iconImages[5].getHeight()) / 2, 20);
            }

            String resultText;
            if (playerOne.holdsFlag) {
                resultText = "You Win";
            } else {
                resultText = "You Lose";
            }

            graphics.drawString(resultText, width / 2, height / 2 + iconImages[5].getWidth() / 2 + 3, 17);
        }

    }

    public void onIdle(int value) {
    }

    /**
     * A key of 0 is ignored, and a new key replaces one that tick hasn't handled yet, so only the
     * latest key waits.
     */
    public void setPendingKey(int key) {
        if (key != 0) {
            pendingKey = key;
        }

    }

    // tone sequences: version marker, tempo marker, then note/duration pairs
    public void buildTunes() {
        // Tempo byte 30 means 120 beats per minute, because the tone format multiplies the tempo
        // byte by 4. With 64 units to a whole note, a quarter is 16, an eighth 8, a dotted eighth
        // 12 and a sixteenth 4.
        int tempo = 30;
        int noteUnit = 64;
        byte quarter = (byte) (noteUnit / 4);
        byte eighth = (byte) (noteUnit / 8);
        byte dottedEighth = (byte) (eighth + eighth / 2);
        byte sixteenth = (byte) (noteUnit / 16);
        // Low notes are an octave, 12 semitones, under the named ones, e.g. lowG = 67 - 12 = 55.
        int lowerBy = 12;
        int middleC = ToneControl.C4;
        byte noteD = (byte) (middleC + 2);
        byte noteE = (byte) (middleC + 4);
        byte noteF = (byte) (middleC + 5);
        byte noteG = (byte) (middleC + 7);
        byte gSharp = (byte) (noteG + 1);
        byte noteA = (byte) (middleC + 9);
        byte noteB = (byte) (middleC + 11);
        int rest = ToneControl.SILENCE;
        byte lowD = (byte) (noteD - lowerBy);
        byte lowE = (byte) (noteE - lowerBy);
        byte lowF = (byte) (noteF - lowerBy);
        byte lowG = (byte) (noteG - lowerBy);
        byte lowGSharp = (byte) (gSharp - lowerBy);
        byte lowA = (byte) (noteA - lowerBy);
        byte lowB = (byte) (noteB - lowerBy);
        gameWinTune = new byte[]{ToneControl.VERSION, 1, ToneControl.TEMPO, (byte) tempo, lowG, eighth, lowB, sixteenth, lowB, sixteenth, lowG, sixteenth, lowA, sixteenth,
                (byte) rest, eighth, lowG, sixteenth, lowA, eighth, lowG, eighth, lowA, sixteenth, lowA, eighth, lowG, eighth};
        // The lose tune uses its own tempo byte and notes from the octave starting at middle C
        // rather than the lower octave.
        gameLoseTune = new byte[]{ToneControl.VERSION, 1, ToneControl.TEMPO, 57, noteF, eighth, noteG, eighth, noteA, quarter, noteF, eighth, noteG, eighth, noteA, quarter};
        battleLoseTune = new byte[]{ToneControl.VERSION, 1, ToneControl.TEMPO, (byte) tempo, lowF, dottedEighth, lowA, eighth, lowGSharp, eighth, lowF, eighth, lowF, eighth, lowF, eighth, lowG, eighth};
        battleWinTune = new byte[]{ToneControl.VERSION, 1, ToneControl.TEMPO, (byte) tempo, lowF, eighth, lowF, sixteenth, lowF, eighth, lowE, eighth, lowF, eighth, lowE, eighth, lowF, eighth, lowD, eighth};
    }

    public void registerTunes() {
        // The names match those sound.play uses in tick.
        buildTunes();
        if (gameWinTune != null) {
            sound.sounds.put("gameWin", gameWinTune);
            sound.sounds.put("gameLose", gameLoseTune);
            sound.sounds.put("battleWin", battleWinTune);
            sound.sounds.put("battleLose", battleLoseTune);
        }

    }
}
