/*
 * Abstract full-screen canvas that gives subclasses key-state tracking, key-to-action bindings, a
 * menu mode and a scrolling-text mode, sound clips, resource readers, record-store persistence and
 * word wrapping. Key events set bit masks, and updateTimers consumes them once per frame. New
 * presses go through the key sequences and then to handleAction, held keys go to repeatScroll, and
 * both report results through the abstract onAction. The field state selects the mode: 0 is
 * inactive, 1 is the menu set by setMenu, and 2 is the text set by setText. Dispatch stops as soon
 * as a handler changes state.
 */
import com.samsung.util.AudioClip;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class ScreenCanvas extends Canvas implements CommandListener {
    public long time;
    /**
     * Capacity of the binding arrays. It is fixed once the constructor has allocated them.
     */
    public int maxBindings = 16;
    /**
     * Bit 24 is ORed into a binding code to mark it as a key bit, and slotBindingFlag (bit 25)
     * marks a slot index. A key binding and a slot binding with the same low value therefore never
     * compare equal.
     */
    public int keyBindingFlag = 16777216;
    public int slotBindingFlag = 33554432;
    /**
     * 0 means inactive, 1 means menu (setMenu) and 2 means scrolling text (setText). handleAction
     * checks it for every action, and dispatchBindings stops once it changes.
     */
    public int state = 0;
    /**
     * Per-action flags, cleared at the start of every updateTimers. An action reported through
     * handleAction is skipped by later bindings and by held-key repeat in the same frame. Action
     * ids in bindings must stay below 8.
     */
    private boolean[] handled = new boolean[8];
    /**
     * Number of used entries in bindingKeys and bindingActions.
     */
    private int bindingCount;
    private int[] bindingKeys;
    private int[] bindingActions;
    public int soundCount;
    /**
     * Type passed to the AudioClip constructor for each clip index.
     */
    public int[] soundTypes;
    public byte[][] soundData;
    public AudioClip[] clips;
    public AudioClip currentClip;
    /**
     * Index of the selected clip, or -1 when none is selected.
     */
    public int currentSound = -1;
    /**
     * Loop count passed to AudioClip.play when the clip starts from the beginning.
     */
    public int loopCount;
    public boolean playing;
    public boolean paused;
    /**
     * A volume of 0 stops startSound from playing. play receives volume / 20, so the default 50
     * gives 2.
     */
    public int volume = 50;
    /**
     * Starts true, so keyPressed ignores input until showNotify runs.
     */
    public boolean hidden = true;
    /**
     * Device key codes. Entry i stands for device bit 1 << i inside keyToBits.
     */
    private static final int[] KEY_CODES;
    /**
     * Entry j holds the device bits that produce game key bit 1 << j.
     */
    private static final int[] KEY_MASKS;
    /**
     * Bits of keys currently down. keyPressed sets them and keyReleased clears them.
     */
    public int keysHeld;
    /**
     * Press bits kept until takePressedKey removes them one at a time.
     */
    public int keysPressed;
    /**
     * Press bits not yet processed. updateTimers clears each bit as it handles it.
     */
    public int keysNew;
    /**
     * Slot handed to onSlotFired and slot bindings on the next updateTimers. -1 means none.
     */
    private int pendingSlot = -1;
    /**
     * Type of each slot-map target, compared with the type argument of findSlot.
     */
    private static final int[] SLOT_TYPES;
    /**
     * Bit s is set while slot s is enabled.
     */
    private int enabledSlots;
    /**
     * Maps a slot index to an index into SLOT_TYPES.
     */
    private int[] slotMap;
    private int sequenceCount;
    private int[][] keySequences;
    /**
     * Number of steps matched so far for each key sequence.
     */
    private int[] sequenceProgress;
    public int menuId;
    public int menuWidth;
    public int menuHeight;
    public int menuCount;
    public String[] menuItems;
    public int selectedIndex;
    private BitmapFont menuFont;
    /**
     * When true, moving past either end of the menu jumps to the other end.
     */
    private boolean menuWrap;
    private int[] itemWidths;
    /**
     * Font line height plus item spacing: the vertical distance from one item to the next.
     */
    private int itemPitch;
    public int textId;
    public int textWidth;
    public int textHeight;
    /**
     * Height of the whole wrapped text, taken from the first layout entry.
     */
    public int textTotalHeight;
    /**
     * Pixels moved per scroll step, set to the font ascent.
     */
    public int lineStep;
    private String text;
    private BitmapFont textFont;
    /**
     * Output of wrapText: the total height, then x, y, start and length for each line, then -1.
     */
    public int[] textLayout;
    /**
     * Pixels the text has been scrolled down from its top.
     */
    private int scrollY;
    /**
     * In mode 0, each step moves the drawn text a full line at once. In other modes, scrollY jumps
     * but scrollOffset cancels the jump, and updateTimers slides it away by scrollSpeed per frame.
     */
    private int scrollMode;
    /**
     * In mode 0 it is added to repeatTimer per repeated step. In other modes it is the number of
     * pixels scrollOffset moves toward 0 per frame.
     */
    private int scrollSpeed;
    /**
     * Milliseconds left before a held scroll key repeats. updateTimers counts it down while it is
     * not negative.
     */
    private int repeatTimer;
    /**
     * Wait set by a fresh scroll press before held-key repeat can start.
     */
    private int repeatDelay;
    /**
     * Pixels added to the drawn text position so that a smooth scroll slides in. Negative means an
     * upward scroll is still moving and positive a downward one.
     */
    private int scrollOffset;

    public ScreenCanvas(MIDlet midlet) {
        // Fixed capacity: bindAction can store at most maxBindings entries, and the arrays are
        // not grown.
        this.bindingKeys = new int[this.maxBindings];
        this.bindingActions = new int[this.maxBindings];
        Display.getDisplay(midlet);
        this.setFullScreenMode(true);
    }

    public final void paint(Graphics g) {
        render(g);
    }

    /**
     * serviceRepaints blocks until the queued paint has run, so render has drawn the frame when
     * this returns.
     */
    public final void refreshFrame() {
        Thread.yield();
        this.repaint();
        this.serviceRepaints();
    }

    public abstract void render(Graphics g);

    // Binds a key bit or slot, tagged with its binding flag, to an action.
    public final void bindAction(int code, int flag, int actionId) {
        this.bindingKeys[this.bindingCount] = code | flag;
        this.bindingActions[this.bindingCount] = actionId;
        this.bindingCount++;
    }

    /**
     * Processes one frame of input with deltaMs elapsed, in this order: repeat timer, pending
     * slot, key sequences, new presses from the lowest bit up, held keys, then the smooth-scroll
     * offset.
     */
    public final void updateTimers(int deltaMs) {
        if (this.repeatTimer >= 0) {
            this.repeatTimer -= deltaMs;
        }

        // Saved so that a press whose dispatch switched the mode does not also reach onSlotFired.
        int previousState = this.state;

        int i;
        // Reset so each action can be handled again in this frame.
        for (i = 8; --i >= 0;) {
            this.handled[i] = false;
        }

        int slot;
        // The pending slot is passed to bindings with key bit 0, so only its slot binding can
        // match.
        if (this.pendingSlot >= 0) {
            this.onSlotFired(this.pendingSlot);
            if (this.state != 0) {
                this.dispatchBindings(0, this.pendingSlot, true);
            }

            this.pendingSlot = -1;
        }

        // The sequences see every new bit of this frame together, before the loop below clears
        // them.
        if (this.keysNew != 0) {
            this.advanceKeySequences(this.keysNew);
        }

        // i walks 1, 2, 4 and so on up to 1 << 30. One more shift turns it negative and ends the
        // loop.
        i = 1;

        while (i > 0) {
            if ((this.keysNew & i) != 0) {
                slot = -1;
                // Bits 15 and 16 also look up the first enabled slot of type 0 or type 1, so one
                // press can match both a key binding and a slot binding.
                if (i == 32768) {
                    slot = this.findSlot(0);
                }

                if (i == 65536) {
                    slot = this.findSlot(1);
                }

                if (this.state != 0) {
                    this.dispatchBindings(i, slot, true);
                }

                // onSlotFired also runs with slot -1 for ordinary keys. It is skipped for this and
                // every later bit once any dispatch in this frame has changed state.
                if (this.state == previousState) {
                    this.onSlotFired(slot);
                }

                // Clearing the bit marks the press as consumed, so the next frame does not see it
                // again.
                this.keysNew &= ~i;
            }

            i <<= 1;
        }

        i = 1;

        // Held keys include the ones just pressed. repeatScroll skips those because handleAction
        // marked them handled and set repeatTimer.
        while (i > 0) {
            if ((this.keysHeld & i) != 0) {
                this.dispatchBindings(i, -1, false);
            }

            i <<= 1;
        }

        // Moves a downward slide toward 0 and reports action 5 each frame while it moves. For
        // example, offset 12 with speed 5 becomes 7, then 2, then 0 over three frames.
        if (this.scrollOffset > 0) {
            this.scrollOffset -= this.scrollSpeed;
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }

            this.onAction(5, this.textId, 0);
        }

        // The same for an upward slide, reporting action 4.
        if (this.scrollOffset < 0) {
            this.scrollOffset += this.scrollSpeed;
            if (this.scrollOffset > 0) {
                this.scrollOffset = 0;
            }

            this.onAction(4, this.textId, 0);
        }

    }

    /**
     * Walks the bindings from last to first and calls the press or hold handler for each match. It
     * stops as soon as a handler changes state and skips actions already handled this frame.
     */
    private void dispatchBindings(int keyBit, int slot, boolean pressed) {
        int startState = this.state;

        for (int k = this.bindingCount; --k >= 0 && startState == this.state;) {
            // A binding matches the slot tagged with slotBindingFlag or the key bit tagged with
            // keyBindingFlag. With slot -1, only the key test can match.
            boolean matches = slot >= 0 && (slot | this.slotBindingFlag) == this.bindingKeys[k] || (keyBit | this.keyBindingFlag) == this.bindingKeys[k];
            if (matches) {
                int action;
                if (this.handled[action = this.bindingActions[k]]) {
                    continue;
                }

                if (pressed) {
                    this.handleAction(action);
                } else {
                    this.repeatScroll(action);
                }
            }
        }

    }

    /**
     * Held-key repeat for action 4 (toward the top) and action 5 (toward the bottom) in text mode.
     * Any other action does nothing here.
     */
    private void repeatScroll(int actionId) {
        switch (actionId) {
            case 4:
                // Repeats only after repeatTimer has run out and scrollFlags shows text remaining
                // above.
                if (this.state == 2 && this.repeatTimer <= 0 && (this.scrollFlags() & 1) > 0) {
                    // Mode 0 steps a line and pushes the timer forward by scrollSpeed. With speed
                    // 100, a held key steps about every 100 ms of deltaMs.
                    if (this.scrollMode == 0) {
                        this.scrollY -= this.lineStep;
                        this.repeatTimer += this.scrollSpeed;
                        this.onAction(4, this.textId, 0);
                    } else if (this.scrollOffset >= -this.scrollSpeed) {
                        this.scrollY -= this.lineStep;
                        this.scrollOffset -= this.lineStep;
                    }
                }
                break;

            case 5:
                if (this.state == 2 && this.repeatTimer <= 0 && (this.scrollFlags() & 2) > 0) {
                    // Mirror of the upward case, for when scrollFlags shows text remaining below.
                    if (this.scrollMode == 0) {
                        this.scrollY += this.lineStep;
                        this.repeatTimer += this.scrollSpeed;
                        this.onAction(5, this.textId, 0);
                    } else if (this.scrollOffset <= this.scrollSpeed) {
                        this.scrollY += this.lineStep;
                        this.scrollOffset += this.lineStep;
                    }
                }
        }

    }

    /**
     * Applies a pressed action to the menu or the text and reports it through onAction(action,
     * param, value) unless it was rejected by setting action to -1. Actions 0 to 3 need state 1
     * and actions 4 to 6 need state 2. Other ids pass through with param and value 0.
     */
    private void handleAction(int actionId) {
        int value = 0;
        int param = 0;
        int action = actionId;
        switch (actionId) {
            case 0:
                if (this.state == 1) {
                    // Moves the selection back. Past the first item it wraps to the last, or
                    // without wrapping it stays at 0 and is not reported.
                    this.selectedIndex -= 1;
                    if (this.selectedIndex < 0) {
                        if (this.menuWrap) {
                            this.selectedIndex = this.menuCount - 1;
                        } else {
                            this.selectedIndex = 0;
                            action = -1;
                        }
                    }

                    value = this.selectedIndex;
                    param = this.menuId;
                } else {
                    action = -1;
                }
                break;

            case 1:
                if (this.state == 1) {
                    // Moves the selection forward. Past the last item it wraps to 0, or without
                    // wrapping it stays on the last and is not reported.
                    this.selectedIndex += 1;
                    if (this.selectedIndex >= this.menuCount) {
                        if (this.menuWrap) {
                            this.selectedIndex = 0;
                        } else {
                            this.selectedIndex = this.menuCount - 1;
                            action = -1;
                        }
                    }

                    value = this.selectedIndex;
                    param = this.menuId;
                } else {
                    action = -1;
                }
                break;

            case 2:
                if (this.state == 1) {
                    value = this.selectedIndex;
                    param = this.menuId;
                } else {
                    action = -1;
                }
                break;
            case 3:
                // Reports only the menu id, with value 0.
                if (this.state == 1) {
                    param = this.menuId;
                } else {
                    action = -1;
                }
                break;

            case 4:
                if (this.state == 2) {
                    if ((this.scrollFlags() & 1) > 0) {
                        // While a smooth slide is still running, the press is reported but does
                        // not move the text.
                        if (this.scrollOffset == 0) {
                            this.scrollY -= this.lineStep;
                            // The full repeatDelay must pass before repeatScroll takes over for a
                            // held key.
                            this.repeatTimer = this.repeatDelay;
                        }
                    } else {
                        action = -1;
                    }
                } else {
                    action = -1;
                }
                break;

            case 5:
                if (this.state == 2) {
                    if ((this.scrollFlags() & 2) > 0) {
                        if (this.scrollOffset == 0) {
                            this.scrollY += this.lineStep;
                            this.repeatTimer = this.repeatDelay;
                        }
                    } else {
                        action = -1;
                    }
                } else {
                    action = -1;
                }
                break;

            case 6:
                if (this.state == 2) {
                    // Reports the text id set by setText.
                    param = this.textId;
                } else {
                    action = -1;
                }
                break;
            default:
                break;
        }

        // Marking the action handled makes later bindings and held-key repeat skip it for the rest
        // of this frame.
        if (action >= 0) {
            this.onAction(action, param, value);
            this.handled[action] = true;
        }

    }

    public abstract void onAction(int action, int param, int value);

    /**
     * Reads count length-prefixed clips into indexes offset onward, taking each type from the same
     * index of types. The arrays are sized by types.length on first use. If any clip fails to
     * build, soundCount becomes 0, which disables playSound and selectSound.
     */
    public final void loadSounds(DataInputStream dataInputStream, int[] types, 
                                 int offset, int count) throws IOException {
        // soundCount takes the length of types on every call, while the arrays keep the size from
        // their first allocation. A later call with a nonzero offset fills more entries of the
        // same arrays.
        this.soundCount = types.length;
        if (this.clips == null) {
            this.clips = new AudioClip[this.soundCount];
        }

        if (this.soundTypes == null) {
            this.soundTypes = new int[this.soundCount];
        }

        if (this.soundData == null) {
            this.soundData = new byte[this.soundCount][];
        }

        int i = offset;
        int j = count;
        while (--j >= 0) {
            this.soundTypes[i] = types[i];
            this.soundData[i] = this.readBytes(dataInputStream);
            try {
                // The clip covers the whole byte block read for this index.
                this.clips[i] = new AudioClip(this.soundTypes[i], this.soundData[i], 0, 
                                          this.soundData[i].length);
            } catch (Exception e) {
                this.soundCount = 0;
                break;
            }
            i++;
           
        }
        
    }

    /**
     * Fills indexes 0 to types.length - 1 from a single resource stream.
     */
    public final void loadSoundFile(String resourcePath, int[] types) 
    		throws IOException {
        DataInputStream dataInputStream = openResource(resourcePath);
        this.loadSounds(dataInputStream, types, 0, types.length);
        dataInputStream.close();
    }

    /**
     * Does not restart a clip that is already playing when no loop count is involved. For example,
     * calling playSound(2, 0) twice leaves the first playback running.
     */
    public final void playSound(int soundId, int loopCount) {
        if (this.currentSound != soundId || !this.playing || this.loopCount > 0 || loopCount > 0) {
            if (soundId >= 0 && soundId < this.soundCount) {
                this.selectSound(soundId, loopCount);
                if (this.currentClip != null) {
                    this.startSound();
                }
            }

        }
    }

    /**
     * Choosing the current clip pauses it, so startSound resumes it. Any other id stops the old
     * clip first. Nothing happens before sounds are loaded or when the id is out of range.
     */
    public final void selectSound(int soundId, int loopCount) {
        if (this.soundData != null) {
            if (soundId >= 0 && soundId < this.soundCount) {
                if (this.currentSound == soundId) {
                    this.pauseSound();
                } else {
                    this.stopSound();
                    this.currentClip = this.clips[soundId];
                }

                if (this.currentClip != null) {
                    this.currentSound = soundId;
                    this.loopCount = loopCount;
                }
            }
        }
    }

    /**
     * Resumes a paused clip or plays it from the start. With volume 0, playing stays false. An
     * exception from the clip is swallowed before the flags change.
     */
    public final void startSound() {
        if (this.volume != 0 && this.currentClip != null) {
            try {
                if (this.paused) {
                    this.currentClip.resume();
                } else {
                    this.currentClip.play(this.loopCount, this.volume / 20);
                }

                this.playing = true;
                this.paused = false;
            } catch (Exception e) {
            }

        }
    }

    /**
     * Pauses, then stops and drops the clip. currentSound becomes -1, so the next selectSound
     * takes the clip from clips again.
     */
    public final void stopSound() {
        if (this.currentClip != null) {
            this.pauseSound();

            try {
                this.paused = false;
                this.currentClip.stop();
            } catch (Exception e) {
            }

            this.currentClip = null;
            this.currentSound = -1;
        }
    }

    public final void pauseSound() {
        if (this.currentClip != null) {
            try {
                this.playing = false;
                this.paused = true;
                this.currentClip.pause();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Drops all key state when the canvas leaves the screen. The hidden flag then makes keyPressed
     * ignore input until showNotify.
     */
    public final void hideNotify() {
        this.clearKeys();
        this.onHide();
        this.hidden = true;
    }

    /**
     * Clears keys again before onShow, so the subclass starts with empty input.
     */
    public final void showNotify() {
        this.hidden = false;
        this.clearKeys();
        this.onShow();
    }

    public abstract void onHide();

    public abstract void onShow();

    /**
     * Sets the mapped bits in all three masks. Each consumer clears only its own mask.
     */
    public void keyPressed(int keyCode) {
        if (!this.hidden) {
            int bits = keyToBits(keyCode);
            this.keysHeld |= bits;
            this.keysPressed |= bits;
            this.keysNew |= bits;
        }
    }

    /**
     * Runs even while hidden, so a release still clears the held bit.
     */
    public final void keyReleased(int keyCode) {
        int bits = keyToBits(keyCode);
        this.keysHeld &= ~bits;
    }

    // Maps a device key code to the game's key bits.
    private static int keyToBits(int keyCode) {
        int bits = 0;
        int i = 17;
        while (--i >= 0) {
            // The code at index i is device bit i, and every game bit whose mask contains it is
            // set. For example, KEY_MASKS[10] is 1028 (bits 2 and 10), so the code at index 2 sets
            // game bits 2 and 10. An unknown code returns 0.
            if (keyCode == KEY_CODES[i]) {
                int deviceBit = 1 << i;
                int j = 17;
                while (--j >= 0) {
                    if ((KEY_MASKS[j] & deviceBit) > 0) {
                        bits |= 1 << j;
                    }
                }
            }
        }
        return bits;
    }

    /**
     * Removes and returns the lowest pressed bit, or 0 when none is left. For example, keysPressed
     * 6 returns 2 and leaves 4.
     */
    public final int takePressedKey() {
        int key = 0;
        int bit = 1;
        while (this.keysPressed != 0) {
            if ((this.keysPressed & bit) > 0) {
                key = bit;
                this.keysPressed &= ~bit;
                break;
            }
            bit <<= 1;
        }
        return key;
    }

    public final void clearKeys() {
        // Also cancels a pending slot, so nothing from before the clear fires on the next frame.
        this.keysNew = this.keysPressed = this.keysHeld = 0;
        this.pendingSlot = -1;
    }

    public final void setSlotMap(int startIndex, int[] map) {
        this.slotMap = map;
    }

    /**
     * First disables every enabled slot that is missing from the array, then enables each
     * non-negative entry. onEnabledChanged runs once per disable and once per enable.
     */
    public final void setEnabledSlots(int[] enabled) {
        int mask = 1;
        int i = 0;
        // mask walks bits 0 to 30, and the loop ends once the shift makes it negative.
        while (mask >= 0) {
            if ((this.enabledSlots & mask) > 0) {
                boolean found = false;
                int j = enabled.length;
                while (--j >= 0) {
                    if (enabled[j] == i) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    this.disableSlot(i);
                }
            }
            mask <<= 1;
            i++;
        }
        int count = enabled.length;
        while (--count >= 0) {
            int slot;
            if ((slot = enabled[count]) >= 0) {
                this.enableSlot(slot);
            }
        }
    }

    public final void enableSlot(int slot) {
        this.enabledSlots |= 1 << slot;
        this.onEnabledChanged();
    }

    public final void disableSlot(int slot) {
        this.enabledSlots &= ~(1 << slot);
        this.onEnabledChanged();
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Returns the lowest enabled slot whose slotMap entry has the given SLOT_TYPES type, or -1.
     * slotMap must be set before any slot is enabled, because it is read for every enabled bit.
     * For example, with slot 0 enabled and slotMap[0] = 2, findSlot(1) returns 0.
     */
    public final int findSlot(int type) {
        int slot = -1;
        int mask = 1;
        int slotIdx = 0;
        while (mask >= 0) {
            if ((this.enabledSlots & mask) > 0 && type == SLOT_TYPES[this.slotMap[slotIdx]]) {
                slot = slotIdx;
                break;
            }
            mask <<= 1;
            slotIdx++;
        }
        return slot;
    }

    public abstract void onEnabledChanged();

    public abstract void onSlotFired(int slot);

    /**
     * Progress restarts at 0 for every sequence.
     */
    public final void setKeySequences(int[][] keySequences) {
        this.sequenceCount = keySequences.length;
        this.keySequences = keySequences;
        this.sequenceProgress = new int[this.sequenceCount];
    }

    // Advances each key sequence; a completed sequence fires action 7.
    private void advanceKeySequences(int flags) {
        int i = this.sequenceCount;
        while (--i >= 0) {
            int[] steps = this.keySequences[i];
            int progress = this.sequenceProgress[i];
            // Each step is a mask, and any of its bits matches. On a miss, progress drops to 0, or
            // to 1 when this press matches the first step.
            if ((flags & steps[progress]) > 0) {
                ++progress;
                // For example, with steps {4, 8}, a press of bit 4 and then a later press of bit 8
                // fires action 7 with the sequence index as param and that frame's new bits as
                // value.
                if (progress == steps.length) {
                    this.onAction(7, i, flags);
                    this.sequenceProgress[i] = 0;
                } else {
                    ++this.sequenceProgress[i];
                }
            } else {
                this.sequenceProgress[i] = (flags & steps[0]) > 0 ? 1 : 0;
            }
        }
    }

    /**
     * The path is looked up through String's class, so a relative path resolves under java/lang.
     */
    public static DataInputStream openResource(String path) {
        InputStream is = path.getClass().getResourceAsStream(path);
        return new DataInputStream(is);
    }

    public final Image readImage(DataInputStream dataStream) throws 
      IOException {
        byte[] data = this.readBytes(dataStream);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Reads a count, a shared header (its length, then its bytes), and then for each image its
     * full length followed by the bytes after the header. The header is copied in front of every
     * image's data, and the array is filled from the last index down.
     */
    public final Image[] readImages(DataInputStream dataStream) 
    throws IOException {
        int num = dataStream.readInt();
        Image[] images = new Image[num];

        int headerLength = dataStream.readInt();
        byte[] header = new byte[headerLength];
        readFully(dataStream, header);
        
        while (--num >= 0) {
            int expectedLength = dataStream.readInt();
            // For example, a 20-byte header and an image length of 100 read 80 more bytes.
            int remaining = expectedLength - headerLength;
            byte[] imgData = new byte[expectedLength];
            System.arraycopy(header, 0, imgData, 0, headerLength);
            ScreenCanvas.readRange(dataStream, imgData, headerLength, remaining);
            images[num] = Image.createImage(imgData, 0, imgData.length);
        }
        return images;
    }

    
    /**
     * Reads an int count followed by that many UTF strings. Returns null when the resource is not
     * found.
     */
    public String[] readStrings(String resourcePath) 
    throws IOException {
        String[] result = null;
        InputStream is = resourcePath.getClass().getResourceAsStream(resourcePath);
        if (is != null) {
            DataInputStream stream = new DataInputStream(is);
            int length = stream.readInt();
            result = new String[length];
            for (int i = 0; i < length; ++i) {
                result[i] = stream.readUTF();
            }
            stream.close();
        }
        return result;
    }

    /**
     * Reads an int count followed by that many big-endian shorts.
     */
    public static short[] readShorts(DataInputStream dataStream) 
    throws IOException {
        int length = dataStream.readInt();
        short[] shorts = new short[length];
        for (int i = 0; i < length; i++) {
            shorts[i] = dataStream.readShort();
        }
        return shorts;
    }

    /**
     * Reads an int length followed by exactly that many bytes. readFully waits for all of them or
     * throws EOFException.
     */
    public final byte[] readBytes(DataInputStream dataStream) throws 
      IOException {
        int length = dataStream.readInt();
        byte[] data = new byte[length];
        readFully(dataStream, data);
        return data;
    }

    public static void readRange(DataInputStream dataStream, 
                                 byte[] byteArray, int startIndex, int length) 
                                 throws IOException {
        dataStream.readFully(byteArray, startIndex, length);
    }

    public static void readFully(DataInputStream dataStream, 
                                 byte[] byteArray) throws IOException {
        dataStream.readFully(byteArray);
    }

    /**
     * Each search starts again just after the last replacement, so a replacement that holds the
     * target is not searched again. For example, "a-b-c" with "-" replaced by "+" gives "a+b+c".
     */
    public static String replaceAll(String text, final String target, final String replacement) {
        int index = 0;
        String string;
        StringBuffer sb;
        for (string = text; (index = string.indexOf(target, index)) >= 0; string = sb.toString()) {
            sb = new StringBuffer();
            sb.append(string.substring(0, index));
            sb.append(replacement);
            sb.append(string.substring(index + target.length()));
            index += replacement.length();
        }
        return string;
    }

    /**
     * Store record ids start at 1, so recordId 0 is store record 1. Returns null when the record
     * is missing or any store call fails, and closes the store either way.
     */
    public static byte[] loadRecord(int recordId) {
        byte[] data = null;
        RecordStore recordStore = null;
        String recordName = "RS";

        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            if (recordStore.getNumRecords() > recordId) {
                data = recordStore.getRecord(recordId + 1);
            }
        } catch (Exception e) {
        }

        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }

        gcCollect();
        return data;
    }

    /**
     * Overwrites an existing record, or appends one when there is room. Returns false when the
     * store fails or lacks space.
     */
    public static boolean saveRecord(int recordId, byte[] data) {
        boolean success = false;
        RecordStore recordStore = null;
        String recordName = "RS";

        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            if (recordStore.getNumRecords() > recordId) {
                recordStore.setRecord(recordId + 1, data, 0, data.length);
                success = true;
            }

            // An appended record takes the next record ID, so empty records fill the IDs below
            // recordId + 1 first; loadRecord returns null for them as before.
            if (!success && recordStore.getSizeAvailable() >= data.length) {
                // For example, with one record stored, saving recordId 3 adds two empty records
                // and then stores the data as record 4.
                while (recordStore.getNumRecords() < recordId) {
                    recordStore.addRecord(null, 0, 0);
                }
                recordStore.addRecord(data, 0, data.length);
                success = true;
            }
        } catch (Exception e) {
        }

        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }

        gcCollect();
        return success;
    }

    /**
     * Measures every item, resets the selection to 0 and enters menu state 1. For example, three
     * items with line height 10 and spacing 2 give a pitch of 12 and a height of 34, since no
     * spacing follows the last item.
     */
    public final void setMenu(int id, String[] items, BitmapFont font, 
                              int spacing, boolean wrap) {
        this.menuId = id;
        this.menuItems = items;
        this.menuFont = font;
        this.menuWrap = wrap;
        this.menuCount = items.length;
        this.itemWidths = new int[this.menuCount];
        this.menuWidth = 0;
        int i = this.menuCount;

        while (--i >= 0) {
            int width;
            if ((width = font.stringWidth(items[i])) > this.menuWidth) {
                this.menuWidth = width;
            }

            this.itemWidths[i] = width;
        }

        this.itemPitch = font.lineHeight + spacing;
        this.menuHeight = this.itemPitch * this.menuCount - spacing;
        this.selectedIndex = 0;
        this.state = 1;
    }

    public final void deactivate() {
        // Returns to the inactive state, so key presses dispatch no bindings until a menu or text
        // is set again.
        this.state = 0;
    }

    /**
     * Returns x, y, width and height of item i inside the menu box. Align HCENTER centres and RIGHT
     * right-aligns; for example, menuWidth 60 and item width 40 centred give x 10.
     */
    public final int[] menuItemBounds(int i, int align) {
        int[] bounds = new int[4];
        switch (align) {
            case Graphics.HCENTER:
                // The subtraction is done before the shift, so this halves the free width.
                bounds[0] = this.menuWidth - this.itemWidths[i] >> 1;
                break;
            case Graphics.RIGHT:
                bounds[0] = this.menuWidth - this.itemWidths[i];
                break;
            default:
                bounds[0] = 0;
        }

        bounds[1] = this.itemPitch * i;
        bounds[2] = this.itemWidths[i];
        bounds[3] = this.menuFont.lineHeight;
        return bounds;
    }

    /**
     * Align uses Graphics anchor bits: x moves from the left edge to the right edge (RIGHT) or
     * centre (HCENTER), and TOP is always added.
     */
    public final void drawMenu(Graphics g, int x, int y, int align) {
        if ((align & Graphics.RIGHT) > 0) {
            x += this.menuWidth;
        } else if ((align & Graphics.HCENTER) > 0) {
            x += this.menuWidth >> 1;
        }

        // Every item is drawn with its top at y, one pitch below the previous item.
        align |= Graphics.TOP;
        int i = 0;

        while (i < this.menuCount) {
        	this.menuFont.drawString(g, this.menuItems[i], x, y, align);
            i++;
            y += this.itemPitch;
        }

    }

    /**
     * Searches from the last item down for an equal text and falls back to index 0.
     */
    public final void selectItem(String itemText) {
        // The search stops at index 0 without comparing it, so an unmatched text also selects 0.
        this.selectedIndex = this.menuItems.length;
        while (--this.selectedIndex > 0 && !itemText.equals(this.menuItems[this.selectedIndex]))
        	;
    }

    public final void setScrollParams(int mode, int speed, int delay) {
        this.scrollMode = mode;
        this.scrollSpeed = speed;
        this.repeatDelay = delay;
    }

    /**
     * Lays the text out into the caller's indices array, which must hold 4 entries per line plus
     * 2. The view is height lines tall: height 5 with ascent 10 and line height 12 gives 52
     * pixels. Scrolling resets and text state 2 begins.
     */
    public final void setText(int itemId, String text, int[] indices, 
                              BitmapFont font, int width, int height) {
        this.textId = itemId;
        this.text = text;
        this.textFont = font;
        this.textLayout = wrapText(font, text, width, indices, 0);
        this.lineStep = font.ascent;
        this.textWidth = width;
        this.textHeight = (height - 1) * this.lineStep + font.lineHeight;
        this.textTotalHeight = indices[0];
        this.scrollY = 0;
        this.scrollOffset = 0;
        this.state = 2;
    }

    public final void drawText(Graphics g, int x, int y) {
        // setClip replaces any earlier clip, so text outside the view box is hidden.
        g.setClip(x, y, this.textWidth, this.textHeight);
        drawWrapped(g, this.textFont, this.text, this.textLayout, 0, x, y + this.scrollOffset - 
          this.scrollY, true);
    }

    /**
     * Bit 1 means text lies above the view and bit 2 means text lies below it. For example,
     * scrollY 0, textHeight 52 and a total of 80 give 2.
     */
    public final int scrollFlags() {
        int flags = 0;
        if (this.scrollY > 0) {
            flags = 1;
        }

        if (this.scrollY + this.textHeight < this.textTotalHeight) {
            flags |= 2;
        }

        return flags;
    }

    /**
     * With clipCheck false, only lines wholly inside the current clip are drawn.
     */
    public final void drawTextLines(Graphics g, BitmapFont font, String text, 
                                    int[] offsets, int x, int y) {
        drawWrapped(g, font, text, offsets, 0, x, y, false);
    }

    // Returns the layout index of the first line past the clip, or -1.
    public static int drawWrapped(Graphics g, BitmapFont font, String text, 
    		int[] offsets, int startOffset, int x, int y, boolean clipCheck) {
        int clipTop = g.getClipY();
        int clipHeight = g.getClipHeight();
        int result = -1;
        int limit = clipTop + clipHeight;

        int idx = startOffset;
        while (idx < offsets.length) {
            // Index 0 holds the total height, so a start of 0 begins at the first line, at index
            // 1.
            if (idx <= 0) {
                idx = 1;
            }
            int textX = x + offsets[idx++];
            int textY = y + offsets[idx++];

            // The -1 terminator, read as an x offset, makes textX less than x and ends the walk.
            if (textX < x) {
                break;
            }

            int startPos = offsets[idx++];
            int length = offsets[idx++];
            int lineBottom = textY + font.lineHeight;
            // Lines above the clip are skipped. With clipCheck, a partly visible line is drawn;
            // without it, only whole lines are drawn.
            if (lineBottom < clipTop || !clipCheck && textY < clipTop) {
                continue;
            }
            if (textY >= limit || !clipCheck && lineBottom >= limit) {
                // Points back to the x entry of the first line that did not fit, so a caller can
                // continue drawing from it.
                result = idx - 4;
                break;
            }

            font.drawSubstring(g, text, startPos, length, textX, textY, 
                               Graphics.TOP | Graphics.LEFT);
        }

        return result;
    }

    /**
     * Returns the text between '=' and the next ';' after tag, when tag occurs before the next '>'
     * from startPos, and null otherwise. For example, "<hal=1;>" with tag hal gives "1".
     */
    private static String attributeValue(String text, String tag, 
    		int startPos) {
        String value = null;
        int closePos = text.indexOf(">", startPos);
        int tagPos;
        if ((tagPos = text.indexOf(tag, startPos)) >= 0 && tagPos < closePos) {
            int equalPos = text.indexOf('=', tagPos);
            int semiPos = text.indexOf(';', equalPos);
            value = text.substring(equalPos + 1, semiPos);
        }

        return value;
    }

    /**
     * Returns 0 when the attribute is absent. parseInt throws NumberFormatException on a
     * non-numeric value.
     */
    private int attributeInt(String text, String tag, int startPos) {
        int value = 0;
        String str;
        if ((str = attributeValue(text, tag, startPos)) != null) {
            value = Integer.parseInt(str);
        }

        return value;
    }

    // Splits text into lines no wider than maxWidth. offsets[0] receives the
    // total height, followed by x, y, start and length for each line and -1.
    public final int[] wrapText(BitmapFont font, String text, 
    		int maxWidth, int[] offsets, int alignFlag) {
        // The loop alternates between two phases. While flush is false, it scans characters from
        // lineStartPos, adding widths and remembering the last break point. When a line must end,
        // it sets flush, and the next pass writes that line's four entries and restarts the scan
        // at breakEnd.
        int outIdx = 1;
        char[] chars = text.toCharArray();
        // Empty text writes one empty line, so offsets[0] becomes the font's line height.
        boolean flush = chars.length == 0;
        boolean end = flush;
        boolean lineStart = false;
        int lineStartPos = 0;
        int breakEnd = 0;
        // Index of the last visible character before the latest space or line end. A value below
        // lineStartPos means the current line has no break point yet.
        int nextBreakStart = -1;
        // Index of the most recent non-space character scanned.
        int lastCharPos = 0;
        int lineWidth = 0;
        int totalHeight = 0;
        int currentX = 0;
        int currentY = 0;
        int idx = 0;

        while (true) {
            if (flush) {
                flush = false;
                // With no break point in the line, the line is cut just before the current
                // character, so a word wider than maxWidth is split.
                boolean resetPos = nextBreakStart < lineStartPos;
                if (resetPos) {
                    nextBreakStart = idx - 1;
                    breakEnd = idx;
                }

                int startX = 0;
                // Alignment 1 centres and 2 right-aligns. For example, maxWidth 100 with a line
                // width of 60 centred gives x 20.
                switch (alignFlag) {
                    case 1:
                        startX += maxWidth - lineWidth >> 1;
                        break;
                    case 2:
                        startX += maxWidth - lineWidth;
                }

                offsets[outIdx++] = startX;
                offsets[outIdx++] = currentY;
                offsets[outIdx++] = lineStartPos;
                // nextBreakStart is the inclusive last character of the line.
                offsets[outIdx++] = 1 + nextBreakStart - lineStartPos;
                lineStartPos = breakEnd;
                int newTotalHeight;
                if ((newTotalHeight = currentY + font.lineHeight) > totalHeight) {
                    totalHeight = newTotalHeight;
                }

                // Lines are spaced by the ascent, while the total height counts the full line
                // height of the lowest line.
                currentY += font.ascent;
                lineStart = true;
            } else {
                if (lineStart) {
                    lineStart = false;
                    // Rescanning starts from the new line start with zero width.
                    idx = lineStartPos;
                    currentX = 0;
                    lineWidth = 0;
                }

                if (end) {
                    offsets[0] = totalHeight;
                    offsets[outIdx] = -1;
                    return offsets;
                }

                char currentChar = chars[idx];
                // Font spacing goes between characters, not before the first one of a line.
                if (lineStartPos != idx) {
                    currentX += font.spacing;
                }

                int charWidth;
                if (currentChar == '<') {
                    // A tag ends the current line first. After the flush, the scan reaches the tag
                    // again at the start of a line.
                    if (lineStartPos < idx) {
                        flush = true;
                        breakEnd = idx;
                        nextBreakStart = lastCharPos;
                        lineWidth = currentX;
                        continue;
                    }

                    // Tags are identified by the three letters after '<'. brk adds an extra line
                    // gap, and hal sets the alignment used for the lines that follow.
                    String tag = new String(chars, idx + 1, 3);
                    if (tag.equals("brk")) {
                        currentY += font.ascent;
                    } else if (tag.equals("hal")) {
                        alignFlag = this.attributeInt(text, "hal", idx);
                    }

                    while (chars[idx] != '>') {
                        ++idx;
                    }

                    // The line restarts just after '>', and the increment below moves idx there
                    // too.
                    lineStartPos = idx + 1;
                } else if (currentChar == ' ') {
                    // The first space after a word records the end of that word as the break point
                    // and the word's width as the line width.
                    if (nextBreakStart != lastCharPos) {
                        nextBreakStart = lastCharPos;
                        lineWidth = currentX - font.spacing;
                    }

                    // A space at the start of a line is skipped by moving the line start past it.
                    if (lineStartPos == idx) {
                        nextBreakStart = lineStartPos;
                        ++lineStartPos;
                    } else {
                        currentX += font.spaceWidth;
                    }
                } else {
                    lastCharPos = idx;
                    charWidth = font.charWidth(currentChar);
                    // For "ab cd" where "cd" overflows, the break point is at 'b', so the line is
                    // "ab". The next line starts at the space, which the line-start rule then
                    // skips.
                    if ((currentX += charWidth) > maxWidth) {
                        flush = true;
                        breakEnd = nextBreakStart + 1;
                        if (nextBreakStart < lineStartPos) {
                            // With no break point, the width excludes the character that
                            // overflowed. Otherwise the width saved at the last space is kept.
                            lineWidth = currentX - charWidth;
                        }
                        continue;
                    }
                }

                ++idx;
                // At the end of the text, the last line ends at the last visible character, and
                // end makes the next scan pass write offsets[0] and the -1 terminator.
                if (idx >= chars.length) {
                    flush = true;
                    end = true;
                    nextBreakStart = lastCharPos;
                    lineWidth = currentX;
                }
            }
        }
    }

    public static void gcCollect() {
        System.gc();
    }
    
    static {
        // Seventeen codes and seventeen masks, matching the 17-step loops in keyToBits.
        KEY_CODES = new int[]{KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6,
                              KEY_NUM7, KEY_NUM8, KEY_NUM9, -1, -2, -3, -4, -6, -7, -5};
        KEY_MASKS = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1028, 2304, 4112, 8256, 65568, 16384, 32768};
        // slotMap values must index into these nine entries.
        SLOT_TYPES = new int[]{0, 0, 1, 1, 0, 1, 1, 1, 0};
    }
}
