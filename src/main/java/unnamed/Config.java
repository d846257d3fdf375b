package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Application and per-network configuration.
 */

public final class Config {

    public static boolean isLoggingEnabled = false;

    /** Unlocked by the secret code on the login form. */
    public static boolean verbose = false;

    /** 
     * Default settings of each network, separated by ';'.
     */		     
    public static final String[] networkSettings = {

    /*  AIM */
        "aim;;;http://im-gw1.example:1171/;1112470100;1;0;0;Mobile Device;1;1;1;1;0;0;3;0;0;1;2;0;2;;0;0;0;0;0;;0;1;30;wv:CLIENT_ID;0;1;0;;60;-;-;;0;1;;0;0;0;;0;0;;;;;;;;;;;-1;0;0;1;;;1;0;;;;0;1;0;1;50;0;0;;;;;;;;;128;0;0;;;;;1;1;0",

    /*  MSN */
        "msn;;;http://im-gw2.example:1175/;1112470500;1;1;0;Mobile Contacts;0;1;1;1;0;0;10;0;0;1;2;0;2;0;-1;0;1;0;0;;0;0;30;NOKIA:2320:4.6:MSN:CLIENT_ID;0;1;0;;60;-;-;;0;0;;0;0;0;;0;0;;;;;;;;;;;-1;0;0;1;;;0;0;;;;0;0;0;1;50;0;0;;;;;;;;;128;0;0;;;;;0;0;0",

    /*  Yahoo! */
        "yahoo;;;http://im-gw3.example:1174/;1112470400;1;2;0;;0;1;1;1;0;0;3;0;0;0;2;1;2;0;0;0;0;0;0;;0;0;30;wv:CLIENT_ID;0;1;0;;60;-;-;;0;0;;0;0;0;;0;0;;;;;;;;;;;-1;0;0;1;;;0;0;;;;0;0;0;1;32;0;0;;;;;;;;;128;0;0;;;;;0;0;0",
        "${ns.3}",
        "${ns.4}",
        "${ns.5}",
        "${ns.6}",
        "${ns.7}"
    };

    /************************************************************************/

    private static LinkStore store;

    /** holds all the config parameters. */
    private static String[] configValues;
    /** was configValues changed */
    private static boolean configDirty;

    /** holds all the network cached info. */
    private static Hashtable networkCache = new Hashtable();
    /** was networkCache changed */
    private static boolean networkDirty;
    /**
     * Hint about comparing of network usernames or not.
     * Is it used by sameUser function.
     */
    private static boolean matchByPrefix;
    
    private static Vector linkedUsers = new Vector();

    public static final String[] networkNames = { "aim", "msn", "yahoo" };

    public static final int[] networkLimits = {
            10,
            10,
            1024,
            1024,
            1024,
            1024,
            1024
    		};

    /** Colour used for text styles 3 to 5. */
    public static int defaultTextColor = 0x990000;

    public static String statusMessage = "";

    public static final int[] networkParams = { 65537, 8, 10, 196614, 1, 1, 1 };

    public static final int[] networkTimings = { 350, 500, 500, 196608500, 500, 500, 500 };

    public static final String locale = System.getProperty("microedition.locale");



    public static String makeLogFileName(String user) {
        String now = new Date().toString();
        String name;
        if (isMsnNetwork())
            name = getUserName(user) + " [" + now.substring(now.indexOf(" ") + 1, now.indexOf(" ") + 7)
                    + " " + now.substring(now.indexOf(":") - 2, now.indexOf(":") + 3) + "] ";
        else
            name = "[" + now.substring(now.indexOf(" ") + 1, now.indexOf(" ") + 7) + " "
                    + now.substring(now.indexOf(":") - 2, now.indexOf(":") + 3) + "] " + getUserName(user);
        // remove any ':' characters or '/' characters from log filename
        int index;
        name = name.replace(':', '_');
        if ((index = name.indexOf('/')) != -1)
            name = name.substring(index + 1);

        if (name.length() > 25) {
            name = name.substring(0, 25);
        }
        String key = Config.getString((short) 106) + "_" + name;

        for (int i = 1; i < 50; i++) {
            if (LinkListScreen.linkStore.contains(key + "_" + Integer.toString(i)) == false)
                return name + "_" + Integer.toString(i);
        }
        return name;
    }

    /**
     * @return the index of the network in networkNames, or -1 if unknown
     */
    public static int indexOfNetwork(String netName) {
        for (int i = 0; i < networkNames.length; i++) {
            if (networkNames[i].equals(netName))
                return i;
        }
        return -1;
    }

    private static boolean isVersionChanged(String appVersion) {
        String[] storedVersions = store.read("RMSVersion");

        if (appVersion == null) {
            // Application version not set!!!
            Log.debug("initConfig: No application version!");
        } else if (storedVersions.length == 0) {
            Log.debug("initConfig: no RMS version stored");
            return true;
        } else {
            // check if stored version matches app version
            Log.debug("initConfig: old RMS version is " + storedVersions[0] + ", new version is " + appVersion);
            if (appVersion.equals(storedVersions[0]) == false) {
                return true;
            }
        }
        return false;
    }

