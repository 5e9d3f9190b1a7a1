/*
 * Runs a fight screen on a MIDP Canvas. A Timer calls update every 125 ms; update advances the
 * current state, sets frameReady and calls repaint, and draw paints that frame once and clears the
 * flag, so update skips a tick's game logic until the last frame has been painted. The byte state
 * steps through splash, intro, stage card, fight, round result and end screens, and setState(127)
 * moves to whichever one follows the current one. In a fight tick both Fighter objects update and
 * move, are pushed apart, CombatController acts, hits are scored and the stage scrolls. Sprites,
 * fighters, key codes and pause state are public static fields.
 */
package Elvetec.Fight;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-run fight state is kept in instance fields, while assets, the two fighters and settings are
 * kept in static fields; instance points at the most recently constructed canvas.
 */
public class FightCanvas extends Canvas implements CommandListener, Cacheable {

  /**
   * Widths of the two background copies drawn in the last fight frame; both are reset to 0 and
   * recomputed on every draw.
   */
  int bgLeftWidth;
  int bgRightWidth;
  /**
   * Milliseconds spent drawing both fighters in the last fight frame.
   */
  int fighterDrawTime;
  public static SpriteLoader spriteLoader;
  public static Sprite background;
  public static Sprite floorTile;
  public static Sprite scenery;
  /**
   * sceneryX holds the live positions of the four scenery pieces and is moved by scrolling;
   * startRound copies sceneryStartX into it at each round start.
   */
  public static short[] sceneryStartX;
  public static short[] sceneryX;
  public static Sprite pillar;
  /**
   * Same scheme as the scenery, but for two pillars; the second pillar is drawn mirrored.
   */
  public static short[] pillarStartX;
  public static short[] pillarX;
  public static Fighter player;
  public static Fighter enemy;
  public static Sprite shadow;
  public static Sprite hitEffect;
  public static Sprite blockEffect;
  public static Sprite healthBar;
  public static Sprite spareSprite;
  public static Sprite numbers;
  public static Sprite winMarks;
  public static Sprite screenImage;
  public static CombatController combat;
  public static byte[] spriteData;
  public static byte[] frameData;
  public static byte[] animData;
  public static byte[] hitData;
  public static byte[][] moveTable;
  /**
   * Each direction and each action has two key codes, stored as bytes and compared with the int
   * keyCode in keyPressed.
   */
  public static byte keyLeft;
  public static byte keyRight;
  public static byte keyUp;
  public static byte keyDown;
  public static byte keyLeftAlt;
  public static byte keyRightAlt;
  public static byte keyUpAlt;
  public static byte keyDownAlt;
  public static byte keyAttack;
  public static byte keyAttackAlt;
  public static byte keyDefence;
  public static byte keyDefenceAlt;
  /**
   * The left or right key that is currently held, or -1 when none is held; only the left and right
   * keys set it.
   */
  public static int heldKey;
  /**
   * True when this key press came within 3 ticks (about 375 ms) of the previous accepted press.
   */
  public static boolean doubleTap;
  public static String introSound;
  public static String splashSound;
  public static String hitSound;
  public static String extraSound;
  /**
   * Times at which the splash and intro sounds started; update moves on once 10.5 s and 15 s have
   * passed.
   */
  public static long splashStart;
  public static long introStart;
  public static byte stageLevel;
  public static int[] palette;
  public static int[] maulColors = new int[512];
  public static int[] obiColors = new int[512];
  public static int[] offsets;
  public static Timer timer;
  /**
   * paused is 0 while running and -1 while paused. update compares it with lastPaused to decide
   * when to swap the Pause and Continue commands.
   */
  public static int paused;
  public static int lastPaused;
  public static Command exitCommand;
  public static Command pauseCommand;
  public static Command continueCommand;
  /**
   * Top of the 144-pixel play area, measured from the canvas top; the strip above it holds the
   * banner.
   */
  public static int topOffset;
  public static int screenTop;
  /**
   * Set once the banner strip has been painted; setState and hideNotify clear it so the strip is
   * redrawn.
   */
  public static boolean bannerDrawn = false;
  public static Image banner;
  public static FightCanvas instance;
  private int width;
  private int height;
  /**
   * Stage scroll position in pixels. It starts each round at -200 and updateScroll keeps it
   * between about -400 and -5.
   */
  private int scroll;
  private int backgroundX;
  private byte scrollPhase;
  /**
   * Ticks returned by CombatController after a hit, block or miss; they count down once per fight
   * tick and are passed to combat.update.
   */
  private byte hitDelay;
  /**
   * tickCount counts every processed tick. stateTicks restarts at 0 on each state change, does not
   * advance while paused, and times the Get Ready period and the screen changes.
   */
  private int tickCount;
  private int stateTicks;
  private int lastKeyTick;
  /**
   * 0 means no scrolling, 1 means scrolling because a fighter is near the right edge, and 2 means
   * near the left edge.
   */
  private byte scrollMode;
  private int scrollSpeed;
  private boolean hitEffectActive;
  private byte hitEffectFrame;
  /**
   * Effect positions are in tenths of a pixel, like the fighter positions, and are divided by 10
   * when drawn.
   */
  private int hitEffectX;
  private int hitEffectY;
  private byte hitEffectDelay;
  private boolean blockEffectActive;
  private byte blockEffectFrame;
  private int blockEffectX;
  private int blockEffectY;
  private byte blockEffectDelay;
  private byte round;
  private byte stage;
  /**
   * Set to 1 when the player wins a round at full health; it then shows the Perfect message.
   */
  private byte perfect;
  /**
   * Values used here: 6 splash, 0 intro, 1 stage card, 2 fight, 4 round result, 3 lost game and 7
   * final stage cleared.
   */
  private byte state;
  private Font smallFont;
  private Font mediumFont;
  /**
   * Hand-off flag between the timer thread and painting: update sets it and draw clears it.
   */
  private boolean frameReady;
  /**
   * Set by any key press outside active fighting; the next update turns it into setState(127),
   * which skips the current screen.
   */
  private boolean keyHit;
  /**
   * When the current vibration started and how long it should last; updateVibration stops it once
   * this time has passed.
   */
  static long vibrationStart = 0L;
  static int vibrationLength = 0;

