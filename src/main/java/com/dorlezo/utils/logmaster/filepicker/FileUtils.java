/*
 * Finds the storage roots that the browser starts from, tells which root a path lies on, and walks
 * a stored SD card folder grant down to a DocumentFile so that a folder on the card can be
 * written. initStorages must run first: it fills the shared storages list and keeps the
 * application context that getDocumentFromFile needs for both the grant lookup and DocumentFile.
 * The rest orders file lists by name, date, size, extension or folders first, and sorts extensions
 * into image, audio and video kinds.
 */
package com.dorlezo.utils.logmaster.filepicker;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.v4.provider.DocumentFile;
import android.text.format.Formatter;

import com.dorlezo.utils.logmaster.settings.SettingsUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Storage roots, file order and file kinds for the file browser, and the SD card's documents for
 * writing through a stored folder grant.
 */
public class FileUtils {

    public static final Object LOCK = new Object();
    /**
     * The primary storage first, then each removable volume. initStorages replaces the list whole.
     */
    public static volatile List<File> storages = new ArrayList<>();
    /**
     * Assigned only in initStorages. Holding the application context rather than an activity keeps
     * no activity alive through this static field.
     */
    private static Context sContext;

    /**
     * Lowercase extensions without the dot. The is*File checks lowercase their argument before
     * looking it up in these lists.
     */
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("mp3", "wav", "ogg", "aac", "flac", "m4a", "wma");
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "mkv", "avi", "3gp", "webm", "mov", "wmv");

    public static void initStorages(Context context) {
        sContext = context.getApplicationContext();
        List<File> roots = new ArrayList<>();
        // Added first, so the list built here starts with the primary storage.
        roots.add(Environment.getExternalStorageDirectory());
        StorageManager storageManager = (StorageManager) sContext.getSystemService(Context.STORAGE_SERVICE);
        // StorageVolume.getDirectory exists from API 30.
        if (storageManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Below API 30 this loop is skipped and the list holds only the primary storage. Only
            // removable volumes are added, and contains() drops a volume whose directory is
            // already listed.
            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                File directory = volume.getDirectory();
                if (volume.isRemovable() && directory != null && !roots.contains(directory))
                    roots.add(directory);
            }
        }
        // The list is built locally and published with one write to the volatile field. A reader
        // therefore sees either the old list or the complete new one, never a half-filled one.
        storages = roots;
    }

    public static boolean addedToRoots(File file) {
        // Uses exact File equality: a root itself matches, but a file beneath a root does not.
        return storages.contains(file);
    }

    public static boolean isInternalStorage(File file) {
        // The same exact match as addedToRoots, but against the primary storage only. The String
        // overload below also accepts paths beneath the primary storage.
        return Environment.getExternalStorageDirectory().equals(file);
    }

    public static boolean isInternalStorage(String path) {
        return isOnRoot(path, Environment.getExternalStorageDirectory());
    }

    public static boolean isSdCard(File file) {
        // True for any listed root other than the primary storage.
        return addedToRoots(file) && !isInternalStorage(file);
    }

    /**
     * The folder name of the root that holds path, e.g. "1A2B-3C4D" for /storage/1A2B-3C4D/logs,
     * which is also the name that the system's document tree gives that root; null when no root
     * holds it.
     */
    public static String getStorageFromPath(String path) {
        for (File root : storages) {
            // The first matching root wins, and the primary storage is checked before the
            // removable volumes.
            if (isOnRoot(path, root))
                return root.getName();
        }
        return null;
    }

    private static boolean isOnRoot(String path, File root) {
        String rootPath = root.getPath();
        // The separator check keeps sibling prefixes apart. With root /storage/emulated/0, the
        // path /storage/emulated/0/logs matches but /storage/emulated/01 does not.
        return path.equals(rootPath) || path.startsWith(rootPath + File.separator);
    }

    /**
     * Walks down from the tree granted for root to folder. Null when no grant is stored for root or
     * a folder on the way is missing.
     */
    public static DocumentFile getDocumentFromFile(String root, File folder) {
        // The grant is stored under the root's folder name, which is the form getStorageFromPath
        // returns.
        String treeUri = SettingsUtils.getURI(sContext, root);
        if (treeUri == null)
            return null;
        for (File rootFile : storages) {
            // Matches by folder name only, and the first root with that name is used.
            if (rootFile.getName().equals(root)) {
                DocumentFile document = DocumentFile.fromTreeUri(sContext, Uri.parse(treeUri));
                // Takes the part of folder's path below the root; for example,
                // /storage/1A2B-3C4D/out gives /out. folder is expected to lie on rootFile.
                String relative = folder.getPath().substring(rootFile.getPath().length());
                // Splitting /out yields an empty first name, which is skipped. When folder is the
                // root itself, the relative part is empty and the tree's own document is returned.
                // Once findFile misses, document stays null for the remaining names.
                for (String name : relative.split(File.separator)) {
                    if (!name.isEmpty() && document != null)
                        document = document.findFile(name);
                }
                return document;
            }
        }
        return null;
    }

    public static String getDateForFile(File file) {
        // Uses the default locale's short date and time style. A missing file has lastModified 0,
        // so it shows the epoch.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(file.lastModified()));
    }

    public static String getSizeForFile(Context context, File file) {
        // Formats the size with short units in the context's locale. File.length is 0 for a
        // missing file.
        return Formatter.formatShortFileSize(context, file.length());
    }

    /**
     * Base of the comparators: order is SortDialog.ORDER_ASCENDING or ORDER_DESCENDING.
     */
    private abstract static class OrderedComparator implements Comparator<File> {
        private final int mOrder;

        OrderedComparator(int order) {
            mOrder = order;
        }

        abstract int compareAscending(File first, File second);

        @Override
        public int compare(File first, File second) {
            int result = compareAscending(first, second);
            // Any order other than ORDER_DESCENDING sorts ascending. Descending simply negates the
            // ascending result.
            return mOrder == SortDialog.ORDER_DESCENDING ? -result : result;
        }
    }

    public static class NameComparator extends OrderedComparator {
        public NameComparator(int order) {
            super(order);
        }

        @Override
        int compareAscending(File first, File second) {
            // Case-insensitive, so "B.log" sorts between "a.log" and "c.log".
            return first.getName().compareToIgnoreCase(second.getName());
        }
    }

    public static class DateComparator extends OrderedComparator {
        public DateComparator(int order) {
            super(order);
        }

        @Override
        int compareAscending(File first, File second) {
            // Long.compare is used rather than subtracting, because a difference of two longs
            // cannot be returned as an int without risking overflow.
            return Long.compare(first.lastModified(), second.lastModified());
        }
    }

    public static class SizeComparator extends OrderedComparator {
        public SizeComparator(int order) {
            super(order);
        }

        @Override
        int compareAscending(File first, File second) {
            return Long.compare(first.length(), second.length());
        }
    }

    public static void sortByExtension(List<File> files) {
        // Sorts in place, in ascending extension order only. Collections.sort is stable, so files
        // with equal extensions keep their earlier order, for example from a prior name sort.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File first, File second) {
                return getExtension(first).compareTo(getExtension(second));
            }
        });
    }

    private static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Returns the lowercased text after the last dot. "a.tar.GZ" gives "gz", while "README"
        // gives "", which sorts before any extension.
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    /**
     * A new list: the folders, then the files, each in the order that they had.
     */
    public static ArrayList<File> sortFoldersFirst(List<File> files) {
        // Makes two passes over the input and leaves the input list unchanged.
        ArrayList<File> sorted = new ArrayList<>();
        for (File file : files) {
            if (file.isDirectory())
                sorted.add(file);
        }
        for (File file : files) {
            if (!file.isDirectory())
                sorted.add(file);
        }
        return sorted;
    }

    public static boolean isImageFile(String ext) {
        // ext is the bare extension in any case: "JPG" matches, but ".jpg" does not.
        return IMAGE_EXTENSIONS.contains(ext.toLowerCase());
    }

    public static boolean isAudioFile(String ext) {
        return AUDIO_EXTENSIONS.contains(ext.toLowerCase());
    }

    public static boolean isVideoFile(String ext) {
        return VIDEO_EXTENSIONS.contains(ext.toLowerCase());
    }
}
