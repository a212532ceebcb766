/*
 * Searches removable storage roots and then the primary external storage for message export files:
 * .vmsg and .msg files, and, when MMS is enabled, folders holding .pdu and .xml files. Each hit
 * goes into foundFiles and a display label into labels at the same index, so getFoundFiles and
 * getLabels line up for a picker. scan must run before the getters, and since neither list is ever
 * cleared, a second scan on the same instance appends every hit again.
 */
package com.belrora.leonardocezary.smsimporter.activity.backup;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.support.v4.os.EnvironmentCompat;

import com.belrora.leonardocezary.smsimporter.parser.FileValidator;
import com.belrora.leonardocezary.smsimporter.pro.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FileScanner
{
    private Activity activity;
    private FileValidator fileValidator;
    private File xmlFile;
    private File storageRoot;
    private List<File> foundFiles = new ArrayList<>();
    private List<CharSequence> labels = new ArrayList<>();
    private boolean includeMms;

    public FileScanner(Activity activity, boolean includeMms)
    {
        this.activity = activity;
        this.includeMms = includeMms;
        this.fileValidator = new FileValidator();
    }

    /**
     * Recursively scan a directory for files of interest.
     */
    private List<File> scanDirectory(File directory)
    {
        // listFiles gives null for paths it cannot list, which is treated as an empty directory.
        File[] files = directory.listFiles();
        int i = 0;
        int len = files == null ? 0 : files.length;

        if (files != null && files.length > 0)
        {
            for (; i < len; i++)
            {
                if (files[i].isDirectory())
                {
                    // The recursion adds into the shared lists, so its returned list is not needed
                    // here.
                    scanDirectory(files[i]);
                }
                else if (includeMms && files[i].getName().contains(".pdu"))
                {
                    // When the folder qualifies it is recorded once as a whole and the break skips
                    // its remaining entries, subdirectories included; otherwise scanning goes on
                    // with the next file.
                    if (isMmsDirectory(files))
                    {
                        foundFiles.add(directory);
                        labels.add(directory.getName() + activity.getResources().getString(R.string.mms_directory));
                        break;
                    }
                }
                // Only names that addLabel labels are taken, so the two lists stay parallel.
                else if (files[i].getName().endsWith(".vmsg") || files[i].getName().endsWith(".msg"))
                {
                    foundFiles.add(files[i]);
                    addLabel(files[i]);
                }
            }
        }

        return foundFiles;
    }

    /**
     * A directory is considered a valid MMS directory if it contains a pdu and xml file.
     *
     * @return true if the directory is an MMS directory based on its files
     */
    private boolean isMmsDirectory(File[] files)
    {
        boolean isPdu = false;
        boolean isMeta = false;

        // A qualifying folder needs at least one .pdu and one .xml, so fewer than two entries
        // can't qualify; xmlFile keeps the last .xml seen before both kinds were found.
        if (files.length < 2) return false;

        for (int ii = 0; ii < files.length; ii++)
        {
            if (files[ii].getName().endsWith(".pdu"))
            {
                isPdu = true;
            }

            if (files[ii].getName().equals("mms_backup.xml") || files[ii].getName().endsWith(".xml"))
            {
                isMeta = true;
                xmlFile = files[ii];
            }

            if (isMeta && isPdu)
            {
                return true;
            }
        }

        return false;
    }

    private void addLabel(File file)
    {
        String name = file.getName();

        if (name.endsWith(".vmsg"))
        {
            labels.add("SMS - " + name);
        }
        else if (name.endsWith(".msg"))
        {
            // Empty .msg files get an EMPTY label without being passed to the validator.
            if (file.length() == 0)
            {
                labels.add("EMPTY - " + name);

                return;
            }
            fileValidator.validate(file);

            // A .msg the validator accepts is labelled MMS, anything else SMS.
            boolean isMms = fileValidator.isValid();

            labels.add((isMms ? "MMS - " : "SMS - ") + name);
        }
    }

    /**
     * Finds the roots of the removable storages.
     */
    private String[] getStorageRoots()
    {
        List<String> roots = new ArrayList<>();
        String[] rootsArray;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // One entry per storage volume; the loop stops at the first null entry, so volumes
            // listed after it are not considered.
            File[] fs = activity.getExternalFilesDirs(null);
            for (File file : fs)
            {
                if (file == null)
                {
                    break;
                }

                // Strips the app-specific tail, e.g. /storage/1a2b-3c4d/Android/data/x/files
                // becomes /storage/1a2b-3c4d.
                String path = file.getPath().split("/Android")[0];
                boolean addPath;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    addPath = Environment.isExternalStorageRemovable(file);
                }
                else
                {
                    addPath = Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(file));
                }

                if (addPath)
                {
                    roots.add(path);
                }
            }
        }

        // Fallback when no volume qualified: each line of the vold mount listing has its mount
        // point as the third space-separated field. An error is printed and leaves the output
        // empty, which adds no roots.
        if (roots.isEmpty())
        {
            String mountOutput;
            StringBuilder output = new StringBuilder();
            try
            {
                // The pipe needs a shell.
                Process process = new ProcessBuilder().command("sh", "-c", "mount | grep /dev/block/vold").redirectErrorStream(true).start();
                process.waitFor();
                InputStream is = process.getInputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = is.read(buffer)) != -1)
                {
                    output.append(new String(buffer, 0, count));
                }
                is.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            mountOutput = output.toString();

            if (!mountOutput.trim().isEmpty())
            {
                rootsArray = mountOutput.split("\n");

                for (String root : rootsArray)
                {
                    roots.add(root.split(" ")[2]);
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            for (int i = 0; i < roots.size(); i++)
            {
                // On M and later only paths ending in two four-hex-digit groups joined by a dash,
                // like /storage/1a2b-3c4d, are kept; remove(i--) steps back so the element that
                // moves into slot i is not skipped.
                if (!roots.get(i).toLowerCase().matches(".*[0-9a-f]{4}[-][0-9a-f]{4}"))
                {
                    roots.remove(i--);
                }
            }
        }
        else
        {
            for (int i = 0; i < roots.size(); i++)
            {
                // Before M a path is kept only if it contains ext or sdcard, ignoring case.
                if (!roots.get(i).toLowerCase().contains("ext") && !roots.get(i).toLowerCase().contains("sdcard"))
                {
                    roots.remove(i--);
                }
            }
        }

        rootsArray = new String[roots.size()];
        for (int i = 0; i < roots.size(); i++)
        {
            rootsArray[i] = roots.get(i);
        }
        return rootsArray;
    }


    public void scan()
    {
        String[] roots = getStorageRoots();

        if (roots != null)
        {
            for (int i = 0; i < roots.length; i++)
            {
                if (roots[i] != null)
                {
                    File root = new File(roots[i]);
                    scanDirectory(root);
                }
            }
        }

        // The primary external storage is always scanned last, after any removable roots.
        storageRoot = new File(Environment.getExternalStorageDirectory().getAbsolutePath());

        scanDirectory(storageRoot);
    }

    public List<File> getFoundFiles()
    {
        return foundFiles;
    }

    public CharSequence[] getLabels()
    {
        // Labels come out in the order hits were found, matching getFoundFiles index by index.
        return labels.toArray(new CharSequence[labels.size()]);
    }
}
