/*
 * Main menu list whose highlighted row index is passed straight to showScreen as a screen number.
 * Rows 1 to 4 match the screens InfoScreen builds forms for, and the EXIT command calls
 * MainClass.exitGame.
 */
package Elvetec.Fight;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainMenu extends List implements CommandListener
{
	// Static
	private static final String[] menuItems = {"Play the Game", "Instructions", "Skill Level", "High Scores", "Options"};

	public MainMenu()
	{
		super("Lightsaber Combat", List.IMPLICIT, menuItems, null);
		try
		{
			addCommands();
		}
		catch (Exception ex){}
	}

	private void addCommands() throws Exception
	{
		this.setCommandListener(this);
		this.addCommand(new Command("Select", Command.ITEM, 1));
		this.addCommand(new Command("Exit", Command.EXIT, 2));
	}
	
	public void commandAction(Command command, Displayable displayable)
	{
		if (command.getCommandType() == Command.EXIT)
			MainClass.exitGame();
		else
			MainClass.instance.showScreen((byte) this.getSelectedIndex());
	}
}
