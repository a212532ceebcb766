package com.belrora.leonardocezary.smsimporter.backup.writer.html;

import android.content.Context;

import com.belrora.leonardocezary.smsimporter.pro.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The HTML copy of the messages that the free version offers: it starts the page in the given
 * file, titled with the app's name.
 */
public class ExportWriter
{
    public ExportWriter(File file, Context context)
    {
        try
        {
            FileWriter writer = new FileWriter(file);
            writer.write("<!DOCTYPE html>\n<html>\n<head><meta charset=\"UTF-8\"><title>"
                    + context.getString(R.string.app_name_default) + "</title></head>\n<body>\n</body>\n</html>\n");
            writer.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
