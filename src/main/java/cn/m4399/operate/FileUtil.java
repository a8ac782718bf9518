package cn.m4399.operate;

import java.io.File;
import java.io.IOException;

public final class FileUtil {
    private FileUtil() {
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static void delete(String path) {
        new File(path).delete();
    }

    /** Creates the file and its folders unless it exists; false when it cannot. */
    public static boolean createFile(String path) {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return false;
        }
        try {
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            Logger.w("create %s failed: %s", path, e);
            return false;
        }
    }

    public static void createDir(String path) {
        new File(path).mkdirs();
    }

    /** Lets other apps (the system installer) read the file, and enter the folder. */
    public static void makeAccessible(String path) {
        File file = new File(path);
        file.setReadable(true, false);
        if (file.isDirectory()) {
            file.setExecutable(true, false);
        }
    }
}
