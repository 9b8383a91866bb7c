/*
 * The body of one export: opens a local file for reading and a content URI for writing through the
 * owner's content resolver, copies the one into the other and returns the byte count as a Long.
 * ExportTask runs it on the IO dispatcher.
 */
package app.ui2;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class UriFileExporter {
    public final File file;
    public final ExportViewModel owner;
    public final Uri uri;

    public UriFileExporter(ExportViewModel exportViewModel, Uri uri, File file) {
        this.owner = exportViewModel;
        this.uri = uri;
        this.file = file;
    }

    public final Long run() {
        try {
            // Mode "w" opens the destination for writing. The resolver can return null, and that
            // case becomes an IOException here instead of a later NullPointerException.
            OutputStream openOutputStream = this.owner.getApplication().getContentResolver().openOutputStream(this.uri, "w");
            if (openOutputStream == null) {
                throw new IOException("Destination unavailable");
            }
            File file = this.file;
            Long copied;
            // The nesting makes closeFinally run on the input stream first and on the output stream
            // second. It receives the error on failure and null on success, and the error is then
            // rethrown.
            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                long count;
                try {
                    count = kotlin.io.ByteStreamsKt.copyTo(fileInputStream, openOutputStream, 8192);
                } catch (Throwable readError) {
                    kotlin.io.CloseableKt.closeFinally(fileInputStream, readError);
                    throw readError;
                }
                kotlin.io.CloseableKt.closeFinally(fileInputStream, null);
                // The count is boxed only after the input stream has been handled, so a failure on
                // that stream returns nothing.
                copied = new Long(count);
            } catch (Throwable writeError) {
                kotlin.io.CloseableKt.closeFinally(openOutputStream, writeError);
                throw writeError;
            }
            kotlin.io.CloseableKt.closeFinally(openOutputStream, null);
            return copied;
        } catch (Throwable error) {
            // Every failure, including the IOException above and any error from opening the file,
            // reaches the caller unchanged through sneakyThrow.
            throw sneakyThrow(error);
        }
    }

    // Rethrows checked exceptions without declaring them, as the calling Kotlin code expects.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
