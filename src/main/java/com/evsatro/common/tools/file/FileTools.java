/*
 * Static helpers over java.io.File for making directory chains and empty files, copying a file
 * byte for byte, deleting files or whole directory trees, listing a tree's paths and reading
 * charset settings. The creating helpers build on each other: copy calls createNewFile, which
 * calls buildFilePath, which calls buildDirPath on the parent, so a copy target's missing
 * directories are made first. All delFile overloads end in the recursive delFile0, and getFileList
 * walks the tree through the recursive fileList0. Checked IOExceptions from closing and creating
 * are turned into unchecked UnsupportedOperationException, while copy reports every failure as
 * IOException.
 */
package com.evsatro.common.tools.file;

import com.evsatro.common.tools.data.DataType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The <code>FileTools</code> class.
 */
public class FileTools {
    /**
     * 10 << 10 is 10,240 bytes, the size of the copy buffer.
     */
    private static final int BUFFERED_SIZE = 10 << 10;

    /**
     * Private so the class is only used through its static methods.
     */
    private FileTools() {
    }

    /**
     * Build dir path.
     *
     * @param dirPath Save dir path
     * @return Boolean Build success = true
     */
    public static boolean buildDirPath(String dirPath) {
        if (DataType.isEmpty(dirPath)) {
            return false;
        }

        return buildDirPath(new File(dirPath));
    }

    /**
     * Build dir path.
     *
     * @param file Save file
     * @return Boolean Build success = true
     */
    public static boolean buildFilePath(File file) {
        if (DataType.isEmpty(file)) {
            return false;
        }

        // Only the parent directory chain is built here, not the file itself; a bare name such as
        // "a.txt" has a null parent, which needs no directory to be built.
        if (file.getParentFile() == null) {
            return true;
        }

        return buildDirPath(file.getParentFile());
    }

    /**
     * Build dir path.
     *
     * @param dir The dir
     * @return Boolean Build success = true
     */
    public static boolean buildDirPath(File dir) {
        if (DataType.isEmpty(dir)) {
            return false;
        }

        // An existing directory counts as success, because mkdirs returns false when it had
        // nothing to create.
        if (dir.isDirectory()) {
            return true;
        }

        // mkdirs also makes any missing ancestors; it returns false if the path exists as a
        // regular file or some level cannot be created.
        return dir.mkdirs();
    }

    /**
     * Close data stream.<br/>
     *
     * @param stream A data stream
     * @return Boolean true True if close success
     * @throws UnsupportedOperationException If close data stream failed <br/>
     */
    public static boolean closeStream(Closeable stream) {
        // A null stream counts as already closed, so finally blocks can pass streams that were
        // never opened.
        if (stream == null) {
            return true;
        }

        try {
            stream.close();
        } catch (IOException e) {
            // The checked IOException becomes unchecked so callers need no try block; the method
            // never returns false.
            throw new UnsupportedOperationException(
                "Data stream close failed. ERROR:" + e.toString());
        }

        return true;
    }

    /**
     * Copy file to other path.
     *
     * @param srcFilePath  The source file path
     * @param destFilePath The dest file path
     */
    public static void copy(String srcFilePath, String destFilePath)
        throws IOException {
        if (!isFile(srcFilePath)) {
            throw new IOException("Not found file: '" + srcFilePath + "'.");
        }

        // createNewFile returns true for an existing destination file, which is kept here and then
        // truncated when FileOutputStream opens it below.
        if (!createNewFile(destFilePath)) {
            throw new IOException("Create file failed. file name '"
                + destFilePath + "'.");
        }

        byte[] buffer = new byte[BUFFERED_SIZE];
        BufferedInputStream buffIn = null;
        FileInputStream fileIn = null;
        BufferedOutputStream buffOut = null;
        FileOutputStream fileOut = null;

        try {
            File srcFile = new File(srcFilePath);
            // The source size is read once before copying, and the loop stops as soon as that many
            // bytes have been copied.
            long fileSize = srcFile.length();
            long totalSize = 0;
            int size;
            fileIn = new FileInputStream(srcFile);
            buffIn = new BufferedInputStream(fileIn);
            fileOut = new FileOutputStream(destFilePath);
            buffOut = new BufferedOutputStream(fileOut);

            while (totalSize < fileSize) {
                size = buffIn.read(buffer);
                // A short read is trimmed so stale bytes left in the buffer by an earlier read are
                // not written; e.g. a 25,000-byte file read in full chunks is written as 10,240 +
                // 10,240 + 4,520 bytes, and only the last chunk goes through Arrays.copyOf.
                buffOut.write(size == BUFFERED_SIZE ? buffer : Arrays.copyOf(
                    buffer, size));
                totalSize += size;
            }

        } catch (Exception e) {
            // Any failure, runtime ones included, reaches the caller as an IOException with the
            // original as its cause.
            throw new IOException(e);

        } finally {
            closeStream(buffIn);
            closeStream(fileIn);
            // buffOut is closed before fileOut so its buffered tail is flushed into a still-open
            // file stream; closing fileOut first would lose the end of the copy, and closing an
            // already closed wrapped stream again has no effect.
            closeStream(buffOut);
            closeStream(fileOut);
        }
    }

