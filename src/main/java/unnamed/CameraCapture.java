/*
 * Drives the device camera through the Mobile Media API. createPreview opens a capture player,
 * realizes it, embeds its video control in a form and starts it, and capture later takes a
 * snapshot from that same control. capture therefore needs an earlier successful createPreview,
 * because it uses the player and video control that createPreview stored. The snapshot bytes and
 * their encoding label are kept in public fields, and the decoded image goes to the listener.
 * After a successful capture the player is closed and both references are cleared, so each new
 * capture needs a new preview.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
    Shows the camera preview and captures snapshots using JSR-135.
*/
public final class CameraCapture {

    private Player player;
    private VideoControl videoControl;
    public ClubCommandHandler listener;

    /**
     * Holds the bytes of the last successful capture, either the device-encoded snapshot or raw
     * pixel bytes; encoding is set by capture to jpg, jpeg, png or argb.
     */
    public byte[] snapshot = null;
    public String encoding = null;

    public CameraCapture(ClubCommandHandler uploadInterface) {
        listener = uploadInterface;

    }

    public final Form createPreview() {

        // A preview form showing the video feed. Capture is performed from this feed
        Form preview = new Form("Camera");
        try {

            // Use capture API
            player = Manager.createPlayer("capture://video");
            player.realize();
            videoControl = (VideoControl) ((Controllable)player).getControl("VideoControl");
            // USE_GUI_PRIMITIVE with a null argument returns an LCDUI Item, which is why the
            // result can be cast and appended to the form.
            Item videoItem = (Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
            preview.append(videoItem);
            player.start();
        }catch (IOException ioe) {
            preview.append("The camera could not be started.");
        }catch (MediaException me) {
            preview.append("The camera could not be started.");
        }

        return preview;

    }

    /**
        Grabs a snapshot frame from the video source, keeps its bytes and encoding
        and hands the image to the listener.
    */
    public final void capture() {
        byte[] previewBytes = null;
        Image returnImage = null;
        try {
            // Prefers jpg, then jpeg, then png, by plain substring search in the system's list of
            // snapshot encodings.
            String encodings=System.getProperty("video.snapshot.encodings");
            if (encodings.indexOf("jpg")!=-1) encoding = "jpg";
            else if (encodings.indexOf("jpeg")!=-1) encoding = "jpeg";
            else encoding = "png";
            try{
            // Asks for a 160x120 frame first; if the device rejects these parameters, the fallback
            // takes a snapshot in its default format and size.
            previewBytes = videoControl.getSnapshot("encoding=" + encoding + "&width=160&height=120");
            }catch(Exception e){
                previewBytes = videoControl.getSnapshot(null);
            }
            
            Image snapshot = Image.createImage(previewBytes,0,previewBytes.length);
            // Only frames wider or taller than 160 pixels are considered for scaling; a 640x480
            // frame, for example, is shrunk to 100x75.
            if(snapshot.getWidth() > 160 || snapshot.getHeight() > 160){
                Image smallImage = scaleImage(snapshot, 100);
                // Size of the scaled image at 4 bytes per ARGB pixel; 100x75 gives 30000 bytes.
                int imageSizeBytes = smallImage.getWidth() * smallImage.getHeight() * 4;
                int raw = previewBytes.length;
                System.out.println("simageSizeBytes: " + imageSizeBytes );
                System.out.println("raw: " + raw );
                // Keep the encoded bytes unless the scaled ARGB data is smaller
                if(raw < imageSizeBytes){
                    returnImage = snapshot;
                }else{
                    returnImage = smallImage;
                    // The large image and its bytes are released before the conversion allocates a
                    // new array.
                    snapshot = null;
                    previewBytes = null;
                    previewBytes = imageToArgbBytes(smallImage);
                    encoding = "argb";
                }
            }else{
                
                returnImage = snapshot;
            }
            // Only reached on success; after an exception the field keeps its earlier value.
            this.snapshot = previewBytes;
            player.close();
            player = null;
            videoControl = null;

        }catch (Exception e) {
            e.printStackTrace();
            // a failed capture releases the camera too
            if (player != null) {
                player.close();
            }
        }
        // Called on success and on failure; after an exception returnImage may still be null.
        listener.showPhotoPreview(returnImage);
    }

    /**
     * Scales the image with nearest-neighbour sampling so that its longer side is targetSize pixels.
     */
    private static Image scaleImage(final Image source, final int targetSize)
    {
        long startTime = System.currentTimeMillis();

        // Get source image size
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Height over width; a square source has ratio 1.0 and takes the else branch, becoming
        // targetSize by targetSize.
        double tempScalingFactor = (double) sourceHeight / sourceWidth;
        int factorWidth = 0;
        int factorHeight = 0;

        if (sourceWidth > sourceHeight)
        {
            factorWidth = targetSize;
            factorHeight = (int)(targetSize * tempScalingFactor);

        }
        else
        {
            factorWidth = (int)(targetSize / tempScalingFactor);
            factorHeight = targetSize;

        }

        // Get the rgb pixels of the source image

        int rgbs[] = new int[sourceWidth * sourceHeight];
        source.getRGB(rgbs, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);

        // Building a new image requires an array as well
        int[] rgbs2 = new int[factorWidth * factorHeight];

        // Loop through the rows of the new image

        int row, column;

        for (int i = 0; i < factorHeight; i++)
        {
            row = i * factorWidth;
            // Start of the source row for output row i, by integer division; with 480 source rows
            // and 75 output rows, row 1 maps to source row 6.
            int idx = (i * sourceHeight/factorHeight)*sourceWidth;
            for (int j = 0; j < factorWidth; j++)
            {
                // Proportional source column; with 640 source columns and 100 output columns,
                // output column 1 reads source column 6.
                column = j * sourceWidth/factorWidth;
                rgbs2[row+j] = rgbs[idx+column];
            }
        }


        // true keeps the alpha channel of the copied pixels.
        Image scaled = Image.createRGBImage(rgbs2, factorWidth, factorHeight, true);

        long endTime = System.currentTimeMillis();
        // Integer division by 1000 reports whole seconds, so any run under one second prints 0.
        System.out.println("Scaled " + source.getWidth() + "x" + source.getHeight() + " in " + (endTime-startTime)/1000 + " seconds");

        return scaled;
    }
    /**
     * Writes the pixels in row-major order as four bytes each, in blue, green, red, alpha order.
     */
    private static byte[] imageToArgbBytes(Image smallImage) {
        int[] rgbData = new int[smallImage.getWidth()*smallImage.getHeight()];
        smallImage.getRGB(rgbData,0,smallImage.getWidth(),0,0,smallImage.getWidth(),smallImage.getHeight());
        byte[] bytes = new byte[smallImage.getWidth()*smallImage.getHeight()*4];
        int pos=0;
        for(int i = 0; i < rgbData.length;i++){
            // The signed shift leaves sign bits above alpha values of 0x80 or more, but the later
            // cast to byte keeps only the low 8 bits, so the stored byte is still the alpha value.
            int alpha = (rgbData[i] & 0xFF000000) >> 24;
            int red   = (rgbData[i] & 0x00FF0000) >> 16;
            int green = (rgbData[i] & 0x0000FF00) >> 8;
            int blue  = (rgbData[i] & 0x000000FF);
            bytes[pos] = (byte) (blue);
            bytes[pos+1] = (byte) (green);
            bytes[pos+2] = (byte) (red);
            bytes[pos+3] = (byte) (alpha);
            pos+=4;
                                       
        }
        return bytes;
    }
                               

}
