/*
 * Writes an SMS backup XML file in order: writeHeader creates the file and writes the declaration
 * and the opening smses element with the given count, writeSms and writeMms each append one
 * element rendered by the matching builder, and close appends the closing tag and closes the
 * streams. All four methods are synchronized on the shared writer, so elements from concurrent
 * callers don't interleave, and each write is flushed at once.
 */
package com.belrora.leonardocezary.smsimporter.xml;

import com.belrora.leonardocezary.smsimporter.model.MmsPart;
import com.belrora.leonardocezary.smsimporter.xml.elements.MmsXmlBuilder;
import com.belrora.leonardocezary.smsimporter.xml.elements.SmsXmlBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class SmsXmlWriter {
//class used to write the xml file to disk
	private BufferedWriter writer;
	private FileWriter fileWriter;
	private File file;
	private SmsXmlBuilder smsBuilder;
	private MmsXmlBuilder mmsBuilder;
	public SmsXmlWriter(File file)
	{
		this.file = file;
		writer = null;
		smsBuilder=new SmsXmlBuilder();
		mmsBuilder=new MmsXmlBuilder();
	}
	public synchronized void close()
	{
		try
		{
			// If writeHeader never ran, writer is null and this throws; the catch prints it and
			// the finally still runs, where the null checks skip both closes.
			writer.write("\n</smses>");
			writer.flush();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if(fileWriter != null)
					fileWriter.close();
				if(writer != null)
					writer.close();
			}catch(IOException e1) {e1.printStackTrace();}
		}
	}
	/**
	 * Must run before writeSms, writeMms or close, which all use the writer opened here. The file
	 * is recreated from empty; a file that can't be written throws, so the caller knows.
	 */
	public synchronized void writeHeader(int totalSms) throws IOException
	{
		fileWriter = null;
		try 
		{
			fileWriter = new FileWriter(file);
			writer = new BufferedWriter(fileWriter);
			writer.write("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
			writer.write("\n<smses count=\"" +totalSms + "\" backup_set=\"4715fcd4-968e-4671-8274-8feb0d369afc\" backup_date=\"" + System.currentTimeMillis()+"\">");
			writer.flush();

		}catch(IOException e) { e.printStackTrace(); throw e; }
	}
	public synchronized void writeSms(SmsRecord record)
	{
		if(record == null)
			return;
		try
		{
			// The builder removes and adds keys on the caller's record itself; any failure is
			// printed and swallowed, so that message is skipped and later writes go on.
			smsBuilder.buildSms(record);
			String output = smsBuilder.getOutput();
			writer.write(output);
			writer.flush();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	public synchronized void writeMms(SmsRecord record,List<MmsPart> parts)
	{
		// A null argument makes the call a silent no-op.
		if(record == null || parts == null)
			return;
		try
		{
			mmsBuilder.buildMms(record,parts);
			String output = mmsBuilder.getOutput();
			writer.write(output);
			writer.flush();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
