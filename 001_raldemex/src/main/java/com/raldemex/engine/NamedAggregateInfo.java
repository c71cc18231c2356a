package com.raldemex.engine;

/** NamedAggregateInfo encapsulates the data returned for each aggregate in an Engine.
 */
public interface NamedAggregateInfo extends NameInfo {
}
