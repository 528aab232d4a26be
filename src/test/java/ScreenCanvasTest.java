/*
 * Tries ScreenCanvas's record store, key-sequence matching, text-equal item selection, replaceAll,
 * stream reading and word wrap on the screen that Phone starts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** The engine's rules that the menu, pages and sound rest on, tried on the running screen. */
public class ScreenCanvasTest extends Phone {
    @Test
    public void recordSavedPastTheEndLoadsFromItsOwnIndex() {
        // Saving at index 2 into an empty store leaves 0 and 1 empty, and a later save at 0 does
        // not move index 2.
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
        // After 1, the second 1 misses the expected 3 but matches the first step, so matching
        // starts over and 3, 7 complete it, turning the sound off.
        press('1');
        press('1');
        press('3');
        press('7');
        assertEquals(0, screen.volume);
    }

    @Test
    public void selectItemFindsAnEqualText() {
        press(FIRE);
        // new String gives equal text in a different object, so only an equals match finds it.
        screen.selectItem(new String(screen.menuItems[1]));
        assertEquals(1, screen.selectedIndex);
    }

    @Test(timeout = 5000)
    public void replacementHoldingTheTargetIsPutInOnce() {
        // The timeout catches a loop that would search the inserted "50%" again for "%".
        assertEquals("Volume: 50%", ScreenCanvas.replaceAll("Volume: %", "%", "50%"));
    }

    @Test
    public void shortReadsFillEachBufferAndKeepTheStreamInStep() throws IOException {
        byte[] bytes = {0, 0, 0, 3, 1, 2, 3, 4, 5, 6};
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes) {
            // Each read hands back at most one byte, so readBytes, taking a four-byte length of 3,
            // and readRange must loop to fill their buffers; the final 6 shows nothing was read
            // past them.
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        assertArrayEquals(new byte[] {1, 2, 3}, screen.readBytes(in));
        byte[] image = {9, 0, 0};
        ScreenCanvas.readRange(in, image, 1, 2);
        assertArrayEquals(new byte[] {9, 4, 5}, image);
        assertEquals(6, in.readByte());
    }

    @Test
    public void wrapBreaksAfterAOneLetterWordAndTakesEmptyText() {
        BitmapFont font = new BitmapFont("/font.bin");
        int[] lines = screen.wrapText(font, "a sound", font.stringWidth("sound"), new int[16], 0);
        assertEquals(0, lines[3]);
        assertEquals(1, lines[4]);
        assertEquals(2, lines[7]);
        assertEquals(5, lines[8]);
        assertEquals(-1, lines[9]);
        lines = screen.wrapText(font, "", 100, new int[16], 0);
        assertEquals(font.lineHeight, lines[0]);
        assertEquals(0, lines[4]);
        assertEquals(-1, lines[5]);
    }
}
