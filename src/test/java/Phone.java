import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a display before each test, drives its screen with
 * keys, and ends it after the test.
 */
abstract class Phone {
    /**
     * Digit keys are passed as chars, since MIDP's KEY_NUM0 to KEY_NUM9 equal '0' to '9'. These
     * negative codes are device codes.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static Main midlet;
    static MainScreen screen;

    @Before
    public void start() {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Main"});
        midlet = (Main) MIDletBridge.getCurrentMIDlet();
        // Waits until the screen is shown, since onShow starts the music that the title test
        // checks.
        waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof MainScreen
                && !((MainScreen) Display.getDisplay(midlet).getCurrent()).hidden);
        screen = (MainScreen) Display.getDisplay(midlet).getCurrent();
    }

    @After
    public void stop() {
        // Tests that exit through the screen have already ended it.
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }

    /** Presses and releases a key, and waits until a frame has taken the press. */
    static void press(int keyCode) {
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
        waitFor(() -> screen.keysNew == 0);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        // Polls every 10 ms and fails after 5 s.
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
