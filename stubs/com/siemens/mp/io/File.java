/*
 * Stand-in for the Siemens phone's own file API, which only the phone has. It works on this
 * machine's files: the phone path "N:\folder\file" is N/folder/file under the folder that the
 * system property siemens.root names (the working folder when unset).
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class File {

    private final List<RandomAccessFile> handles = new ArrayList<RandomAccessFile>();

    private static java.io.File local(String path) {
        String root = System.getProperty("siemens.root");
        return new java.io.File(root == null ? "." : root, path.replace(":", "").replace('\\', '/'));
    }

    public static String[] list(String dir) throws IOException {
        String[] names = local(dir).list();
        if (names == null) {
            throw new IOException("No folder " + dir);
        }
        return names;
    }

    public int open(String path) {
        try {
            handles.add(new RandomAccessFile(local(path), "rw"));
            return handles.size() - 1;
        } catch (IOException e) {
            return -1;
        }
    }

    public int length(int handle) throws IOException {
        return (int) handles.get(handle).length();
    }

    public int read(int handle, byte[] buf, int off, int len) throws IOException {
        handles.get(handle).readFully(buf, off, len);
        return len;
    }

    public int write(int handle, byte[] buf, int off, int len) throws IOException {
        handles.get(handle).write(buf, off, len);
        return len;
    }

    public int close(int handle) {
        try {
            handles.get(handle).close();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static int exists(String path) {
        return local(path).exists() ? 0 : -1;
    }

    public static int delete(String path) {
        return local(path).delete() ? 1 : 0;
    }

    public static int rename(String from, String to) {
        return local(from).renameTo(local(to)) ? 0 : -1;
    }
}
