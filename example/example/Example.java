package example;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

/**
 * The example host: under Robolectric it reads calls, one a line, from the file named as its
 * argument or from standard input, e.g.
 *   DownloaderModule addNewDownloadTask {"url":"http://127.0.0.1:8080/a.bin"}
 * calls jsmethod_<method> of that module with the JSON and prints every JSON that reaches
 * success(...). "wait <ms>" lets time pass; at the end it waits 3 s more.
 */
public class Example {

    public static void main(String[] args) {
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty("example.input", args[0]);
        }
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {

        @Test
        public void run() throws Exception {
            String file = System.getProperty("example.input");
            ModuleHost host = new ModuleHost();
            try (BufferedReader in = new BufferedReader(file == null
                    ? new InputStreamReader(System.in) : new FileReader(file))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String[] parts = line.trim().split("\\s+", 3);
                    if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                        continue;
                    }
                    if ("wait".equals(parts[0])) {
                        host.loop(Long.parseLong(parts[1]));
                        continue;
                    }
                    String label = parts[0] + "." + parts[1];
                    System.out.println("call " + label);
                    host.call(parts[0], parts[1], parts.length > 2 ? parts[2] : "{}",
                            ret -> System.out.println(label + " -> " + ret));
                }
            }
            host.loop(3000);
        }
    }
}
