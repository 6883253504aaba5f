/*
 * Test helper: runs SkiFlying in MicroEmulator's headless launcher and drives it with the
 * commands and keys a player uses, reading back what the display shows.
 */
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

class Phone
{
    static final int ACT = '1', SOFT_KEY = -6;

    /** The screen the last command, choice or key left; screen waits for another one. */
    private static Displayable last;

    /** Starts the MIDlet with empty record stores, as on a new phone. */
    static SkiFlying start()
    {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "SkiFlying"});
        return attach();
    }

    /** Starts the MIDlet again in the same emulator, whose record stores are kept. */
    static SkiFlying restart()
    {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return attach();
    }

    private static SkiFlying attach()
    {
        last = null;
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof SkiFlying && display().getCurrent() != null);
        return (SkiFlying) MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current()
    {
        return display().getCurrent();
    }

    /** Waits for a new game canvas and returns it. */
    static PlayCanvas canvas()
    {
        waitUntil(() -> current() instanceof PlayCanvas && current() != last);
        return (PlayCanvas) current();
    }

    /** Waits for a new screen with the given title that offers the given commands, and returns it. */
    static Displayable screen(String title, String... commands)
    {
        waitUntil(() -> {
            Displayable d = current();
            if (d == null || d == last || d instanceof PlayCanvas || !String.valueOf(title).equals(String.valueOf(d.getTitle())))
            {
                return false;
            }
            for (String c : commands)
            {
                if (find(c) == null)
                {
                    return false;
                }
            }
            return true;
        });
        return current();
    }

    private static Command find(String label)
    {
        for (Object ui : display().getCurrentUI().getCommandsUI())
        {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label))
            {
                return c;
            }
        }
        return null;
    }

    static String[] items(List list)
    {
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++)
        {
            items[i] = list.getString(i);
        }
        return items;
    }

    /** Chooses an entry of the list on screen. */
    static void choose(String item)
    {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++)
        {
            if (list.getString(i).startsWith(item))
            {
                list.setSelectedIndex(i, true);
                last = list;
                display().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError(item + " not in " + list.getTitle());
    }

    /** Presses the soft key labelled label on the screen shown. */
    static void command(String label)
    {
        Command c = find(label);
        if (c == null)
        {
            throw new AssertionError(label + " not on " + current().getTitle());
        }
        last = current();
        display().commandAction(c, last);
    }

    static void key(int keyCode)
    {
        last = current();
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    static JumperTask skier()
    {
        return ((SkiRenderer) field(canvas(), "controller")).skier;
    }

    /**
     * Plays one jump on the canvas shown: act near the best take-off reading, act again low on
     * the landing meter, and a key after the roll-out ends the round.
     */
    static JumperTask jump()
    {
        JumperTask skier = skier();
        waitUntil(() -> skier.getActiveController() != null && skier.getActiveController().getValue() >= 24);
        key(ACT);
        waitUntil(() -> skier.snapshotPhase == JumperTask.PHASE_LANDING && skier.getActiveController().getValue() >= 30);
        key(ACT);
        waitUntil(() -> skier.airTicks > 12);
        key(ACT);
        waitUntil(() -> current() != last);
        return skier;
    }

    static GameData gameData(SkiFlying midlet)
    {
        return (GameData) field(midlet, "gameData");
    }

    static Object field(Object owner, String name)
    {
        try
        {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static void waitUntil(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out on " + current() + " " + (current() == null ? "" : current().getTitle()));
            }
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }
}