    // If the stored record has the wrong size or the RMS version
    // changed, all values are reset to the defaults.
    private static void loadConfig() {
        StringUtil.initResources("im", 0);

        // Open or create the persistent storage.
        store = new LinkStore("CFG", -1, -1, false, true);

        String appVersion = StringUtil.getAppProperty("RMSVersion", "0");

        configValues = store.read("B");
        if (configValues.length == 31
                && isVersionChanged(appVersion) == false) {

            return;
        }

        // Either new store, fixed table or some other
        // kind of problem. Reset all attributes.
        store.clear(); // drop all attributes
        String[] appVersions = { appVersion };
        store.write("RMSVersion", appVersions);

        configValues = StringUtil.split("0;0;2;;20;0;4000;4000;800;800;90000;0;5000;200;3600;9;0;0;;4;;;;;;;;0;1;0;;");
        loadConfigValues();

        setString((short) 0, networkNames[0]);

        setString((short) 15, Long.toString(new Random().nextLong()));
    }

    /**
     * Action 1 loads the configuration, action 2 refreshes the quick texts.
     */
    public static void handleAction(int action) {
        switch (action) {
        // load up the config and screen attributes
        case 1:
            loadConfig();

            for (int i = 0; i < networkNames.length; i++)
                switchNetwork(networkNames[i]);

            ChatScreen.configure(
                    StringUtil.chatLayoutMode(), StringUtil.chatFontSize(), StringUtil.chatLineSpacing(),
                    StringUtil.chatMarginLeft(), StringUtil.chatMarginRight(), StringUtil.chatMarginTop(),
                    StringUtil.chatMarginBottom(), StringUtil.chatScrollStep(), StringUtil.chatTabWidth());

            setSelectedNetwork(getString((short) 0));
            
            initPhoneBookLinks();
            return;

        case 2:
            boolean needsUpdate = false;

            if (!hasSetting("QUICKTEXT"))
                needsUpdate = true;
            else {
                String tmpLocale = getString((short) 30);
                if (!tmpLocale.equals(Config.locale)) {
                    needsUpdate = true;
                }
            }

            if (needsUpdate) {
                setString((short) 30, Config.locale);
                saveConfig();
                String[] quickTexts = new String[] { Resources.getString(37),
                        Resources.getString(38),
                        Resources.getString(39),
                        Resources.getString(40),
                        Resources.getString(41),
                        Resources.getString(42),
                        Resources.getString(43),
                        Resources.getString(44),
                        Resources.getString(45),
                        Resources.getString(46)
                };
                saveQuickTexts(quickTexts);
            }

            break;
        }
    }

    public static void validateTransportSettings() {
        setInt((short) 16, getInt((short) 105));

        Log.debug("validateTransportSettings - current bearer: " + getInt((short) 105));
    }

    // reads in the config parameters which are not network dependent.
    private static void loadConfigValues() {

        Log.debug("getConfig");
        setInt((short) 4,
            readIntSetting("IdleTimeBeforeBackground",
                getInt((short) 4)) * 1000);

        setInt((short) 5,
            readIntSetting("IdleTimeBeforeTurnOffBacklight",
                getInt((short) 5)) * 1000);

        setInt((short) 6,
            readIntSetting("MaxHist",
                getInt((short) 6)));

        setInt((short) 7,
            readIntSetting("MaxActive",
                getInt((short) 7)));

        setInt((short) 8,
            readIntSetting("MaxChatSize",
                getInt((short) 8)));

        setInt((short) 9,
            readIntSetting("MaxChatDisplaySize",
                getInt((short) 9)));

        setBool((short) 1,
            readBoolSetting("ManualGetPresence",
                isFlagSet((short) 1)));

        setInt((short) 10,
            readIntSetting("TransactionTimeout",
                getInt((short) 10)));

        setBool((short) 11,
            readBoolSetting("UseBinaryTransport",
                isFlagSet((short) 11)));

        setInt((short) 13,
            readIntSetting("REBusySleep",
                getInt((short) 13)));

        setInt((short) 12,
            readIntSetting("EngineSleep",
                getInt((short) 12)));

        setInt((short) 14,
            readIntSetting("TTL",
                getInt((short) 14)));

        setString((short) 18,
            StringUtil.getAppProperty("MSISDN",
                getString((short) 18)));

        setInt((short) 19,
            readIntSetting("IM_Provider_Count",
                getInt((short) 19)));
    }

    public static boolean isFlagSet(short iniParam) {
        return isTrueValue(iniParam, null);
    }

    private static boolean isTrueValue(short iniParam, String network) {
        String value = getStringFor(iniParam, network);
        if ((value.startsWith("T")) || (value.startsWith("1")))
            return true;
        else
            return false;
    }

    public static int getInt(short iniParam) {
        return getIntFor(iniParam, null);
    }

