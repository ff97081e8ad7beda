/*
 * Lets application code register timer callbacks and reach the shared user interface object.
 */
package misc;

public interface IApp {
	public void addITimer(ITimer it);	
	
	public IUI  getIUI();
}
