package com.raldemex.engine.debugger;

/**
 * Maps engine-reported file names to local paths.
 */
public interface ILocationResolver {
	
	/**
	 * resolve the fileName provided to absolute path
	 * @param filename as returned by remote engine
	 * @return the path of the corresponding File
	 */
	String getFilePath(String filename) throws DebugException;

}
