/*
 * Drives MainClass through MicroEmulator as a player would: from splash and intro to the menu,
 * every menu screen, settings and the high-score table kept across a restart, and how a match
 * ends. Each test starts the MIDlet anew; the helpers stand for pressed commands, typed names and
 * round results set straight on the canvas.
 */
package Elvetec.Fight;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start and the screens outside the fight, through MainClass as MicroEmulator starts it. */
public class GameTest {
  /**
   * Passed to an InfoScreen's commandAction in place of pressing its Ok.
   */
  static Command ok() {
    return new Command("Ok", Command.BACK, 0);
  }

  @Test
  public void startGoesFromSplashAndIntroToCopyrightAndMenu() throws Exception {
    MainClass game = Game.start();
    FightCanvas canvas = (FightCanvas) Game.shown(FightCanvas.class);
    // startApp sets introMode 1 and shows screen 0, so the first canvas is in state 6, and the 5
    // key moves it on.
    assertEquals(6, Game.get(canvas, "state"));
    Game.tick(canvas, 6);
    canvas.keyPressed(Canvas.KEY_NUM5);
    Game.tick(canvas, 1);
    assertEquals(0, Game.get(canvas, "state"));
    assertEquals("/Elvetec/Fight/Images/presentacion.png", FightCanvas.screenImage.path);
    canvas.keyPressed(Canvas.KEY_NUM5);
    Game.tick(canvas, 1);
    InfoScreen copyright = (InfoScreen) Game.shown(InfoScreen.class);
    assertEquals("Copyright", copyright.getTitle());
    copyright.commandAction(ok(), copyright);
    MainMenu menu = (MainMenu) Game.shown(MainMenu.class);
    menu.commandAction(new Command("Exit", Command.EXIT, 2), menu);
    // A null context means the emulator has destroyed the MIDlet.
    assertNull(MIDletBridge.getMIDletContext(game));
  }

  @Test
  public void theExitOfferedOnTheSplashQuits() throws Exception {
    MainClass game = Game.start();
    FightCanvas canvas = (FightCanvas) Game.shown(FightCanvas.class);
    canvas.commandAction(FightCanvas.exitCommand, canvas);
    assertNull(MIDletBridge.getMIDletContext(game));
  }

  @Test
  public void theMenuOpensItsFiveScreensAndBackReturns() throws Exception {
    MainClass game = Game.start();
    String[] titles = {null, "Instructions", "Skill Level", "High Score", "Options"};
    // Item 0 opens the fight, whose timer Game.shown stops; items 1 to 4 open an InfoScreen that
    // Ok closes back to the menu.
    for (int item = 0; item < 5; item++) {
      game.showScreen((byte) 6);
      MainMenu menu = (MainMenu) Game.shown(MainMenu.class);
      menu.setSelectedIndex(item, true);
      menu.commandAction(List.SELECT_COMMAND, menu);
      if (item == 0) {
        Game.shown(FightCanvas.class);
      } else {
        InfoScreen screen = (InfoScreen) Game.shown(InfoScreen.class);
        assertEquals(titles[item], screen.getTitle());
        screen.commandAction(ok(), screen);
        Game.shown(MainMenu.class);
      }
    }
  }

  @Test
  public void skillLevelAndOptionsAreSavedAndReadBackAfterARestart() throws Exception {
    MainClass game = Game.start();
    // With no record stored, loadData's first-run values stand.
    assertEquals(0, game.skillLevel);
    assertTrue(game.soundOn && game.vibrationOn);
    game.showScreen((byte) 2);
    InfoScreen skill = (InfoScreen) Game.shown(InfoScreen.class);
    skill.skillChoice.setSelectedIndex(2, true);
    skill.commandAction(ok(), skill);
    game.showScreen((byte) 4);
    InfoScreen options = (InfoScreen) Game.shown(InfoScreen.class);
    // Unchecking option 0 turns sound off; restart builds a new MainClass, so startApp runs
    // loadData again on the saved record.
    options.optionsChoice.setSelectedIndex(0, false);
    options.commandAction(ok(), options);

    game = Game.restart();
    assertEquals(2, game.skillLevel);
    assertFalse(game.soundOn);
    assertTrue(game.vibrationOn);
  }

