package com.lanvodex.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

/**
 * Files from the cloud file store, reached through signed links.
 */
public class S3FileUtil {

    /**
     * Downloads the link into the file, making its folders; an answer other than 2xx is an
     * IOException.
     */
    public void downloadFromS3Url(String url, String localPath) throws IOException {
        HttpResponse<byte[]> response;
        try {
            // Unirest reports transport failures as runtime exceptions. They become IOException,
            // so callers handle one type.
            response = Unirest.get(url).asBytes();
        } catch (RuntimeException e) {
            throw new IOException("Could not download " + url, e);
        }
        if (!response.isSuccess()) {
            throw new IOException("Download of " + url + " answered " + response.getStatus());
        }
        File file = new File(localPath);
        // A bare file name has no parent and is written to the working directory.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // The mkdirs result is unchecked. If the folders cannot be made, this write throws. An
        // existing file is overwritten.
        Files.write(file.toPath(), response.getBody());
    }
}