  /**
   * instance is set before anything else. A banner that fails to load leaves banner null, and draw
   * then paints the text fallback. Exceptions from init are also caught, so construction always
   * returns.
   */
  public FightCanvas() {
    instance = this;
    try {
      banner = Image.createImage("/Elvetec/Fight/Images/banner.png");
    } catch (Exception exception) {
    }
    try {
      init();
    } catch (Exception exception) {
    }
  }

  public void commandAction(Command command, Displayable displayable) {
    // BACK is Pause/Continue and OK is Menu.
    // EXIT is the Exit offered on the splash and intro: it quits the game.
    if (command.getCommandType() == Command.EXIT) {
      MainClass.exitGame();
    } else if (command.getCommandType() == Command.BACK) {
      // XOR with all ones flips paused between 0 and -1. Pausing is only possible on the stage
      // card, during a fight and on the round result.
      if (state == 2 || state == 1 || state == 4) {
        paused ^= 0xffffffff;
      }
    } else if (command.getCommandType() == Command.OK && state != 0 && state != 6) {
      // The Menu command leaves through screen 5 when the score has reached the high score, and
      // through screen 6 otherwise.
      if (MainClass.instance.highScore <= MainClass.instance.score) {
        exitTo((byte) 5);
      } else {
        exitTo((byte) 6);
      }
    }
  }

  public void exitTo(byte screen) {
    // Cancelling the timer stops all further updates for this canvas; init creates a new Timer
    // when the next canvas is built.
    timer.cancel();
    stopVibration();
    MainClass.instance.showScreen(screen);
  }

  /**
   * draw may leave the clip narrowed to the play area, so the clip is reset to the full canvas
   * afterwards.
   */
  protected void paint(Graphics graphics) {
    draw(graphics);
    graphics.setClip(0, 0, width, height);
  }

  /**
   * Losing visibility pauses the game and forces the banner strip to be repainted when the canvas
   * is shown again.
   */
  protected void hideNotify() {
    paused = -1;
    bannerDrawn = false;
  }

  /**
   * This method is synchronized with draw, so fighter actions do not change in the middle of a
   * paint.
   */
  protected synchronized void keyPressed(int keyCode) {
    // Outside the fight, and during its first 20 ticks, a key only flags keyHit. During a fight,
    // setState(127) leaves state 2 unchanged, so such a press only triggers a repaint of the
    // banner.
    if (state != 2 || stateTicks <= 20) {
      keyHit = true;
      return;
    }
    if (paused != 0) {
      return;
    }
    // Example: a press at tick 50 after one at tick 48 gives 50 <= 51, so doubleTap is true.
    doubleTap = tickCount <= lastKeyTick + 3;
    lastKeyTick = tickCount;
    // No input is taken while either fighter is in, or queued for, state 9, the state checkHits
    // treats as a lost round.
    if (player.state == 9 || enemy.state == 9 || player.queuedState == 9 || enemy.queuedState == 9) {
      return;
    }
    // heldKey is cleared first, so any key other than left or right also ends the held movement.
    heldKey = -1;
    if (keyCode == keyRight || keyCode == keyRightAlt) {
      player.setAction((byte) 1);
      heldKey = keyCode;
    } else if (keyCode == keyLeft || keyCode == keyLeftAlt) {
      player.setAction((byte) 2);
      heldKey = keyCode;
    } else if (keyCode == keyUp || keyCode == keyUpAlt) {
      player.setAction((byte) 3);
    } else if (keyCode == keyDown || keyCode == keyDownAlt) {
      player.setAction((byte) 4);
    } else if (keyCode == keyAttack || keyCode == keyAttackAlt) {
      player.setAction((byte) 5);
    } else if (keyCode == keyDefence || keyCode == keyDefenceAlt) {
      player.setAction((byte) 6);
    }
  }

  /**
   * This method has the same state guards as keyPressed, except that a release during the early
   * fight ticks is ignored rather than flagged.
   */
  protected synchronized void keyReleased(int keyCode) {
    if (state != 2 || stateTicks <= 20) {
      return;
    }
    if (player.state == 9 || enemy.state == 9 || player.queuedState == 9 || enemy.queuedState == 9) {
      return;
    }
    if (keyCode == heldKey) {
      heldKey = -1;
    }
    // Releasing a key returns the player to action 0 only while its state is 1, 2, 4 or 8; other
    // actions are left to finish.
    if (player.state == 1 || player.state == 2 || player.state == 4 || player.state == 8) {
      player.setAction((byte) 0);
    }
  }

