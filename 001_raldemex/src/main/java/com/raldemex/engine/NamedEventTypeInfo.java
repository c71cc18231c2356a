package com.raldemex.engine;

/** NamedEventTypeInfo encapsulates the data returned for each
 *   event type in an Engine.
 * 
 */
public interface NamedEventTypeInfo extends NameInfo {
	/** The number of event templates of this type.
	 * @return number of templates
	 */
	public int getNumEventTemplates();
}