    public static int getIntFor(short key, String network) {
        return StringUtil.parseInt(getStringFor(key, network), 0);
    }

    public static String getString(short iniParam) {
        return getStringFor(iniParam, null);
    }

    public static String getStringFor(short key, String network) {
        String result = null;

        try {
            if (key < 100) {
                result = configValues[key];
            } else {
                StringBuffer netName = new StringBuffer("im");
                if (network == null)
                    netName.append(getString((short) 0));
                else
                    netName.append(network);

                String[] setting = (String[]) networkCache.get(netName.toString());
                if (setting == null) {
                    result = "";
                } else {
                    result = setting[key - 100];

                    if (key == 102) {
                        try {
                            StringBuffer storeId = new StringBuffer();
                            storeId.append(getString((short) 15));
                            storeId.append(getString((short) 100));
                            result = StringUtil.decrypt(storeId.toString(), result);

                        } catch (Exception ei) {
                            result = "";
                            setting[key - 100] = result;
                        }
                    }
                } // if (null == setting) ...
            }
        } catch (NullPointerException npe) {
            Log.error( "CONF.getConfigString", npe);
        }

        if (result == null)
            result = "";
        return result;
    }

    public static void setBool(short iniParam, boolean val) {
        setBoolFor(iniParam, val, null);
    }

    private static void setBoolFor(short iniParam, boolean val, String network) {
        setStringFor(iniParam, val ? "T" : "F", network);
    }

    public static void setInt(short iniParam, int val) {
        setIntFor(iniParam, val, null);
    }

    private static void setIntFor(short iniParam, int val, String network) {
        setStringFor(iniParam, Integer.toString(val), network);
    }

    public static void setString(short iniParam, String val) {
        setStringFor(iniParam, val, null);
    }

    private static void setStringFor(short key,
            String val,
            String network) {

        if (null == val) {
            val = "";
        }

        if (key < 100) {
            if (val.equals(configValues[key]) == false) {
                configValues[key] = val;
                configDirty = true;
            }
        } else {
            // The value being set lies within the network values range.
            // First get the name of the network whose setting is being
            // changed.
            StringBuffer netName = new StringBuffer("im");

            if (network == null)
                netName.append(getString((short) 0));
            else
                netName.append(network);

            // Get the cached settings of the network whose value is being
            // set.
            String[] setting = (String[]) networkCache.get(netName.toString());

            // Check whether the correct settings could be retrieved.
            if (null == setting) {
                return;
            }

            // The password is stored encrypted.
            if (key == 102) {
                StringBuffer storeId = new StringBuffer();
                storeId.append(getString((short) 15));
                storeId.append(getString((short) 100));
                val = StringUtil.encrypt(storeId.toString(), val);
            }

            if (val.equals(setting[key - 100]) == false) {
                setting[key - 100] = val;
                networkDirty = true;
            }
        }
    }

    public static void saveConfig() {
        if (configDirty) {
            store.write("B", configValues);
            configDirty = false;
        }
        if (networkDirty) {
            Enumeration nets = networkCache.keys();

            while (nets.hasMoreElements()) {
                String netName = (String) nets.nextElement();
                String[] networkData = (String[]) networkCache.get(netName);
                store.write(netName, networkData);
            }
            networkDirty = false;
        }
        store.commit();
    }


    public static boolean hasValue(String network) {
        String value = getStringFor((short) 151, network);
        if (StringUtil.isEmpty(value) == false) {
            return true;
        }
        return false;
    }

    public static boolean getBoolForName(String pnName) {
        return isTrueValue((short) 161,
            pnName);
    }

    public static void setBoolForName(String pnName, boolean val) {
        setBoolFor((short) 161, val, pnName);
    }

    // Loads the settings of the given network into the cache.
    private static void switchNetwork(String publicName) {
        String appProp = null;
        int index;

        boolean connectInfoSet = false;

        StringBuffer netName = new StringBuffer();
        netName.append("im").append(publicName);

        String[] setting = (String[]) networkCache.get(netName.toString());

        if (setting == null) {
            setting = store.read(netName.toString());
            if (setting.length != 96) {
                // Nothing usable stored yet: take the
                // built-in network settings.
                Log.debug(
                        "First time use of network settings: " + publicName);

                int networkIdx = Config.indexOfNetwork(publicName);
                appProp = networkSettings[networkIdx];
                Log.debug( "Getting network settings from source file ");
                // Split the setting string into its distinct values.
                setting = StringUtil.split(appProp);
                connectInfoSet = true;
                networkDirty = true;
            }
            networkCache.put(netName.toString(), setting);
        }
        if (setting.length != 96) {
            String msg = "Config.changeNetworkConfig - Failed to switch to network: " + publicName;
            msg += "\nWrong number of network params in jad file!";
            msg += "\network config length=" + setting.length;
            Log.debug(msg);
            throw new IllegalStateException(msg);
        } else {
            for (index = 0; index < networkNames.length; index++) {
                if (publicName.equals(networkNames[index])) {
                    setIntFor((short) 106,
                        index,
                        publicName);
                    break;
                }
            }
        }

        if (connectInfoSet) {
            setString((short) 102, setting[2]);
            validateTransportSettings();
        }

    } // switchNetwork


