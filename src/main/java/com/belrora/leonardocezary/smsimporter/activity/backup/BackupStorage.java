/*
 * Builds the folder tree under the primary external storage where the converter writes its
 * outputs, and hands out the File paths to use. The constructor creates the app root and the
 * Android backup folder; the create methods then build the validated, HTML and per-type backup
 * paths on demand, making their folders, and each getter returns what the last such call set, or
 * null before it. It also reports free space in MB and directory sizes in bytes.
 */
package com.belrora.leonardocezary.smsimporter.activity.backup;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BackupStorage
{

    private final String appFolderName = "Convert SMS from Windows Phone PRO";
    @SuppressWarnings("FieldCanBeLocal")
    private final String importLabel = "Imports from Windows Phone";
    private final String validatedFolderName = "Validated file(s)";
    private final String androidBackupFolderName = "Android Converted Backup(s)";
    private final String backupFolderName = "Converted Backup(s)";
    private final String htmlFileName = "messages.html";

    private File rootDir;
    private File htmlDir;
    private File htmlFile;
    private File validatedDir;
    private File validatedFile;
    private File convertedDir;
    private File backupTypeDir;
    private File backupFile;


    /**
     * Used to name output files; the time has no colons, which a FAT card refuses in a name.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH.mm.ss");


    public BackupStorage()
    {
        createDirectories();
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private long availableBytes(StatFs stat)
    {
        // Uses the long getters of this API level, so the product is computed in long and large
        // volumes don't overflow.
        return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
    }

    /**
     * Gets the available space on the file system holding the given directory
     *
     * @return the remaining space in MB
     */
    public float getFreeSpaceMb(File directory)
    {
        final StatFs stats = new StatFs(directory.getPath());
        long freeSize;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            freeSize = availableBytes(stats);
        }
        else
        {
            // Both ints are widened before multiplying so the byte count can exceed the int range.
            freeSize = ((long) stats.getBlockSize() * (long) stats.getAvailableBlocks());
        }

        // Bytes become MB in float, e.g. 4096-byte blocks times 262144 free blocks is 1073741824
        // bytes, or 1024.0 MB.
        return freeSize / (1024 * 1024F);
    }


    private void createDirectories()
    {
        rootDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + appFolderName);
        if (!rootDir.exists())
        {
            rootDir.mkdirs();
        }

        convertedDir = new File(rootDir.getAbsolutePath() + File.separator + androidBackupFolderName);
        if (!convertedDir.exists())
        {
            convertedDir.mkdirs();
        }
    }

    /**
     * @return the size of the file or directory in bytes
     */
    public long getDirectorySize(File dir)
    {
        long result = 0;
        // Sums file lengths recursively; a plain file gives its own length, and a path that is
        // neither file nor directory, such as one that does not exist, gives 0.
        if (dir.isDirectory())
        {
            for (final File child : dir.listFiles())
            {
                if (child.isFile())
                {
                    result += child.length();
                }
                else
                {
                    result += getDirectorySize(child);
                }
            }
        }
        else if (dir.isFile())
        {
            result += dir.length();
        }
        return result;
    }

    public void deleteHtmlFiles()
    {
        // Only valid after createHtmlFile, which sets both fields; the folder goes only once it is
        // empty, as File.delete does not remove a directory with contents.
        htmlFile.delete();
        htmlDir.delete();
    }

    public void createValidatedFile(String fileName)
    {
        validatedDir = new File(rootDir.getAbsolutePath() + File.separator + validatedFolderName);

        if (!validatedDir.exists())
        {
            validatedDir.mkdirs();
        }

        // The file is only named here, with a Validated_ prefix on the given name; nothing is
        // written to disk.
        validatedFile = new File(validatedDir.getAbsolutePath() + File.separator + "Validated_" + fileName);
    }

    public void createHtmlFile(String contact)
    {
        htmlDir = new File(rootDir.getAbsolutePath() + File.separator + importLabel);
        htmlDir.mkdirs();
        htmlFile = new File(htmlDir.getAbsolutePath() + File.separator + contact + ".html");
    }

    public void createBackupFile(boolean isMms)
    {
        String tipo;

        if(isMms)
            tipo = "MMS";
        else
            tipo = "SMS";

        backupTypeDir = new File(convertedDir.getAbsolutePath() + File.separator + tipo + " " +
                backupFolderName);

        if (!backupTypeDir.exists())
        {
            backupTypeDir.mkdirs();
        }

        // The time stamp from dateFormat keeps names from separate runs apart, at one-second
        // resolution.
        backupFile = new File(backupTypeDir.getAbsolutePath() + File.separator +  tipo +
                "_Converted_Backup_from_" + dateFormat.format(new Date()) + ".xml");
    }

    public File getHtmlFile()
    {
        return htmlFile;
    }

    public File getValidatedFile()
    {
        return validatedFile;
    }

    public File getBackupFile()
    {
        return backupFile;
    }
}
