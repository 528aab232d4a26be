import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 to 4 and 6: title, menu, text pages, soft keys and exit, driven by key presses. */
public class MainScreenTest {
    private MainScreen screen;

    @Before
    public void start() {
        this.screen = Phone.start();
    }

    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void titlePlaysMusicAndAnyKeyOpensTheMenu() {
        assertEquals(0, this.screen.state);
        assertEquals(0, this.screen.currentSound);
        assertTrue(this.screen.playing);
        Image frame = Image.createImage(this.screen.getWidth(), this.screen.getHeight());
        this.screen.paint(frame.getGraphics());
        int[] row = new int[frame.getWidth() * frame.getHeight()];
        frame.getRGB(row, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        int lit = 0;
        for (int i = 0; i < row.length; i++) {
            lit += (row[i] & 0xFFFFFF) != 0 ? 1 : 0;
        }
        assertTrue("the title is drawn", lit > 100);

        Phone.press('0');
        assertEquals(1, this.screen.state);
        assertEquals("Help", this.screen.menuItems[0]);
        assertEquals("Sound: On", this.screen.menuItems[2]);
    }

    @Test
    public void menuMovesWrapsAndClicks() {
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        assertEquals(3, this.screen.selectedIndex);
        assertEquals(1, this.screen.currentSound);
        Phone.press('8');
        assertEquals(0, this.screen.selectedIndex);
    }

    @Test
    public void helpScrollsALineAPressAndOnWhileHeld() {
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(2, this.screen.state);
        assertEquals(2, this.screen.scrollFlags());
        Phone.press(Phone.DOWN);
        assertEquals(3, this.screen.scrollFlags());
        this.screen.keyPressed(Phone.DOWN);
        Phone.waitFor(() -> this.screen.scrollFlags() == 1);
        this.screen.keyReleased(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, this.screen.state);
    }

    @Test
    public void softKeysSelectGoBackToTheItemAndExit() {
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, this.screen.state);
        assertEquals(-1, this.screen.findSlot(0));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, this.screen.state);
        assertEquals(1, this.screen.selectedIndex);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(Phone.midlet) == null);
    }

    @Test
    public void exitItemEndsTheMidletAndItsFrames() {
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(Phone.midlet) == null);
        Phone.waitFor(() -> !Thread.getAllStackTraces().toString().contains("MainScreen.run"));
        assertNull(this.screen.currentClip);
        assertFalse(this.screen.playing);
    }
}