    /**
     * Selects the current network and applies its colour scheme.
     */
    public static void setSelectedNetwork(String newNetworkName) {
        Log.debug("setting selected network: " + newNetworkName);

        ScreenState.reset();

        resetNetworkState();

        ChatScreen.setGradientEnabled(false);

        if (isYahooNetwork()) {
            ChatScreen.setPalette(0,
                              0xFFFFFF,
                              0x333333,
                              0x80,

                              0xD1D1D1,
                              0xFFEB87,
                              0xFAA949,
                              0,
                              0xFFFFFF,
                              0,
                              0xFFFFFF,
                              0,
                              0x00000000,
                              0x00000000,
                              0xFF0000,
                              0x772B8F,
                              0x264C2A,
                              0xE6E6E6,
                              0xFFEB87,
                              0xFAA949,
                              0xFFFFFF);
            ChatScreen.setGradientEnabled(true);

        } else if (isMsnNetwork()) {
            ChatScreen.setPalette(0,
                              0xFFFFFF,
                              0x333333,
                              0x80,

                              0xD1D1D1,
                              0xACDDE8,
                              0x82B7BF,
                              0,
                              0xFFFFFF,
                              0,
                              0xFFFFFF,
                              0,
                              0x00000000,
                              0x00000000,
                              0xFF0000,
                              0x82B7BF,
                              0x264C2A,
                              0xD6E9ED,
                              0xACDDE8,
                              0x82B7BF,
                              0xFFFFFF);

        } else if (isNoNetwork()) {
            ChatScreen.setPalette(0,
                              0xFFFFFF,
                              0x333333,
                              0x80,

                              0xE0E0E0,
                              0x339933,
                              0x1E881E,
                              0,
                              0xFFFFFF,
                              0,
                              0xFFFFFF,
                              0,
                              0x00000000,
                              0x00000000,
                              0xBF0000,
                              0xE2A713,
                              0x264C2A,
                              0xE3F4AE,
                              0x339933,
                              0x1E881E,
                              0xFFFFFF);

        } else if (isAimNetwork()) {
            ChatScreen.setPalette(0,
                              0xFFFFFF,
                              0xF15D22,
                              0x000000,

                              0xE9E9E9,
                              0xFCCC6A,
                              0xF15D22,
                              0x000000,
                              0xFFFFFF,
                              0xF15D22,
                              0xFFFFFF,
                              0,
                              0x00000000,
                              0x00000000,
                              0xBF0000,
                              0xF15D22,
                              0x264C2A,
                              0xEFEFEF,
                              0xF15D22,
                              0xF15D22,
                              0xFFFFFF);
            ChatScreen.setGradientEnabled(true);

        } else {
            ChatScreen.setPalette(0,
                              0xFFFFFF,
                              0x3F3F3F,
                              0x000000,

                              0xE9E9E9, 0x777777,
                              0x3F3F3F,
                              0xFFFFFF,
                              0xFFFFFF,
                              0x3F3F3F,
                              0xFFFFFF,
                              0,
                              0x00000000,
                              0x00000000,
                              0xBF0000,
                              0x3F3F3F,
                              0x264C2A,
                              0xFFFFFF,
                              0x3F3F3F,
                              0x3F3F3F,
                              0xFFFFFF);

            ChatScreen.setGradientEnabled(true);
        } // end building palette arrays for color schemes

        ChatScreen.setTitleInverted(isAimNetwork() || isNoNetwork());

        ChatScreen.setLeftCommand(1003);
        ChatScreen.setRightCommand(1005);

        // Set flag if user names should be matched by prefix
        // Otherwise match full username
        matchByPrefix = isFlagSet((short) 120);
    } // end setSelectedNetwork

    /**
     * Loads the texts and resources of the current network.
     */
     public static void resetNetworkState() {
        int netId = getInt((short) 106);
        String netName = getString((short) 0);

        Resources.loadNetworkTexts(netName,
            "im", netId + 1, netId);

        StringUtil.selectNetworkResources(netName, 0);

        ChatScreen.setLeftCommand(1003);
        ChatScreen.setRightCommand(1005);

        ChatScreen.setRefreshNeeded(true);

    }

    public static boolean isFlag193() {
        return isFlagSet( (short) 193 );
    }
    public static boolean isFlag194() {
        return isFlagSet( (short) 194 );
    }

    public static boolean isYahooNetwork() {
        if (Config.getInt((short) 106) == 2) {
            return true;
        }
        return false;
    }

    public static boolean isAimNetwork() {
        if (Config.getInt((short) 106) == 0) {
            return true;
        }
        return false;
    }

    public static boolean isMsnNetwork() {
        if (Config.getInt((short) 106) == 1) {
            return true;
        }
        return false;
    }
    
    public static boolean isOtherNetwork() {
        if (Config.getInt((short) 106) == 4) {
            return true;
        }
        return false;
    }

