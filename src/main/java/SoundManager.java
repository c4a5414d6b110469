import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one media resource at a time on a background thread. The last player is kept, so the same
 * source can restart without being recreated.
 */
public class SoundManager implements Runnable, PlayerListener {

//***********************************   
// APPLET VARIABLES
//***********************************   

   private String  playerState			= "uninitialized";   
   public String   lastMessage			= "";
   private String  loadedSource			= "";
   private String  loadedMimeType   	= "";
   private String  sourceLocation		= "";
   private String  mimeType 				= "audio/x-wav";                                                                                                                             
   private boolean needsRealize 			= false;
   private boolean gcAfterRelease		= true;

   private Player  player					= null;
   private Thread  thread					= null;
   
   private int 	 volume           	= 100;
   private boolean volumeEnabled    	= false;

   private int 	 loopCount			   = 1;
   private boolean listening		   	= false;
   private boolean waitUntilDone    	= false;  // Do not stop if still playing
   private boolean logging          	= false;
   private String  log					= "";
   private long 	 startMillis			= 0;

//***********************************   
// PLAYER CONTROL METHODS
//***********************************   

   /**
    *    Selects the user specified content type and attempts
    *    to start player.  User specified content type will  
    *    be converted to a generic value with a call to findSupportedContentType.   
    *    
    *    @param String source of media
    *    @param String Unique MIME type- this should be a specific type
    */   
   public boolean play(String soundFile, String mimeType) {
   	// A loop count of 1 plays the sound once.
   	return startPlayback(soundFile, mimeType, 1);
   }

   /**
    *    Restarts the last source and content type with the given loop count.
    *
    *    @param int loop count, -1 loops without end
    */
   public boolean play(int loopCnt) {
   	return startPlayback(sourceLocation, mimeType, loopCnt);
   }
   
/**
 * Returns true once playback is handed to the new thread, not when sound starts; failures there
 * are only logged. With listening and waitUntilDone set, it refuses while the last reported state
 * is STARTED or DEVICE_UNAVAILABLE. That state is updated only when listening is set. A call
 * waits while an earlier playback thread is still loading its player.
 */
public synchronized boolean startPlayback(String source, String mediaType, int loopCnt) {
      if(listening && waitUntilDone) {
         if (playerState.equals(STARTED) || playerState.equals(DEVICE_UNAVAILABLE)) {
            return false;
         }
      }
      
      String cType = findSupportedContentType(mediaType);
      if(cType != null) {
         sourceLocation = source;
         mimeType = cType;
         loopCount = loopCnt;
         // Releases the current player only when the source differs, so replaying the same source
         // reuses the prefetched player.
         killPlayer(false);
         thread = new Thread(this);
         thread.start();
         return true;
      }
      System.out.println("Unsupported mime-type: " + mediaType);
      return false;
   }
   

