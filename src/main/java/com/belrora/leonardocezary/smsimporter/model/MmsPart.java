/*
 * Holds one part of a multimedia message: a content type, text decoded from raw bytes, and a byte
 * array of data. setText turns bytes into a String with a charset chosen by a flag. equals,
 * hashCode and toString all take every field into account, with the byte array compared by content
 * rather than by reference.
 */
package com.belrora.leonardocezary.smsimporter.model;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class MmsPart {
    /**
     * Takes part in equals and hashCode; it is 0 unless assigned, because the constructor does not
     * set it.
     */
    private int partIdIndex;
    private String contentType;
    private String text;
    private StringBuilder dataContent;
    private byte[] data;

    public MmsPart() {
        contentType = null;
        text = null;
        data = null;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setData(byte[] dataContent) {
        data = dataContent;
    }

    /**
     * isPdu true decodes as UTF-8, false as UTF-16LE. Both are standard charsets that every Java
     * platform must support, so the catch should not run in practice. If it did, text would keep
     * its previous value.
     */
    public void setText(byte[] bytes, boolean isPdu) {
        try {
            String encoding = isPdu ? "UTF-8" : "UTF-16LE";
            text = new String(bytes, encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public String getText() {
        return text;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Two parts are equal only when the index, content type, text, builder and data all match. The
     * data is compared element by element through Arrays.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MmsPart part = (MmsPart) o;

        if (partIdIndex != part.partIdIndex) return false;
        if (contentType != null ? !contentType.equals(part.contentType) : part.contentType != null) return false;
        if (text != null ? !text.equals(part.text) : part.text != null) return false;
        if (dataContent != null ? !dataContent.equals(part.dataContent) : part.dataContent != null) return false;
        return Arrays.equals(data, part.data);

    }

    /**
     * Mixes the same five fields that equals compares, using the usual multiply-by-31 scheme, so
     * equal parts hash alike.
     */
    @Override
    public int hashCode() {
        int result = contentType != null ? contentType.hashCode() : 0;
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (dataContent != null ? dataContent.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(data);
        result = 31 * result + partIdIndex;
        return result;
    }

    /**
     * Prints the whole byte array, so large attachments give very long output.
     */
    @Override
    public String toString() {
        return "MmsPart{" +
                "ct='" + contentType + '\'' +
                ", text='" + text + '\'' +
                ", dataContent=" + dataContent +
                ", data=" + Arrays.toString(data) +
                ", partIdIndex=" + partIdIndex +
                '}';
    }
}