    public static boolean isNoNetwork() {
        if (Config.getInt((short) 106) == -1) {
            return true;
        }
        return false;
    }
    public static int getProviderCount() {
        return Config.getInt((short) 19);
    }

    private static boolean readBoolSetting(String dbKey, boolean dfltFlag) {
        String tmpString = StringUtil.getAppProperty(dbKey, dfltFlag ? "T" : "F");
        boolean boolStatus = false;

        if (!(StringUtil.isEmpty(tmpString) == true)) {
            tmpString = tmpString.toUpperCase();
            if ((tmpString.startsWith("T")) || (tmpString.startsWith("1")))
                boolStatus = true;
            else
                boolStatus = false;
        } else {
            boolStatus = dfltFlag;
        }
        return boolStatus;
    }

    private static int readIntSetting(String dbKey, int dfltValue) {
        String tmpString = StringUtil.getAppProperty(dbKey, Integer.toString(dfltValue));
        return StringUtil.parseInt(tmpString, dfltValue);
    }

    public static boolean isFlag2Set() {
        return ((getInt((short) 121) & 0x02) != 0);
    }
    
    public static boolean isFlag1Set() {
        return ((getInt((short) 121) & 0x01) != 0);
    }

    /**
     * Connecting is allowed if there is a hostname
     * depending on the value of the transports
     */
    public static boolean canConnect() {
        if (!StringUtil.isEmpty( getString( (short) 104 ) )) {
            if (getInt( (short) 105 ) == 0) {
                return true;
            } else if (isFlag2Set() == true) {
                return true;
            }
        }
        return false;
    }

    /* ********************************************************************* */
    // Sound methods.
    /* ********************************************************************* */

    private static Player soundPlayer = null;

    /**
     * Stops any playing player.
     */
    private static void stopSound() {
    	if( soundPlayer != null ) {
	        try {
	            if (soundPlayer.getState() == Player.STARTED) {
	                soundPlayer.stop();
	            }
	            if (soundPlayer.getState() == Player.PREFETCHED) {
	                soundPlayer.deallocate();
	            }
	            if (soundPlayer.getState() == Player.REALIZED
	                    || soundPlayer.getState() == Player.UNREALIZED) {
	                soundPlayer.close();
	            }
	
	        } catch (MediaException e) {
	        }
    	}
        soundPlayer = null;
    }

    /**
     * Plays a sound resource found under the given path.
     * @return true if playback was started
     */
    private synchronized static boolean playSound( String fileName, String contentType, String pathSoundFile )
    {
        try {
        	StringBuffer path = new StringBuffer();
        	
        	path.append( pathSoundFile ).append( fileName );
        	
            stopSound();

            if (soundPlayer == null) {
            	
            	System.out.println("playBrandedSound - file: " + path.toString() + ", ContentType: " + contentType);
                InputStream is = AppHost.instance.getClass().getResourceAsStream(path.toString());
                if( null == is ) {
                	return false;
                }
                
                soundPlayer = Manager.createPlayer(is, contentType );

                soundPlayer.prefetch();
            }

            soundPlayer.start();
            
            return true;

        } catch (MediaException e ) {
            stopSound();
        } catch (IOException e) {
            stopSound();
        } catch( Exception e ) {    	
            e.printStackTrace();
            stopSound();
    	}
        return false;
    } // playSound

    /**
     * Plays one of two sounds, either the contact alert or the IM alert.
     * @param type - true for the contact alert
     * @param network - name of the network whose sounds are used
     */
	private static void playAlertSound(boolean type, String network) {
		
	    boolean result;
		
	    String fileName;
	    if (type) {
	    	fileName = "ContactAlert";
	    } else {
	    	fileName = "IMAlert";
	    }
	    String contentType = "audio/midi";
	    
	    String midFileName = fileName + ".mid";
	    
	    if( !StringUtil.isEmpty( network ) )
	    	result = playSound( midFileName, contentType, 
	    			StringUtil.resourcePath("im", network) );
	    else
	    	result = playSound( midFileName, contentType, "im" );
    
	    // Retry once after releasing the player, then fall back
	    // to the system alert sound.
	    if( false == result ){
	    	Log.debug( "branded sound playback failed: playing default sound!" );

	    	try {
	    		Thread.sleep( 50 );
	    		stopSound();
	    	} catch (Exception e) {
	    	}
	        if( !StringUtil.isEmpty( network ) )
	        	result = playSound( midFileName, contentType, StringUtil.resourcePath("im", network) );
	        else
	        	result = playSound( midFileName, contentType, "im" );
	        if ( !result ) {
	        	Alert alert = new Alert(null); 
	        	alert.setType ( AlertType.INFO);
		        alert.getType().playSound(Display.getDisplay(AppHost.instance));        
	          }
	    } 	
	}

    // Notifies according to the notification setting
    public static void notifyCurrentNetwork() {
    	notifyNetwork( Config.getInt( (short) 106 ) );
    }
    
