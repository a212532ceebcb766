package com.belrora.leonardocezary.smsimporter.xml;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One element's attributes, column name to value, in the order they were put. Values put as text
 * are read back as numbers where asked, since the backup database keeps dates and ids as TEXT.
 */
public class SmsRecord
{
	private final Map<String, Object> values = new LinkedHashMap<>();

	public void put(String key, String value)
	{
		values.put(key, value);
	}

	public void put(String key, byte[] value)
	{
		values.put(key, value);
	}

	public void put(String key, Integer value)
	{
		values.put(key, value);
	}

	public void put(String key, Long value)
	{
		values.put(key, value);
	}

	public void remove(String key)
	{
		values.remove(key);
	}

	public void clear()
	{
		values.clear();
	}

	public String getAsString(String key)
	{
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}

	public String getString(String key)
	{
		return getAsString(key);
	}

	/**
	 * @return null when the value is missing or is not a whole number
	 */
	public Long getAsLong(String key)
	{
		Object value = values.get(key);
		if (value instanceof Number)
			return ((Number) value).longValue();
		try
		{
			return value instanceof String ? Long.valueOf(((String) value).trim()) : null;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public Long getLong(String key)
	{
		return getAsLong(key);
	}

	public Integer getAsInteger(String key)
	{
		Long value = getAsLong(key);
		return value == null ? null : value.intValue();
	}

	public byte[] getAsByteArray(String key)
	{
		Object value = values.get(key);
		return value instanceof byte[] ? (byte[]) value : null;
	}

	/**
	 * The attributes as written in an element: name="value" each, separated by a space. Values go
	 * out as they are: the builders escape what needs it before they put it.
	 */
	@Override
	public String toString()
	{
		StringBuilder out = new StringBuilder();
		for (Map.Entry<String, Object> entry : values.entrySet())
		{
			if (out.length() > 0)
				out.append(' ');
			out.append(entry.getKey()).append("=\"").append(entry.getValue()).append('"');
		}
		return out.toString();
	}
}
