package javax.microedition.media;

import java.io.IOException;

import standin.Camera;

/**
 * Stand-in for JSR-135's Manager, which MicroEmulator ships without a capture player:
 * only createPlayer(String), the member the app calls. "capture://video" gives the
 * camera stand-in's player. The stubs jar comes first on the phone's class path, so this
 * class takes the place of MicroEmulator's Manager.
 */
public final class Manager {

    private Manager() {
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!"capture://video".equals(locator)) {
            throw new MediaException("No player for " + locator);
        }
        return Camera.player();
    }
}
