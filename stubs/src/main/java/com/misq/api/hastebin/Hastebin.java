// Stand-in for the Hastebin client (com.misq.api.hastebin.Hastebin): no paste server is reachable, so each paste is kept in a local folder.
package com.misq.api.hastebin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;

public class Hastebin {

    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Writes the text to a new file named by a random key in the folder named by the system
     * property hastebin.dir (default ./pastes) and returns its file: address. Pastes are stored
     * as plain text, so raw gives the same address.
     */
    public String post(String text, boolean raw) throws IOException {
        File folder = new File(System.getProperty("hastebin.dir", "pastes")).getAbsoluteFile();
        Files.createDirectories(folder.toPath());
        File file;
        do {
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                key.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
            }
            file = new File(folder, key.toString());
        } while (!file.createNewFile());
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.toURI().toString();
    }
}
