/*
 * Picks a random file from the directory named by the WallpaperPath application property and
 * writes its path into the wallpaper entry of the phone profile file. setWallpaper reads the whole
 * profile, splices the new name between the '=' of the ":T:Wallpaper_3" entry and the end of its
 * line, writes the result to a temporary file, and then swaps that file into place, keeping the
 * previous profile as a backup. Any failure is turned into an error alert, and the MIDlet ends
 * either after a successful swap or when the alert's EXIT command is chosen.
 */
package WaCh;

import com.siemens.mp.io.File;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class WaCh_2 extends MIDlet implements CommandListener {

    private Random random;
    private String[] files;


    /**
     * Read from the application properties in startApp and used both as the directory to list and
     * as the prefix of the new wallpaper entry.
     */
    private String wallpaperPath;
private String TheFile;
   

/**
 * Assigned only in showError, which is also the only place a command listener is registered, so
 * commandAction always finds it set.
 */
private Display display;
private int index;

/**
 * The profile lives here, and the temporary copy "profile.pd_" and the backup "_profile.pd" are
 * made in the same directory.
 */
private  final String hmiDir  = "0:\\System\\HMI\\";
private  final String profileName="profile.pd";

/**
 * showError()
 * Restores Display and shows alert with error.
 *
 * @param text error text.
 */
public void showError(String text) {
  

    // The display is fetched here because a successful run never shows a screen and so never needs
    // one.
    display = Display.getDisplay(this);

    Command exitCommand = new Command("EXIT", Command.EXIT, 0);
    
    Alert alert = new Alert("Wallpaper change error !!!:");

    alert.setTimeout(Alert.FOREVER);
    alert.setType(AlertType.ERROR);
    alert.setString(text);
    alert.addCommand(exitCommand);
    alert.setCommandListener(this);
    
    display.setCurrent(alert);
}

/**
 * Only the alert's EXIT command can reach this method; any other command type is ignored.
 */
public void commandAction(Command c, Displayable s) {
    if (c.getCommandType() == Command.EXIT) {
        display.setCurrent(null);
        destroyApp(false);
    }
}



/**
 * destroyApp() MIDlet method.
 *
 * notifyDestroyed() and that is all.
 *
 * @param unconditional - not used, but necessary parameter
 */
public void destroyApp(boolean unconditional) {
    notifyDestroyed();
}

/**
 * pauseApp() method.
 *
 * There is nothing to do when we should paused.
 */
public void pauseApp() {
    
}

public static void unused() {
    
}
public WaCh_2() {
    random = new Random();
}

public void setWallpaper() {
    try {
            files = File.list(wallpaperPath);
            
            // An empty directory gives nextInt(0), which throws IllegalArgumentException; the
            // second catch turns that into an alert.
            index = random.nextInt(files.length);

            TheFile = files[index];

            File f = new File();

            /**
             * open file for read
             */
            int fileHandle = f.open(hmiDir + profileName);
            // The file API reports failure with a negative handle rather than an exception, so
            // each result is checked by hand.
            if (fileHandle < 0 ){
                throw new IOException("Failed to open file " + profileName + " for read");
            }
            int fileLength = f.length(fileHandle);
            byte[] fileBuffer = new byte[fileLength];
            /**
             * read file to location buffer
             */
            f.read(fileHandle,fileBuffer, 0, fileLength);
            /**
             * close file
             */
            if(f.close(fileHandle) < 0){
                throw new IOException("Failed to close file " + profileName + " after read");
            }
            StringBuffer newWallpaperName = new StringBuffer(wallpaperPath);
            newWallpaperName.append( "\\" ).append(TheFile);
            /**
             * find string we search
             */
            String profile_string = new String(fileBuffer);
            String Wallpaper_3 = ":T:Wallpaper_3";
            int pos =profile_string.indexOf( Wallpaper_3 );
            if (pos == -1) {
                throw new IOException("Failed find wallpaper path string in profile!\n" +
                        "Define wallpaper in settings 9-3-3!");
            }
            int start_pos = profile_string.indexOf("=",pos) + 1;
            // end_pos is the character just before the newline, and it is kept after the new name.
            // For example, with '=' at 20 and '\n' at 40, characters 21 to 38 are replaced.
            // With no newline after the entry, the rest of the profile is replaced.
            int end_pos = profile_string.indexOf("\n",start_pos)-1;
            if (end_pos < 0) {
                end_pos = profile_string.length();
            }

            // The prefix runs up to and including the '=', so the new name lands directly after it
            // and everything from end_pos onward follows unchanged.
            newWallpaperName.insert(0,profile_string.substring(0,start_pos));
            String new_profile = newWallpaperName
                                .append(profile_string.substring(end_pos)).toString();
/*
 * Can not change profile size :((
 * 
 */
            if (profile_string.length() != new_profile.length() ) {
                throw new IOException("new wallpaper name size not equal old name size!\n" +
                        "Rename wallpaper files!");
            }

            byte[] out_buffer = new_profile.getBytes();

            // A leftover temporary file from an earlier run is removed first; delete must return
            // exactly 1 to count as success.
            if (File.exists(hmiDir + profileName + "_") >= 0) {
                if ( File.delete(hmiDir + profileName + "_") != 1) {
                     throw new IOException("Failed to delete old file " + profileName + "_");
                }
            }

            int tempHandle = f.open( hmiDir + profileName + "_" );
            if ( tempHandle < 0 ){
                 throw new IOException("Failed to open file " + profileName + "_" + " for create new profile");
            }
            if (f.write(tempHandle, out_buffer, 0, out_buffer.length ) != out_buffer.length) {
                   // The handle is closed before throwing so that a short write does not leave the
                   // temporary file open.
                   f.close(tempHandle);
                   throw new IOException("Error in writing new profile in file " + profileName + "_" );
            }

            /**
             * close temp file
             */

            if (f.close(tempHandle) < 0) {
                throw new IOException("Failed to close new profile file " + profileName + "_");
            }

            /**
             * smartly  swap files
             */

            if (File.exists(hmiDir + "_" + profileName) >= 0) {
                if (File.delete(hmiDir + "_" + profileName) != 1) {
                     throw new IOException("Failed to delete old backup profile file _" + profileName );
                }
            }

            // Renaming the original to the backup name first frees the profile name for the
            // temporary file; if the second rename fails, the old profile survives as
            // "_profile.pd".
            if (File.rename( hmiDir + profileName , hmiDir + "_" + profileName ) < 0) {
                throw new IOException("Failed to rename profile to backup");
            }
            
            if (File.rename(hmiDir + profileName + "_" , hmiDir + profileName ) < 0) {
                throw new IOException("Failed to rename temp to new profile");
            }
            
            // On success the MIDlet ends at once without showing anything.
            destroyApp(false);


            
} catch ( IOException ioe ){
     showError("in SetWallpaper() - " + ioe.getMessage());
} catch (IllegalArgumentException iae ){
     showError("in SetWallpaper() - " + iae.getMessage());
}

}

/**
 * startApp() MIDlet method
 */
public void startApp() {
    wallpaperPath = getAppProperty("WallpaperPath");

    // setWallpaper runs directly from startApp, so the whole job happens on each launch.
    setWallpaper();
}
}
