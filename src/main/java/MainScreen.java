/*
 * Runs a phone app's front screen on the ScreenCanvas engine: a title, a four-item menu,
 * scrollable text pages, soft-key labels and MIDI music with a saved on/off setting. The
 * constructor loads the saved volume and the strings, font, arrow tiles and sounds, wraps the
 * title and binds keys, soft keys and one key sequence to action numbers. start runs a frame
 * thread that feeds elapsed time to the engine and redraws. render paints by state (0 title, 1
 * menu, 2 page), and the engine calls back onAction, onSlotFired and the show and hide hooks.
 * volume is shared by the menu label, playback and the record store.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends ScreenCanvas implements Runnable {
    // Indexes into the strings resource. The menu items follow STR_HELP in item order, the page
    // texts follow STR_HELP_TEXT and the soft-key labels follow STR_SLOTS, both in the same order.
    private static final int STR_TITLE = 0;
    private static final int STR_HELP = 1;
    private static final int STR_SOUND = 3;
    private static final int STR_HELP_TEXT = 5;
    private static final int STR_SLOTS = 7;
    private static final int STR_ON = 10;
    private static final int STR_OFF = 11;
    private static final int ITEM_COUNT = 4;
    private static final int ITEM_SOUND = 2;
    private static final int ITEM_EXIT = 3;
    private static final int MENU_MAIN = 0;
    private static final int MENU_SPACING = 6;
    // Game key bits from keyToBits: up or 2, down or 8, fire or 5, and the digits 1, 3 and 7.
    private static final int KEY_UP = 1 << 10;
    private static final int KEY_DOWN = 1 << 11;
    private static final int KEY_FIRE = 1 << 14;
    /**
     * One sequence of three key bits, the digits 1, 3 and 7 in that order; SoundTest shows
     * pressing them switches the sound, the work of onAction's case 7.
     */
    private static final int[][] SOUND_SEQUENCE = {{1 << 1, 1 << 3, 1 << 7}};
    // Slot 0 is Select, slot 1 Exit and slot 2 Back; their slotMap values index SLOT_TYPES, giving
    // type 0 (left soft key) to Select and type 1 (right soft key) to Exit and Back.
    private static final int SLOT_SELECT = 0;
    private static final int SLOT_EXIT = 1;
    private static final int SLOT_BACK = 2;
    private static final int[] SLOT_MAP = {0, 2, 3};
    private static final int[] MENU_SLOTS = {SLOT_SELECT, SLOT_EXIT};
    private static final int[] PAGE_SLOTS = {SLOT_BACK};
    private static final int SOUND_MUSIC = 0;
    private static final int SOUND_CLICK = 1;
    // Both clips are MIDI; the type is handed to AudioClip.
    private static final int[] SOUND_TYPES = {3, 3};
    private static final int MUSIC_LOOPS = 255;
    /**
     * Volume used whenever sound is switched on; it is saved as a single byte, so it must stay
     * within a byte's range.
     */
    private static final int SOUND_ON_VOLUME = 50;
    /**
     * Record index holding one byte, the volume, written by toggleSound and read back by the
     * constructor.
     */
    private static final int RECORD_SOUND = 0;
    private static final int ARROW_UP = 0;
    private static final int ARROW_DOWN = 1;
    private static final int MAX_LINES = 64;
    private static final int MARGIN = 4;
    private static final int FRAME_SLEEP = 30;
    private static final int COLOR_BACK = 0x000000;
    private static final int COLOR_MARK = 0xFFCC00;

    private Main midlet;
    private boolean running;
    private String[] strings;
    private BitmapFont font;
    private TileSprite arrows;
    /**
     * Two ints plus four per wrapped line, room for MAX_LINES lines; index 0 holds the total
     * height, which render uses to centre the title. pageLayout is refilled on each openPage.
     */
    private int[] titleLayout = new int[2 + 4 * MAX_LINES];
    private int[] pageLayout = new int[2 + 4 * MAX_LINES];

    public MainScreen(Main midlet, Display display) {
        super(midlet);
        this.midlet = midlet;
        // With no record yet, volume keeps the engine's initial value; otherwise it is the byte
        // toggleSound saved, 0 or SOUND_ON_VOLUME.
        byte[] setting = loadRecord(RECORD_SOUND);
        if (setting != null) {
            this.volume = setting[0];
        }

        try {
            this.strings = this.readStrings("/strings.bin");
            this.font = new BitmapFont("/font.bin");
            Image[] images = this.readImages(openResource("/tiles.bin"));
            this.arrows = new TileSprite(images[0], 9, 5, 1);
            this.loadSoundFile("/sounds.bin", SOUND_TYPES);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The music is chosen here and starts when the screen is shown (onShow).
        if (this.volume != 0) {
            this.selectSound(SOUND_MUSIC, MUSIC_LOOPS);
        }

        // The title is wrapped once, to the full screen width.
        this.wrapText(this.font, this.strings[STR_TITLE], this.getWidth(), this.titleLayout, 1);
        // Each game key gets two action numbers: up 0 and 4, down 1 and 5, fire 2 and 6. onAction
        // clicks for 0 and 1, selects for 2 and goes back for 6; tests show fire selecting in the
        // menu and returning from a page.
        this.bindAction(KEY_UP, this.keyBindingFlag, 0);
        this.bindAction(KEY_UP, this.keyBindingFlag, 4);
        this.bindAction(KEY_DOWN, this.keyBindingFlag, 1);
        this.bindAction(KEY_DOWN, this.keyBindingFlag, 5);
        this.bindAction(KEY_FIRE, this.keyBindingFlag, 2);
        this.bindAction(KEY_FIRE, this.keyBindingFlag, 6);
        // Select fires the same action as the fire key, and Back the same as fire on a page, so
        // soft keys take the same paths through onAction.
        this.bindAction(SLOT_SELECT, this.slotBindingFlag, 2);
        this.bindAction(SLOT_EXIT, this.slotBindingFlag, 3);
        this.bindAction(SLOT_BACK, this.slotBindingFlag, 6);
        this.setSlotMap(0, SLOT_MAP);
        this.setKeySequences(SOUND_SEQUENCE);
        this.setScrollParams(0, 120, 400);
    }

    /**
     * The check keeps a second call from starting a second frame thread.
     */
    public final void start() {
        if (!this.running) {
            this.running = true;
            new Thread(this).start();
        }
    }

    /**
     * Clearing running ends run's loop after its current frame and sleep; the sound stops at once.
     */
    public final void destroy() {
        this.running = false;
        this.stopSound();
    }

    public final void run() {
        // Seeding time first makes the first elapsed time near zero; each pass then hands
        // updateTimers the milliseconds since the previous pass, about FRAME_SLEEP plus the
        // frame's own work.
        this.time = System.currentTimeMillis();
        while (this.running) {
            long now = System.currentTimeMillis();
            this.updateTimers((int) (now - this.time));
            this.time = now;
            this.refreshFrame();
            try {
                Thread.sleep(FRAME_SLEEP);
            } catch (InterruptedException e) {
            }
        }
    }

    public final void render(Graphics g) {
        int w = this.getWidth();
        int h = this.getHeight();
        g.setClip(0, 0, w, h);
        g.setColor(COLOR_BACK);
        g.fillRect(0, 0, w, h);
        g.setColor(COLOR_MARK);
        switch (this.state) {
            case 0:
                this.drawTextLines(g, this.font, this.strings[STR_TITLE], this.titleLayout, 0, 
                                   (h - this.titleLayout[0]) / 2);
                break;

            case 1:
                int x = (w - this.menuWidth) / 2;
                int y = (h - this.menuHeight) / 2;
                // The box is x, y, width, height relative to the menu origin, widened by 3 left
                // and 2 up. For a box {10, 20, 40, 12} at x 30, y 50, the frame is drawn at 37,
                // 68, size 45 by 15.
                int[] box = this.menuItemBounds(this.selectedIndex, Graphics.HCENTER);
                g.drawRect(x + box[0] - 3, y + box[1] - 2, box[2] + 5, box[3] + 3);
                this.drawMenu(g, x, y, Graphics.HCENTER);
                break;

            case 2:
                int top = this.pageTop();
                g.drawRect(MARGIN - 2, top - 2, this.textWidth + 3, this.textHeight + 3);
                this.drawText(g, MARGIN, top);
                // Reset after drawText so the soft-key labels outside the page box are not cut
                // off.
                g.setClip(0, 0, w, h);
                break;
        }

        // findSlot(0) gives the enabled slot of left-soft-key type, or a negative number when
        // there is none; its label is STR_SLOTS plus the slot. On a page only Back is enabled, so
        // no left label is drawn.
        int slot = this.findSlot(0);
        if (slot >= 0) {
            this.font.drawString(g, this.strings[STR_SLOTS + slot], MARGIN, h, 
                                 Graphics.LEFT | Graphics.BOTTOM);
        }

        slot = this.findSlot(1);
        if (slot >= 0) {
            this.font.drawString(g, this.strings[STR_SLOTS + slot], w - MARGIN, h, 
                                 Graphics.RIGHT | Graphics.BOTTOM);
        }

        // Drawn last, since a tile leaves the clip on itself.
        if (this.state == 2) {
            // Bit 1 means more text above the view and bit 2 more below; a page at its top gives
            // 2, mid-way 3 and at its end 1, as the help test shows.
            int flags = this.scrollFlags();
            int x = (w - this.arrows.tileWidth) / 2;
            int top = this.pageTop();
            if ((flags & 1) > 0) {
                this.arrows.draw(g, x, top - MARGIN - this.arrows.tileHeight, ARROW_UP);
            }

            if ((flags & 2) > 0) {
                this.arrows.draw(g, x, top + this.textHeight + MARGIN, ARROW_DOWN);
            }
        }
    }

    // The page box starts below the up arrow and ends above the down arrow and the soft keys.
    private int pageTop() {
        // With 6-pixel arrow tiles, for example, the box starts at 14, and the up arrow is drawn
        // at 4, leaving MARGIN above and below it.
        return 2 * MARGIN + this.arrows.tileHeight;
    }

    public final void onAction(int action, int param, int value) {
        switch (action) {
            case 0:
            case 1:
                // Stopped first: playSound does not restart a non-looping clip that it still
                // counts as playing.
                this.stopSound();
                this.playSound(SOUND_CLICK, 0);
                break;

            case 2:
                // value is the selected item's index: Sound and Exit are handled here, and items 0
                // and 1 open their text pages.
                if (value == ITEM_SOUND) {
                    this.toggleSound();
                } else if (value == ITEM_EXIT) {
                    this.exit();
                } else {
                    this.openPage(value);
                }
                break;

            case 3:
                this.exit();
                break;

            case 6:
                this.openMenu();
                // param is taken as an item number, the one openPage hands to setText, so the
                // rebuilt menu selects the item whose page was left; the soft-key test shows Back
                // returning to item 1.
                this.selectItem(this.strings[STR_HELP + param]);
                break;

            case 7:
                this.toggleSound();
                break;
        }
    }

    public final void onSlotFired(int slot) {
        // On the title a fired slot opens the menu; in the other states this does nothing.
        if (this.state == 0) {
            this.openMenu();
        }
    }

    public final void onEnabledChanged() {
        this.repaint();
    }

    public final void onHide() {
        // Pausing rather than stopping lets onShow resume the same clip.
        this.pauseSound();
    }

    public final void onShow() {
        // On the first show this starts the music the constructor selected, if sound is on.
        this.startSound();
    }

    private void openMenu() {
        // A fresh copy is built each call, so the "%" in the Sound item's resource text survives
        // for the next call; with sound on, the item reads "Sound: On".
        String[] items = new String[ITEM_COUNT];
        System.arraycopy(this.strings, STR_HELP, items, 0, ITEM_COUNT);
        items[ITEM_SOUND] = replaceAll(items[ITEM_SOUND], "%", 
                                       this.strings[this.volume != 0 ? STR_ON : STR_OFF]);
        this.setMenu(MENU_MAIN, items, this.font, MENU_SPACING, true);
        this.setEnabledSlots(MENU_SLOTS);
    }

    private void openPage(int item) {
        // The formula counts the first line at lineHeight and each further one at ascent, with
        // pageTop reserved at top and bottom. A 208-pixel screen with pageTop 14, lineHeight 12
        // and ascent 10 gives (208 - 28 - 12) / 10 + 1 = 17 lines.
        int lines = (this.getHeight() - 2 * this.pageTop() - this.font.lineHeight) 
                    / this.font.ascent + 1;
        this.setText(item, this.strings[STR_HELP_TEXT + item], this.pageLayout, this.font, 
                     this.getWidth() - 2 * MARGIN, lines);
        this.setEnabledSlots(PAGE_SLOTS);
    }

    // Turns the sound off or on, saves the setting and shows it on the menu's Sound item.
    private void toggleSound() {
        if (this.volume != 0) {
            this.volume = 0;
            this.stopSound();
        } else {
            this.volume = SOUND_ON_VOLUME;
            this.playSound(SOUND_MUSIC, MUSIC_LOOPS);
        }

        // Saved on each toggle, so a new MainScreen starts with the same setting, as SoundTest
        // shows.
        saveRecord(RECORD_SOUND, new byte[] {(byte) this.volume});
        if (this.state == 1) {
            // The menu is rebuilt so the Sound label changes, and the index is kept across
            // openMenu so the cursor stays on Sound. Toggled from a page, the label updates when
            // Back reopens the menu.
            int selected = this.selectedIndex;
            this.openMenu();
            this.selectedIndex = selected;
        }
    }

    private void exit() {
        // destroyApp is called directly because notifyDestroyed alone does not call it; the exit
        // test shows the frame thread ended and the clip cleared afterwards.
        this.midlet.destroyApp(true);
        this.midlet.notifyDestroyed();
    }
}
