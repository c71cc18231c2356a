package com.raldemex.version;

/**
 * Marker for classes that define protocol constants, so that their version can be identified.
 */
public interface Versions
{
}
