/*
 * Drives the screen through Phone's press helper and checks its state numbers (0 title, 1 menu, 2
 * page), menu selection, current sound, soft-key labels and exit. press waits for a frame to take
 * each key, so each assert sees its result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The title, menu, text pages, soft keys and exit, driven by key presses. */
public class MainScreenTest extends Phone {
    @Test
    public void titlePlaysMusicAndAnyKeyOpensTheMenu() {
        assertEquals(0, screen.state);
        assertEquals(0, screen.currentSound);
        assertTrue(screen.playing);
        // Painting into an off-screen image lets the pixels be counted; over 100 non-black ones
        // show the title was drawn.
        Image frame = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paint(frame.getGraphics());
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getRGB(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        int lit = 0;
        for (int i = 0; i < pixels.length; i++) {
            lit += (pixels[i] & 0xFFFFFF) != 0 ? 1 : 0;
        }
        assertTrue("the title is drawn", lit > 100);

        // '0' has no binding of its own, yet it still leaves the title.
        press('0');
        assertEquals(1, screen.state);
        assertEquals("Help", screen.menuItems[0]);
        assertEquals("Sound: On", screen.menuItems[2]);
    }

    @Test
    public void menuMovesWrapsAndClicks() {
        press(FIRE);
        // Up from the first item wraps to the last, item 3, and plays the click, sound 1; '8'
        // counts as down and wraps back to 0.
        press(UP);
        assertEquals(3, screen.selectedIndex);
        assertEquals(1, screen.currentSound);
        press('8');
        assertEquals(0, screen.selectedIndex);
    }

    @Test
    public void helpScrollsALineAPressAndOnWhileHeld() {
        press(FIRE);
        press(FIRE);
        assertEquals(2, screen.state);
        // Flags 2 at the top, 3 after one line down; holding down without release keeps scrolling
        // until only 1, the end, is left.
        assertEquals(2, screen.scrollFlags());
        press(DOWN);
        assertEquals(3, screen.scrollFlags());
        screen.keyPressed(DOWN);
        waitFor(() -> screen.scrollFlags() == 1);
        screen.keyReleased(DOWN);
        press(FIRE);
        assertEquals(1, screen.state);
    }

    @Test
    public void softKeysSelectGoBackToTheItemAndExit() {
        press(FIRE);
        press(DOWN);
        press(LEFT_SOFT);
        assertEquals(2, screen.state);
        // A page enables only Back, a right soft key, so no left slot is found; the right soft key
        // then goes back to item 1 and, on the menu, exits.
        assertEquals(-1, screen.findSlot(0));
        press(RIGHT_SOFT);
        assertEquals(1, screen.state);
        assertEquals(1, screen.selectedIndex);
        press(RIGHT_SOFT);
        waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
    }

    @Test
    public void exitItemEndsTheMidletAndItsFrames() {
        press(FIRE);
        press(UP);
        press(FIRE);
        waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
        // The frame thread is found by its method name in the live stack traces.
        waitFor(() -> !Thread.getAllStackTraces().toString().contains("MainScreen.run"));
        assertNull(screen.currentClip);
        assertFalse(screen.playing);
    }
}
