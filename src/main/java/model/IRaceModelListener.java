/*
 * Receives header text for a given index position.
 */
package model;

public interface IRaceModelListener
{

    public abstract void updateHeader(int index, String text);
}
