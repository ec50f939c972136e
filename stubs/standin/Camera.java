package standin;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Stand-in for the phone's camera. What it sees is the picture file named by the system
 * property teamhub.cameraPicture (stubs/camera.png, a blank placeholder, by default).
 * Its player gives a VideoControl that shows the picture and takes snapshots of it in
 * the encoding and size asked for.
 */
public final class Camera implements VideoControl {

    private Camera() {
    }

    /** The capture player: only realize, getControl, start and close, the members CameraCapture calls. */
    public static Player player() {
        final Camera camera = new Camera();
        // Unlike a JSR-135 Player, realize, start and close here only return without changing
        // state, getControl refuses the fully qualified control name, and every other method
        // throws UnsupportedOperationException.
        return (Player) SmsNetwork.proxy(Player.class, (p, method, args) -> {
            switch (method.getName()) {
                case "getControl":
                    return "VideoControl".equals(args[0]) ? camera : null;
                case "realize":
                case "start":
                case "close":
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    private static BufferedImage view() throws IOException {
        String file = System.getProperty("teamhub.cameraPicture", "stubs/camera.png");
        BufferedImage picture = ImageIO.read(new File(file));
        if (picture == null) {
            throw new IOException("not a picture: " + file);
        }
        return picture;
    }

    /**
     * Mode and arg are ignored and every call gives a new ImageItem, whereas JSR-135 needs a
     * Canvas for USE_DIRECT_VIDEO and rejects a second call.
     */
    public Object initDisplayMode(int mode, Object arg) {
        try {
            byte[] png = encode(view(), "png");
            return new ImageItem("", Image.createImage(png, 0, png.length), ImageItem.LAYOUT_CENTER, "camera");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** imageType: "encoding=png&width=160&height=120", or null for a PNG of the full picture. */
    public byte[] getSnapshot(String imageType) throws MediaException {
        String encoding = "png";
        BufferedImage picture;
        try {
            picture = view();
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        if (imageType != null) {
            for (String pair : imageType.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals("encoding")) {
                    encoding = kv[1];
                } else if (kv[0].equals("width")) {
                    width = Integer.parseInt(kv[1]);
                } else if (kv[0].equals("height")) {
                    height = Integer.parseInt(kv[1]);
                }
            }
        }
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.drawImage(picture, 0, 0, width, height, null);
        g.dispose();
        try {
            return encode(scaled, encoding);
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        }
    }

    private static byte[] encode(BufferedImage picture, String encoding) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(picture, encoding.equals("jpg") ? "jpeg" : encoding, out)) {
            throw new IOException("unsupported encoding: " + encoding);
        }
        return out.toByteArray();
    }
}