    private static void notifyNetwork(int networkID) {

        int notifyType = getInt((short) 27);
        String network = "";

        switch (notifyType) {
        case 0:
            Display.getDisplay(AppHost.instance).vibrate(2000 );
        	if( networkID >= 0 && networkID < Config.networkNames.length )
        		network = Config.networkNames[ networkID ];    	
            playAlertSound(false, network);
            break;
        case 1:
        	if( networkID >= 0 && networkID < Config.networkNames.length )
        		network = Config.networkNames[ networkID ];    	
            playAlertSound(false, network);
            break;
        case 2:
            Display.getDisplay(AppHost.instance).vibrate(2000 );
            break;
        }

    }// notifyNetwork


    /**
     * "true" if and only if the input is "T"
     */
    public static boolean parseBool( String value ) {
        boolean bInput = false;
        if ( null != value && value.equals( "T" ) )
        {
            bInput = true;
        }
        return bInput;
    }

    // Presence handler ------------------start --
    /**
     * Expands a short presence code to its full name.
     */
    public static String expandPresenceCode(String presence) {
        final String AVAILABLE = "AV", DISCREET = "DI", NOT_AVAILABLE = "NA";

        if (AVAILABLE.equals(presence)) {
            return "AVAILABLE";
        }
        if (DISCREET.equals(presence)) {
            return "DISCREET";
        }
        if (NOT_AVAILABLE.equals(presence)) {
            return "NOT_AVAILABLE";
        }
        return presence;
    } // end expandPresenceCode
    
    // Presence handler ------------------end --

    public static boolean isHttpSuccess(String responseCode) {
        int httpCode = StringUtil.parseInt(responseCode, 200);
        if (httpCode >= 200 && httpCode < 300) {
            return true;
        }
        return false;
    }

    /**
     * User name without protocol prefix, in lower case.
     */
    public static String toLowerUser(String encodedUserName) {
        // Compare screen names in the same case
        String s = Config.stripPrefix(encodedUserName);
        return s.toLowerCase();
    }
    /**
     * Strip off the protocol prefix if one exists, and return the
     * user name without it. If there is no prefix, the user name
     * is returned as is.
     */
    public static String stripPrefix(String encodedUserName) {
        if (encodedUserName == null) {
            return "";
        }
        // Remove the prefix from the user name.
        int colonPos = encodedUserName.indexOf(':');

        if (colonPos == -1) {
            return encodedUserName;
        }

        return encodedUserName.substring(colonPos + 1);
    }

    /**
     * Everything until '@' sign
    */
    public static String getUserName(String fullUsername) {
        if (fullUsername == null) {
            return "";
        }

        int position = fullUsername.indexOf('@');
        if (position == -1) {
            return fullUsername;
        }
        return fullUsername.substring(0, position);
    }

    public static boolean isSameUser(String networkUserName,
            String entryToLookUp) {

        if (networkUserName == null) {
            networkUserName = "";
        }

        if (entryToLookUp == null) {
            entryToLookUp = "";
        }

        if (networkUserName.equals(entryToLookUp)) {
            return true;
        }
        
        if (matchByPrefix) {
        	if (networkUserName.startsWith(entryToLookUp) ||
        	        entryToLookUp.startsWith(networkUserName)) {
                // E.g. case: networkUserName=user@jabber.org entryToLookUp=user
                // compare user names only.
            	return getUserName(networkUserName).equals(getUserName(entryToLookUp));
        	}
        }
        
        return false;
    }

    /**
     * Get e.g. 'host.example' from 'foo@host.example' (without quotes)
     * @param loginName String with login name
     * @return domain part or empty string
     */
    public static String getServerPart(String loginName) {
        if (loginName == null) {
            return "";
        }

        int cut = loginName.indexOf("@");
        if (cut == -1) {
            return "";
        }

        return loginName.substring(cut + 1, loginName.length());
    }
    /**
     * Construct the login name from the stored user name, the given
     * suffix and, except for AIM and no network, the server part.
     * @param sn the user suffix
     * @returns the string in the form userName/sn@server
     * or just userName/sn
     */
    public static String buildLoginName(String sn, boolean alreadyCaseCorrected) {
        if (!alreadyCaseCorrected) {
            sn = sn.toLowerCase();
        }
        // Recall username
        String userName = Config.getUserName(Config.getString((short) 101));
        // Recall Servername
        String serverName = Config.getServerPart(Config.getString( (short) 101 ));

        StringBuffer loginName = new StringBuffer();
        loginName.append(userName);
        loginName.append('/');
        loginName.append(sn);
        if (isAimNetwork() == false && isNoNetwork() == false) {
            if (serverName.length() != 0) {
                loginName.append('@');
                loginName.append(serverName);
            }
        }
        return loginName.toString();
    } // end buildLoginName

