/*
 * Stand-in for the game (a whole engine, not rebuilt here). The stand-in server packs this class
 * into the client jar it serves, and the served version and Fabric profile name it as main class.
 * It prints what the launcher handed it and whether the game dir holds .ellice-session, then exits
 * with -Dstub.game.exitCode (0 unless set) after -Dstub.game.runMillis (0 unless set).
 */
package dev.felix.ellice.stubs;

import java.nio.file.Files;
import java.nio.file.Path;

public final class FakeGame {
    public static void main(String[] args) throws InterruptedException {
        System.out.println("stub game: Java " + System.getProperty("java.version"));
        System.out.println("stub game args: " + String.join(" ", args));
        String gameDir = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) gameDir = args[i + 1];
        }
        boolean session = gameDir != null && Files.isRegularFile(Path.of(gameDir, ".ellice-session"));
        System.out.println("stub game session file: " + (session ? "present" : "absent"));
        Thread.sleep(Long.getLong("stub.game.runMillis", 0L));
        int code = Integer.getInteger("stub.game.exitCode", 0);
        System.out.println("stub game exits with " + code);
        System.exit(code);
    }
}
