import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable
{
  
  
    static GameMIDlet  instance;
    Thread  thread;
    GameCanvas  canvas;
    static short frameDelay = 35;
    
    public static int    startCount = 0;
    
    public GameMIDlet () {
    }

    /**
     * startApp runs again after every resume; only the first call builds the canvas and starts the
     * loop, and later calls just show the existing canvas.
     */
    public void startApp() {
        if ( startCount == 0 ){
            new SplashCanvas(this).startLoop();
            startCount++;
        }
        else
        {
            showGame();
        }
    }

    public void destroyApp(boolean unconditional) {
        thread = null;
    }
    
    
    
    
    public static void exitGame() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void run()
    {
        // Ends once the MIDlet is destroyed or initGame has started another thread.
        while( thread == Thread.currentThread() ) {
            try {
                // Repaints about every frameDelay milliseconds (35 by default); an exception skips
                // only the current pass.
                Thread.sleep( frameDelay );
                canvas.repaint();
                continue;
            }
            catch( Exception e ) {}
        }
    }

    public void initGame()
    {
        canvas = new GameCanvas();
        instance = this;
        thread = new Thread( this );
        thread.start();  
        
    }
    
    public  void showGame(){
        Display.getDisplay(this).setCurrent( canvas );
        
   
    }
    
    public  void restartGame(){  
        initGame();
    }
    public  void resumeGame(){
        showGame();    
    }
    public void pauseApp() {
    }
}
