import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The engine's rules that the jobs rest on, tried on the running screen. */
public class ScreenCanvasTest {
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
    public void recordSavedPastTheEndLoadsFromItsOwnIndex() {
        byte[] data = {7, 8};
        assertTrue(ScreenCanvas.saveRecord(2, data));
        assertArrayEquals(data, ScreenCanvas.loadRecord(2));
        assertNull(ScreenCanvas.loadRecord(0));
        assertTrue(ScreenCanvas.saveRecord(0, new byte[] {1}));
        assertArrayEquals(data, ScreenCanvas.loadRecord(2));
        assertNull(ScreenCanvas.loadRecord(1));
    }

    @Test
    public void sequenceStartsAgainOnAMissThatMatchesItsFirstStep() {
        Phone.press('1');
        Phone.press('1');
        Phone.press('3');
        Phone.press('7');
        assertEquals(0, this.screen.volume);
    }

    @Test
    public void selectItemFindsAnEqualText() {
        Phone.press(Phone.FIRE);
        this.screen.selectItem(new String(this.screen.menuItems[1]));
        assertEquals(1, this.screen.selectedIndex);
    }
}
