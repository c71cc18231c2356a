package com.raldemex.net.interfaces;

/**
 * The management operations that every component (correlator or other) offers.
 */
public interface GenericComponentManagement
{
	/**
	 * One entry of a piece of component information.
	 */
	public static class GenericComponentInfoTuple
	{
		private final String value;

		public GenericComponentInfoTuple(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}
	}

	/**
	 * A named piece of component information, such as "argv" (the command-line arguments).
	 */
	public static class GenericComponentInfo
	{
		private final GenericComponentInfoTuple[] data;

		public GenericComponentInfo(GenericComponentInfoTuple[] data)
		{
			this.data = data;
		}

		/** @return the entries, in the component's order */
		public GenericComponentInfoTuple[] getData()
		{
			return data;
		}
	}

	/** Check the component is there. */
	public void ping() throws GenericComponentManagementException;

	/** @return the kind of component, e.g. "correlator" */
	public String getType() throws GenericComponentManagementException;

	/** @return the named information, e.g. "argv" */
	public GenericComponentInfo getInfo(String name) throws GenericComponentManagementException;

	/**
	 * Ask the component to carry out a request line.
	 * @return "" on success, otherwise the component's error text
	 */
	public String doRequest(String request) throws GenericComponentManagementException;
}
