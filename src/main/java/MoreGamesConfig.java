/*
 * Holds global settings for a more-games link and reads overrides from the application's
 * descriptor properties. loadMoreGamesSettings keeps each default when its property is absent, and
 * any exception is printed rather than thrown.
 */
import javax.microedition.midlet.MIDlet;

public class MoreGamesConfig {
	
	public static String connectionErrorMessage 		= "Sorry, there was a connection problem.\n\nPlease check your network settings or contact your service provider.";
	public static boolean moreGamesEnabled 					= false;
	public static String moreGamesUrl 								= "http://www.moregames.example"; // default more games URL
	public static String moreGamesLabel 							= "Play More Games";
	public static boolean ignoreExitRequest 					= false;
	
	 public static void loadMoreGamesSettings(MIDlet midlet) {
	    try {
	    	
			// more-games-URL - sets the more games URL, or "disable" to turn the feature off
			String moreGamesSettings = midlet.getAppProperty("Sprite-GMG-URL");
			if(moreGamesSettings != null) {
				moreGamesSettings = moreGamesSettings.trim();
				// After trimming, "disable" turns the feature off and keeps the default URL; any
				// other value both enables it and becomes the URL.
				if(moreGamesSettings.equals("disable")) {
					moreGamesEnabled = false;
				}else{
					moreGamesEnabled = true;
					moreGamesUrl = moreGamesSettings;
				}
			}
					    			
	    	// more-games-ignoreExitRequest - "true" or "false"
			String ignoreDefault = midlet.getAppProperty("Sprite-GMG-IgnoreExitRequest");
			
			if (ignoreDefault != null) {
				// Case is ignored; values other than true or false leave the current setting
				// unchanged.
				ignoreDefault = ignoreDefault.toLowerCase().trim();
				if (ignoreDefault.equals("true")) {
					ignoreExitRequest = true;
				} else if (ignoreDefault.equals("false")) {
					ignoreExitRequest = false;
				}
			}
			
			// more-games-label - set the 'Play More Games' label
			String lab = midlet.getAppProperty("Sprite-GMG-Label");
			if(lab != null) {
				moreGamesLabel = lab.trim();
			}
	    	
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	    

	}

}
