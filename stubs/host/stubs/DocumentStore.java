/*
 * Stand-in for the phone's document storage (the system provider behind ACTION_OPEN_DOCUMENT_TREE
 * and ACTION_OPEN_DOCUMENT) under Robolectric: a plain file-backed ContentProvider that keeps each
 * document as a file under one folder, its document id being the file's path there, with tree and
 * document URIs as DocumentsContract builds them. Runs and tests register it and hand its URIs back
 * as the pickers' results, as the system would.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

public final class DocumentStore extends ContentProvider {
    public static final String AUTHORITY = "stubs.documents";
    private File top;

    /** Registers the store and makes the folder {@code name}; gives the folder's tree URI. */
    public static Uri register(String name) {
        DocumentStore store = Robolectric.setupContentProvider(DocumentStore.class, AUTHORITY);
        store.file(name).mkdirs();
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, name);
    }

    /** The document URI, as ACTION_OPEN_DOCUMENT gives it, of a document id. */
    public static Uri document(String id) { return DocumentsContract.buildDocumentUri(AUTHORITY, id); }

    public File file(String id) { return new File(top, id); }

    private static Uri inTree(String tree, String id) {
        return DocumentsContract.buildDocumentUriUsingTree(DocumentsContract.buildTreeDocumentUri(AUTHORITY, tree), id);
    }

    @Override public boolean onCreate() {
        top = new File(getContext().getFilesDir(), "documents");
        return top.mkdirs() || top.isDirectory();
    }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String id = DocumentsContract.getDocumentId(uri);
        String tree = DocumentsContract.getTreeDocumentId(uri);
        Bundle out = new Bundle();
        try {
            switch (method) {
            case "android:createDocument": {
                String child = id + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
                if (!file(child).createNewFile()) throw new IllegalStateException("exists: " + child);
                out.putParcelable(DocumentsContract.EXTRA_URI, inTree(tree, child));
                break;
            }
            case "android:deleteDocument":
                if (!file(id).delete()) throw new IllegalStateException("not deleted: " + id);
                break;
            case "android:renameDocument": {
                String renamed = id.substring(0, id.lastIndexOf('/') + 1) + extras.getString(Document.COLUMN_DISPLAY_NAME);
                if (file(renamed).exists() || !file(id).renameTo(file(renamed)))
                    throw new IllegalStateException("not renamed: " + id);
                out.putParcelable(DocumentsContract.EXTRA_URI, inTree(tree, renamed));
                break;
            }
            default:
                throw new UnsupportedOperationException(method);
            }
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
        return out;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        File document = file(DocumentsContract.getDocumentId(uri));
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
        if (document.exists()) cursor.addRow(new Object[] {document.getName()});
        return cursor;
    }

    @Override public String getType(Uri uri) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
