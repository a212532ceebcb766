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
	 * Replaces the previous call's output. A message without text (a null body) gets an empty
	 * body, since escapeXml throws on null.
	 */
	public synchronized void buildSms(SmsRecord record)
	{
		removeUnwrittenFields(record);
		String body = record.getString("body");
		record.put("body", body == null ? "" : escapeXml(body));
		String date = formatDate(record.getLong("date"));
		record.put("locked", "0");
		record.put("date_sent", "0");
		record.put("readable_date",date);
		record.put("contact_name", "(Unknown)");
		output="\n\t<sms " + record.toString() + " />";
	}

}
