package com.raldemex.engine.debugger;

/**
 * A file name paired with a hash string reported by the engine.
 */
public interface IFileHash {

	/**
	 * @return filename
	 */
	String getFilename();

	/**
	 * @return hash value
	 */
	String getHash();

}