  /**
   * init expects player and enemy to be assigned beforehand, because it writes their wins fields.
   * It sets the commands according to introMode and then starts the timer.
   */
  private void init() throws Exception {
    System.gc();
    keyHit = false;
    setCommandListener(this);
    paused = 0;
    lastPaused = 0;
    width = getWidth();
    height = getHeight();
    // The play area is 144 pixels tall and sits at the bottom of the screen. On a 208-pixel-high
    // screen, topOffset is 64.
    topOffset = height - 144;
    screenTop = topOffset;
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    // numeric keys plus the matching game-action keys
    keyLeft = KEY_NUM7;
    keyRight = KEY_NUM9;
    keyUp = KEY_NUM5;
    keyDown = KEY_NUM8;
    // The game actions' codes are narrowed to byte and compared with int key codes by sign
    // extension.
    keyLeftAlt = (byte) getKeyCode(LEFT);
    keyRightAlt = (byte) getKeyCode(RIGHT);
    keyUpAlt = (byte) getKeyCode(UP);
    keyDownAlt = (byte) getKeyCode(DOWN);
    // Keys '1' and '3' attack, '4' and '6' defend.
    keyAttack = KEY_NUM1;
    keyAttackAlt = KEY_NUM3;
    keyDefence = KEY_NUM4;
    keyDefenceAlt = KEY_NUM6;
    round = 1;
    stage = 1;
    player.wins = 0;
    enemy.wins = 0;
    MainClass.instance.score = 0;
    exitCommand = new Command("Exit", Command.EXIT, 0);
    pauseCommand = new Command("Pause", Command.BACK, 1);
    continueCommand = new Command("Continue", Command.BACK, 1);
    addCommand(exitCommand);
    // In intro mode the canvas starts at the splash screen and offers only Exit. Otherwise Pause
    // and Menu replace Exit and play begins at the stage card.
    if (MainClass.instance.introMode == 1) {
      setState((byte) 6);
    } else {
      removeCommand(exitCommand);
      addCommand(pauseCommand);
      addCommand(new Command("Menu", Command.OK, 0));
      setState((byte) 1);
    }
    startTimer();
  }

  /**
   * Resets the per-round scroll, scenery, pillars, effects and counters. Fighters are placed at x
   * 0 and 100 with y 84, each given the other as opponent, and the stage background is loaded.
   */
  private void startRound() {
    frameReady = false;
    System.gc();
    keyHit = false;
    tickCount = 0;
    stateTicks = 0;
    perfect = 0;
    // setScroll(-200) gives backgroundX -168 and fighter offsetX -2000.
    scroll = -200;
    setScroll(scroll);
    for (int index = 0; index < 4; index++) {
      sceneryX[index] = sceneryStartX[index];
    }

    for (int index = 0; index < 2; index++) {
      pillarX[index] = pillarStartX[index];
    }

    scrollPhase = 0;
    blockEffectActive = false;
    hitEffectActive = false;
    scrollMode = 0;
    // The combat controller is configured before the fighters are reset, so it knows the fighters,
    // the stage and the round before the first tick.
    combat.setFighters(enemy, player);
    combat.setStage(stage, round);
    player.reset((byte) 0, 0, 84, enemy);
    player.updateAnimation();
    enemy.reset((byte) 1, 100, 84, player);
    enemy.updateAnimation();
    loadStage(stage);
  }

  // 127 advances from the current state to the next one
  private void setState(byte newState) {
    // An explicit state is set directly. Value 127 follows a fixed chain: 6 goes to 0; 0 leaves
    // through screen 7; 1 goes to 2 and starts a round; 3 and 7 leave by score; 4 settles the
    // round. The matching screen image is then loaded.
    System.gc();
    bannerDrawn = false;
    if (newState != 127) {
      state = newState;
      stateTicks = 0;
    } else if (state == 6) {
      MainClass.instance.freeSound(splashSound);
      splashSound = null;
      state = 0;
      stateTicks = 0;
    } else if (state == 0) {
      MainClass.instance.freeSound(introSound);
      introSound = null;
      MainClass.instance.loadSound(hitSound);
      MainClass.instance.introMode = 0;
      exitTo((byte) 7);
    } else if (state == 1) {
      state = 2;
      stateTicks = 0;
      startRound();
    } else if (state == 3 || state == 7) {
      stateTicks = 0;
      if (MainClass.instance.highScore <= MainClass.instance.score) {
        exitTo((byte) 5);
      } else {
        exitTo((byte) 6);
      }
    } else if (state == 4) {
      // A fight needs either a two-win lead or two wins. For example, a player on 2 wins against 1
      // advances the stage, while an enemy on 2 wins sends the game to state 3 and resets the
      // stage to 1.
      round++;
      if (player.winner == 1) {
        if (player.wins - enemy.wins == 2 || player.wins == 2) {
          stage++;
          round = 1;
          player.wins = 0;
          enemy.wins = 0;
        }
        // Clearing stage 8 makes stage 9, which ends in the congratulations state 7 instead of
        // another stage card.
        if (stage == 9) {
          state = 7;
        } else {
          state = 1;
        }
      } else if (enemy.wins - player.wins == 2 || enemy.wins == 2) {
        stage = 1;
        round = 1;
        player.wins = 0;
        enemy.wins = 0;
        state = 3;
      } else {
        state = 1;
      }
      stateTicks = 0;
    }
    // States 2 and 6 load no image here; state 2 draws the stage itself.
    if (state == 0) {
      screenImage.path = "/Elvetec/Fight/Images/presentacion.png";
      screenImage.id = 13;
      screenImage.load();
    } else if (state == 1) {
      screenImage.path = "/Elvetec/Fight/Images/stage.png";
      screenImage.id = 16;
      screenImage.load();
    } else if (state == 4) {
      if (player.winner == 1) {
        screenImage.path = "/Elvetec/Fight/Images/you_win.png";
        screenImage.id = 15;
      } else {
        screenImage.path = "/Elvetec/Fight/Images/you_lose.png";
        screenImage.id = 14;
      }
      screenImage.load();
    } else if (state == 3 || state == 7) {
      screenImage.path = "/Elvetec/Fight/Images/game_over.png";
      screenImage.id = 12;
      screenImage.load();
    }
  }

