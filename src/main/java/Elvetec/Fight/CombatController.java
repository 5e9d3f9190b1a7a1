package Elvetec.Fight;

import java.util.Random;

/**
 * Fights for the enemy through its Fighter, as a player does through theirs. It decides again
 * each time its reaction time has passed, and that time, like the pauses after each contact,
 * grows shorter with FightCanvas.stageLevel and the skill level.
 */
public class CombatController
{
	// Static
	/** What the enemy does in reach: mostly attack, at times duck, jump or defend. */
	private static final byte[] moves = {5, 5, 5, 4, 3, 6};

	// Instance fields
	private Fighter		enemy;
	private Fighter		player;
	private int			wait;
	private Random		random = new Random();

	public void setFighters(Fighter enemy, Fighter player)
	{
		this.enemy = enemy;
		this.player = player;
	}

	/**
	 * The stage's strength is read from FightCanvas.stageLevel as the fight runs, since loadStage
	 * sets it after this call.
	 */
	public void setStage(byte stage, byte round)
	{
		wait = 0;
	}

	public void update(byte hitDelay)
	{
		if (hitDelay > 0 || enemy.state == 9 || enemy.state == 10 || player.state == 9 || player.state == 10)
			return;
		if (wait > 0)
		{
			wait--;
			return;
		}
		wait = 8 - level();

		int distance = player.screenX - enemy.screenX;
		boolean inReach = Math.abs(distance) <= 600;
		if (inReach && FightCanvas.hitData[player.state * 2 + 1] != 0)
			enemy.setAction((byte) 6);
		else if (!inReach)
			enemy.setAction((byte) (distance > 0 ? 1 : 2));
		else
			enemy.setAction(moves[random.nextInt(moves.length)]);
	}

	/** 0 on stage 1 at Easy up to 8 on stage 8 at Expert. */
	private int level()
	{
		return FightCanvas.stageLevel + 2 * MainClass.instance.skillLevel;
	}

	private byte pause(int ticks)
	{
		return (byte) (ticks - level() / 2);
	}

	public byte onPlayerHit()
	{
		return pause(10);
	}

	public byte onPlayerBlocked()
	{
		return pause(5);
	}

	public byte onEnemyHit()
	{
		return pause(8);
	}

	public byte onEnemyBlocked()
	{
		return pause(6);
	}

	public byte onEnemyMiss()
	{
		return pause(6);
	}
}
