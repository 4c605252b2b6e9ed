/*
 * Work unit run by ActionThread, which passes it an action code.
 */
package app.galratra;

public interface Action
{
	public void execute(int actionType) throws Exception;
}
