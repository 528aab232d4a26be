/*
 * Checks the menu's Sound item, its setting kept in the record store across a new MainScreen, the
 * 1-3-7 key sequence on a page, and pausing while another screen is shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The Sound item, its saved setting, the 1-3-7 sequence, and pausing while hidden. */
public class SoundTest extends Phone {
    @Test
    public void soundItemSwitchesAndANewStartReadsTheSetting() {
        press(FIRE);
        // Two downs reach item 2, Sound; fire switches it off, keeps the cursor there and leaves
        // no clip.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals("Sound: Off", screen.menuItems[2]);
        assertEquals(2, screen.selectedIndex);
        assertEquals(0, screen.volume);
        assertNull(screen.currentClip);
        // The record store lasts while the emulator runs; a new start makes a new MainScreen.
        MainScreen next = new MainScreen(midlet, Display.getDisplay(midlet));
        assertEquals(0, next.volume);
        assertNull(next.currentClip);

        press(FIRE);
        assertEquals("Sound: On", screen.menuItems[2]);
        assertEquals(50, screen.volume);
        assertEquals(0, screen.currentSound);
        assertTrue(screen.playing);
    }

    @Test
    public void keys137SwitchTheSoundOnAPage() {
        press(FIRE);
        press(FIRE);
        press('1');
        press('3');
        press('7');
        // The sequence works on a page too; the menu label catches up when fire goes back to the
        // menu.
        assertEquals(0, screen.volume);
        press(FIRE);
        assertEquals("Sound: Off", screen.menuItems[2]);
    }

    @Test
    public void hidingPausesAndShowingResumes() {
        Display display = Display.getDisplay(midlet);
        // Showing a Form hides the screen, so onHide pauses the clip; making the screen current
        // again resumes it.
        display.setCurrent(new Form("Other"));
        waitFor(() -> screen.paused && !screen.playing);
        display.setCurrent(screen);
        waitFor(() -> screen.playing && !screen.paused);
    }
}
