/*
 * Holds one typed RPC argument or result and converts it to and from the wire form that
 * InputStream and OutputStream define. The type field picks which of the other fields has meaning;
 * the rest keep their defaults. write emits the type's ordinal as an Int8 code and then the
 * payload, and read reverses this, recursing into list elements, so both must keep the same order
 * and codes. The typed getters check the held type before returning.
 */
package com.raldemex.transport.rpc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One typed argument or result of an RPC request. On the wire: an Int8 type code, then a Bool,
 * an Int32, a UInt64, a string with a 2- or 4-byte prefix, or for a list the element type code,
 * a UInt32 count and the elements.
 */
public class Value
{
	private final ValueType type;
	private ValueType elementType;
	private boolean bool;
	private long number;
	private String string;
	private List<Value> list;

	public Value(boolean b)
	{
		type = ValueType.Boolean;
		bool = b;
	}

	public Value(String s)
	{
		this(s, ValueType.String);
	}

	/**
	 * @param is64 true for a 64-bit integer, false for a 32-bit one
	 * @throws IOException if a 32-bit value does not fit in 32 bits
	 */
	public Value(long n, boolean is64) throws IOException
	{
		// Either a signed or an unsigned 32-bit value is accepted, from Integer.MIN_VALUE up to
		// 0xFFFFFFFF. The cast to int then stores it signed, so 4294967295 is held as -1.
		if (!is64 && (n < Integer.MIN_VALUE || n > 0xFFFFFFFFL)) throw new IOException("Value " + n + " does not fit in 32 bits");
		type = is64 ? ValueType.Integer64 : ValueType.Integer32;
		number = is64 ? n : (int)n;
	}

	/** @param stringType ValueType.String or ValueType.String4ByteLen */
	public Value(String s, ValueType stringType)
	{
		// Any type other than String4ByteLen, null included, gives a string with a 2-byte prefix.
		type = stringType == ValueType.String4ByteLen ? ValueType.String4ByteLen : ValueType.String;
		string = s;
	}

	public Value(List<Value> values, ValueType elementType)
	{
		type = ValueType.List;
		this.elementType = elementType;
		list = values == null ? new ArrayList<Value>() : values;
	}

	private void check(ValueType... expected) throws IOException
	{
		for (ValueType t : expected) if (t == type) return;
		// Only the first accepted type is named in the message.
		throw new IOException("Value of type " + type + " read as " + expected[0]);
	}

	public boolean getBoolean() throws IOException
	{
		check(ValueType.Boolean);
		return bool;
	}

	public long getInteger32() throws IOException
	{
		check(ValueType.Integer32);
		return number;
	}

	public long getInteger64() throws IOException
	{
		// A 32-bit value can also be read as a 64-bit one; the constructor has already
		// sign-extended it.
		check(ValueType.Integer64, ValueType.Integer32);
		return number;
	}

	public String getString() throws IOException
	{
		check(ValueType.String, ValueType.String4ByteLen);
		return string;
	}

	public List<Value> getValueList() throws IOException
	{
		check(ValueType.List);
		return list;
	}

	void write(OutputStream out) throws IOException
	{
		out.putInt8((short)type.ordinal());
		switch (type) {
			case Boolean: out.putBool(bool); break;
			case Integer32: out.putInt32((int)number); break;
			case Integer64: out.putUInt64(number); break;
			case String: out.putNullTerminatedStringWithLenPrefix(2, string); break;
			case String4ByteLen: out.putNullTerminatedStringWithLenPrefix(4, string); break;
			case List:
				// A list with no element type writes the List code in its place, so read gives it
				// List as its element type.
				out.putInt8((short)(elementType == null ? ValueType.List : elementType).ordinal());
				out.putUInt32(list.size());
				for (Value v : list) v.write(out);
				break;
		}
	}

	static Value read(InputStream in) throws IOException
	{
		// getInt8 returns the byte signed, so codes 128 to 255 arrive negative and typeOf rejects
		// them, as it does any code past the last ordinal.
		ValueType t = typeOf(in.getInt8());
		switch (t) {
			case Boolean: return new Value(in.getBool());
			case Integer32: return new Value(in.getInt32(), false);
			case Integer64: return new Value(in.getUInt64(), true);
			case String: return new Value(in.getNullTerminatedStringWithLenPrefix(2), ValueType.String);
			case String4ByteLen: return new Value(in.getNullTerminatedStringWithLenPrefix(4), ValueType.String4ByteLen);
			// typeOf only yields declared types, so this branch is reached only for List.
			default:
				ValueType elementType = typeOf(in.getInt8());
				long n = in.getUInt32();
				List<Value> values = new ArrayList<Value>();
				for (long i = 0; i < n; i++) values.add(read(in));
				return new Value(values, elementType);
		}
	}

	private static ValueType typeOf(int code) throws IOException
	{
		if (code < 0 || code >= ValueType.values().length) throw new IOException("Unknown value type " + code);
		return ValueType.values()[code];
	}

	@Override
	public String toString()
	{
		switch (type) {
			case Boolean: return java.lang.String.valueOf(bool);
			case Integer32: case Integer64: return java.lang.String.valueOf(number);
			case List: return java.lang.String.valueOf(list);
			default: return string == null ? "null" : '"' + string + '"';
		}
	}
}
