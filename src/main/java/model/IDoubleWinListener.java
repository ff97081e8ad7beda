/*
 * Callbacks that paint two grids. Side 0 is left and side 1 is right. Cells carry text, and their
 * highlight can be toggled.
 */
package model;

public interface IDoubleWinListener
{

    public abstract void updateName(int side, String name);

    public abstract void updateLeftDouble(int row, int col, String value);

    public abstract void updateLeftHighLight(int row, int col, boolean highlight);

    public abstract void updateRightDouble(int row, int col, String value);

    public abstract void updateRightHighLight(int row, int col, boolean highlight);
}
