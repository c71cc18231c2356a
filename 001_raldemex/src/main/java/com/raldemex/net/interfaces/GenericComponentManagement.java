package com.raldemex.net.interfaces;

/**
 * The generic management interface of every component (correlator or other): the types of its
 * replies. {@link com.raldemex.net.internal.GenericComponentManagementClient} makes the requests.
 */
public interface GenericComponentManagement
{
	/**
	 * One entry of a piece of component information.
	 */
	public static class GenericComponentInfoTuple
	{
		/**
		 * Stored as given; null is kept, not replaced.
		 */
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

		/**
		 * The array is kept and returned as given, not copied, so changes by either side show
		 * through.
		 */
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
}