    /**
     * Create new file.
     *
     * @param filePath file path
     * @return True creat file success or file exists
     */
    public static boolean createNewFile(String filePath) {
        if (DataType.isEmpty(filePath)) {
            return false;
        }

        // An existing regular file counts as created; a directory at the path fails isFile here
        // and then makes file.createNewFile return false.
        if (isFile(filePath)) {
            return true;
        }

        File file = new File(filePath);

        if (buildFilePath(file)) {

            try {
                // Returns false rather than throwing if something appeared at the path after the
                // isFile check.
                return file.createNewFile();
            } catch (IOException e) {
                throw new UnsupportedOperationException(
                    "Create file'" + filePath + "' failed. ERROR:"
                        + e.toString());
            }
        }

        return false;
    }

    /**
     * Delete file or dir.
     *
     * @param filePath File or dir path
     * @return Boolean Delete success = true
     */
    public static boolean delFile(String filePath) {
        // Removes the directory itself along with its contents.
        return delFile(filePath, true);
    }

    /**
     * Delete file or dir.
     *
     * @param filePath File or dir path
     * @return Boolean Delete success = true
     */
    public static boolean delFile(String filePath, boolean needDelRoot) {
        if (DataType.isEmpty(filePath)) {
            return false;
        }

        return delFile(new File(filePath), needDelRoot);
    }

    /**
     * Delete file or dir.
     *
     * @param file Delete file or dir
     * @return Boolean Delete success = true
     */
    public static boolean delFile(File file) {
        return delFile(file, true);
    }

    /**
     * Delete file or dir.
     *
     * @param file        Delete file or dir
     * @param needDelRoot If delete dir file, will be save the page,if
     *                    <code>needDelRoot</code>==false.
     * @return Boolean Delete success = true
     */
    public static boolean delFile(File file, boolean needDelRoot) {
        if (DataType.isEmpty(file)) {
            return false;
        }

        return delFile0(file, needDelRoot);
    }

    /**
     * Get file list.
     *
     * @param dirPath dir path
     * @return file list
     */
    public static List<String> getFileList(String dirPath) {
        List<String> filePathList = new ArrayList<String>();
        File file = new File(dirPath);

        if (file.exists()) {
            // The start path is listed first, then its tree depth-first with each directory ahead
            // of its own contents; a missing path gives an empty list and a plain file gives a
            // one-entry list.
            fileList0(new File(dirPath), filePathList);
        }

        return filePathList;
    }

    /**
     * Get china charset.
     *
     * @return Be see name "UTF-8"
     */
    public static Charset getChinaCharset() {
        // Always UTF-8, whatever the platform default returned by getDefaultCharset is.
        return Charset.forName("UTF-8");
    }

    /**
     * Get default charset.
     *
     * @return Be see name <br/>
     */
    public static Charset getDefaultCharset() {
        return Charset.defaultCharset();
    }

    /**
     * Get local default file charset.
     *
     * @return Be see name <br/>
     */
    public static String getLocalFileCharset() {
        // Returns the raw file.encoding system property string, or null if it is not set.
        return System.getProperty("file.encoding");
    }

    /**
     * Check's the dir path is exits.
     *
     * @param dirPath dir path
     * @return True if exists<br/>
     */
    public static boolean isDirectory(String dirPath) {
        if (DataType.isEmpty(dirPath)) {
            return false;
        }

        return new File(dirPath).isDirectory();
    }

    /**
     * Check's the file path is exits.
     *
     * @param filePath file path
     * @return True if exists<br/>
     */
    public static boolean isFile(String filePath) {
        if (DataType.isEmpty(filePath)) {
            return false;
        }

        return (new File(filePath)).isFile();
    }

    private static boolean delFile0(File file, boolean needDelRoot) {
        // A regular file is deleted directly, whatever needDelRoot says.
        if (file.isFile()) {
            return file.delete();

        } else {
            File[] delFiles = file.listFiles();

            // Missing or unreadable directory
            if (delFiles == null) {
                return false;
            }

            boolean isSuccess = true;

            // The loop condition stops at the first child that cannot be deleted, leaving the rest
            // in place; nested directories are always removed whole, since needDelRoot is passed
            // as true for them.
            for (int i = 0, len = delFiles.length; isSuccess && i < len; i++) {
                File delFile = delFiles[i];

                if (delFile.isDirectory()) {
                    isSuccess = delFile0(delFile, true);

                } else {
                    isSuccess = delFile.delete();
                }
            }

            if (!needDelRoot) {
                return isSuccess;
            }

            // The root is deleted only after all of its contents are gone, because File.delete
            // fails on a non-empty directory.
            if (isSuccess && needDelRoot) {
                return file.delete();
            }
        }

        return false;
    }

    private static void fileList0(File dir, List<String> filePathList) {
        if (!dir.isFile()) {
            File[] files = dir.listFiles();

            // The directory's own path is added before its children, which gives the pre-order
            // listing.
            filePathList.add(dir.getAbsolutePath());

            if (files == null) {
                return;
            }

            for (int i = 0; i < files.length; i++) {
                File file = files[i];

                if (file.isDirectory()) {
                    fileList0(file, filePathList);

                } else {
                    filePathList.add(file.getAbsolutePath());
                }
            }

        } else {
            filePathList.add(dir.getAbsolutePath());
        }
    }
}
