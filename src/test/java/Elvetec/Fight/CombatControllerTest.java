/*
 * Tests CombatController inside a running fight, where the enemy must close in on an idle player
 * and hurt it, then on two spare fighters whose stage and skill levels each case sets. The
 * class-wide start supplies MainClass.instance and the FightCanvas tables that both classes read.
 */
package Elvetec.Fight;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The enemy left to CombatController, through FightCanvas, then the controller's rules. */
public class CombatControllerTest {
  Fighter enemy = new Fighter();
  Fighter player = new Fighter();
  CombatController combat = new CombatController();

  @BeforeClass
  public static void startTheGame() throws Exception {
    Game.start();
    Game.play();
  }

  @Test
  public void theEnemyClosesInAndHitsAPlayerWhoDoesNothing() throws Exception {
    FightCanvas canvas = Game.play();
    Game.tick(canvas, 11 + 21);
    int start = FightCanvas.enemy.screenX - FightCanvas.player.screenX;
    for (int i = 0; i < 400 && FightCanvas.player.health == 280; i++) {
      Game.tick(canvas, 1);
    }
    assertTrue(FightCanvas.enemy.screenX - FightCanvas.player.screenX < start);
    assertTrue(FightCanvas.player.health < 280);
  }

  /** The enemy stands dx pixels right of the player; the controller is fresh. */
  void place(int dx, int stageLevel, int skillLevel) {
    FightCanvas.stageLevel = (byte) stageLevel;
    MainClass.instance.skillLevel = skillLevel;
    // x is in pixels, so dx 40 puts 400 tenths between them, inside the 600 reach; reset leaves
    // screenX stale until updateAnimation places each fighter.
    player.reset((byte) 0, 0, 84, enemy);
    enemy.reset((byte) 1, dx, 84, player);
    player.updateAnimation();
    enemy.updateAnimation();
    combat.setFighters(enemy, player);
    combat.setStage((byte) 1, (byte) 1);
  }

  @Test
  public void theEnemyDefendsAgainstAnAttackInReach() {
    place(40, 0, 0);
    player.setAction((byte) 5);
    combat.update((byte) 0);
    assertEquals(8, enemy.state);
  }

  @Test
  public void theEnemyHoldsOffWhileHitDelayRuns() {
    place(100, 0, 0);
    // A positive hitDelay returns before the wait counts down; 1000 tenths apart, the next call
    // walks the enemy left.
    combat.update((byte) 3);
    assertEquals(0, enemy.state);
    combat.update((byte) 0);
    assertEquals(2, enemy.state);
  }

  /** Ticks until the enemy, stopped after walking in, walks again. */
  int reaction(int stageLevel, int skillLevel) {
    place(100, stageLevel, skillLevel);
    combat.update((byte) 0);
    // Stopping the walk leaves only the controller's wait, 8 minus the level: at level 0 the enemy
    // walks again on the ninth update, so this returns 9, and 5 at level 4.
    enemy.setAction((byte) 0);
    int ticks = 1;
    for (combat.update((byte) 0); enemy.state == 0; combat.update((byte) 0)) {
      ticks++;
    }
    return ticks;
  }

  @Test
  public void aHarderStageOrSkillLevelActsSoonerAndPausesLess() {
    int easy = reaction(0, 0);
    assertTrue(reaction(4, 0) < easy);
    assertTrue(reaction(0, 2) < easy);
    place(40, 0, 0);
    // pause(10) is 10 at level 0, and 10 - 8/2 = 6 at stage level 4 with skill 2.
    byte pause = combat.onPlayerHit();
    place(40, 4, 2);
    assertTrue(combat.onPlayerHit() < pause);
  }
}
