/*
 * Static helpers that read a whole file into a byte array, write a byte array to a file, and
 * convert between Serializable objects and bytes with Java serialization. The file helpers print
 * the stack trace on IO failure and return null. The object helpers let their exceptions propagate
 * to the caller.
 */
package cn.com.bravono.taxi.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class FileUtil {

    public static byte[] getBytesFromFile(File f) {
        byte[] ret = null;
        if (f == null) {
            return null;
        }
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(f);
            // Reads in 1000-byte chunks and copies only the n bytes each read returned, so a short
            // last chunk adds no stale bytes. For example, a 2500-byte file takes reads of 1000,
            // 1000 and 500.
            ByteArrayOutputStream out = new ByteArrayOutputStream(1000);
            byte[] b = new byte[1000];
            int n;
            while ((n = stream.read(b)) != -1) {
                out.write(b, 0, n);
            }
            stream.close();
            out.close();
            // ret stays null when a read fails, because the exception skips this assignment.
            ret = out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return ret;
    }

    public static File getFileFromBytes(byte[] b, String outputFile) {
        BufferedOutputStream stream = null;
        File file = null;
        try {
            file = new File(outputFile);
            FileOutputStream fstream = new FileOutputStream(file);
            stream = new BufferedOutputStream(fstream);
            stream.write(b);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure here or in close sets the result to null, so a non-null return means both
            // the write and the close succeeded.
            file = null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                    file = null;
                }
            }
        }
        return file;
    }

    public static Object getObjectFromBytes(byte[] objBytes) throws Exception {
        // Null or empty input returns null without building an object stream.
        if (objBytes == null || objBytes.length == 0) {
            return null;
        }
        ByteArrayInputStream bi = new ByteArrayInputStream(objBytes);
        ObjectInputStream oi = new ObjectInputStream(bi);
        return oi.readObject();
    }

    public static byte[] getBytesFromObject(Serializable obj) throws Exception {
        if (obj == null) {
            return null;
        }
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream objOut = new ObjectOutputStream(byteOut);
        objOut.writeObject(obj);
        return byteOut.toByteArray();
    }
}
