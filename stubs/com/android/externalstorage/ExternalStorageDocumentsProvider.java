// Stand-in for the system's external storage documents provider, a part of the device that
// Robolectric lacks. It serves each storage volume's folder as a document tree over real files:
// "primary" is the primary storage, any other volume is named by its folder. It answers the
// calls that reach a provider through ContentResolver as DocumentsContract and DocumentFile make
// them. The app does not declare it; the run that plays the device registers it.
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExternalStorageDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String PRIMARY = "primary";
    // The documents protocol: the call that creates a document, and the key of a document's URI.
    private static final String METHOD_CREATE_DOCUMENT = "android:createDocument";
    private static final String EXTRA_URI = "uri";
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The tree that the system's folder picker returns when the user picks this folder.
     */
    public Uri getTreeUri(File folder) {
        for (File root : getVolumeFolders()) {
            String path = folder.getPath();
            if (path.equals(root.getPath()))
                return DocumentsContract.buildTreeDocumentUri(AUTHORITY, getVolumeId(root) + ":");
            if (path.startsWith(root.getPath() + File.separator))
                return DocumentsContract.buildTreeDocumentUri(AUTHORITY,
                        getVolumeId(root) + ":" + path.substring(root.getPath().length() + 1));
        }
        return null;
    }

    private List<File> getVolumeFolders() {
        List<File> folders = new ArrayList<>();
        folders.add(Environment.getExternalStorageDirectory());
        for (StorageVolume volume : getContext().getSystemService(StorageManager.class).getStorageVolumes())
            folders.add(volume.getDirectory());
        return folders;
    }

    private static String getVolumeId(File root) {
        return root.equals(Environment.getExternalStorageDirectory()) ? PRIMARY : root.getName();
    }

    private File getFile(String documentId) throws FileNotFoundException {
        int colon = documentId.indexOf(':');
        for (File root : getVolumeFolders()) {
            if (getVolumeId(root).equals(documentId.substring(0, colon)))
                return new File(root, documentId.substring(colon + 1));
        }
        throw new FileNotFoundException("No volume for " + documentId);
    }

    private static String childId(String parentId, String name) {
        return parentId.endsWith(":") ? parentId + name : parentId + "/" + name;
    }

    private void addRow(MatrixCursor cursor, String documentId) throws FileNotFoundException {
        File file = getFile(documentId);
        if (!file.exists())
            throw new FileNotFoundException(documentId);
        // Every file gets application/octet-stream whatever its extension, whereas the system
        // provider derives a file's MIME type from its extension.
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, file.length());
    }

    /**
     * A document's own row, or its children's rows for a ".../children" URI; null for a missing
     * document.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        String documentId = DocumentsContract.getDocumentId(uri);
        try {
            if ("children".equals(uri.getLastPathSegment())) {
                String[] names = getFile(documentId).list();
                for (String name : names != null ? names : new String[0])
                    addRow(cursor, childId(documentId, name));
            } else {
                addRow(cursor, documentId);
            }
        } catch (FileNotFoundException e) {
            return null;
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // No write permission on the parent tree is checked before creating, whereas
        // DocumentsProvider checks it for the caller.
        if (!METHOD_CREATE_DOCUMENT.equals(method))
            return super.call(method, arg, extras);
        Uri parent = extras.getParcelable(EXTRA_URI);
        String documentId = childId(DocumentsContract.getDocumentId(parent),
                extras.getString(Document.COLUMN_DISPLAY_NAME));
        try {
            File file = getFile(documentId);
            boolean created = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                    ? file.mkdir() : file.createNewFile();
            if (!created && !file.exists())
                throw new IllegalStateException("Can't create " + documentId);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bundle out = new Bundle();
        out.putParcelable(EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, documentId));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFile(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for any URI, unlike DocumentsProvider, whose getType answers with the
        // document's MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
