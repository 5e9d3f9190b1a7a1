/*
 * Tests Fighter through a round played with key events on the running canvas, then on two bare
 * fighters stepped by hand: hits, blocks, misses, knockouts, the screen edge, and which state a
 * key becomes.
 */
package Elvetec.Fight;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The fighters, through FightCanvas with key presses, then their rules one by one. */
public class FighterTest {
  Fighter a = new Fighter();
  Fighter b = new Fighter();

  @BeforeClass
  public static void startTheGame() throws Exception {
    Game.start();
    Game.play();
  }

  @Test
  public void aRoundWonWithTheKeysGivesTheWinAndTheBonus() throws Exception {
    MainClass game = Game.start();
    FightCanvas canvas = Game.play();
    Game.tick(canvas, 11 + 21);
    assertEquals(2, Game.get(canvas, "state"));
    // 28 is the basic attack's damage, so one hit ends the round; the key changes only with the
    // enemy in reach and not defending.
    FightCanvas.enemy.health = 28;
    canvas.keyPressed(Canvas.KEY_NUM9);
    for (int i = 0; i < 400 && FightCanvas.player.winner == 0; i++) {
      if (Math.abs(FightCanvas.enemy.screenX - FightCanvas.player.screenX) < 600 && FightCanvas.enemy.state != 8) {
        canvas.keyReleased(Canvas.KEY_NUM9);
        canvas.keyPressed(Canvas.KEY_NUM1);
      }
      Game.tick(canvas, 1);
    }
    assertEquals(9, FightCanvas.enemy.state);
    assertEquals(1, FightCanvas.player.wins);
    // The expected score is the time bonus plus 1000 for an untouched player: stateTicks of 100
    // gives 9000 or 10000.
    int timeBonus = (1000 - Game.get(canvas, "stateTicks")) * 10;
    int perfect = FightCanvas.player.health == 280 ? 1000 : 0;
    assertEquals(timeBonus + perfect, game.score);
    Game.tick(canvas, 16);
    assertEquals(4, Game.get(canvas, "state"));
    assertEquals("/Elvetec/Fight/Images/you_win.png", FightCanvas.screenImage.path);
    Game.tick(canvas, 16);
    assertEquals(1, Game.get(canvas, "state"));
    assertEquals(2, Game.get(canvas, "round"));
  }

  /** a faces b from the left, centres dx pixels apart. */
  void place(int dx) {
    a.reset((byte) 0, 0, 84, b);
    b.reset((byte) 1, dx, 84, a);
    step();
  }

  /**
   * One tick as updateState, updateAnimation, applyMovement, so queued states start and screenX is
   * current before checkHit.
   */
  void step() {
    a.updateState();
    b.updateState();
    a.updateAnimation();
    b.updateAnimation();
    a.applyMovement();
    b.applyMovement();
  }

  /** a attacks; what its strike does. */
  int strike() {
    // The basic attack strikes on tick 3 of 4, so checkHit finds it on the third step.
    a.setAction((byte) 5);
    for (int i = 0; i < 8; i++) {
      step();
      int result = a.checkHit();
      if (result != 0) {
        return result;
      }
    }
    return 0;
  }

  @Test
  public void anAttackHitsIsStoppedByADefenceOrMisses() {
    place(40);
    assertEquals(1, strike());
    assertEquals(252, b.health);
    step();
    assertEquals(11, b.state);

    place(40);
    b.setAction((byte) 6);
    assertEquals(2, strike());
    assertEquals(280, b.health);

    place(40);
    b.setAction((byte) 4);
    assertEquals(3, strike());
    place(100);
    assertEquals(3, strike());
    assertEquals(280, b.health);
  }

  @Test
  public void theLastHitKnocksOutAndTheKnockoutEndsByItself() {
    place(40);
    b.health = 20;
    assertEquals(1, strike());
    assertEquals(0, b.health);
    assertEquals(9, b.queuedState);
    // The knockout enters on the first step and lasts 12 ticks; the 12th sets animationDone, and
    // updateState still keeps state 9.
    for (int i = 0; i < 13; i++) {
      step();
    }
    assertEquals(9, b.state);
    assertTrue(b.animationDone);
  }

  @Test
  public void pushStopsAtTheScreenEdgeAndTheClampKeepsThePlayerOn() {
    // b's middle sits at 1760 tenths, where 100 more passes the right edge the test expects and
    // 100 back does not.
    place(148);
    assertFalse(b.push(100, 0));
    assertTrue(b.push(-100, 0));
    // a walks left 40 tenths a step from 280; from the eighth step the clamp holds its middle at
    // 0.
    a.setAction((byte) 2);
    for (int i = 0; i < 10; i++) {
      step();
      a.clampPosition();
    }
    assertEquals(0, a.screenX);
  }

  @Test
  public void theKeyFindsTheLongJumpAndTheCombos() {
    place(100);
    a.setAction((byte) 1);
    a.setAction((byte) 3);
    assertEquals(7, a.state);
    // One step lifts the long jump off the ground, so the attack becomes the jumping combo and
    // enters before landing.
    step();
    a.setAction((byte) 5);
    assertEquals(13, a.state);

    place(100);
    a.setAction((byte) 2);
    a.setAction((byte) 5);
    assertEquals(6, a.state);
    place(100);
    a.setAction((byte) 4);
    a.setAction((byte) 5);
    assertEquals(12, a.state);
    place(100);
    a.setAction((byte) 3);
    assertEquals(3, a.state);
  }
}
