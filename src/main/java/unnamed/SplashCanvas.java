/*
 * Shows a full-screen splash with an image and title and footer text near the bottom, then
 * switches the display to nextScreen. The constructor makes the canvas current. showNotify
 * schedules a three-second timeout, and any key or pointer press dismisses the splash earlier.
 * dismiss cancels the timer so that a pending timeout cannot switch screens a second time.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen canvas
 */
public final class SplashCanvas extends Canvas {
    private Display display;
    private Displayable nextScreen;
    private Timer timer;
    
    private int screenWidth;
    private int screenHeight;
    
    private Image splashImage;
    private int imageWidth;
    private int imageX;
    private int imageY;
    
    private String firstLine;
    private String secondLine;
    private String headline;
    private String footer;
    
    public SplashCanvas(Display display, Displayable nextScreen,
        MainController controller) {
        
        this.timer = new Timer();
        this.firstLine = "";
        this.secondLine = "";
        this.footer = "";
        
        this.setFullScreenMode(true);
        
        this.display = display;
        this.nextScreen = nextScreen;
        
        this.firstLine = controller.getAppTitle();
        this.footer = controller.getInfoUrl();
        
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        
        try {
            this.splashImage = Image.createImage("/images/splash.png");
            this.imageWidth = this.splashImage.getWidth();
            this.splashImage.getWidth();
            
            // The image is centred horizontally: on a 240-wide screen a 100-wide image gets x =
            // 120-50 = 70. Its top sits a quarter of the way down.
            this.imageX = this.screenWidth / 2 - imageWidth / 2;
            this.imageY = this.screenHeight / 4;
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // secondLine is still empty at this point, so headline is the title followed by a space.
        this.headline = firstLine + " " + secondLine;
        
        display.setCurrent(this);
    }
    
    public final void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        g.drawImage(splashImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
        
        g.setColor(0x4A4A4A);
        g.setFont(Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        
        Font font = g.getFont();
        int lineHeight = font.getHeight();
        
        // When the joined text is wider than the screen, the two parts go on separate
        // bottom-anchored lines one font height apart. Otherwise one line is drawn. Either way the
        // text sits above the footer, whose bottom is 15 pixels above the screen edge.
        if (font.stringWidth(headline) > screenWidth) {
            g.drawString(firstLine, screenWidth / 2,
                screenHeight - 2 * lineHeight - 15,
                Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString(secondLine, screenWidth / 2,
                screenHeight - lineHeight - 15,
                Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            g.drawString(headline, screenWidth / 2,
                screenHeight - lineHeight - 15,
                Graphics.BOTTOM | Graphics.HCENTER);
        }

        g.drawString(footer, screenWidth / 2,
            screenHeight - 15,
            Graphics.BOTTOM | Graphics.HCENTER);
    }
    
    public final void keyPressed(int keyCode) {
        dismiss();
    }

    public final void pointerPressed(int x, int y) {
        dismiss();
    }
    
    /**
     * Called when the canvas becomes visible. The task calls dismiss on the timer thread 3000 ms
     * later.
     */
    public final void showNotify() {
        TimerTask timerTask = new TimerTask() {
            public final void run() {
                dismiss();
            }
        };
        
        timer.schedule(timerTask, 3000); // 3 sec delay
    }
    
    /**
     * This can be reached from key, pointer or timer events. Cancelling first stops a
     * still-pending timeout.
     */
    private void dismiss() {
        this.timer.cancel();
        
        this.display.setCurrent(nextScreen);
    }
}