   public boolean stopPlayback() {
      return killPlayer(true); // Stop current player
   }

public synchronized void run() {
      try {
         if(needsRealize) {
            // In this branch the player is realized and prefetched but not started.
            if(!sourceLocation.equals(loadedSource)) {
               createPlayer();
            	player.realize();
               // Configure the player
               if(volumeEnabled && volume != 100) {
                  System.out.println("Setting Volume to " + volume);
                  try{
                     VolumeControl vc = 
                        (VolumeControl)player.getControl("javax.microedition.media.control.VolumeControl");
                     vc.setLevel(volume);
                  }catch (Exception e) {
                     System.out.println("Unable to set volume: " + e.toString());
                  }
               }
               // Prepare player
               player.prefetch();
            }
            // Player is now ready to begin playback
            needsRealize = false;
         } else {
         	// Same source as the loaded player: the volume is set again and the player restarted
         	// instead of reloaded.
         	if(sourceLocation.equals(loadedSource)) {
               // Restart player
               if(volumeEnabled && volume != 100) {
                  System.out.println("Setting Volume to " + volume);
                  try{
                     VolumeControl vc = 
                        (VolumeControl)player.getControl("javax.microedition.media.control.VolumeControl");
                     vc.setLevel(volume);
                  }catch (Exception e) {
                     System.out.println("Unable to set volume: " + e.toString());
                  }
               }
               if(loadedMimeType.equals("audio/midi") || loadedMimeType.equals("audio/mid")) {
                  try {
                     // Failures here are ignored so that start still runs.
                     player.setMediaTime(-1);
                  } catch (Exception e) {}
               }
          		player.start(); 
         	} else {
               // Create new player
               createPlayer();
               // Configure the player
               player.realize();
               if(volumeEnabled && volume != 100) {
                  System.out.println("Setting Volume to " + volume);
                  try{
                     VolumeControl vc = 
                        (VolumeControl)player.getControl("javax.microedition.media.control.VolumeControl");
                     vc.setLevel(volume);
                  }catch (Exception e) {
                     System.out.println("Unable to set volume: " + e.toString());
                  }
               }
         		player.start(); 
         	}
         }
      } catch (Exception e) {
         System.out.println("SoundManager.run(): " + e.toString());
         // Any failure releases the player, and the next playback loads its source again. A
         // MediaException from stop is ignored so that deallocate and close still run.
         if(player != null) {
            try {
               player.stop();
            } catch (MediaException me) {}
            player.deallocate();
            player.close();
            player = null;
            loadedSource = "";
            loadedMimeType = "";
            if (gcAfterRelease) {
               System.gc();
            }
         }
      }
   }

   private void createPlayer() {
      try {
      	 if(logging) { 
      	 	log += "-- createPlayer --\n";
            log += sourceLocation + "\n";
            log += mimeType + "\n";
            log += "--------------------\n";
      	 }
         // loadedSource and loadedMimeType are set only after the player exists, so a failed load
         // is never recorded as loaded.
         player = 
            Manager.createPlayer(
               getClass().getResourceAsStream(sourceLocation), mimeType); 
         if(listening) player.addPlayerListener(this);
         // setLoopCount rejects 0, and 1 is the player default. The call is made only for other
         // values, such as -1, which loops without end.
         if(!(loopCount == 0 || loopCount == 1))
            player.setLoopCount(loopCount);
         loadedSource = sourceLocation;
         loadedMimeType = mimeType;
      } catch (Exception e) {
         System.out.println("SoundManager.createPlayer(): " + e.toString());
         if(player != null) {
            try {
               player.stop();
            } catch (MediaException me) {}
            player.deallocate();
            player.close();
            player = null;
            if (gcAfterRelease) {
               System.gc();
            }
         }
      }
   }

   /**
    * Returns true only when a player was released. forceRestart releases it even for the same
    * source; otherwise it is released only when the source changed. Clearing loadedSource makes
    * the next playback create a new player.
    */
   private synchronized boolean killPlayer(boolean forceRestart) {
      try {
      	
      	if(listening && waitUntilDone) {
      		if (playerState.equals(STARTED) || playerState.equals(DEVICE_UNAVAILABLE)) {
         	   return false;
      		}
      	}
   
      	if(player != null) {
            if ((!sourceLocation.equals(loadedSource)) || forceRestart) {
            	try {
	                player.stop(); 
            	} catch (MediaException me) {}
               player.deallocate();
               player.close();
              	player = null;
            	loadedSource = "";
            	loadedMimeType = "";
            	if (gcAfterRelease) {
            		System.gc();
            	}
            	return true;
            }
      	}
         return false;
            
      } catch (Exception e) {
         System.out.println("SoundManager.killPlayer(): " + e.toString());
      }
      return false;
   }

//****************************************** 
// MEDIA CAPABILITY CHECKING METHODS 
//******************************************    
   
