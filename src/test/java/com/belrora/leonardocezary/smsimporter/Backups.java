/*
 * Builds test backups as text or bytes, in the forms the app reads: .msg messages wrapped by msg,
 * .vmsg entries, and .pdu files with a records index that names them. write puts any of these
 * under a folder, and only reads back a single output file. The helpers are static and keep no
 * state, so tests can combine them freely.
 */
package com.belrora.leonardocezary.smsimporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Small backups of each kind the app reads, written as the README describes them. */
public class Backups {
    /** A .msg message; an outgoing one goes to every number, an incoming one comes from the first. */
    public static String message(boolean incoming, String body, long ticks, String... numbers) {
        StringBuilder recipients = new StringBuilder();
        // The !incoming test in the loop condition leaves Recepients empty for an incoming
        // message, whose number goes into Sender instead.
        for (int i = 0; !incoming && i < numbers.length; i++) {
            recipients.append("<string>").append(numbers[i]).append("</string>");
        }
        // An incoming message reads numbers[0], so it needs at least one number, and an outgoing
        // one gets an empty Sender.
        return "<Message><Recepients>" + recipients + "</Recepients><Body>" + body + "</Body>"
                + "<IsIncoming>" + incoming + "</IsIncoming><IsRead>true</IsRead><Attachments />"
                + "<LocalTimestamp>" + ticks + "</LocalTimestamp><Sender>" + (incoming ? numbers[0] : "") + "</Sender></Message>";
    }

    /** An incoming MMS with one attachment. */
    public static String attachment(String number, String contentType, String base64, long ticks) {
        return "<Message><Recepients /><Body /><IsIncoming>true</IsIncoming><IsRead>false</IsRead><Attachments>"
                + "<MessageAttachment><AttachmentContentType>" + contentType + "</AttachmentContentType>"
                + "<AttachmentDataBase64String>" + base64 + "</AttachmentDataBase64String></MessageAttachment>"
                + "</Attachments><LocalTimestamp>" + ticks + "</LocalTimestamp><Sender>" + number + "</Sender></Message>";
    }

    public static String msg(String... messages) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><ArrayOfMessage>" + String.join("", messages) + "</ArrayOfMessage>";
    }

    /** A .vmsg message; body is the Subject line's quoted-printable text and its folded lines. */
    public static String vmsg(String box, String address, String date, String body) {
        // Lines end in a bare \n, and a body holding "=\n" carries the Subject onto a following
        // line, as "wor=\nld" does in the vmsg test.
        return "BEGIN:VMSG\nVERSION:1.1\nX-READ:READ\nX-BOX:" + box + "\nBEGIN:VCARD\nTEL:" + address + "\nEND:VCARD\n"
                + "BEGIN:VENV\nBEGIN:VBODY\nDate:" + date + "\nSubject;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:" + body
                + "\nEND:VBODY\nEND:VENV\nEND:VMSG\n";
    }

    /** A .pdu file: its numbers, then parts given as file name and data, in pairs. */
    public static byte[] pdu(String[] numbers, Object... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Every file starts with the same fixed header bytes.
        out.write(new byte[]{(byte) 0x8C, (byte) 0x84, (byte) 0x89, 0x1E, 0x00, 0x00, (byte) 0x80});
        for (int i = 0; i < numbers.length; i++) {
            // Each number is followed by "/TYPE=PLMN", three zero bytes and a separator byte: 0xEA
            // between numbers and 0x1F after the last.
            out.write((numbers[i] + "/TYPE=PLMN").getBytes(StandardCharsets.US_ASCII));
            out.write(new byte[3]);
            out.write(i + 1 < numbers.length ? 0xEA : 0x1F);
        }
        // Parts come in pairs, a name at even indexes and its data at the odd index after it.
        for (int i = 0; i < parts.length; i += 2) {
            String name = (String) parts[i];
            out.write(new byte[]{0x1F, (byte) 0x8E, 0x1F, (byte) 0x8E, 0, 0, 0, 0, 0, 0, 0, 0});
            out.write(name.getBytes(StandardCharsets.US_ASCII));
            out.write(0);
            out.write((byte[]) parts[i + 1]);
            if (i + 2 < parts.length) {
                // Zero padding goes only between parts, 46 bytes after a .txt part and 40 after
                // any other. Example: pdu({"+333"}, "t.txt", "x" bytes) is 7 + 14 + 3 + 1 + 12 + 5
                // + 1 + 1 = 44 bytes, with no padding because there is only one part.
                out.write(new byte[name.endsWith(".txt") ? 46 : 40]);
            }
        }
        return out.toByteArray();
    }

    public static String records(String... pduNames) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><records>");
        for (String name : pduNames) {
            // Every record has the same isread, msg_box and date, and the tests expect this date
            // in seconds to come back as 1355526400000 ms.
            xml.append("<record filename=\"").append(name).append("\" isread=\"1\" msg_box=\"2\" date=\"1355526400\" />");
        }
        return xml.append("</records>").toString();
    }

    public static File write(File dir, String name, Object content) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        // Content must be a byte[] or a String, and a String is written as UTF-8, replacing any
        // file already at that path.
        Files.write(file.toPath(), content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The text of the one file in a folder of the app's output. */
    public static String only(File dir) throws Exception {
        File[] files = dir.listFiles();
        // listFiles returns null for a folder that doesn't exist and includes subfolders, so
        // anything other than exactly one entry fails the test.
        if (files == null || files.length != 1) {
            throw new AssertionError("expected one file in " + dir);
        }
        return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
    }
}
