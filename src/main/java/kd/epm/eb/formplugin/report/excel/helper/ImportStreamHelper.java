/*
 * cacheInputStream reads a stream fully into memory and closes it, returning null when the
 * argument is not an InputStream; getInputStream then returns a new stream over the same bytes on
 * each call.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.exception.KDBizException;

/**
 * Buffers an uploaded stream once so that it can be read several times.
 */
public class ImportStreamHelper {

    public static ByteArrayOutputStream cacheInputStream(Object inputStream) {
        if (!(inputStream instanceof InputStream)) {
            return null;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Closes the source even when reading fails; an IOException becomes a KDBizException with
        // its message.
        try (InputStream in = (InputStream) inputStream) {
            in.transferTo(outputStream);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return outputStream;
    }

    public static InputStream getInputStream(ByteArrayOutputStream outputStream) {
        return new ByteArrayInputStream(outputStream.toByteArray());
    }
}
