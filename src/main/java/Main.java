/*
 * Entry point that creates one MainScreen when constructed. startApp shows that screen and starts
 * it, destroyApp destroys it, and pausing does nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {
    private MainScreen mainScreen;
    /**
     * Display for this MIDlet. It is shared with MainScreen through the constructor.
     */
    public Display display = Display.getDisplay(this);
    
    static {
        System.gc();
    }
    
    public Main() {
        this.mainScreen = new MainScreen(this, this.display);
    }
    
    public final void startApp() {
        this.display.setCurrent(this.mainScreen);
        this.mainScreen.start();
    }
    
    public final void pauseApp() {
    }
    
    public final void destroyApp(boolean unconditional) {
        this.mainScreen.destroy();
    }
}