  @Test
  public void clearResetsTheHighScoreTable() throws Exception {
    MainClass game = Game.start();
    game.firstName = "Ana   ";
    game.thirdScore = 3000;
    // Saving first makes the restart show that Clear both reset and stored the table, with
    // highScore following thirdScore back to 1000.
    game.saveData((byte) 0);
    game.showScreen((byte) 3);
    InfoScreen scores = (InfoScreen) Game.shown(InfoScreen.class);
    scores.commandAction(new Command("Clear", Command.ITEM, 1), scores);
    game = Game.restart();
    assertEquals("******", game.firstName);
    assertEquals(1000, game.thirdScore);
    assertEquals(1000, game.highScore);
  }

  /** A score of this much, and the name typed on New Record. */
  static void record(MainClass game, int score, String name) throws Exception {
    game.score = score;
    game.showScreen((byte) 5);
    InfoScreen record = (InfoScreen) Game.shown(InfoScreen.class);
    record.nameField.setString(name);
    record.commandAction(ok(), record);
    assertEquals("High Score", ((InfoScreen) Game.shown(InfoScreen.class)).getTitle());
  }

  @Test
  public void aNewRecordPlacesThePaddedNameByScore() throws Exception {
    MainClass game = Game.start();
    // 3000 falls between 4000 and 2000, so it takes second place, 2000 moves to third, 1000 drops
    // out and the entry mark becomes 2000; the name is padded to six characters.
    record(game, 3000, "Ana");
    assertEquals("Ana   ", game.secondName);
    assertEquals(3000, game.secondScore);
    assertEquals(2000, game.thirdScore);
    assertEquals(2000, game.highScore);

    // An empty name becomes six spaces; 2500 beats only the 2000 in third, which it replaces.
    record(game, 2500, "");
    game = Game.restart();
    assertEquals("      ", game.thirdName);
    assertEquals(2500, game.thirdScore);
    assertEquals(2500, game.highScore);
  }

  /** The result card of a round that leaves the match at these wins, on this stage. */
  static void result(FightCanvas canvas, int stage, int playerWins, int enemyWins) throws Exception {
    // stage and state are set by reflection; ticking stops once the canvas leaves state 4, or
    // after 40 ticks.
    Game.set(canvas, "stage", (byte) stage);
    Game.set(canvas, "state", (byte) 4);
    FightCanvas.player.winner = (byte) (playerWins > enemyWins ? 1 : 0);
    FightCanvas.player.wins = (byte) playerWins;
    FightCanvas.enemy.wins = (byte) enemyWins;
    for (int i = 0; i < 40 && Game.get(canvas, "state") == 4; i++) {
      Game.tick(canvas, 1);
    }
  }

  @Test
  public void aMatchGoesOnToTheNextStageOrEndsInGameOverOrTheEnding() throws Exception {
    MainClass game = Game.start();
    FightCanvas canvas = Game.play();
    result(canvas, 1, 2, 0);
    assertEquals(1, Game.get(canvas, "state"));
    // Winning stage 1 two rounds to none moves on to stage 2, whose STAGE_LEVELS[1] is in
    // stageLevel 12 ticks later.
    assertEquals(2, Game.get(canvas, "stage"));
    Game.tick(canvas, 12);
    assertEquals(Cacheable.STAGE_LEVELS[1], FightCanvas.stageLevel);

    result(canvas, 2, 1, 2);
    assertEquals(3, Game.get(canvas, "state"));
    // Losing gives state 3; a score of 0 is below the entry mark, so 5 returns to the menu.
    game.score = 0;
    canvas.keyPressed(Canvas.KEY_NUM5);
    Game.tick(canvas, 1);
    Game.shown(MainMenu.class);

    canvas = Game.play();
    result(canvas, 8, 2, 0);
    assertEquals(7, Game.get(canvas, "state"));
    // Winning stage 8 gives state 7; a score equal to highScore reaches third place, so 5 opens
    // New Record.
    game.score = game.highScore;
    canvas.keyPressed(Canvas.KEY_NUM5);
    Game.tick(canvas, 1);
    assertEquals("New Record", Game.shown(InfoScreen.class).getTitle());
  }
}
