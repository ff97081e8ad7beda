package model;

/**
 * Receives WPModel's rows, each as its 12 display columns, and the race header.
 */
public interface IWPListener extends IRaceModelListener
{

    public abstract void updateLeftRow(int row, String[] cols);

    public abstract void updateRightRow(int row, String[] cols);
}