  private void loadStage(byte stageNumber) {
    // Backgrounds cycle through three files: stages 1, 2 and 3 use fondo2, fondo3 and fondo1, and
    // stage 4 uses fondo2 again.
    int backgroundIndex = stageNumber % 3 % 3 + 1;
    background.path = (new StringBuffer()).append("/Elvetec/Fight/Images/fondo").append(backgroundIndex).append(".png").toString();
    background.load();
    // STAGE_LEVELS is indexed from 0, so stageNumber must be at least 1.
    stageLevel = Cacheable.STAGE_LEVELS[stageNumber - 1];
  }

  private void setScroll(int scrollValue) {
    // Fighter offsets are in tenths of a pixel, so they scale the same scroll value by 10.
    backgroundX = scrollValue + 32;
    player.offsetX = scrollValue * 10;
    enemy.offsetX = scrollValue * 10;
  }

  private void startTimer() {
    timer = new Timer();
    TimerTask task = new TimerTask() {

      public void run() {
        update();
      }

    };
    // A period of 125 ms gives about 8 ticks a second, so the 20-tick Get Ready period lasts about
    // 2.5 s.
    long period = 125L;
    timer.schedule(task, period, period);
  }

  /**
   * Requests are ignored when vibration is off or the game is paused, and also while the last
   * vibration plus 50 ms has not yet passed. The device is told to vibrate for 1000 ms, and
   * updateVibration cuts it off after the recorded length, which is at least 150 ms.
   */
  public static void vibrate(int duration) {
    if (MainClass.instance.vibrationOn && paused == 0) {
      if (System.currentTimeMillis() - vibrationStart < vibrationLength + 50) {
        return;
      }
      if (duration < 150) {
        duration = 150;
      }
      try {
        vibrationStart = System.currentTimeMillis();
        vibrationLength = duration;
        Display.getDisplay(MainClass.instance).vibrate(1000);
      } catch (IllegalStateException exception) {
        vibrationLength = 0;
        Display.getDisplay(MainClass.instance).vibrate(0);
      }
    }
  }

  /**
   * Fighter.vibration holds a request made during the last tick; it is consumed and cleared here
   * once per tick.
   */
  public static void updateVibration() {
    if (Fighter.vibration != 0) {
      vibrate(Fighter.vibration);
    } else if (MainClass.instance.vibrationOn && vibrationLength > 0 && System.currentTimeMillis() - vibrationStart >= vibrationLength) {
      Display.getDisplay(MainClass.instance).vibrate(0);
      vibrationLength = 0;
    }
    Fighter.vibration = 0;
  }

  public static void stopVibration() {
    if (MainClass.instance.vibrationOn) {
      Display.getDisplay(MainClass.instance).vibrate(0);
      vibrationLength = 0;
    }
  }

  private void update() {
    updateVibration();
    // The command labels are swapped on the timer thread, because commandAction and hideNotify
    // only change paused.
    if (lastPaused != paused) {
      if (paused != 0) {
        removeCommand(pauseCommand);
        addCommand(continueCommand);
      } else {
        removeCommand(continueCommand);
        addCommand(pauseCommand);
      }
      lastPaused = paused;
    }
    if (keyHit) {
      setState((byte) 127);
      keyHit = false;
    }
    // If the last frame has not yet been painted, the tick's logic is skipped, so slow painting
    // slows the game down rather than dropping frames.
    if (frameReady) {
      return;
    }
    tickCount++;
    // The cap of 2^29 - 1 stops the counter from overflowing during long waits.
    if (paused == 0 && stateTicks < 536870911) {
      stateTicks++;
    }
    if (state == 6) {
      if (stateTicks == 5) {
        playSound(splashSound);
        splashStart = System.currentTimeMillis();
      }
      // Screen changes after the splash and the intro are timed by the clock rather than by ticks;
      // the clock starts when the sound starts, 5 ticks in.
      if (stateTicks >= 5 && System.currentTimeMillis() - splashStart >= 10500L) {
        setState((byte) 127);
      }
    } else if (state == 0) {
      if (stateTicks == 5) {
        playSound(introSound);
        introStart = System.currentTimeMillis();
      }
      if (stateTicks >= 5 && System.currentTimeMillis() - introStart >= 15000L) {
        MainClass.instance.introMode = 0;
        setState((byte) 127);
      }
    } else if (state == 1 && paused == 0) {
      if (stateTicks > 10) {
        setState((byte) 127);
      }
    } else if (state == 4 && paused == 0) {
      if (stateTicks > 15) {
        setState((byte) 127);
      }
    } else if (state == 2 && paused == 0) {
      if (hitDelay > 0) {
        hitDelay--;
      }
      // Both fighters move before they are separated, and only the player is clamped afterwards.
      // Combat begins only after the 20-tick Get Ready period.
      player.updateState();
      player.updateAnimation();
      player.applyMovement();
      enemy.updateState();
      enemy.updateAnimation();
      enemy.applyMovement();
      separateFighters();
      player.clampPosition();
      if (stateTicks > 20) {
        combat.update(hitDelay);
      }
      updateHitEffect();
      updateBlockEffect();
      checkHits();
      updateScroll();
    }
    frameReady = true;
    repaint();
  }

