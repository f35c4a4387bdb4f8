package javax.microedition.lcdui;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet headless in this JVM and works its screens as the phone's keys do.
 */
public class Phone {

    private static MIDlet midlet;
    /** Text of the first screen shown after the start, when that was an alert. */
    public static String splash;
    /** The screen the last command was fired on; waits are for a screen other than it. */
    private static Displayable fired;

    /** Starts the MIDlet once and returns to its main menu. */
    public static void home() {
        // Restarts when no MIDlet has been started here or the bridge shows another one, e.g.
        // after Exit.
        if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet) {
            Headless.main(new String[] {"--usesystemclassloader", "BrabeNia.BrabeNia_2"});
            midlet = MIDletBridge.getCurrentMIDlet();
            Displayable first = waitForScreen();
            // splash stays null when the first screen is not an alert.
            splash = first instanceof Alert ? ((Alert) first).getString() : null;
            waitFor("BrabeNia 4.0 - Metric");
        }
        // At most 8 steps towards the main menu, a Form that offers "Dive Series". Each step
        // dismisses an alert or fires the first back command found; a screen with neither only
        // waits 200 ms.
        for (int i = 0; i < 8 && !(current() instanceof Form && has("Dive Series")); i++) {
            Displayable screen = waitForScreen();
            if (screen instanceof Alert) {
                dismiss();
            } else {
                // Main Menu is tried first, so a screen that has it goes straight to the menu.
                String[] back = {"Main Menu", "Cancel", "OK", "Back"};
                for (int b = 0; b < back.length; b++) {
                    if (has(back[b])) {
                        fire(back[b]);
                        break;
                    }
                }
            }
            sleep(200);
        }
    }

    public static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    private static Displayable waitForScreen() {
        // Up to 10 s for any screen to appear; returns null if none does.
        for (int i = 0; i < 100 && current() == null; i++) {
            sleep(100);
        }
        return current();
    }

    /** Waits up to 60 s for a screen with this title, other than the one a command was fired on. */
    public static Displayable waitFor(String title) {
        for (int i = 0; i < 600; i++) {
            Displayable screen = current();
            // Never matches the screen the command was fired on, so a wait cannot return before
            // the command changes the screen, even when the title stays the same.
            if (screen != null && screen != fired && title.equals(screen.getTitle())) {
                return screen;
            }
            sleep(100);
        }
        throw new AssertionError("no screen '" + title + "', showing " + describe());
    }

    /** Waits for an alert, checks its title, dismisses it and returns its text. */
    public static String alert(String title) {
        // Throws ClassCastException if the screen with this title is not an Alert.
        Alert alert = (Alert) waitFor(title);
        String text = alert.getString();
        dismiss();
        return text;
    }

    public static void dismiss() {
        Alert alert = (Alert) current();
        // Uses the alert's own listener or else Alert.defaultListener, which MIDP does not make
        // public; this class sits in the lcdui package to reach it. Then waits up to 5 s for the
        // alert to leave.
        CommandListener listener = alert.getCommandListener();
        (listener != null ? listener : Alert.defaultListener).commandAction(Alert.DISMISS_COMMAND, alert);
        for (int i = 0; i < 50 && current() == alert; i++) {
            sleep(100);
        }
    }

    public static String[] commands() {
        // getCommands is not public MIDP and is reached from within this package.
        Vector commands = current().getCommands();
        String[] labels = new String[commands.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = ((Command) commands.elementAt(i)).getLabel();
        }
        return labels;
    }

    public static boolean has(String label) {
        return find(label) != null;
    }

    private static Command find(String label) {
        Displayable screen = current();
        if (screen == null) {
            return null;
        }
        Vector commands = screen.getCommands();
        for (int i = 0; i < commands.size(); i++) {
            if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
                return (Command) commands.elementAt(i);
            }
        }
        return null;
    }

    /** Presses the command with this label on the screen shown. */
    public static void fire(String label) {
        Displayable screen = current();
        Command command = find(label);
        if (command == null) {
            throw new AssertionError("no command '" + label + "' on " + describe());
        }
        // Set before the listener runs, so screens shown from within commandAction count as new
        // ones.
        fired = screen;
        // The listener runs on the calling test thread.
        screen.getCommandListener().commandAction(command, screen);
    }

    /** Fires a command and waits for the screen with the given title. */
    public static Displayable go(String label, String title) {
        fire(label);
        return waitFor(title);
    }

    /** The nth (from 0) text field of the form shown with this label. */
    public static TextField field(String label, int nth) {
        return (TextField) item(label, nth, TextField.class);
    }

    private static ChoiceGroup group(String label, int nth) {
        return (ChoiceGroup) item(label, nth, ChoiceGroup.class);
    }

    private static Item item(String label, int nth, Class kind) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            String itemLabel = form.get(i).getLabel();
            // nth counts only items of the given kind with this label; a null label finds items
            // that have no label.
            if (kind.isInstance(form.get(i)) && (label == null ? itemLabel == null : label.equals(itemLabel)) && nth-- == 0) {
                return form.get(i);
            }
        }
        throw new AssertionError("no item '" + label + "' on " + describe());
    }

    public static void type(String label, int nth, String text) {
        field(label, nth).setString(text);
    }

    public static void choose(String label, int nth, String choice) {
        ChoiceGroup group = group(label, nth);
        for (int i = 0; i < group.size(); i++) {
            if (group.getString(i).equals(choice)) {
                group.setSelectedIndex(i, true);
                return;
            }
        }
        throw new AssertionError("no choice '" + choice + "' in '" + label + "'");
    }

    /** The selected entry of the nth choice group with this label. */
    public static String chosen(String label, int nth) {
        ChoiceGroup group = group(label, nth);
        return group.getString(group.getSelectedIndex());
    }

    /** All text of the form shown: labels and texts of its string items. */
    public static String text() {
        Form form = (Form) current();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            // A null label is appended as "null".
            text.append(item.getLabel()).append(' ');
            if (item instanceof StringItem) {
                text.append(((StringItem) item).getText());
            } else if (item instanceof TextField) {
                text.append(((TextField) item).getString());
            }
            text.append('\n');
        }
        return text.toString();
    }

    private static String describe() {
        Displayable screen = current();
        return screen == null ? "nothing" : screen.getClass().getName() + " '" + screen.getTitle() + "'";
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
