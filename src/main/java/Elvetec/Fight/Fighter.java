package Elvetec.Fight;

import javax.microedition.lcdui.Graphics;

/**
 * One of the two fighters: the player (side 0, the obi frames) or the enemy (side 1, the maul
 * frames). Positions are in tenths of a pixel on the screen; posX is the left edge of a narrow
 * frame and screenX the middle of the body. The states and their animations are the tables that
 * MainClass puts in FightCanvas.
 */
public class Fighter
{
	// Static
	/** Milliseconds of vibration asked for by a hit on the player; FightCanvas consumes it. */
	public static int		vibration;

	// Instance fields
	public byte				state;
	public byte				queuedState;
	public byte				wins;
	public byte				winner;
	public int				health;
	public boolean			animationDone;
	public boolean			anchored;
	public int				posX;
	/** The stage's scroll, which FightCanvas hands to both fighters; their places are the screen's. */
	public int				offsetX;
	public int				screenX;
	public int				hitOffsetX;
	public int				hitY;
	/** Pixels: the frame's left edge, and the body's start within it. */
	public int				bodyX;
	public int				bodyOffset;
	private byte			side;
	private Fighter			opponent;
	private int				posY;
	private int				ground;
	private int				speedY;
	private int				direction;
	private boolean			facingRight;
	private int				tick;
	private int				length;
	private int				frame;

	public void reset(byte side, int x, int y, Fighter opponent)
	{
		this.side = side;
		this.opponent = opponent;
		posX = x * 10;
		posY = ground = y * 10;
		speedY = 0;
		health = 280;
		winner = 0;
		queuedState = -1;
		facingRight = side == 0;
		enter((byte) 0);
	}

	/**
	 * 0 stand, 1 right, 2 left, 3 jump, 4 duck, 5 attack, 6 defence, 10 victory. Jumping from a
	 * walk is the long jump, and attacking while walking, ducking or in the air is a combo.
	 */
	public void setAction(byte action)
	{
		byte next = action == 6 ? 8 : action;
		if (action == 3 && (state == 1 || state == 2))
			next = 7;
		else if (action == 5)
			next = (byte) (posY < ground ? 13 : state == 4 ? 12 : state == 1 || state == 2 ? 6 : 5);

		// Standing, walking, ducking and defending give way at once; an action that ends by itself
		// keeps the next one waiting, except the victory and an attack in the air.
		if (FightCanvas.animData[state] == 0 || next == 10 || next == 13 && (state == 3 || state == 7))
			enter(next);
		else if (FightCanvas.animData[next] != 0)
			queuedState = next;
	}

	public void startAction(byte action, byte ticks)
	{
		enter(action);
		length = ticks;
	}

	private void enter(byte next)
	{
		if (next == 1 || next == 2)
			direction = next == 1 ? 1 : -1;
		else if (next != 7)
			direction = facingRight ? 1 : -1;
		if (FightCanvas.animData[next] < 0 && posY == ground)
			speedY = -100;
		state = next;
		length = FightCanvas.animData[next];
		tick = 0;
		animationDone = false;
		anchored = FightCanvas.offsets[next] == 0;
	}

	public void updateState()
	{
		facingRight = screenX < opponent.screenX;
		// The knockout and the victory last until the round ends.
		if (state == 9 || state == 10)
			return;
		if (queuedState == 9 || queuedState == 11 || queuedState >= 0 && animationDone)
		{
			byte next = queuedState;
			queuedState = -1;
			enter(next);
		}
		else if (animationDone)
			enter((byte) 0);
	}

	public void updateAnimation()
	{
		byte[] frames = FightCanvas.moveTable[state];
		int shown = tick++;
		if (length > 0)
		{
			frame = frames[(shown < length ? shown : length - 1) * frames.length / length];
			animationDone = tick >= length;
		}
		else
			frame = frames[(shown >> 1) % frames.length];
		place();
	}

	public void applyMovement()
	{
		posX += FightCanvas.offsets[state] * direction;
		if (posY < ground || speedY != 0)
		{
			posY += speedY;
			speedY += 20;
			if (posY >= ground)
			{
				posY = ground;
				speedY = 0;
				if (FightCanvas.animData[state] < 0)
					animationDone = true;
			}
		}
		place();
	}

	private void place()
	{
		screenX = posX + 280;
		bodyX = posX / 10;
		bodyOffset = facingRight ? FightCanvas.frameData[frame] : 16 - FightCanvas.frameData[frame];
	}

	/** Keeps the middle of the player's body on the screen. */
	public void clampPosition()
	{
		int limit = FightCanvas.instance.getWidth() * 10;
		if (screenX < 0)
			posX = -280;
		else if (screenX > limit)
			posX = limit - 280;
		place();
	}

	public boolean isTouching()
	{
		return Math.abs(bodyX + bodyOffset - opponent.bodyX - opponent.bodyOffset) < 40;
	}

	/** Moves the fighter unless the middle of its body would leave the screen. */
	public boolean push(int dx, int dy)
	{
		if (screenX + dx < 0 || screenX + dx > FightCanvas.instance.getWidth() * 10)
			return false;
		shift(dx, dy);
		return true;
	}

	public void shift(int dx, int dy)
	{
		posX += dx;
		posY += dy;
		place();
	}

	/**
	 * 0 nothing, 1 this attack hit the opponent, 2 the opponent's defence stopped it, 3 it missed:
	 * out of reach, or a low attack at a fighter in the air, or a high one at a ducking fighter.
	 */
	public byte checkHit()
	{
		int damage = FightCanvas.hitData[state * 2 + 1];
		if (damage == 0 || tick != FightCanvas.hitData[state * 2])
			return 0;
		boolean dodged = state == 12 ? opponent.posY < opponent.ground : opponent.state == 4 || opponent.state == 12;
		if (dodged || Math.abs(screenX - opponent.screenX) > 600)
			return 3;
		hitOffsetX = facingRight ? 480 : -80;
		hitY = posY - 100;
		if (opponent.state == 8 && opponent.facingRight != facingRight)
			return 2;
		opponent.health = opponent.health > damage ? opponent.health - damage : 0;
		opponent.queuedState = (byte) (opponent.health == 0 ? 9 : 11);
		if (opponent.side == 0)
			vibration = 200;
		return 1;
	}

	public int getShadowX()
	{
		return screenX / 10 - FightCanvas.shadow.width / 2;
	}

	/** Narrow frames are group 0, wide ones group 1; both stand on the same ground, mirrored to face the opponent. */
	public void draw(Graphics graphics)
	{
		SpriteLoader loader = FightCanvas.spriteLoader;
		byte group = (byte) (frame < loader.narrowCount ? 0 : 1);
		int width = group == 0 ? 56 : 80;
		int height = group == 0 ? 75 : 52;
		if (side == 0)
			loader.decodeFrame(group, frame, loader.obiFrames, FightCanvas.obiColors, (byte) (facingRight ? 0 : 1));
		else
			loader.decodeFrame(group, frame, loader.maulFrames, FightCanvas.maulColors, (byte) (facingRight ? 0 : 1));
		// drawRGB takes only what lies on the screen: the columns past either edge are left out.
		int x = screenX / 10 - width / 2;
		int left = x < 0 ? -x : 0;
		int right = Math.max(0, x + width - FightCanvas.instance.getWidth());
		graphics.drawRGB(loader.pixelBuffer, left, width, x + left, posY / 10 + 52 - height + FightCanvas.topOffset, width - left - right, height, true);
	}
}
