package Elvetec.Fight;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * An image from the jar with its frames stacked vertically. width and height are one frame's.
 * frames stays null: FightCanvas draws it only for sprites that have no image.
 */
public class Sprite
{
	// Instance fields
	public String		path;
	public int			id;
	public Image		image;
	public int[][]		frames;
	public int			width;
	public int			height;
	private int			frameCount;

	public Sprite(String path, int frameCount)
	{
		this.path = path;
		this.frameCount = frameCount;
	}

	public void load()
	{
		try
		{
			image = Image.createImage(path);
			width = image.getWidth();
			height = image.getHeight() / frameCount;
		}
		catch (IOException ex)
		{
			image = null;
		}
	}
}
