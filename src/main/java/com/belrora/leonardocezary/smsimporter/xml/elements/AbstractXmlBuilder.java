package com.belrora.leonardocezary.smsimporter.xml.elements;

import com.belrora.leonardocezary.smsimporter.xml.SmsRecord;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AbstractXmlBuilder {
	private DateFormat dateFormat;
	private StringBuilder buffer;
	
	public AbstractXmlBuilder() 
	{
		dateFormat= new SimpleDateFormat("MMM d, yyyy hh:mm:ss aaa");
		
	}
	/**
	 * A null timestamp yields the literal text "null", the same placeholder used for other empty
	 * attributes.
	 */
	protected synchronized String formatDate(Long timestamp)
	{
		if(timestamp == null)
			return "null";
		Date date = new Date(timestamp);
		return dateFormat.format(date);
	}
	protected synchronized String escapeXml(String text)
	{
		//escape the string for xml encoding
		String result;
		int codePoint,codeUnit,k;
		buffer = new StringBuilder();
		// Every UTF-16 unit becomes a decimal reference: 'A' is 0x41, 0x41|0x10000 = 0x10041, hex
		// "10041" minus its leading 1 is "0041", written as "&#65;". Null text throws.
		for(int i=0;i < text.length();i++)
		{
			codePoint=text.charAt(i);
			codeUnit=0x10000;
			k=codePoint | codeUnit;
			result=Integer.toHexString(k).substring(1);
			buffer.append("&#").append(Integer.parseInt(result, 16)).append(";");
		}
		result = buffer.toString();
		buffer.setLength(0);
		return result;
		 
	}
	//remove fields that are not written for sms and mms
	protected synchronized void removeUnwrittenFields(SmsRecord record)
	{
		// The caller's record is changed in place.
		record.remove("backups_id" );
		record.remove("is_pdu" );
		record.remove("is_mms" );
		record.remove("is_real_mms" );
		record.remove("ct" );
		record.remove("data" );

	}
}
