package app.galratra;

import app.protocol.AppMain;

public class ActionThread extends Thread

{
	private Action action;
	private int actionCode;

	public ActionThread(Action action, int actionCode)
	{
		this.action = action;
		this.actionCode = actionCode;
	}

	/**
	 * Runs the action off the UI event thread and shows any exception it throws in an alert.
	 */
	public void run()
	{
		try
		{
			action.execute(actionCode);
		} catch (Exception e)
		{
			AppMain.showAlert("Error", e.getMessage());
		}
	}

}