    /**
     * Part between the first '/' and the last '@'.
     */
    private static String extractUserPart(String usernameWithPrefix) {
        int startPos = usernameWithPrefix.indexOf('/');

        startPos++;
        if (startPos >= usernameWithPrefix.length()) {
            startPos = 0;
        }
        int endPos = usernameWithPrefix.lastIndexOf('@');
        if (endPos == -1) {
            endPos = usernameWithPrefix.length();
        }

        if (startPos > endPos) {
            // Irregular form
            endPos = usernameWithPrefix.length();
        }
        return usernameWithPrefix.substring(startPos, endPos);
    }

    public static String getRawUser( String username ) {
        // Get rid of prefix and anything after '@'
        String rawUsername = stripPrefix( username );
        return extractUserPart( rawUsername );
    }
    
    public static void setUrlFlags(String url) {

        int urlFlags = 0;

        if (url.indexOf(':') != -1)
            urlFlags += 1;
        if (url.indexOf('/') != -1)
            urlFlags += 2;
        if (url.indexOf('@') != -1)
            urlFlags += 4;
        setInt((short) 159, urlFlags);

    } // setUrlFlags

    /**
     * Formats the user name according to the stored URL flags.
     * @param username the user name, with or without protocol prefix
     */
    public static String formatUrl(String username) {

        final int HAS_COLON = 1, HAS_SLASH = 2, HAS_AT = 4;
        String rawUserName = getRawUser( username );
        int urlFlags = getInt((short) 159);

        String tmpString = rawUserName;
        final String httpType = "wv:";

        if ((urlFlags & HAS_SLASH) > 0) {
            tmpString = buildLoginName(tmpString, true);
        }
        if ((urlFlags & HAS_COLON) > 0) {
            tmpString = httpType + tmpString;
        }

        return tmpString;

    } // formatUrl

    public static boolean isValidUser(String userName) {
        if ((userName == null) || (userName.length() <= 0)) {
            return false;
        }
        // a space is only allowed on AIM
        if (!isAimNetwork()) {
            if (userName.indexOf(' ') != -1) {
                return false;
            }
        }
        return true;
    } // end isValidUser()

    public final static boolean isCompactMode() {
        if (1 == getInt((short) 154)) {
            return true;
        }
        return false;
    }

    public static String[] getQuickTexts() {
        String[] result = store.read("QUICKTEXT");
        store.commit();
        return result;
    }
    private static void saveQuickTexts(String[] quickTexts) {
        store.write("QUICKTEXT", quickTexts);
        store.commit();
    }
    
    public static boolean addQuickText(String quickText) {
        boolean result = false;
        int maxQuickTexts = readIntSetting("MaxQuickText", 750);
        int usedSpace = store.size( "QUICKTEXT" );
        
        if (usedSpace + quickText.getBytes().length <= maxQuickTexts) {
            result = store.append( "QUICKTEXT", quickText);
            store.commit();
        }
        return result;
    }

    public static boolean editQuickText(int index, String quickText) {
        String[] quickTexts = store.read("QUICKTEXT");
        if (index < 0 || index >= quickTexts.length)
        {
            store.commit();
            return false;
        }
        for(int i = 0; i < quickTexts.length; i++)
        {
            if (i == index)
            {
                quickTexts[i] = quickText;
                break;
            }
        }
        boolean result = store.write("QUICKTEXT", quickTexts);
        store.commit();
        return result;
    }

    public static boolean removeQuickText(int index) {
        String[] quickTexts = store.read("QUICKTEXT");
        if (index < 0 || index >= quickTexts.length)
        {
            store.commit();
            return false;
        }
        String[] tmpQuickTexts = new String[quickTexts.length - 1];
        int n = 0;
        for(int i = 0; i < quickTexts.length; i++)
        {
            if (i != index)
            {
                tmpQuickTexts[n] = quickTexts[i];
                n++;
            }
        }
        boolean result = store.write("QUICKTEXT", tmpQuickTexts);
        store.commit();
        return result;
    }

    private static boolean hasSetting(String key) {
        String[] settings = store.keys();
        
        for(int i = 0; i < settings.length; i++) {
            if ( key.compareTo( settings[i] ) == 0 ) {
                return true;
            }
        }
        return false;
    }// hasSetting

    public static String getStatusName(int status) {
        switch (status) {
        case 1: return "Busy";
        case 2: return "Offline";
        case 3: return "Away";
        }
        return "Online";
    }

    /**
     * Presence states that can be selected, depending on setting 115.
     */
    public static int[] getAllowedStatuses() {
        int statusMode = getInt((short) 115);
        if (statusMode == 10) {
            return new int[] {0, 1, 3, 2 };
        } else if (statusMode == 2) {
            return new int[] {0, 1 };
        } else if (statusMode == 1) {
            return new int[] {0, 2 };
        }
        return new int[] {0, 1, 2 };
    }

    public static String getAwayMessage(int whichMsg) {
        final String awayMessages[] = StringUtil.split(Resources.getString(59));
        if ((whichMsg <= -1) || (whichMsg >= awayMessages.length - 1))
            return "";
        return awayMessages[whichMsg];
    }

    /**
     * Everything until '@' sign; null stays null.
     */
    public static String stripDomain(String userName) {
        int position;
        if (userName != null && (position = userName.indexOf("@")) != -1) {
            return userName.substring(0, position);
        }
        return userName;
    }

