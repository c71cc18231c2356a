package com.raldemex.util;

/**
 * File names of the images shared by all GUIs, for {@link Resources#getCommonImage(String)}.
 */
public final class Images
{
	private Images()
	{
	}

	/** Window icon of the scenario browser. */
	public static final String SCENARIO_BROWSER_32x32 = "scenario_browser_32x32.png";
}
