/*
 * Single callback, onTimer, that returns a boolean; objects registered through IApp.addITimer
 * implement it.
 */
package misc;

public interface ITimer {
	public boolean onTimer();
}
