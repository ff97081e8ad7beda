/*
 * Receives a value text together with the key it belongs to.
 */
package model;

public interface IQListener
{

    public abstract void updateValWithKey(String value, String key);
}
