package app.galratra;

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
	 * Runs the action off the UI event thread and discards any exception it throws.
	 */
	public void run()
	{
		try
		{
			action.execute(actionCode);
		} catch (Exception e)
		{
		}
	}

}
