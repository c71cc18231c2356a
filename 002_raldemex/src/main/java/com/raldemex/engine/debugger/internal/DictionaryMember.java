/*
 * Dictionary-typed member of a monitor, which reports the type name it was built with and always
 * counts as initialized.
 */
package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IValue;

public class DictionaryMember 
  extends MemberBase
{
  private String typename;
  
  public DictionaryMember(String name, String typename, Context context, Monitor monitor)
  {
    super(name, context, monitor);
    this.typename = typename;
  }
  
  @Override
  public String getTypeName()
    throws DebugException
  {
    return typename;
  }

  @Override
  public boolean isInitialized()
    throws DebugException
  {
    return true;
  }

	@Override
	public IValue getValue() throws DebugException
	{
		IValue value = super.getValue();
		if (value != null)
		{
			return value;
		}
		// Reached only when the base class yields null; the raw value string from the debugger is
		// then wrapped in a DictionaryValue.
		String valueStr = getValueStringFromDebugger();
		return new DictionaryValue(this, valueStr);
	}
}
