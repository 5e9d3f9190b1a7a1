package Elvetec.Fight;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.fail;

/** Runs the game in MicroEmulator, in-process and without a window, and steps its fight by hand. */
class Game {
  static MainClass start() {
    if (FightCanvas.timer != null) {
      FightCanvas.timer.cancel();
    }
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Elvetec.Fight.MainClass"});
    return MainClass.instance;
  }

  /** Exit, then launch the game again from the emulator's launcher, as a player does. */
  static MainClass restart() {
    MainClass.exitGame();
    Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
    launcher.commandAction(List.SELECT_COMMAND, null);
    return MainClass.instance;
  }

  static Displayable last;

  /** Waits for the emulator to show a new screen of the given type. */
  static Displayable shown(Class type) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      Displayable current = Display.getDisplay(MainClass.instance).getCurrent();
      if (type.isInstance(current) && current != last) {
        last = current;
        if (current instanceof FightCanvas) {
          FightCanvas.timer.cancel();
        }
        return current;
      }
      Thread.sleep(20);
    }
    fail("not shown: " + type.getName());
    return null;
  }

  /** Play the Game from the menu: a fight whose ticks the test runs. */
  static FightCanvas play() throws Exception {
    MainClass.instance.introMode = 0;
    MainClass.instance.showScreen((byte) 6);
    MainMenu menu = (MainMenu) shown(MainMenu.class);
    menu.setSelectedIndex(0, true);
    menu.commandAction(List.SELECT_COMMAND, menu);
    return (FightCanvas) shown(FightCanvas.class);
  }

  /** One tick of the canvas's timer, then the repaint that lets the next tick run. */
  static void tick(FightCanvas canvas, int ticks) throws Exception {
    Method update = FightCanvas.class.getDeclaredMethod("update");
    update.setAccessible(true);
    Graphics screen = Image.createImage(176, 176).getGraphics();
    for (int i = 0; i < ticks; i++) {
      update.invoke(canvas);
      canvas.paint(screen);
    }
  }

  static int get(FightCanvas canvas, String name) throws Exception {
    Field field = FightCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    return ((Number) field.get(canvas)).intValue();
  }

  static void set(FightCanvas canvas, String name, byte value) throws Exception {
    Field field = FightCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    field.setByte(canvas, value);
  }
}
