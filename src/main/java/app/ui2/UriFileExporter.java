/*
 * A coroutine body that opens a local file for reading and a content URI for writing through the
 * owner's content resolver. It passes both streams to d8.d_2.d and returns that call's long result
 * as a Long. create builds a fresh instance with the same model, URI and file for each run. invoke
 * chains create and invokeSuspend.
 */
package app.ui2;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class UriFileExporter extends x7.i_2 implements E7.p_2 {
    public final File file;
    public final ExportViewModel owner;
    public final Uri uri;

    public UriFileExporter(ExportViewModel exportViewModel, Uri uri, File file, v7.d_2 continuation) {
        super(2, continuation);
        this.owner = exportViewModel;
        this.uri = uri;
        this.file = file;
    }

    @Override
    public final v7.d_2 create(Object obj, v7.d_2 continuation) {
        return new UriFileExporter(this.owner, this.uri, this.file, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((UriFileExporter) create((M7.w_2) obj, (v7.d_2) obj2)).invokeSuspend(r7.j_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            w7.a_2 coroutineSingletons = w7.a_2.COROUTINE_SUSPENDED;
            com.bumptech.glide.d_2.M(result);
            // Mode "w" opens the destination for writing. The resolver can return null, and that
            // case becomes an IOException here instead of a later NullPointerException.
            OutputStream openOutputStream = this.owner.e().getContentResolver().openOutputStream(this.uri, "w");
            if (openOutputStream == null) {
                throw new IOException("Destination unavailable");
            }
            File file = this.file;
            Long copied;
            // The nesting makes d8.l_2.j run on the input stream first and on the output stream
            // second. It receives the error on failure and null on success, and the error is then
            // rethrown.
            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                long count;
                try {
                    count = d8.d_2.d(fileInputStream, openOutputStream);
                } catch (Throwable readError) {
                    d8.l_2.j(fileInputStream, readError);
                    throw readError;
                }
                d8.l_2.j(fileInputStream, null);
                // The count is boxed only after the input stream has been handled, so a failure on
                // that stream returns nothing.
                copied = new Long(count);
            } catch (Throwable writeError) {
                d8.l_2.j(openOutputStream, writeError);
                throw writeError;
            }
            d8.l_2.j(openOutputStream, null);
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
