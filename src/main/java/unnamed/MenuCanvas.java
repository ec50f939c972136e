/*
 * Draws a three-row, two-column icon menu and moves a selection with game keys. A red double frame
 * around the selected cell shrinks inward on each timer tick. The layout is computed once in the
 * constructor from the canvas size. startAnimation starts a Timer whose task cycles tick and
 * repaints, and stopAnimation raises a flag that the task reads on its next run. FIRE hands
 * control to the owner's handleMainMenu.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu
 */
public final class MenuCanvas extends Canvas {
    private Timer timer;
    /**
     * Animation step from 0 to 5, used as the pixel inset of the selection frame; a key press
     * resets it to 0.
     */
    private int tick;
    private short tickPeriod = 160;
    /**
     * Set by stopAnimation and read by the running task, which then cancels itself and the timer
     * and clears the flag.
     */
    private boolean stopRequested = false;
    
    private int width;
    private int height;
    
    private int columnWidth;
    private int rowHeight;
    
    private int boxWidth;
    private int boxHeight;
    
    private int iconOffsetX;
    private int iconOffsetY;
    
    private int boxOffsetX;
    private int boxOffsetY;
    
    private MainController owner;

    /**
     * Indexed [row][column], like ICON_FILES and LABELS.
     */
    private Image[][] icons;
    private static final String[][] ICON_FILES = new String[][] {
        {"club.png",        "envelope.png"},
        {"personal.png",    "spanner.png"},
        {"help.png",        "exit.png"}
    };
    
    public int selectedColumn;
    public int selectedRow;
    private static final String[][] LABELS = new String[][] {
        {"Clubs",       "Communications"},
        {"Profile",     "Settings"},
        {"Help",        "Exit"}
    };
    
    /**
     * constructor
     */
    public MenuCanvas(MainController controller) {
        this.tick = 0;
        this.owner = controller;
        
        this.setFullScreenMode(false);
        this.setTitle("club2web");

        this.width = this.getWidth();
        this.height = this.getHeight();
        
        // Example for a 240x300 canvas: columnWidth 120, rowHeight 100, boxWidth 112, boxHeight
        // 92, box offsets 4, and icon offsets (120-20)/2=50 and (100-20)/2=40, which centre a
        // 20-pixel icon.
        this.columnWidth = this.width / 2;
        this.rowHeight = this.height / 3;
        
        this.boxWidth = this.columnWidth - 8;
        this.boxHeight = this.rowHeight - 8;
        
        this.iconOffsetX = (this.columnWidth - 20) / 2;
        this.iconOffsetY = (this.rowHeight - 20) / 2;
        
        this.boxOffsetX = (this.columnWidth - this.boxWidth) / 2;
        this.boxOffsetY = (this.rowHeight - this.boxHeight) / 2;
        
        icons = new Image[3][2];
        // An IOException stops loading at the failing file, and the entries after it stay null.
        try {
            for (byte i = 0; i < 3; i++) {
                for (byte j = 0; j < 2; j++) {
                    icons[i][j] = Image.createImage(
                        "/images/" + ICON_FILES[i][j]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // The selection starts at row 0, column 1, which is "Communications".
        this.selectedColumn = 1;
        this.selectedRow = 0;
        this.setTitle(LABELS[this.selectedRow][selectedColumn]);
    }
        
    public final void startAnimation() {
        this.tick = 0;
        // a stop not yet taken by the old task must not reach the new timer
        this.stopRequested = false;
        if (this.timer != null) {
            this.timer.cancel();
        }
        TimerTask timerTask = new TimerTask() {
            public final void run() {
                // When a stop has been requested, the task still advances tick and repaints once
                // during this final run.
                if(stopRequested) {
                    this.cancel();
                    
                    timer.cancel();
                    timer = null;
                    stopRequested = false;
                }
                
                tick++;
                
                // The wrap makes the inset run 0,1,2,3,4,5 and then restart at 0.
                if(tick > 5) { // TODO: magic number!
                    tick = 0;
                }
                
                repaint();
            }
        };
        
        timer = new Timer();
        // The first run is immediate, and later runs follow every tickPeriod (160) milliseconds.
        timer.schedule(timerTask, 0, tickPeriod);
    }
    
    public final void stopAnimation() {
        // Without a running timer this does nothing; otherwise the stop takes effect on the task's
        // next run, up to one period later.
        if(timer != null) {
            stopRequested = true;
        }
    }
    
    public final void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, width, height);

        for (byte i = 0; i < 2; i++) {
            for (byte j = 0; j < 3; j++) {
                if (i == this.selectedColumn && j == this.selectedRow) {
                    g.setColor(0xFF0000);
                    // Example with tick 2 in column 1, row 0, using the sizes above:
                    // x=120+4+2=126, y=0+4+2=6, width 112-4=108, height 92-4=88. The second
                    // rectangle sits one pixel further in, which makes the frame two pixels thick.
                    g.drawRect(i * columnWidth + boxOffsetX + tick,
                        j * rowHeight + boxOffsetY + tick,
                        boxWidth - tick * 2,
                        boxHeight - tick * 2);
                    g.drawRect(i * columnWidth + boxOffsetX + tick + 1,
                        j * rowHeight + boxOffsetY + tick + 1,
                        boxWidth - tick * 2 - 2,
                        boxHeight - tick * 2 - 2);
                }
                
                // The indices are swapped because here i is the column and j is the row, while
                // icons is stored [row][column].
                g.drawImage(icons[j][i],
                    i * columnWidth + iconOffsetX,
                    j * rowHeight + iconOffsetY,
                    Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    public final void keyPressed(int keyCode) {
        // UP and DOWN stop at the top and bottom edges. LEFT and RIGHT wrap in reading order:
        // RIGHT from column 1 moves to column 0 of the next row, and from the last cell it moves
        // to the first. LEFT does the reverse.
        switch(getGameAction(keyCode)) {
            case UP:
                if (this.selectedRow > 0) {
                    this.selectedRow--;
                }
                
                break;
            case DOWN:
                if (this.selectedRow < 2) {
                    this.selectedRow++;
                }
                
                break;
            case LEFT:
                if (this.selectedColumn > 0) {
                    this.selectedColumn--;
                } else {
                    this.selectedColumn = 1;
                    
                    if (this.selectedRow > 0) {
                        this.selectedRow--;
                    } else {
                        this.selectedRow = 2;
                    }
                }
                
                break;
            case RIGHT:
                if (this.selectedColumn < 1) {
                    this.selectedColumn++;
                } else {
                    this.selectedColumn = 0;
                    
                    if (this.selectedRow < 2) {
                        this.selectedRow++;
                    } else {
                        this.selectedRow = 0;
                    }
                }
                
                break;
            case FIRE:
                // The selection is left in the public fields selectedColumn and selectedRow when
                // control passes to the owner.
                owner.handleMainMenu();
                
                break;
        }

        // This runs for every key, including FIRE and keys with no game action. Resetting tick
        // redraws the frame at full size.
        this.setTitle(MenuCanvas.LABELS[this.selectedRow][this.selectedColumn]);
        this.tick = 0;
        repaint();
    }
}
