import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: copies the classes of each AAR (its classes.jar and libs/*.jar) into a class folder.
 * Usage: java UnpackAar.java <class folder> <AAR paths, separated by the path separator>
 */
public class UnpackAar {
    public static void main(String[] args) throws Exception {
        Path out = Path.of(args[0]);
        // An empty or absent AAR list is not an error, and the step then ends with nothing copied.
        if (args.length < 2 || args[1].isEmpty()) {
            return;
        }
        for (String aar : args[1].split(File.pathSeparator)) {
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry jar : java.util.Collections.list(zip.entries())) {
                    String name = jar.getName();
                    if (!name.equals("classes.jar") && !(name.startsWith("libs/") && name.endsWith(".jar"))) {
                        continue;
                    }
                    try (ZipInputStream in = new ZipInputStream(zip.getInputStream(jar))) {
                        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                            if (e.isDirectory() || e.getName().startsWith("META-INF/")) {
                                continue;
                            }
                            Path target = out.resolve(e.getName());
                            // Entries keep their package folders, so com/x/A.class goes to
                            // out/com/x/A.class and its parent folders must exist first.
                            Files.createDirectories(target.getParent());
                            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }
}
