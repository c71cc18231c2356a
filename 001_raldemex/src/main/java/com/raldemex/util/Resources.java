package com.raldemex.util;

import java.awt.Image;
import java.net.URL;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * Strings and images of a GUI: strings come from a resource bundle, images are loaded from
 * the class path below an image path. A missing string gives its key and a missing image
 * gives null, each with a warning.
 */
public class Resources
{
	private static final Logger LOGGER = Logger.getLogger(Resources.class);

	/** Class path folder of the images shared by all GUIs (see {@link Images}). */
	private static final String COMMON_IMAGE_PATH = "/com/raldemex/util/images/";

	/**
	 * Created once, lazily, without a bundle, so its strings are always their keys.
	 */
	private static Resources commonResources;

	private final String bundleName;
	private final String imagePath;
	private ResourceBundle bundle;

	/**
	 * @param bundleName the resource bundle name, e.g. "com.acme.gui.resources"; may be null
	 * @param imagePath the class path folder of the images, ending with "/"
	 */
	public Resources(String bundleName, String imagePath)
	{
		this.bundleName = bundleName;
		this.imagePath = imagePath;
		// A missing bundle is only logged. Every lookup then returns null, so strings fall back to
		// their keys.
		if (null != bundleName)
		{
			try
			{
				bundle = ResourceBundle.getBundle(bundleName);
			}
			catch (MissingResourceException mre)
			{
				LOGGER.warn("Resources - resource bundle not found: " + bundleName);
			}
		}
	}

	/**
	 * @return the resources holding the images shared by all GUIs
	 */
	public static synchronized Resources getCommonResources()
	{
		if (null == commonResources)
		{
			commonResources = new Resources(null, COMMON_IMAGE_PATH);
		}
		return commonResources;
	}

	/**
	 * Return the string for a key, with the arguments put in its {0}, {1}... placeholders
	 * (only when arguments are given).
	 * 
	 * @param key the key
	 * @param args the arguments
	 * @return the string, or the key itself if the bundle has no such key
	 */
	public String getString(String key, Object... args)
	{
		String text = lookup(key);
		if (null == text)
		{
			LOGGER.warn("Resources.getString() - no resource \"" + key + "\" in " + bundleName);
			return key;
		}
		// MessageFormat runs only with arguments, so without them quotes and braces stay literal.
		// With arguments a single quote must be doubled, e.g. "don''t". "Open {0}" with "a.xml"
		// gives "Open a.xml".
		if (null != args && 0 < args.length)
		{
			return MessageFormat.format(text, args);
		}
		return text;
	}

	/**
	 * Return the icon whose file name the bundle gives for the key (or the key itself taken as
	 * file name), loaded from the image path.
	 * 
	 * @param key the key
	 * @return the icon, or null if the image is not found
	 */
	public ImageIcon getIcon(String key)
	{
		String fileName = lookup(key);
		// With no bundle entry, the key itself is the file name.
		URL url = findImage(null == fileName ? key : fileName);
		return (null == url) ? null : new ImageIcon(url);
	}

	/**
	 * @param fileName an image file name, e.g. {@link Images#SCENARIO_BROWSER_32x32}
	 * @return the image, or null if it is not found
	 */
	public Image getCommonImage(String fileName)
	{
		URL url = findImage(fileName);
		return (null == url) ? null : new ImageIcon(url).getImage();
	}

	private String lookup(String key)
	{
		if (null == bundle)
		{
			return null;
		}
		try
		{
			return bundle.getString(key);
		}
		catch (MissingResourceException mre)
		{
			return null;
		}
	}

	private URL findImage(String fileName)
	{
		// Trimmed because property values keep trailing spaces. imagePath must end in "/", since
		// it is joined directly.
		URL url = Resources.class.getResource(imagePath + fileName.trim());
		if (null == url)
		{
			LOGGER.warn("Resources - image not found: " + imagePath + fileName);
		}
		return url;
	}
}
