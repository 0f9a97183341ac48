/*
 * Runs the game's lifecycle around one SuperPuttCanvas. The first startApp builds the canvas,
 * starts the game and shows it, while later calls only reattach the command listener. Pausing
 * saves and detaches the listener. Destroying frees the canvas images and shared tile data, saves,
 * shows the error alert when saveOnExit is set, and then reports the app as ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Main class for Super Putt
 */
public class SuperPuttMIDlet extends MIDlet
{
    public Display display;
    private SuperPuttCanvas screen;
    public boolean saveOnExit = false;
    
    public void startApp() 
    {
        if(display == null)
        {
            display = Display.getDisplay(this);
            screen = new SuperPuttCanvas(this,display);
        
            screen.startGame();
            display.setCurrent(screen);
        }
        
        if(screen != null)
            screen.setCommandListener(screen);
    }
    
    public void pauseApp() 
    {
        if(screen != null)
        {
            screen.saveGame();
            screen.setCommandListener(null);
        }
    }
    
    public void destroyApp(boolean unconditional) 
    {
        if(screen != null)
        {
            screen.freeMenuImages1();
            screen.freeMenuImages2();
            screen.freeHudImages();
            screen.freeCharImages();
            TileMap.releaseShared();
        
            screen.saveGame();
    
            if(saveOnExit)
                screen.showErrorAlert();
        }
        
        notifyDestroyed();
    }
    
    public void exitApp()
    {
        destroyApp(false);
    }
    
    /**
     * Runs garbage collection first, so the reported free memory includes what could be reclaimed.
     */
    public static int freeMemory()
    {
        System.gc();
        return (int)Runtime.getRuntime().freeMemory();
    }
}
