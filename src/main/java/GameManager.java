import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * One Player per entry of songNames; mimeTypes must match it index for index.
 */
public final class GameManager
{
    
    static String[] songNames = new String[]{
                                  "town.mid",
                                };
    static String[] mimeTypes = new String[]{
                                     "audio/midi",
                                    };
    private static Player[] players   = new Player[songNames.length];
    static int playingIndex =0;
    
    static int currentSong=0;
    public GameManager(){
        
        for ( int i = 0; i < players.length; i++ ) {
            InputStream is = GameCanvas.getResourceAsStream2( getClass(), "/mid/" + songNames[i] );

            // Realized and prefetched up front and set to loop without end. A failure is only
            // printed and leaves that slot null.
            try{
                players[i] = Manager.createPlayer( is, mimeTypes[i] );
                players[i].realize();
                players[i].prefetch();
                players[i].setLoopCount( -1 );
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

    }
     public static  void play(int id){
         
         // Does nothing while playingIndex is non-zero. Other players stop first, and start is
         // called only if this one is not already started.
         if(playingIndex!=0)return;
        stopOthers(id);
        try{
             if(players[id].getState()!=Player.STARTED)players[id].start();
             }catch(MediaException e ){}
             catch(Exception e){}
    }
    
    public static final void stop(int id ){
        try{
            players[id].stop();
        }catch(Exception e ){}

    }
    
   
    public static final void stopOthers( int id ) {
        for(int i= 0 ; i< players.length; i++){
             if(i != id){
                try{
                    players[i].stop();
                }catch(Exception e ){}
             }
        }
    }
    
    public static final void stopAll() {
        for(int i= 0 ; i< players.length; i++){
            
           
                try{
                    players[i].stop();
                }catch(Exception e ){}
             
        }
    }
    
     /**
      * A closed Player cannot be started again.
      */
     public static final void closeAll() {
        for(int i= 0 ; i< players.length; i++){
            
           
               
                    if (players[i] != null) players[i].close();
                
             
        }
    }

  
}
