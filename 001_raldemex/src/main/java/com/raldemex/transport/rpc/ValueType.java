package com.raldemex.transport.rpc;

/**
 * The types a {@link Value} can hold. The ordinal is the type's code on the wire.
 */
public enum ValueType
{
	/**
	 * Codes start at 0 in this order. Add new types only at the end, since the ordinal is the wire
	 * code.
	 */
	Boolean,
	Integer32,
	Integer64,
	/** A string with a 2-byte length prefix. */
	String,
	/** A string with a 4-byte length prefix. */
	String4ByteLen,
	List
}
