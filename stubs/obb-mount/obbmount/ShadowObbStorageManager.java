// Stand-in for the system's obb mounting (StorageManager.mountObb, getMountedObbPath,
// unmountObb), which Robolectric does not do. A Robolectric shadow that treats an obb as a zip
// archive: mounting extracts it into a folder of its own, unmounting removes that folder. The
// listener hears the outcome on the main thread, as from the system. Robolectric's own
// StorageManager shadow keeps its other methods.
package obbmount;

import android.os.Handler;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@Implements(StorageManager.class)
public class ShadowObbStorageManager extends ShadowStorageManager {
    private final Map<String, File> mounts = new HashMap<>();

    /**
     * The key is ignored here, so an encrypted obb is never decrypted and mounts only if it opens
     * as a plain zip; the system uses the key to decrypt such an obb.
     */
    @Implementation
    protected boolean mountObb(String rawPath, String key, OnObbStateChangeListener listener) {
        int state;
        if (mounts.containsKey(rawPath)) {
            state = OnObbStateChangeListener.ERROR_ALREADY_MOUNTED;
        } else {
            try {
                mounts.put(rawPath, extract(new File(rawPath)));
                state = OnObbStateChangeListener.MOUNTED;
            } catch (IOException e) {
                state = OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT;
            }
        }
        tell(listener, rawPath, state);
        return true;
    }

    @Implementation
    protected String getMountedObbPath(String rawPath) {
        File dir = mounts.get(rawPath);
        return dir == null ? null : dir.getPath();
    }

    /**
     * The force flag is ignored here and the folder is always removed; the system uses it to
     * decide whether to kill programs still using the obb so that it can unmount.
     */
    @Implementation
    protected boolean unmountObb(String rawPath, boolean force, OnObbStateChangeListener listener) {
        File dir = mounts.remove(rawPath);
        if (dir != null) {
            delete(dir);
        }
        tell(listener, rawPath, dir != null ? OnObbStateChangeListener.UNMOUNTED
                : OnObbStateChangeListener.ERROR_NOT_MOUNTED);
        return true;
    }

    private static void tell(final OnObbStateChangeListener listener, final String path, final int state) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onObbStateChange(path, state);
            }
        });
    }

    private static File extract(File obb) throws IOException {
        File dir = Files.createTempDirectory("obb-mount").toFile();
        try (ZipFile zip = new ZipFile(obb)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            delete(dir);
            throw e;
        }
        return dir;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }
}
