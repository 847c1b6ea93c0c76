/*
 * Entry point of the MIDlet. The constructor builds the AppHost canvas and makes it the current
 * display, so startApp has nothing left to do. exitApp stops the canvas before signalling
 * destruction.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class TheMain extends MIDlet
    implements CommandListener
{
    private AppHost canvas;

    public TheMain()
    {
    	canvas=new AppHost(this);
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void startApp()
    {
    }

    public void pauseApp()
    {
    	// On pause, only a pendingAction of 2 is switched to 23, and any other value is left as it
    	// is.
    	if(canvas.game.pendingAction==2)
    		canvas.game.pendingAction=23;
    }

    public void destroyApp(boolean flag)
    {
    	Display.getDisplay(this).setCurrent(null);
    }

    public void commandAction(Command command, Displayable displayable)
    {
    }

    public void exitApp()
    {
        canvas.stop();
        notifyDestroyed();
    }
}
