/*
 * Feeds SmsRecord rows and MmsPart lists to SmsXmlBuilder.buildSms and MmsXmlBuilder.buildMms,
 * then checks the XML text that getOutput returns. The SMS checks cover attribute order, character
 * references, the readable date and the dropping of helper columns. The MMS checks cover the codes
 * for sent and received messages, the addr elements, part naming and which parts are written. A
 * last test checks how MmsPart decodes text bytes.
 */
package com.belrora.leonardocezary.smsimporter.xml;

import com.belrora.leonardocezary.smsimporter.model.MmsPart;
import com.belrora.leonardocezary.smsimporter.xml.elements.MmsXmlBuilder;
import com.belrora.leonardocezary.smsimporter.xml.elements.SmsXmlBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The elements that SmsXmlBuilder and MmsXmlBuilder write from an SmsRecord. */
@RunWith(RobolectricTestRunner.class)
public class XmlBuildersTest {

    /**
     * Fills the columns a staged row carries, including backups_id, is_mms, ct and data, which SMS
     * output must not contain.
     */
    private static SmsRecord row(String type, String address, String date) {
        SmsRecord record = new SmsRecord();
        record.put("backups_id", "7");
        record.put("read", "1");
        record.put("type", type);
        record.put("date", date);
        record.put("address", address);
        record.put("body", "null");
        record.put("is_mms", "1");
        record.put("ct", "text/plain");
        record.put("data", new byte[]{1});
        return record;
    }

    private static MmsPart part(String ct, byte[] data) {
        MmsPart part = new MmsPart();
        part.setContentType(ct);
        part.setData(data);
        return part;
    }

    @Test
    public void smsBodyIsWrittenAsReferencesAndTheHelperColumnsGo() {
        SmsRecord record = row("1", "+111", "1355526400000");
        // The body mixes markup characters with a non-ASCII letter.
        record.put("body", "<\"&\">é");
        SmsXmlBuilder builder = new SmsXmlBuilder();

        builder.buildSms(record);

        String sms = builder.getOutput();
        assertTrue(sms, sms.startsWith("\n\t<sms read=\"1\" type=\"1\" date=\"1355526400000\" address=\"+111\" "));
        // Every character becomes a decimal reference, for example < as &#60; and é as &#233;.
        assertTrue(sms, sms.contains("body=\"&#60;&#34;&#38;&#34;&#62;&#233;\""));
        // the readable date is in the phone's time zone
        assertTrue(sms, sms.matches("(?s).* readable_date=\"Dec 1[45], 2012 \\d\\d:\\d\\d:40 [AP]M\" contact_name=\"\\(Unknown\\)\" />"));
        assertFalse(sms, sms.contains("backups_id") || sms.contains("is_mms") || sms.contains("ct=") || sms.contains("data="));

        // a message without text is written too
        record = row("1", "+111", "1355526400000");
        record.put("body", (String) null);
        builder.buildSms(record);
        // A null body is written as an empty body attribute, not skipped.
        assertTrue(builder.getOutput(), builder.getOutput().contains("address=\"+111\" body=\"\" "));
    }

    @Test
    public void sentMmsHasAnAddressForEachNumberAndTheSentCodes() {
        MmsXmlBuilder builder = new MmsXmlBuilder();

        // Type 2 with two numbers marks a sent message; the date 255 is ff in hex.
        builder.buildMms(row("2", "+111;+222", "255"), Collections.<MmsPart>emptyList());

        String mms = builder.getOutput();
        // The ";" between numbers becomes "~", and msg_box takes the row's type.
        assertTrue(mms, mms.contains("address=\"+111~+222\" msg_box=\"2\""));
        // A sent message gets m_type 128 and resp_st 128, and the tr_id Tff matches the date 255
        // in hex.
        assertTrue(mms, mms.contains("m_type=\"128\"") && mms.contains("tr_id=\"Tff\" resp_st=\"128\""));
        // Each number gets its own addr element with type 151.
        assertTrue(mms, mms.contains("<addr address=\"+111\" charset=\"106\" type=\"151\" />\n\t\t\t<addr address=\"+222\" charset=\"106\" type=\"151\" />"));
        // The message has no type attribute and no body attribute.
        assertFalse(mms, mms.contains(" type=\"2\"") || mms.contains("body="));
    }

    @Test
    public void receivedMmsHasTheReceivedCodes() {
        MmsXmlBuilder builder = new MmsXmlBuilder();

        builder.buildMms(row("1", "+111", "1000"), Collections.<MmsPart>emptyList());

        String mms = builder.getOutput();
        // A received message gets msg_box 1, m_type 132 and the literal resp_st "null".
        assertTrue(mms, mms.contains("msg_box=\"1\"") && mms.contains("m_type=\"132\"") && mms.contains("resp_st=\"null\""));
        // A received message's addr elements get type 137.
        assertTrue(mms, mms.contains("<addr address=\"+111\" charset=\"106\" type=\"137\" />"));
    }

    @Test
    public void partsAreNamedFromACounterThatOnlyBinaryPartsAdvance() {
        MmsPart text = new MmsPart();
        text.setContentType("text/plain");
        text.setText("Hi".getBytes(), true);
        MmsXmlBuilder builder = new MmsXmlBuilder();

        // The parts in order are an image, a text part, a smil part and a vcard.
        builder.buildMms(row("1", "+111", "1000"), Arrays.asList(part("image/png", new byte[]{1, 2, 3}), text,
                part("application/smil", new byte[]{4}), part("text/vcard", new byte[]{5})));

        String mms = builder.getOutput();
        // The counter starts at 100, and the image takes 100 for its name.
        assertTrue(mms, mms.contains("<part ct=\"image/png\" name=\"imagetransferredFromWindowsPhone_100.png\" seq=\"0\" cid=\"&lt;image&gt;\""));
        // AQID is the Base64 of the bytes 1, 2, 3.
        assertTrue(mms, mms.contains("data=\"AQID\" />"));
        // The text part is named with the counter's current value, 101, and does not advance it;
        // its text is written as decimal references.
        assertTrue(mms, mms.contains("<part ct=\"text/plain\" chset=\"106\" text=\"&#72;&#105;\" seq=\"0\" name=\"101\" cid=\"&lt;text&gt;\""));
        // The smil part is not written at all.
        assertFalse(mms, mms.contains("smil"));
        // The vcard also gets 101, so only the image advanced the counter; its type is written as
        // text/x-vcard.
        assertTrue(mms, mms.contains("<part ct=\"text/x-vcard\" name=\"texttransferredFromWindowsPhone_101.vcard\" seq=\"0\" cid=\"&lt;contact&gt;\""));
        // Three of the four parts are written.
        assertEquals(3, mms.split("<part ").length - 1);
    }

    @Test
    public void textPartsAreDecodedAsUtf8WhenFromPduAndUtf16Otherwise() {
        MmsPart pdu = new MmsPart();
        pdu.setText("é".getBytes(java.nio.charset.StandardCharsets.UTF_8), true);
        MmsPart other = new MmsPart();
        other.setText("é".getBytes(java.nio.charset.StandardCharsets.UTF_16LE), false);

        // With the flag true the bytes are read as UTF-8, and with false as UTF-16LE, so both give
        // é.
        assertEquals("é", pdu.getText());
        assertEquals("é", other.getText());
    }
}
