// Rewrites the AARs built on the old support library to AndroidX, as the Android Gradle plugin's Jetifier would.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.Collections;

public class Jetify {
    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        // The marker is created only after every AAR has been rewritten. A finished run is
        // therefore skipped next time, and one that fails part-way redoes them all.
        File done = new File(dir, ".jetified");
        if (done.exists()) return;
        Processor p = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null);
        for (File f : dir.listFiles((d, n) -> n.endsWith(".aar"))) {
            // Each AAR is written to a sibling .tmp file and then renamed over the original. If no
            // .tmp appears, the original stays as it is.
            File tmp = new File(dir, f.getName() + ".tmp");
            p.transform2(Collections.singleton(new FileMapping(f, tmp)), true, false);
            if (tmp.exists() && !tmp.renameTo(f)) throw new IllegalStateException("cannot replace " + f);
        }
        done.createNewFile();
    }
}
