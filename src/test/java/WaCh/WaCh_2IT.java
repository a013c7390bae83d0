package WaCh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the built MIDlet suite in MicroEmulator on a drive in a temporary folder. */
public class WaCh_2IT {

    /**
     * Lines end in CRLF, and the current wallpaper name "0" is one character long, so a
     * replacement must also be one character, as the "ab.jpg" case checks.
     */
    private static final String PROFILE = ":T:Ringtone=0:\\Sounds\\r.mid\r\n"
            + ":T:Wallpaper_3=0:\\Pictures\\Wall\\0.jpg\r\n:T:Screensaver=0:\\s.gif\r\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Local folder for phone path 0:\System\HMI; drive sets it and write and read resolve names
     * against it.
     */
    private File hmi;

    /** Writes a new drive with the profile and the wallpaper files, and points the stand-in at it. */
    private void drive(String profile, String... wallpapers) throws Exception {
        File root = tmp.newFolder();
        File wall = new File(root, "0/Pictures/Wall");
        wall.mkdirs();
        hmi = new File(root, "0/System/HMI");
        hmi.mkdirs();
        write("profile.pd", profile);
        for (String name : wallpapers) {
            new File(wall, name).createNewFile();
        }
        System.setProperty("siemens.root", root.getPath());
    }

    /** Starts the MIDlet suite and returns the MIDlet that is current once startApp has returned. */
    private static MIDlet run() {
        Headless.main(new String[] {"--appclassloader", "relaxed", "target/WaCh-2.0.jar"});
        // An exited MIDlet leaves no current MIDlet, so this is null after a successful change.
        return MIDletBridge.getCurrentMIDlet();
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(hmi, name).toPath(), text.getBytes());
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(hmi, name).toPath()));
    }

    private static DisplayAccess display(MIDlet midlet) {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Asserts that the MIDlet has exited after writing one of the wallpapers a, b or c into the profile. */
    private void assertChanged() throws Exception {
        assertNull(MIDletBridge.getCurrentMIDlet());
        String profile = read("profile.pd");
        // The first ".jpg" is the wallpaper's, since the other entries end in .mid and .gif; for
        // "...Wall\b.jpg" the +5 skips "Wall\" and chosen is "b".
        String chosen = profile.substring(profile.indexOf("Wall\\") + 5, profile.indexOf(".jpg"));
        assertTrue(chosen, "abc".contains(chosen));
        assertEquals(PROFILE.replace("0.jpg", chosen + ".jpg"), profile);
        // The backup must hold the profile as it was before the change, which in the leftover test
        // also proves "older" was overwritten.
        assertEquals(PROFILE, read("_profile.pd"));
        assertFalse(new File(hmi, "profile.pd_").exists());
    }

    /** Asserts that the MIDlet shows the error alert with the message and leaves the profile as it was. */
    private Alert assertAlert(MIDlet midlet, String profile, String message) throws Exception {
        assertEquals("WaCh.WaCh_2", midlet.getClass().getName());
        // Polls up to 100 times at 20 ms, about two seconds, since the alert may become current
        // after run returns.
        for (int i = 0; i < 100 && display(midlet).getCurrent() == null; i++) {
            Thread.sleep(20);
        }
        Alert alert = (Alert) display(midlet).getCurrent();
        assertEquals("Wallpaper change error !!!:", alert.getTitle());
        assertTrue(alert.getString(), alert.getString().startsWith("in SetWallpaper() - " + message));
        assertEquals(profile, read("profile.pd"));
        assertFalse(new File(hmi, "_profile.pd").exists());
        return alert;
    }

    @Test
    public void writesRandomWallpaperIntoProfileAndExits() throws Exception {
        drive(PROFILE, "a.jpg", "b.jpg", "c.jpg");
        run();
        assertChanged();
    }

    @Test
    public void emptyFolderShowsAlertWhoseExitDestroysTheMidlet() throws Exception {
        drive(PROFILE);
        MIDlet midlet = run();
        // With no wallpapers the random pick gets a bound of zero, and Random.nextInt rejects that
        // with this message.
        Alert alert = assertAlert(midlet, PROFILE, "bound must be positive");
        // The alert's commands are reached by reflection with access checks off, and the exit
        // command is taken as the first.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Command exit = (Command) ((Vector<?>) commands.invoke(alert)).get(0);
        display(midlet).commandAction(exit, alert);
        // A null context shows the MIDlet was destroyed.
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void profileWithoutEntryOrPathOfOtherLengthIsLeftAsItWas() throws Exception {
        // Renaming the key removes the Wallpaper_3 entry the MIDlet searches for.
        String noEntry = PROFILE.replace("Wallpaper_3", "Wallpaper_2");
        drive(noEntry, "a.jpg");
        assertAlert(run(), noEntry, "Failed find wallpaper path string");
        // A second drive replaces the root, and "ab" is longer than the one-character name it
        // would replace.
        drive(PROFILE, "ab.jpg");
        assertAlert(run(), PROFILE, "new wallpaper name size not equal");
    }

    @Test
    public void leftoverTempAndOlderBackupAreReplaced() throws Exception {
        drive(PROFILE, "a.jpg");
        // A doubled leftover temp file and a stale backup must both be replaced, not appended to.
        write("profile.pd_", PROFILE + PROFILE);
        write("_profile.pd", "older");
        run();
        assertChanged();
    }
}
