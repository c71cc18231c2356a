package com.raldemex.engine.beans.interfaces;

import com.raldemex.EngineException;

/**
 * Single operation that replaces the correlator's contents with those of an archive.
 */
public interface LoadOperationsInterface {
	/**
	 * Loads a zip / archive file. The archive file contents
	 * overwrites any existing contents of the correlator
	 * 
	 * @param zipFile The zip file to load from
	 * @throws com.raldemex.EngineException
	 */
	public void loadFromFile(String zipFile) throws EngineException;
}
