// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.sped.integration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {

    public static void createFile(String conteudo, File file) throws IOException {
        Files.write(file.toPath(), conteudo.getBytes(StandardCharsets.UTF_8));
    }
}
