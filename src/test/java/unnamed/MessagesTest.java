/*
 * Scans the source and resource trees for the message keys the code and its pages ask for, then
 * checks that HttpUtil.getMessage finds each key in both English and French. getMessage follows
 * the static Browser.language, which the test switches and then restores. The paths are relative,
 * so the test must run from the project root.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Every UI string the code and its pages ask for exists in English and in French. */
public class MessagesTest {
    /** Names the pages show from LazyLoadingPage.cachedValues, not from the UI strings. */
    private static final Pattern CACHED = Pattern.compile("error-.*|version|_snoop_.*");

    /**
     * Walks folders recursively and reads only .java and .html files. Names matched by CACHED are
     * skipped, since they are not UI strings.
     */
    private static void collect(File dir, Pattern pattern, Set<String> keys) throws Exception {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                collect(file, pattern, keys);
            } else if (file.getName().endsWith(".java") || file.getName().endsWith(".html")) {
                Matcher m = pattern.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                while (m.find()) {
                    if (!CACHED.matcher(m.group(1)).matches()) {
                        keys.add(m.group(1));
                    }
                }
            }
        }
    }

    @Test
    public void everyStringTheCodeAsksExistsInBothLanguages() throws Exception {
        Set<String> keys = new TreeSet<>();
        // Only calls whose single argument is a string literal are found; keys built at run time
        // escape this check.
        collect(new File("src/main/java"), Pattern.compile("(?:getMessage|showError)\\(\"([^\"]+)\"\\)"), keys);
        collect(new File("src/main/java"), Pattern.compile("\"(menu\\.[a-z0-9]+)\""), keys);
        collect(new File("src/main/resources"), Pattern.compile("<gj-param name=['\"]([^'\"]+)['\"]"), keys);
        // Browser.language is static, so it is saved here and restored in finally; otherwise later
        // tests would run in the last language set.
        String language = Browser.language;
        try {
            for (String lang : new String[] {"en", "fr"}) {
                Browser.language = lang;
                for (String key : keys) {
                    assertNotNull(lang + ": " + key, HttpUtil.getMessage(key));
                }
                // An unknown key gives null, so a non-null result for every key shows it really
                // exists.
                assertNull(HttpUtil.getMessage("no.such.key"));
            }
            Browser.language = "fr";
            // A spot check that the two languages return different text.
            assertEquals("Accueil", HttpUtil.getMessage("menu.home"));
            Browser.language = "en";
            assertEquals("Home", HttpUtil.getMessage("menu.home"));
        } finally {
            Browser.language = language;
        }
    }
}
