package com.selladex.dlc_manager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A game directory for one test: makes it the working directory (which the FMLPaths stand-in
 * reports as the game directory) until close(), and writes files into it.
 * Use: try (TestGame game = new TestGame(tempDir)) { game.write("DLC/a.jar", ""); ... }
 */
public final class TestGame implements AutoCloseable {
    public final Path dir;
    /**
     * Read when the object is built, so close() restores whatever was set before this test.
     */
    private final String previousUserDir = System.getProperty("user.dir");

    public TestGame(Path dir) {
        // Absolute and normalized so user.dir never holds a relative or dotted path.
        this.dir = dir.toAbsolutePath().normalize();
        // user.dir is global to the JVM, so two TestGames cannot be open at once.
        System.setProperty("user.dir", this.dir.toString());
    }

    /** Writes a file (and its folders), relative to the game directory, and returns its path. */
    public Path write(String relative, String text) throws IOException {
        Path file = dir.resolve(relative);
        // A bare name like "a.txt" still has dir as its parent, so getParent never gives null
        // here.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    /** Writes a zip holding the named entries, each with its name as content. */
    public Path zip(String relative, String... entries) throws IOException {
        Path file = write(relative, "");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // Content is the name's bytes in the platform charset, so entry "a.txt" holds
                // "a.txt".
                out.write(entry.getBytes());
            }
        }
        return file;
    }

    /** Writes the settings file, config/dlc_manager.json. */
    public Path settings(String json) throws IOException {
        return write("config/dlc_manager.json", json);
    }

    /** A plain file server on localhost: GET /a/b answers folder/a/b, or 404. Stop it after use. */
    public static HttpServer serve(Path folder) throws IOException {
        // Port 0 picks a free port; read the real one from getAddress().getPort().
        HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        web.createContext("/", ex -> {
            // The leading slash is dropped so the path resolves relative to folder.
            Path file = folder.resolve(ex.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // An empty file also answers 404, since an empty body stands for not found here; -1
            // sends no body.
            ex.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        web.start();
        return web;
    }

    public String read(String relative) throws IOException {
        return Files.readString(dir.resolve(relative));
    }

    public boolean exists(String relative) {
        return Files.exists(dir.resolve(relative));
    }

    @Override
    public void close() {
        // Runs even when the test fails, as long as the game sits in try-with-resources.
        System.setProperty("user.dir", previousUserDir);
    }
}