  private void drawScreenImage(Graphics graphics) {
    // Anchor 20 is TOP|LEFT, so the image's top-left corner sits at the top of the play area.
    graphics.drawImage(screenImage.image, 0, 0 + screenTop, 20);
  }

  /**
   * This method runs only for a frame produced by update, and clears frameReady at the end.
   * Drawing errors are caught, so a failed frame still lets the next tick run.
   */
  private synchronized void draw(Graphics graphics) {
    if (!frameReady) {
      return;
    }
    if (!bannerDrawn) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, width, topOffset);
      try {
        graphics.setClip(0, 0, width, topOffset);
        // Shift binds more weakly than subtraction, so this computes (width - bannerWidth) / 2,
        // which centres the banner in the strip.
        graphics.drawImage(banner, width - banner.getWidth() >> 1, topOffset - banner.getHeight() >> 1, 20);
        graphics.setClip(0, 0, width, height);
      } catch (Exception exception) {
        graphics.setColor(16777215);
        graphics.setFont(mediumFont);
        // When the banner is null, drawImage throws and this text is drawn instead, bottom-centred
        // (anchor 33) near the strip's lower edge.
        graphics.drawString("STAR WARS", width >> 1, topOffset - (mediumFont.getHeight() >> 1), 33);
      }
      bannerDrawn = true;
    }
    try {
      if (state == 6 || state == 0 || state == 3) {
        drawScreenImage(graphics);
      } else if (state == 1) {
        drawScreenImage(graphics);
        // Sprite frames are stacked vertically in one image. Without an image, the per-frame pixel
        // arrays are drawn with drawRGB. Digits are chosen by stage - 1 and round - 1.
        if (numbers.image == null) {
          graphics.drawRGB(numbers.frames[stage - 1], 0, numbers.width, 19, 26 + screenTop, numbers.width, numbers.height, true);
        } else {
          graphics.drawRegion(numbers.image, 0, numbers.height * (stage - 1), numbers.width, numbers.height, 0, 19, 26 + screenTop, 20);
        }
        if (numbers.image == null) {
          graphics.drawRGB(numbers.frames[round - 1], 0, numbers.width, 19, 82 + screenTop, numbers.width, numbers.height, true);
        } else {
          graphics.drawRegion(numbers.image, 0, numbers.height * (round - 1), numbers.width, numbers.height, 0, 19, 82 + screenTop, 20);
        }
        if (paused != 0) {
          drawPause(graphics);
        }
      } else if (state == 4) {
        drawScreenImage(graphics);
        graphics.setFont(mediumFont);
        graphics.setColor(263127034);
        graphics.drawString(Integer.toString(round), 78, 72 + screenTop, 0);
        graphics.setColor(263127034);
        graphics.drawString(Integer.toString(MainClass.instance.score), 2, 124 + screenTop, 20);
        if (paused != 0) {
          drawPause(graphics);
          drawMessage("Pause", graphics, 268435200);
        }
      } else if (state == 7) {
        graphics.setColor(0);
        graphics.fillRect(0, 0 + topOffset, width, height);
        graphics.drawImage(screenImage.image, 0, 95 + screenTop, 20);
        graphics.fillRect(0, 121 + topOffset, width, height - (121 + screenTop));
        graphics.setFont(mediumFont);
        graphics.setColor(-1);
        graphics.drawString("Congratulations!!", width / 2, 15 + screenTop, 17);
        graphics.drawString("Peace has returned", width / 2, 40 + screenTop, 17);
        graphics.drawString("to the Galaxy.", width / 2, 65 + screenTop, 17);
      } else if (state == 2) {
        graphics.setClip(0, 0 + topOffset, width, height - topOffset);
        bgRightWidth = 0;
        bgLeftWidth = 0;
        // the background is drawn twice, the second copy mirrored
        if (backgroundX + background.width >= 0) {
          // For backgroundX -168, srcX becomes 168 and destX 0. The part drawn runs from column
          // 168 of the image, cut to the screen width.
          int srcX = 0 - backgroundX;
          int destX = 0;
          if (srcX < 0) {
            destX = -srcX;
            srcX = 0;
          }
          int partWidth = background.width - srcX;
          if (partWidth + destX > width) {
            partWidth = width - destX;
          }
          bgLeftWidth = partWidth;
          graphics.drawRegion(background.image, srcX, 0, partWidth, background.height, 0, destX, 0 + topOffset, 20);
        }
        // The second copy begins where the first one ends and uses transform 2, TRANS_MIRROR. Its
        // source x counts back from the right edge so that, after mirroring, the skipped columns
        // are the ones left off screen.
        if (backgroundX + background.width + background.width >= 0 && backgroundX + background.width < width) {
          int destX = backgroundX + background.width;
          int skipped = 0;
          if (destX < 0) {
            skipped = -destX;
            destX = 0;
          }
          int partWidth = background.width - skipped;
          if (partWidth > width) {
            partWidth = width - destX;
          }
          bgRightWidth = partWidth;
          try {
            graphics.drawRegion(background.image, background.width - partWidth - skipped, 0, partWidth, background.height, 2, destX, 0 + topOffset, 20);
          } catch (Exception exception) {
          }
        }
        if (floorTile != null) {
          // Java's remainder keeps the sign, so backgroundX -168 starts the 18-pixel floor tiles
          // at x -6 and no gap is left at the left edge.
          for (int tileX = backgroundX % 18; tileX < width; tileX += 18) {
            graphics.drawImage(floorTile.image, tileX, 126 + topOffset, 20);
          }

        }
        if (pillarX[0] + pillar.width >= 0 && pillarX[0] < width) {
          if (pillar.image == null) {
            // The pixel-array path has no source offset, so it places a sprite with negative x at
            // x 0 instead of cropping it.
            graphics.drawRGB(pillar.frames[0], 0, pillar.width, pillarX[0] > 0 ? pillarX[0] : 0, 0 + topOffset, pillar.width, pillar.height, true);
          } else {
            graphics.drawRegion(pillar.image, 0, pillar.height * 0, pillar.width, pillar.height, 0, pillarX[0], 0 + topOffset, 20);
          }
        }
        if (pillarX[1] + pillar.width >= 0 && pillarX[1] < width) {
          if (pillar.image == null) {
            graphics.drawRGB(pillar.frames[0], 0, pillar.width, pillarX[1] > 0 ? pillarX[1] : 0, 0 + topOffset, pillar.width, pillar.height, true);
          } else {
            graphics.drawRegion(pillar.image, 0, pillar.height * 0, pillar.width, pillar.height, 2, pillarX[1], 0 + topOffset, 20);
          }
        }
        // Shadows are drawn before the fighters, so the fighters appear on top of them.
        if (shadow.image == null) {
          graphics.drawRGB(shadow.frames[0], 0, shadow.width, player.getShadowX() > 0 ? player.getShadowX() : 0, 132 + topOffset, shadow.width, shadow.height, true);
        } else {
          graphics.drawRegion(shadow.image, 0, shadow.height * 0, shadow.width, shadow.height, 0, player.getShadowX(), 132 + topOffset, 20);
        }
        if (shadow.image == null) {
          graphics.drawRGB(shadow.frames[0], 0, shadow.width, enemy.getShadowX() > 0 ? enemy.getShadowX() : 0, 132 + topOffset, shadow.width, shadow.height, true);
        } else {
          graphics.drawRegion(shadow.image, 0, shadow.height * 0, shadow.width, shadow.height, 0, enemy.getShadowX(), 132 + topOffset, 20);
        }
        long drawStart = System.currentTimeMillis();
        player.draw(graphics);
        enemy.draw(graphics);
        fighterDrawTime = (int) (System.currentTimeMillis() - drawStart);
        if (hitEffectActive) {
          if (hitEffect.image == null) {
            graphics.drawRGB(hitEffect.frames[hitEffectFrame], 0, hitEffect.width, hitEffectX / 10 > 0 ? hitEffectX / 10 : 0, hitEffectY / 10 + topOffset, hitEffect.width, hitEffect.height, true);
          } else {
            graphics.drawRegion(hitEffect.image, 0, hitEffect.height * hitEffectFrame, hitEffect.width, hitEffect.height, 0, hitEffectX / 10, hitEffectY / 10 + topOffset, 20);
          }
        }
        if (blockEffectActive) {
          if (blockEffect.image == null) {
            graphics.drawRGB(blockEffect.frames[blockEffectFrame], 0, blockEffect.width, blockEffectX / 10 > 0 ? blockEffectX / 10 : 0, blockEffectY / 10 + topOffset, blockEffect.width, blockEffect.height, true);
          } else {
            graphics.drawRegion(blockEffect.image, 0, blockEffect.height * blockEffectFrame, blockEffect.width, blockEffect.height, 0, blockEffectX / 10, blockEffectY / 10 + topOffset, 20);
          }
        }
        // Scenery is drawn after the fighters and effects, so it passes in front of them.
        for (int index = 0; index < 4; index++) {
          if (scenery.image == null) {
            graphics.drawRGB(scenery.frames[0], 0, scenery.width, sceneryX[index] > 0 ? sceneryX[index] : 0, 0 + topOffset, scenery.width, scenery.height, true);
          } else {
            graphics.drawRegion(scenery.image, 0, scenery.height * 0, scenery.width, scenery.height, 0, sceneryX[index], 0 + topOffset, 20);
          }
        }

        if (healthBar.image == null) {
          graphics.drawRGB(healthBar.frames[0], 0, healthBar.width, 9, 4 + topOffset, healthBar.width, healthBar.height, true);
        } else {
          graphics.drawRegion(healthBar.image, 0, healthBar.height * 0, healthBar.width, healthBar.height, 0, 9, 4 + topOffset, 20);
        }
        graphics.setColor(-16711936);
        // Full health of 280 gives a 56-pixel bar, since each pixel is 5 health points. The fill
        // colour changes below 56 health.
        if (player.health < 56) {
          graphics.setColor(-65536);
        }
        graphics.fillRect(13, 13 + topOffset, player.health / 5, 4);
        if (healthBar.image == null) {
          graphics.drawRGB(healthBar.frames[1], 0, healthBar.width, 102, 4 + topOffset, healthBar.width, healthBar.height, true);
        } else {
          graphics.drawRegion(healthBar.image, 0, healthBar.height * 1, healthBar.width, healthBar.height, 0, 102, 4 + topOffset, 20);
        }
        graphics.setColor(-16711936);
        if (enemy.health < 56) {
          graphics.setColor(-65536);
        }
        // The enemy bar is right-aligned so that it always ends at x 162. At 140 health it is 28
        // pixels wide and starts at x 134.
        graphics.fillRect(106 + (56 - enemy.health / 5), 13 + topOffset, enemy.health / 5, 4);
        byte playerMark = player.wins;
        // Win-mark frames are shared between the sides. The player uses frames 0, 1 and 3 for 0, 1
        // and 2 wins, and the enemy uses 0, 2 and 3.
        if (playerMark > 1) {
          playerMark++;
        }
        if (winMarks.image == null) {
          graphics.drawRGB(winMarks.frames[playerMark], 0, winMarks.width, 10, 22 + topOffset, winMarks.width, winMarks.height, true);
        } else {
          graphics.drawRegion(winMarks.image, 0, winMarks.height * playerMark, winMarks.width, winMarks.height, 0, 10, 22 + topOffset, 20);
        }
        byte enemyMark = enemy.wins;
        if (enemyMark > 0) {
          enemyMark++;
        }
        if (winMarks.image == null) {
          graphics.drawRGB(winMarks.frames[enemyMark], 0, winMarks.width, 149, 22 + topOffset, winMarks.width, winMarks.height, true);
        } else {
          graphics.drawRegion(winMarks.image, 0, winMarks.height * enemyMark, winMarks.width, winMarks.height, 0, 149, 22 + topOffset, 20);
        }
        if (paused != 0) {
          drawPause(graphics);
        } else {
          // The pause box replaces the Get Ready and Perfect messages.
          if (stateTicks < 20) {
            drawMessage("Get Ready!", graphics, 263127034);
          }
          if (perfect == 1) {
            drawMessage("Perfect!!", graphics, 268417816);
          }
        }
      }
    } catch (Exception exception) {
    }
    frameReady = false;
  }

  private void drawPause(Graphics graphics) {
    drawMessage("Pause", graphics, 268435200);
  }

  private void drawMessage(String message, Graphics graphics, int color) {
    // A black rounded box, 26 pixels tall, is drawn first. Then a coloured box, inset by one
    // pixel, goes on top, and the text is centred at its top (anchor 17).
    graphics.setColor(0);
    graphics.setClip(0, 0, width, height);
    graphics.fillRoundRect(32, 40 + topOffset, width - 64, 26, 16, 10);
    graphics.setColor(color);
    graphics.fillRoundRect(33, 41 + topOffset, width - 2 - 64, 24, 16, 10);
    graphics.setFont(smallFont);
    graphics.setColor(0);
    graphics.drawString(message, width / 2, 43 + topOffset, 17);
  }

  private void checkHits() {
    // Checks run in priority order: a finished win animation ends the round; a finished loss
    // animation starts the winner's action 10 and credits a win; otherwise both fighters' hit
    // results are handled.
    if (player.state == 10) {
      if (player.animationDone) {
        setState((byte) 4);
      }
    } else if (enemy.state == 10) {
      if (enemy.animationDone) {
        setState((byte) 4);
      }
    } else if (player.state == 9) {
      if (player.animationDone) {
        enemy.startAction((byte) 10, (byte) 20);
        enemy.wins++;
      }
    } else if (enemy.state == 9) {
      if (enemy.animationDone) {
        player.setAction((byte) 10);
        player.winner = 1;
        player.wins++;
        if (player.health == 280) {
          perfect = 1;
          // A perfect round adds 1000 points plus 1000 for each skill level.
          MainClass.instance.score += 1000 + 1000 * MainClass.instance.skillLevel;
        }
        if (stateTicks > 1000) {
          stateTicks = 1000;
        }
        // faster wins earn a larger bonus
        int timeBonus = (1000 - stateTicks) * 10;
        // Example: at 400 ticks and skill 2, timeBonus is 6000 and the bonus is 6000 + 6000 * 60 /
        // 100 = 9600. Wins after 1000 ticks earn nothing.
        int bonus = timeBonus + timeBonus * (MainClass.instance.skillLevel * 30) / 100;
        MainClass.instance.score += bonus;
      }
    } else {
      // checkHit results: 1 is a hit and 2 a block, and for the enemy only, 3 is a miss. The hit
      // effect uses the fighter's own posX; the block effect uses the opponent's posX with the
      // fighter's hitOffsetX.
      byte playerHit = player.checkHit();
      if (playerHit == 1) {
        startHitEffect(player.posX + player.hitOffsetX, player.hitY);
        hitDelay = combat.onPlayerHit();
        playSound(hitSound);
      } else if (playerHit == 2) {
        startBlockEffect(enemy.posX + player.hitOffsetX, player.hitY);
        hitDelay = combat.onPlayerBlocked();
      }
      byte enemyHit = enemy.checkHit();
      if (enemyHit == 1) {
        startHitEffect(enemy.posX + enemy.hitOffsetX, enemy.hitY);
        // When both fighters register a result in the same tick, the enemy's combat call sets
        // hitDelay last and overrides the player's.
        hitDelay = combat.onEnemyHit();
        playSound(hitSound);
      } else if (enemyHit == 2) {
        startBlockEffect(player.posX + enemy.hitOffsetX, enemy.hitY);
        hitDelay = combat.onEnemyBlocked();
      } else if (enemyHit == 3) {
        hitDelay = combat.onEnemyMiss();
      }
    }
  }

  private void playSound(String sound) {
    if (MainClass.instance.soundOn) {
      MainClass.instance.playSound(sound);
    }
  }

  // pushes overlapping fighters apart
  private void separateFighters() {
    // The overlap uses a 40-unit body width and is worked out from whichever fighter is on the
    // left. direction is -1 when the enemy is on the left, so the signs flip.
    boolean playerTouching = player.isTouching();
    boolean enemyTouching = enemy.isTouching();
    int playerPush = 0;
    int enemyPush = 0;
    int direction = 1;
    if (playerTouching || enemyTouching) {
      int overlap;
      if (player.bodyX < enemy.bodyX) {
        overlap = ((player.bodyX + player.bodyOffset) + 40) - (enemy.bodyX + enemy.bodyOffset);
      } else {
        overlap = ((enemy.bodyX + enemy.bodyOffset) + 40) - (player.bodyX + player.bodyOffset);
        direction = -1;
      }
      if ((player.anchored && enemy.anchored) || (!player.anchored && !enemy.anchored)) {
        // Both fighters anchored, or both free, share the push: an overlap of 15 gives half 7, so
        // the player moves 7 one way and the enemy 8 the other. Otherwise only the free fighter
        // moves.
        int half = overlap / 2;
        playerPush = -half * direction;
        enemyPush = (overlap - half) * direction;
      } else if (player.anchored) {
        enemyPush = overlap * direction;
      } else {
        playerPush = -overlap * direction;
      }
      // Pushes are scaled by 10 into tenths of a pixel. If a push fails, the other fighter takes
      // the same amount in the opposite direction.
      if (!player.push(playerPush * 10, 0)) {
        enemy.push(-playerPush * 10, 0);
      }
      if (!enemy.push(enemyPush * 10, 0)) {
        player.push(-enemyPush * 10, 0);
      }
    }
  }

  // scrolls the stage when a fighter nears a screen edge
  private void updateScroll() {
    // screenX is in tenths of a pixel, so these limits are pixel distances times 10. 320 is 32
    // pixels and 200 is 20 pixels from the left edge.
    int left;
    int right;
    if (player.screenX < enemy.screenX) {
      left = player.screenX;
      right = enemy.screenX;
    } else {
      left = enemy.screenX;
      right = player.screenX;
    }
    if (scrollMode == 0) {
      // Scrolling starts when one fighter passes 20 pixels from an edge while the other is clear
      // of the opposite side. It continues until the condition in its own branch fails.
      if (right > (width - 20) * 10 && left >= 320) {
        scrollMode = 1;
      } else if (left < 200 && right <= (width - 32) * 10) {
        scrollMode = 2;
      }
    }
    scrollSpeed = 0;
    if (scrollMode == 1) {
      if (right >= (width - 32) * 10 && left >= 320) {
        int excess = right - (width - 20) * 10;
        // On a 176-pixel screen the start threshold is 1560. A right fighter at 1600 gives excess
        // 40 and speed -1, and each further 80 tenths adds 1 to the speed.
        scrollSpeed = -((excess < 0 ? 0 : excess) / 80 + 1);
      } else {
        scrollMode = 0;
      }
    } else if (scrollMode == 2) {
      if (left <= 320 && right <= (width - 32) * 10) {
        int excess = 200 - left;
        scrollSpeed = (excess < 0 ? 0 : excess) / 80 + 1;
      } else {
        scrollMode = 0;
      }
    }
    // The next step is checked against the scroll limits before moving, and reaching a limit stops
    // scrolling.
    if (scroll + scrollSpeed * 2 > -400 && scroll + scrollSpeed * 2 < -5) {
      // Layers move at different rates per speed unit: the background and pillars move 3 pixels,
      // scenery 5 pixels, and fighters and effects 50 tenths, which is 5 pixels.
      scroll += scrollSpeed * 3;
      setScroll(scroll);
      for (int index = 0; index < 4; index++) {
        sceneryX[index] += scrollSpeed * 5;
      }

      player.shift(scrollSpeed * 50, 0);
      enemy.shift(scrollSpeed * 50, 0);
      for (int index = 0; index < 2; index++) {
        pillarX[index] += scrollSpeed * 3;
      }

      moveHitEffect(scrollSpeed * 50, 0);
      moveBlockEffect(scrollSpeed * 50, 0);
      // scrollPhase wraps within 0 to 7, moving in the opposite direction to the scroll.
      scrollPhase -= scrollSpeed;
      if (scrollPhase < 0) {
        scrollPhase = 7;
      } else if (scrollPhase > 7) {
        scrollPhase = 0;
      }
    } else {
      scrollMode = 0;
    }
  }

  private void startHitEffect(int x, int y) {
    // A new effect is ignored while one is still active, so only the first hit in a burst is
    // shown.
    if (!hitEffectActive) {
      hitEffectX = x;
      hitEffectY = y;
      hitEffectFrame = 0;
      hitEffectDelay = 1;
      hitEffectActive = true;
    }
  }

  private void updateHitEffect() {
    // With a delay of 1 the frame advances every tick, so the effect shows frames 0 to 3 and
    // switches off on its fourth update.
    if (--hitEffectDelay == 0) {
      if (++hitEffectFrame >= 4) {
        hitEffectActive = false;
      }
      hitEffectDelay = 1;
    }
  }

  /**
   * Shifted together with the fighters during scrolling, so the effect stays over the spot where
   * it appeared.
   */
  private void moveHitEffect(int dx, int dy) {
    hitEffectX += dx;
    hitEffectY += dy;
  }

  private void startBlockEffect(int x, int y) {
    if (!blockEffectActive) {
      blockEffectX = x;
      blockEffectY = y;
      blockEffectFrame = 0;
      blockEffectDelay = 1;
      blockEffectActive = true;
    }
  }

  private void updateBlockEffect() {
    // Runs the same four-frame timing as the hit effect.
    if (--blockEffectDelay == 0) {
      if (++blockEffectFrame >= 4) {
        blockEffectActive = false;
      }
      blockEffectDelay = 1;
    }
  }

  private void moveBlockEffect(int dx, int dy) {
    blockEffectX += dx;
    blockEffectY += dy;
  }

}
