package com.raldemex.util;

/**
 * A mutable box, used to pass a value back out through a parameter.
 */
public class ObjectHolder<T>
{
	/**
	 * Public and unsynchronized; share it across threads only with outside synchronization.
	 */
	public T object;
}
