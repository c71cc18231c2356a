package com.raldemex.engine;

/**  Common interface to provide name elements from info objects.
 */
public interface NameInfo {
	/** @return the name without any package path */
	public String getName();
	/** @return the package path name without any object identifier */
	public String getPackage();
	/** @return the fully-qualified object name */
	public String getFullyQualifiedName();
}
