package Elvetec.Fight;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: it keeps the settings and the high-score table in a record store, creates the
 * fight's objects and shows the game's screens.
 */
public class MainClass extends MIDlet
{
	// Static
	public static MainClass instance;

	// Instance fields
	public byte			screen;
	public byte			introMode;
	public int			skillLevel;
	public boolean		soundOn;
	public boolean		vibrationOn;
	public String		firstName, secondName, thirdName;
	public int			firstScore, secondScore, thirdScore;
	public int			score;
	/** The table's entry mark: a score that reaches the third place goes into the table. */
	public int			highScore;
	private Hashtable	sounds = new Hashtable();

	protected void startApp()
	{
		// A resumed MIDlet keeps its screen.
		if (instance == this)
			return;
		instance = this;
		loadData();

		// Each fighter's frame files hold 10 narrow frames (0 to 9) and 4 wide ones (10 to 13).
		FightCanvas.spriteLoader = new SpriteLoader(this);
		FightCanvas.spriteLoader.narrowCount = 10;
		FightCanvas.spriteLoader.wideCount = 4;
		FightCanvas.spriteLoader.loadAll();
		FightCanvas.background = new Sprite(null, 1);
		FightCanvas.floorTile = loadSprite("floor.png", 1);
		FightCanvas.scenery = loadSprite("scenery.png", 1);
		FightCanvas.pillar = loadSprite("pillar.png", 1);
		FightCanvas.shadow = loadSprite("shadow.png", 1);
		FightCanvas.hitEffect = loadSprite("hit.png", 4);
		FightCanvas.blockEffect = loadSprite("block.png", 4);
		FightCanvas.healthBar = loadSprite("health.png", 2);
		FightCanvas.numbers = loadSprite("numbers.png", 8);
		FightCanvas.winMarks = loadSprite("marks.png", 4);
		FightCanvas.screenImage = loadSprite("splash.png", 1);
		FightCanvas.sceneryStartX = new short[] {-160, 40, 240, 440};
		FightCanvas.sceneryX = new short[4];
		FightCanvas.pillarStartX = new short[] {-120, 250};
		FightCanvas.pillarX = new short[2];

		// The fighters' animations, one entry a state: 0 stand, 1 walk right, 2 walk left, 3 jump,
		// 4 duck, 5 attack, 6 walking combo, 7 long jump, 8 defence, 9 knocked out, 10 victory,
		// 11 hurt, 12 ducking combo, 13 jumping combo. moveTable holds the frames, animData the
		// length in ticks (0 loops while held, -1 lasts until landing), offsets the speed in tenths
		// a tick, and hitData the tick an attack strikes on and its damage.
		FightCanvas.moveTable = new byte[][] {{0}, {1, 2}, {1, 2}, {3}, {10}, {4, 5}, {4, 6}, {3}, {7}, {8, 13}, {9}, {8}, {10, 11}, {12}};
		FightCanvas.animData = new byte[] {0, 0, 0, -1, 0, 4, 6, -1, 0, 12, 16, 4, 5, -1};
		FightCanvas.offsets = new int[] {0, 40, 40, 0, 0, 0, 30, 60, 0, 0, 0, -20, 0, 0};
		FightCanvas.hitData = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 28, 4, 42, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 28, 2, 42};
		// Where the 40-pixel body starts in each frame, for frames facing right.
		FightCanvas.frameData = new byte[] {8, 8, 8, 8, 8, 8, 12, 6, 4, 8, 8, 12, 12, 8};
		FightCanvas.player = new Fighter();
		FightCanvas.enemy = new Fighter();
		FightCanvas.combat = new CombatController();

		FightCanvas.splashSound = "/Elvetec/Fight/Sounds/splash.wav";
		FightCanvas.introSound = "/Elvetec/Fight/Sounds/intro.wav";
		FightCanvas.hitSound = "/Elvetec/Fight/Sounds/hit.wav";
		loadSound(FightCanvas.splashSound);
		loadSound(FightCanvas.introSound);

		introMode = 1;
		showScreen((byte) 0);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		if (FightCanvas.timer != null)
			FightCanvas.timer.cancel();
	}

	public static void exitGame()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	/**
	 * 0 is the fight, 6 the main menu, and 1 to 5 and 7 the InfoScreen that reads screen.
	 */
	public void showScreen(byte newScreen)
	{
		screen = newScreen;
		if (newScreen == 0)
			Display.getDisplay(this).setCurrent(new FightCanvas());
		else if (newScreen == 6)
			Display.getDisplay(this).setCurrent(new MainMenu());
		else
			Display.getDisplay(this).setCurrent(new InfoScreen());
	}

	private Sprite loadSprite(String name, int frameCount)
	{
		Sprite sprite = new Sprite("/Elvetec/Fight/Images/" + name, frameCount);
		sprite.load();
		return sprite;
	}

	private void loadData()
	{
		// First run: Easy, sound and vibration on, and the table that Clear sets.
		soundOn = true;
		vibrationOn = true;
		firstName = secondName = thirdName = "******";
		firstScore = 4000;
		secondScore = 2000;
		thirdScore = 1000;
		try
		{
			RecordStore store = RecordStore.openRecordStore("Fight", true);
			if (store.getNumRecords() > 0)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				skillLevel = in.readByte();
				soundOn = in.readBoolean();
				vibrationOn = in.readBoolean();
				firstName = in.readUTF();
				secondName = in.readUTF();
				thirdName = in.readUTF();
				firstScore = in.readInt();
				secondScore = in.readInt();
				thirdScore = in.readInt();
			}
			store.closeRecordStore();
		}
		catch (Exception ex){}
		highScore = thirdScore;
	}

	/**
	 * Writes the settings and the table. The argument is the callers': they all pass 0.
	 */
	public void saveData(byte type)
	{
		highScore = thirdScore;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(skillLevel);
			out.writeBoolean(soundOn);
			out.writeBoolean(vibrationOn);
			out.writeUTF(firstName);
			out.writeUTF(secondName);
			out.writeUTF(thirdName);
			out.writeInt(firstScore);
			out.writeInt(secondScore);
			out.writeInt(thirdScore);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("Fight", true);
			if (store.getNumRecords() > 0)
				store.setRecord(1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception ex){}
	}

	/**
	 * Reads count frames of width×height/2 packed bytes into frames from index first. A frame
	 * file starts with its 16-colour palette, one ARGB int a colour, when hasPalette is set;
	 * transparent names a palette entry made see-through, -1 none. Returns {palette}.
	 */
	public int[][] loadFrames(byte[][] frames, String path, int first, int count, int width, int height, boolean hasPalette, int transparent)
	{
		int[] palette = new int[16];
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
			for (int i = 0; hasPalette && i < 16; i++)
				palette[i] = in.readInt();
			if (transparent >= 0)
				palette[transparent] = 0;
			for (int i = first; i < first + count; i++)
			{
				frames[i] = new byte[width * height / 2];
				in.readFully(frames[i]);
			}
			in.close();
		}
		catch (Exception ex){}
		return new int[][] {palette};
	}

	public void loadSound(String path)
	{
		try
		{
			Player player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/x-wav");
			player.prefetch();
			sounds.put(path, player);
		}
		catch (Exception ex){}
	}

	public void freeSound(String path)
	{
		Player player = (Player) sounds.remove(path);
		if (player != null)
			player.close();
	}

	public void playSound(String path)
	{
		// A sound freed or never loaded plays nothing.
		try
		{
			Player player = (Player) sounds.get(path);
			player.stop();
			player.setMediaTime(0);
			player.start();
		}
		catch (Exception ex){}
	}
}
