import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The engine's rules that the jobs rest on, tried on the running screen. */
public class ScreenCanvasTest extends Phone {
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
        press('1');
        press('1');
        press('3');
        press('7');
        assertEquals(0, screen.volume);
    }

    @Test
    public void selectItemFindsAnEqualText() {
        press(FIRE);
        screen.selectItem(new String(screen.menuItems[1]));
        assertEquals(1, screen.selectedIndex);
    }
}
