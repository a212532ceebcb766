package com.belrora.leonardocezary.smsimporter.xml.elements;

import com.belrora.leonardocezary.smsimporter.xml.SmsRecord;

public class SmsXmlBuilder extends AbstractXmlBuilder {
	public SmsXmlBuilder() 
	{
		super();
	
	}
	private String output = "";
	public synchronized String getOutput()
	{
		return output;
	}
	/**
	 * Replaces the previous call's output. The body must be non-null, or escapeXml throws.
	 */
	public synchronized void buildSms(SmsRecord record)
	{
		addCommonFields(record);
		record.put("body",escapeXml(record.getString("body")));
		String date = formatDate(record.getLong("date"));
		record.put("locked", "0");
		record.put("date_sent", "0");
		record.put("readable_date",date);
		record.put("contact_name", "(Unknown)");
		output="\n\t<sms " + record.toString() + " />";
	}

}
