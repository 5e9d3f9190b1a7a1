package Elvetec.Fight;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class InfoScreen extends Form implements CommandListener, Cacheable
{
	// Instance fields
	String[]		screenTitles = {"Instructions", "Back", "Skill Level", "Ok", "High Score", "Back", "Options", "Ok", "New Record", "Ok"};
	/**
	 * Created only on screen 2; its selected index is stored as skillLevel.
	 */
	ChoiceGroup		skillChoice;
	/**
	 * Created only on screen 4; index 0 is sound and index 1 is vibration.
	 */
	ChoiceGroup		optionsChoice;
	/**
	 * Created only on screen 5 and limited to six characters, the width that names are padded to.
	 */
	TextField		nameField;

	public InfoScreen()
	{
		// The empty title is replaced in buildScreen once the screen number has been read.
		super("");
		try
		{
			// Any exception from building is discarded, so the form keeps whatever was appended
			// before it.
			buildScreen();
		}
		catch (Exception ex){}
	}

	private void buildScreen() throws Exception
	{
		System.gc();
		
		// Screens 1 to 5 take their title from slot (screen - 1) * 2 of screenTitles and their
		// command label from the next slot. Screen 3, for example, uses indexes 4 and 5, giving
		// "High Score" and "Back". Screen 7 has no pair in the array and is handled separately.
		if (MainClass.instance.screen == 7)
			this.setTitle("Copyright");
		else
			this.setTitle(this.screenTitles[((MainClass.instance.screen - 1) * 2)]);
		
		this.setCommandListener(this);
		
		if (MainClass.instance.screen == 7)
			this.addCommand(new Command("Ok",Command.BACK,0));
		else
			this.addCommand(new Command(this.screenTitles[((MainClass.instance.screen - 1) * 2) + 1], Command.BACK, 0));
		
		if (MainClass.instance.screen == 7)
			this.append("© 2005 Northwind Pictures & TM.  All rights reserved.   Used under authorization.  Developed by Brightpixel.  Brightpixel and its logo are trademarks and/or registered trademarks of Redhill Group.  Published by Bluefield Mobile.  Bluefield, Bluefield Mobile and their respective logos are trademarks and/or registered trademarks of Bluefield Corp.  All Rights Reserved.  All other trademarks, logos and copyrights are property of their respective owners.");
		else if (MainClass.instance.screen == 1) {

			this.append("Best of 3 rounds wins combat.\nComplete all 8 levels.\n\nMOVEMENTS:\n Jump.   5\n Duck.   8\n Left.    7\n Right.   9\n Long jump.\n (7 or 9) + jump\n\nATTACK: (1 or 3)\n\nCOMBO ATTACK:\nmovement + attack\n\nDEFENCE: (4 or 6)");
			this.append("\n\nFor support contact Bluefield Mobile support at: support@bluefield.example\nVersion: 1.0.0");
		}
		else if (MainClass.instance.screen == 2)
		{
			String[] labels = {"Easy", "Medium", "Expert"};
			skillChoice = new ChoiceGroup("", Choice.EXCLUSIVE, labels, null);
			this.append(skillChoice);
			// The stored skillLevel is used directly as the index, so it must be 0, 1 or 2.
			skillChoice.setSelectedIndex(MainClass.instance.skillLevel, true);
		}
		else if (MainClass.instance.screen == 4) {

			String[] labels = {"Sound", "Vibration"};
			optionsChoice = new ChoiceGroup("", Choice.MULTIPLE, labels, null);
			this.append(optionsChoice);
			optionsChoice.setSelectedIndex(0, MainClass.instance.soundOn);
			optionsChoice.setSelectedIndex(1, MainClass.instance.vibrationOn);
		}
		else if (MainClass.instance.screen == 3) {

			// Clear has type ITEM, which is how commandAction tells it apart from the BACK
			// command.
			this.addCommand(new Command("Clear",Command.ITEM,1));
			this.append("   1º.  " + MainClass.instance.firstName + " ----- " + Integer.toString(MainClass.instance.firstScore) + "\n");
			this.append("   2º.  " + MainClass.instance.secondName + " ----- " + Integer.toString(MainClass.instance.secondScore) + "\n");
			this.append("   3º.  " + MainClass.instance.thirdName + " ----- " + Integer.toString(MainClass.instance.thirdScore) + "\n");
		}
		else if (MainClass.instance.screen == 5)
		{
			nameField = new TextField("Name? ", "", 6, TextField.ANY);
			this.append(nameField);
		}
	}

	public void commandAction(Command command, Displayable displayable)
	{
		if (MainClass.instance.screen == 7)
			MainClass.instance.showScreen((byte) 6);
		else if (MainClass.instance.screen == 2) {

			MainClass.instance.skillLevel = skillChoice.getSelectedIndex();
			// After saving, control falls through to the final showScreen(6).
			MainClass.instance.saveData((byte) 0);
		}
		else if (MainClass.instance.screen == 4) {

			MainClass.instance.soundOn = optionsChoice.isSelected(0);
			MainClass.instance.vibrationOn = optionsChoice.isSelected(1);
			MainClass.instance.saveData((byte) 0);
		}
		else if (MainClass.instance.screen == 3 && command.getCommandType() == Command.ITEM) {

			MainClass.instance.firstName = "******";
			MainClass.instance.secondName = "******";
			MainClass.instance.thirdName = "******";
			MainClass.instance.firstScore = 4000;
			MainClass.instance.secondScore = 2000;
			MainClass.instance.thirdScore = 1000;
			MainClass.instance.saveData((byte) 0);
			MainClass.instance.showScreen((byte) 3);
			return;
		}
		else if (MainClass.instance.screen == 5) {

			// Pad the entered name with spaces to six characters
			String name = nameField.getString();
			String padding = "      ";
			if (nameField.getString().length() < 6) {

				// Keeps the first 6 - length spaces. "Ann" gets three and becomes "Ann   ", and an
				// empty entry becomes six spaces; six-character names skip this branch.
				padding = new String(padding.toCharArray(), 0, 6 - name.length());
				name = nameField.getString().concat(padding);
			}
			
			// The comparisons are strict, so a score equal to first place goes into second. With a
			// table of 4000/2000/1000, a score of 3000 gives 4000, 3000, 2000, and the old third
			// entry is dropped.
			if (MainClass.instance.score > MainClass.instance.firstScore) {

				MainClass.instance.thirdName = MainClass.instance.secondName;
				MainClass.instance.secondName = MainClass.instance.firstName;
				MainClass.instance.firstName = name;
				MainClass.instance.thirdScore = MainClass.instance.secondScore;
				MainClass.instance.secondScore = MainClass.instance.firstScore;
				MainClass.instance.firstScore = MainClass.instance.score;
			}
			else if (MainClass.instance.score > MainClass.instance.secondScore) {
			
				MainClass.instance.thirdName = MainClass.instance.secondName;
				MainClass.instance.secondName = name;
				MainClass.instance.thirdScore = MainClass.instance.secondScore;
				MainClass.instance.secondScore = MainClass.instance.score;
			}
			else {
			
				// Any score not above second place replaces third place without being compared to
				// thirdScore.
				MainClass.instance.thirdName = name;
				MainClass.instance.thirdScore = MainClass.instance.score;
			}
			
			MainClass.instance.saveData((byte) 0);
			// Both early returns skip the final showScreen(6), so the updated table is shown on
			// screen 3 instead.
			MainClass.instance.showScreen((byte) 3);
			return;
		}
		
		MainClass.instance.showScreen((byte) 6);
	}

}
