/*
 * Full-screen loading canvas that draws a red ring in four quarters, two outlined and two filled,
 * turned by 18 degrees on each timer tick, with a blue status line below it. showNotify starts a
 * timer that advances the angle every 100 ms and requests a repaint, and hideNotify cancels it, so
 * the spinner runs only while the canvas is shown. setStatus stores new text and repaints; text
 * wider than the screen is wrapped at spaces and drawn character by character.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
   Loading screen with a spinning indicator and a status message.
 */
public final class ProgressCanvas extends Canvas {

    private int angle = 0;
    private int frames = 20;
    private int intervalMillis = 100;
    /**
     * The screen size is read once at construction, so a later size change is not picked up.
     */
    private int width = getWidth();
    private int height = getHeight();
    private int x;
    private int y;
    /**
     * The ring diameter is one fifth of the shorter screen side, 48 on a 240x320 screen.
     */
    private int ringSize = (width < height ? width/5 : height/5);

    private String status;
    private Timer timer;


    public ProgressCanvas() {
        x = width/2 - ringSize/2;
        // Centers the ring horizontally, with its top one ring size above the one-third height
        // line; 240x320 gives x = 96 and y = 58.
        y = height/3 - ringSize;
    }

    // the spinner runs while the canvas is shown
    protected final void showNotify() {
        TimerTask spinnerUpdateTask = new TimerTask() {
                public final void run() {
                    angle = (angle + 1) % frames;
                    repaint();
                }
            };
        // A new Timer is made each time, because a cancelled Timer cannot be scheduled again.
        timer = new Timer();
        timer.schedule(spinnerUpdateTask, 0, intervalMillis);
    }

    protected final void hideNotify() {
        timer.cancel();
    }

    public final void setStatus(String status) {
        this.status = status;
        repaint();
    }

    public final void paint(Graphics g) {
        // Negative so the spinner turns clockwise, since positive LCDUI arc angles run
        // counterclockwise; angle 5 gives -90.
        int startAngle = -(angle*360/frames);

        // Clear screen
        g.setColor(255,255,255);
        g.fillRect(0,0,width,height);

        // Spinner
        g.setColor(208,0,0);
        g.drawArc(x,y,ringSize-1,ringSize,startAngle+0,90);
        g.drawArc(x,y,ringSize-1,ringSize,startAngle+180,90);
        g.fillArc(x,y,ringSize,ringSize,startAngle+90,90);
        g.fillArc(x,y,ringSize,ringSize,startAngle+270,90);

        // Status
        if (status != null) {
            g.setColor(50,50,255);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            Font font = g.getFont();
            char[] chars = null;
            int fullWidth = font.stringWidth(status);
            // Text narrower than the screen is drawn centered on one line, its bottom edge one
            // ring size plus 5 px below the ring.
            if (fullWidth < width) {
                g.drawString(status, width/2, y + ringSize*2 + 5, Graphics.HCENTER | Graphics.BOTTOM);
            }else{
               chars = new char[status.length()];
                status.getChars(0, status.length(), chars, 0);
                int y = 0;
                int stringWidth = 0;
                int xInc = 0;
                int fontHeight = font.getHeight();
                int margin = 5;

                int charX = margin;
                y = this.y + (ringSize*2) + 5;
                // Draw char by char, wrapping at a space when the next word would not fit
                for (int i = 0; i < chars.length; i++) {
                    char currentChar = chars[i];

                    // At a space, stringWidth becomes the width of the word that follows, so the
                    // check below can break the line before that word.
                    if (currentChar == 32) {
                        for (int j = 1; (i + j) < chars.length; j++) {
                            if (chars[i + j] == 32) {
                                break;
                            }
                            stringWidth += font.charWidth(chars[i + j]);

                        }

                    }
                    // When the word ahead would overflow the width, drawing moves down one font
                    // height and back to the left margin.
                    if (stringWidth + xInc + margin > width) {
                        charX = margin;
                        y = y + fontHeight;
                        xInc = 0;

                    }else {

                        xInc = xInc + font.charWidth(currentChar);

                    }
                    stringWidth = 0;
                    g.drawChar(currentChar, charX, y, Graphics.TOP | Graphics.LEFT);
                    // The next character is placed at the running line width plus the margin.
                    charX = xInc + margin;
                }
            }





        }
    }
}
