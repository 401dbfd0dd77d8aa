package testsupport;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The calls that reached the engine stand-in since mark(): it writes each native call as a line
 * "[engine] Class.method(args)" to the file named by XGEN_ENGINE_LOG (set by surefire).
 */
public final class EngineLog {
    private static final String PATH = System.getenv("XGEN_ENGINE_LOG");
    private final long start;

    private EngineLog(long start) {
        this.start = start;
    }

    public static EngineLog mark() {
        return new EngineLog(new java.io.File(PATH).length());
    }

    /** The calls since the mark, each as "Class.method(args)". */
    public List<String> calls() {
        List<String> calls = new ArrayList<>();
        if (!new java.io.File(PATH).exists()) {
            return calls; // no native call yet in this build
        }
        try (RandomAccessFile file = new RandomAccessFile(PATH, "r")) {
            byte[] bytes = new byte[(int) Math.max(0, file.length() - start)];
            file.seek(start);
            file.readFully(bytes);
            for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("[engine] ")) {
                    calls.add(line.substring("[engine] ".length()));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return calls;
    }

    /** Waits up to timeoutMs for a call that starts with prefix; returns it, or null. */
    public String await(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (String call : calls()) {
                if (call.startsWith(prefix)) {
                    return call;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
