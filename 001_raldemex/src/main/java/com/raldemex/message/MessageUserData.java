/*
 * Holds one object of any type, given to the constructor and returned by getData.
 */
package com.raldemex.message;

/**
 * Holds user-defined data.
 */
public class MessageUserData
{
    /**
     * Package-private, so classes in this package can read or replace it directly.
     */
    Object data;

    public MessageUserData(Object _data)
    {
        data = _data;
    }

    public Object getData()
    {
        return data;
    }
}
