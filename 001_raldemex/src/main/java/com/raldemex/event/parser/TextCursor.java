package com.raldemex.event.parser;

/**
 * Reads the tokens of an event text from left to right for the field types.
 */
class TextCursor
{
	final String text;

	int pos;

	TextCursor(String text)
	{
		if (text == null)
		{
			throw new ParserRuntimeException("No event text");
		}
		this.text = text;
	}

	void skipSpace()
	{
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
		{
			pos++;
		}
	}

	/** Consumes ch (after any spaces) if it comes next. */
	boolean accept(char ch)
	{
		skipSpace();
		if (pos < text.length() && text.charAt(pos) == ch)
		{
			pos++;
			return true;
		}
		return false;
	}

	void expect(char ch)
	{
		if (!accept(ch))
		{
			throw error("expected '" + ch + "'");
		}
	}

	/** Next character after any spaces, or 0 at the end of the text. */
	char peek()
	{
		skipSpace();
		return pos < text.length() ? text.charAt(pos) : 0;
	}

	/** An unquoted word: a number, true/false or an event type name. */
	String token()
	{
		skipSpace();
		int start = pos;
		while (pos < text.length() && "(),[]{}:\"".indexOf(text.charAt(pos)) < 0
				&& !Character.isWhitespace(text.charAt(pos)))
		{
			pos++;
		}
		if (start == pos)
		{
			throw error("expected a value");
		}
		return text.substring(start, pos);
	}

	/** A string in double quotes, with \" \\ \n \t \r escapes. */
	String quoted()
	{
		skipSpace();
		if (pos >= text.length() || text.charAt(pos) != '"')
		{
			throw error("expected a quoted string");
		}
		pos++;
		StringBuilder sb = new StringBuilder();
		while (true)
		{
			if (pos >= text.length())
			{
				throw error("unterminated string");
			}
			char c = text.charAt(pos++);
			if (c == '"')
			{
				return sb.toString();
			}
			if (c != '\\')
			{
				sb.append(c);
				continue;
			}
			if (pos >= text.length())
			{
				throw error("unterminated string");
			}
			c = text.charAt(pos++);
			switch (c)
			{
				case '"': case '\\': sb.append(c); break;
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				default:
					pos--;
					throw error("bad escape \\" + c);
			}
		}
	}

	void expectEnd()
	{
		skipSpace();
		if (pos < text.length())
		{
			throw error("unexpected text");
		}
	}

	ParserRuntimeException error(String message)
	{
		String shown = text.length() > 200 ? text.substring(0, 200) + "..." : text;
		return new ParserRuntimeException(message + " at position " + pos + " in: " + shown);
	}
}
