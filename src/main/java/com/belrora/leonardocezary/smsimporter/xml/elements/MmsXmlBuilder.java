/*
 * Renders one mms element, with its parts and addrs children, as XML text that callers read
 * through getOutput. buildMms resets the output, reads the record's type and date, strips
 * unwritten keys, fills in the remaining MMS attributes on the record itself, and then appends one
 * part element per accepted MmsPart and one addr element per address. partCounter lives on the
 * instance and is never reset, so part names keep counting across messages. Each helper catches
 * its own exceptions, so a bad part or address is left out while the rest of the message is still
 * built.
 */
package com.belrora.leonardocezary.smsimporter.xml.elements;

import android.util.Base64;

import com.belrora.leonardocezary.smsimporter.model.MmsPart;
import com.belrora.leonardocezary.smsimporter.xml.SmsRecord;

import java.util.List;

public class MmsXmlBuilder extends AbstractXmlBuilder {
	private StringBuilder output;
	/**
	 * Only addBinaryPart advances this, so a text part takes the value that the next binary part
	 * will also use.
	 */
	private int partCounter=100;
	public MmsXmlBuilder()
	{
		super();
		output= new StringBuilder();
	}
	/**
	 * The content type must contain "/", otherwise substring throws, the part is dropped and the
	 * counter still advances. For example, "image/jpeg" at counter 100 gives the name
	 * "imagetransferredFromWindowsPhone_100.jpeg" and the cid "&lt;image&gt;".
	 */
	private synchronized void addBinaryPart(String contentType,byte[] binaryData)
	{
		SmsRecord part=null;
		String cid,mediaType,ct;

		try
		{
			mediaType=contentType.substring(0, contentType.indexOf("/"));
			cid=mediaType;
			ct=contentType;
			// A vcard part is stored under the content type text/x-vcard with the cid "contact"
			// instead of its media type; its name still uses "text" and "vcard".
			if(contentType.equals("text/vcard"))
			{

				ct="text/x-vcard";
				cid="contact";
			}
			part=new SmsRecord();
			part.put("ct", ct);
			part.put("name",mediaType+"transferredFromWindowsPhone_"+partCounter+"."+contentType.substring(contentType.indexOf("/")+1));
			part.put("seq", "0");
			part.put("cid", "&lt;"+cid+"&gt;");
			part.put("chset", "null");
			part.put("cd", "null");
			part.put("fn", "null");
			part.put("cl", "null");
			part.put("ctt_s", "null");
			part.put("ctt_t", "null");
			part.put("text","null");
			// NO_WRAP leaves out line breaks, so the whole payload stays inside one attribute
			// value.
			part.put("data",Base64.encodeToString(binaryData,Base64.NO_WRAP));
			output.append("\n\t\t\t<part ").append(part.toString()).append(" />");
		} catch(Exception ex) { ex.printStackTrace(); }
		finally
		{
			if(part != null)
				part.clear();
		}
		partCounter+=1;
	}
	private synchronized void addTextPart(String contentType,String content)
	{
		SmsRecord part=null;
		try 
		{
			part=new SmsRecord();
			part.put("ct",contentType);
			part.put("chset", "106");
			// Each UTF-16 unit becomes a numeric reference; null content throws, and the catch
			// drops the part.
			part.put("text", escapeXml(content));
			part.put( "seq", "0");
			part.put("name", partCounter);
			// A content type without "/" throws here, after the text was escaped, and the part is
			// dropped.
			part.put("cid", "&lt;"+contentType.substring(0, contentType.indexOf("/"))+"&gt;");
			part.put("cd", "null");
			part.put("fn", "null");
			part.put("cl", "null");
			part.put("ctt_s", "null");
			part.put("ctt_t", "null");
			output.append("\n\t\t\t<part ").append(part.toString()).append(" />");
		}
		catch(Exception ex) { ex.printStackTrace(); }
		finally
		{
			if(part != null)
				part.clear();
		}
	}
	private synchronized void addAddress(String addr,String msgType)
	{
		SmsRecord address=null;
		try
		{
			address=new SmsRecord();
			address.put("address", addr);
			address.put("charset", "106");
			address.put("type", msgType);
			output.append("\n\t\t\t<addr ").append(address.toString()).append(" />");
		}
		catch(Exception e) { e.printStackTrace(); }
		finally
		{
			if(address != null)
				address.clear();
		}
	}
	public synchronized String getOutput()
	{
		return output.toString();
	}
	@Override
	public void removeUnwrittenFields(SmsRecord record)
	{
		super.removeUnwrittenFields(record);
		record.remove("type" );
		record.remove("body" );
		record.remove("protocol" );
		record.remove("status" );
	}
	public synchronized void buildMms(SmsRecord record, List<MmsPart> parts)
	{
		output=new StringBuilder();
		// Type "2" selects "151" and anything else "137"; the next three values all follow from
		// that one choice.
		String msgType = record.getString("type").equals("2") ? "151":"137";
		String mType=msgType.equals("137") ? "132" : "128";
		String respSt=msgType.equals("137")?null: "128";
		String msgBox = msgType.equals("137") ? "1" : "2";
		String date=formatDate(record.getLong("date"));
		// This removes "type", so the type must be read above before this call.
		removeUnwrittenFields(record);

		String address = record.getString("address");
		String[] addrs;
		// Semicolon-separated recipients each get an addr element, and the stored attribute joins
		// them with "~": "111;222" gives addrs {"111","222"} and address "111~222".
		if (address.indexOf(";") != -1)
			addrs = address.split(";");
		else
			addrs = new String[] {address};
		record.put("address",address.replace(";", "~"));
		record.put("msg_box", msgBox);
		record.put("m_id", System.currentTimeMillis());
		record.put("ct_t", "application/vnd.wap.multipart.related");
		record.put("m_cls", "personal");
		record.put("m_type", mType);
		record.put("v", "18");
		record.put("pri",129);
		// The date must parse as a long, otherwise the exception leaves buildMms and the caller's
		// catch skips the message; for example, date "255" gives tr_id "Tff".
		record.put("tr_id", "T"+Long.toHexString(Long.parseLong(record.getString("date"))));
		record.put("resp_st", respSt);
		record.put("rr", "null");
		record.put("sub", "null");
		record.put("read_status", "null");
		record.put("seen", "0");
		record.put("sub_cs", "null");
		record.put("retr_st", "null");
		record.put("d_tm", "null");
		record.put("text_only", "0");
		record.put("exp", "null");
		record.put("locked", "0");
		record.put("st", "null");
		record.put("retr_txt_cs", "null");
		record.put("retr_txt", "null");
		record.put("creator", "com.belrora.exampledev.smsimporter.pro");
		record.put("date_sent", "0");
		record.put("m_size", "null");
		record.put("rpt_a", "null");
		record.put("ct_cls", "null");
		record.put("sub_id", "-1");
		record.put("resp_txt", "null");
		record.put("ct_l", "null");
		record.put("d_rpt", "null");
		record.put("readable_date", date);
		record.put("contact_name", "(Unknown)");
		output.append("\n\t<mms ").append(record.toString()).append(">");
		output.append("\n\t\t<parts>");

		for(int i=0;i<parts.size();i++)
		{
			MmsPart part=parts.get(i);
			// Parts with data that aren't text/plain or SMIL are written as binary, and text/plain
			// parts without data as text. Every other part (SMIL, text/plain with data, non-text
			// without data) is dropped.
			if(part.getData() != null && !part.getContentType().startsWith("text/plain") && !part.getContentType().startsWith("application/smil"))
				addBinaryPart(part.getContentType(), part.getData());
			else if (part.getData() == null && part.getContentType().startsWith("text/plain"))
				addTextPart(part.getContentType(), part.getText());

		}
		output.append("\n\t\t</parts>");
		output.append("\n\t\t<addrs>");

            // Each address carries the same type as the message, "151" or "137".
            for(String s : addrs){
                    addAddress(s, msgType);
            }
		output.append("\n\t\t</addrs>");
		output.append("\n\t</mms>");



	}
}
