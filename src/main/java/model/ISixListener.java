/*
 * Receives either a whole string list or a single value for an index.
 */
package model;

public interface ISixListener
{

    public abstract void updateList(int index, String list[]);

    public abstract void updateValue(int index, String value);
}
