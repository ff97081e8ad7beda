/*
 * Receives cell text addressed by row and column.
 */
package model;

public interface IResultListener
{

    public abstract void updateValue(int row, int col, String value);
}
