import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 5: the Sound item, its saved setting, the 1-3-7 sequence, and pausing while hidden. */
public class SoundTest {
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
    public void soundItemSwitchesAndANewStartReadsTheSetting() {
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("Sound: Off", this.screen.menuItems[2]);
        assertEquals(2, this.screen.selectedIndex);
        assertEquals(0, this.screen.volume);
        assertNull(this.screen.currentClip);
        // The record store lasts while the emulator runs; a new start makes a new MainScreen.
        MainScreen next = new MainScreen(Phone.midlet, Display.getDisplay(Phone.midlet));
        assertEquals(0, next.volume);
        assertNull(next.currentClip);

        Phone.press(Phone.FIRE);
        assertEquals("Sound: On", this.screen.menuItems[2]);
        assertEquals(50, this.screen.volume);
        assertEquals(0, this.screen.currentSound);
        assertTrue(this.screen.playing);
    }

    @Test
    public void keys137SwitchTheSoundOnAPage() {
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press('1');
        Phone.press('3');
        Phone.press('7');
        assertEquals(0, this.screen.volume);
        Phone.press(Phone.FIRE);
        assertEquals("Sound: Off", this.screen.menuItems[2]);
    }

    @Test
    public void hidingPausesAndShowingResumes() {
        Display display = Display.getDisplay(Phone.midlet);
        display.setCurrent(new Form("Other"));
        Phone.waitFor(() -> this.screen.paused && !this.screen.playing);
        display.setCurrent(this.screen);
        Phone.waitFor(() -> this.screen.playing && !this.screen.paused);
    }
}