   /**
    *   Searches all supported sound formats for exact match or similar type
    *   to identify supported format.  Types that match exactly will be returned immediately,
    *   otherwise the first format like the desired will be returned.
    *
    *   @param String desired    
    *   @return String supported type on success, null if other
    */  
   public String findSupportedContentType(String desired) {  
      // The type is lowercased and trimmed before comparison; a null argument throws.
      desired = desired.toLowerCase().trim();
      // Passing null asks for the types supported over all protocols.
      String[] audioTypes = Manager.getSupportedContentTypes(null);
      // Search for exact matches
      for (int index = 0; index < audioTypes.length; index++) {
         if (desired.equals(audioTypes[index])) {
            return audioTypes[index];
         }
      }
      // Search for similar types
      for (int index = 0; index < audioTypes.length; index++) {
         // Reached only without an exact match, so an exact type always wins over an alias. For
         // example, audio/x-wav falls back to audio/wav when only that is listed. If neither pass
         // matches, null is returned.
         if (desired.equals("audio/mpeg") || desired.equals("audio/mp3")) {
            if(audioTypes[index].equals("audio/mpeg") || 
               audioTypes[index].equals("audio/mp3") || 
               audioTypes[index].equals("audio/mpeg3") || 
               audioTypes[index].equals("audio/x-mpeg")) {
               return audioTypes[index];
            }
         } else if (desired.equals("audio/x-wav")) {
            if(audioTypes[index].equals("audio/wav")) {
               return audioTypes[index];
            }
         }else if (desired.equals("audio/midi")) {
            if(audioTypes[index].equals("audio/mid") || audioTypes[index].equals("audio/x-midi")) {
               return audioTypes[index];
            }
         } else if (desired.equals("audio/x-smaf")) {
            if (
               audioTypes[index].equals("audio/mmf") ||
               audioTypes[index].equals("audio/x-mmf") ||
               audioTypes[index].equals("application/x-smaf") ||
               audioTypes[index].equals("application/x-smaf-audio") ||
               audioTypes[index].equals("application/vnd.smaf")
            ) {
               return audioTypes[index];
            }
         } else if (desired.equals("application/x-smaf-audio") || desired.equals("application/x-smaf-phrase")) {
            if (
               audioTypes[index].equals("audio/mmf") ||
               audioTypes[index].equals("audio/x-mmf") ||
               audioTypes[index].equals("audio/x-smaf") 
            ) {
               return audioTypes[index];
            }
            // MPEG-4 - AAC Ver.1 and Ver.2 extension audio extension (.m4a) 
            // or AAC Ver.2 audio extension (.aac)
         } else if(desired.equals("audio/m4a") || desired.equals("audio/aac")) {
            if (
               audioTypes[index].equals("audio/aac") || 
               audioTypes[index].equals("audio/m4a") ||
               audioTypes[index].equals("audio/mp4") 
            ) {
               return audioTypes[index];
            }            
         }
      }
      return null;
   }
   
//*************************************** 
// MEDIA VOLUME CONTROL 
//***************************************
   
   public void setVolumeEnabled(boolean enabled) {
      volumeEnabled = enabled;
   }
   
   /**
    * Clamped to 0..100, the level range of VolumeControl. Volume is applied only when enabled and
    * below 100, so 100 is never sent to the player.
    */
   public void setVolume(int newVolume) {
      if(newVolume > 100) newVolume = 100;
      if(newVolume < 0)   newVolume = 0;
      volume = newVolume;
   }
    
//****************************************** 
// PLAYER LISTENER INTERFACE METHODS 
//******************************************   
    
   public void playerUpdate(Player p, String nowState, Object eventData) {
      // Called by the player only when listening was set at creation; the waitUntilDone checks
      // read this state.
      playerState = nowState;
      if(logging) {
         log += nowState + " @ " + (System.currentTimeMillis() - startMillis) + "ms\n";
      }      
      System.out.println("SoundManager.currentState = " + nowState);
   }   

}
