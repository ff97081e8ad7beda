/*
 * Receives text and colour updates for grid cells addressed by row and column.
 */
package model;

public interface IDoublePassListener
{

    public abstract void updateCell(int row, int col, String value);

    public abstract void updateCellColor(int row, int col, int color);
}
