package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.AdapterView;

import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

/**
 * The example host: under Robolectric it reads calls, one a line, from the file named as its
 * argument or from standard input, e.g.
 *   DownloaderModule addNewDownloadTask {"url":"http://127.0.0.1:8080/a.bin"}
 * calls jsmethod_<method> of that module with the JSON and prints every JSON that reaches
 * success(...). "wait <ms>" lets time pass; "tap <view id> [position]" is the user's tap on the
 * screen a module opened (an item of a list or grid when a position is given); at the end it waits
 * 3 s more. The user allows the permissions the app asks for, and the device's pictures are those of
 * the folder -Dimages (default photos).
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
            shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Robolectric.setupContentProvider(Pictures.class, "media");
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
                    if ("tap".equals(parts[0])) {
                        View view = host.screen().findViewById(UZResourcesIDFinder.getResIdID(parts[1]));
                        if (parts.length > 2) {
                            int position = Integer.parseInt(parts[2]);
                            ((AdapterView<?>) view).performItemClick(null, position, position);
                        } else {
                            view.performClick();
                        }
                        host.pump();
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
