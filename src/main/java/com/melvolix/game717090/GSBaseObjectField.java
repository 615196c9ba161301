package com.melvolix.game717090;

/**
 * One field of an object or one entry of a map, as GSBase reads it for JSON.
 */
public class GSBaseObjectField
{
	public String name = null;
	public Class<?> type = null;
	public Object value = null;

	/**
	 * type is held apart from value, since a null value has no class.
	 */
	public GSBaseObjectField(String aName, Class<?> aType, Object aValue)
	{
		name = aName;
		type = aType;
		value = aValue;
	}
}