    /**
     * Splits formatted text into chat items.
     */
	public static Item[] wrapText(ChatScreen parent, char text[], 
			boolean compact, boolean wrap, Font font) {
		final int size = text.length;
		Vector output = new Vector();
		int i = 0;

		// create string buffer
		StringBuffer buf = new StringBuffer();
		
		// create style holder
		char glyph[] = new char[1];
		short style[] = new short[1];

		int color = -1; // no explicit colour

		while (i < size) {
			// get next word
			i = StringUtil.nextToken(text, i, size, buf, glyph, style);

			if (glyph[0] == StringUtil.COLOR_GLYPH) {
				// colour change
				switch (style[0]) {
				case 1: {
					color = 0x0066CC;
					break;
				}
				case 2:
				case 6: {
					color = 0x339900;
					break;
				}
				case 3:
				case 4:
				case 5: {
					color = defaultTextColor;
					break;
				}
				default: {
					color = -1;
				}
				}
			} else if (glyph[0] == StringUtil.EMOTICON_GLYPH) {
				FormField link = FormField.create(parent,
				     1006, null,
				     style[0], StringUtil.defaultFont, 
				     false, false, true);
				link.layout = 3;
				output.addElement(link);
			} else {
				String textStrings[] = StringUtil.splitWords(buf.toString(), ' ', true);

				if (textStrings != null) {
					for (int j = 0; j < textStrings.length; ++j) {
						FormField.appendWords(parent, output, font, textStrings[j],
								compact, color, false, false, false, 0, false,
								(parent.getContentWidth() - parent.getScrollbarWidth()), '\u0000',
								false);
					}
				}
			}
		} // end of while ( i < size )

		Item[] result = new Item[output.size()];
		for (int i1 = 0; i1 < output.size(); i1++) {
			result[i1] = (Item) output.elementAt(i1);
		}
		// set correct state for last items;
		if (result.length >= 1) {
			result[result.length - 1].wrap = wrap;
		}
		return result;
	}

    /**
	 * user changed ?
	 *
	 * @param screenNameCorrected full screen name
	 * @return true if it differs from the stored user name
	 */
	public static boolean isUserChanged(String screenNameCorrected) {

	   return didUserChange(screenNameCorrected, null);
	}
	private static boolean didUserChange(String screenNameCorrected, String network) {

	   String oldName =  getStringFor((short) 101, network);
	   String newName = toLowerUser(screenNameCorrected.trim());
	   Log.debug("didTheUserChanged oldName=" +oldName);
	   Log.debug("didTheUserChanged newName=" + newName);
	   if (isMsnNetwork()) {
		   int domainIndex = getIntFor((short) 123, network);
		   final String domains[] = StringUtil.split(Resources.getString(59));
		   if (domainIndex > -1 &&
			   domainIndex < (domains.length -1) &&
			   newName.indexOf(domains[domainIndex]) == -1 &&
			   newName.length() != 0) {	   
			   newName += domains[domainIndex];
		   }
	   }
	   if( oldName.compareTo( newName ) != 0 ) {
		return true;
	   } else {
		return false;
	   }
	} // didUserChange
	private static void initPhoneBookLinks() {
      PhoneBookLinkScreen initScreen = new PhoneBookLinkScreen(AppHost.instance, AppHost.instance.screen);
      initScreen.initPhoneBookLinks();
    }

	
	public static boolean isLinkedUser(String testUser) {
		String user = null;
		for (int i = 0; linkedUsers.size() > i; i++){
			user = (String)linkedUsers.elementAt(i);			
			if (isSameUser(user, testUser) == true)
				return true;			
		}
		return false;
	}

	public static void addLinkedUser(String userIdToLink) {
		linkedUsers.addElement(userIdToLink);
		Log.debug("Config.addLinkedUser = " + userIdToLink);
		
	}
	public static void updateLinkedUser(String userIdToReplace,String userToLink) {
		Log.debug("BEFORE   ____ Config.updateLinkedUser UserIdtoReplace = " + userIdToReplace + ". UserTolink = " + userToLink);
		int index = linkedUsers.indexOf(userIdToReplace);
		Log.debug("\n \n \n \n FOUND Config.updateLinkedUser Index = " + index );
		if (index != -1)
		linkedUsers.setElementAt(userToLink, index);
		
		Log.debug("Config.updateLinkedUser UserIdtoReplace = " + userIdToReplace + ". UserTolink = " + userToLink + ". index  = " + index);
	}

    public static String getPresenceLabel(int status) {
        String statusDesc = null;

        switch (status) {
        case 0:
            statusDesc = Config.getString((short) 189);
            break;
        case 1:
            statusDesc = Config.getString((short) 190);
            break;
        case 2:
            statusDesc = Config.getString((short) 191);
            break;
        case 3:
            statusDesc = Config.getString((short) 192);
            break;
        }
        return statusDesc;
    }
} // end Config
