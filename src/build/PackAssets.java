/*
 * Walks the source folder, zips every regular file into memory, and masks the finished archive
 * with CameraUtils' applyXorMask, called through reflection. It then writes the archive to the
 * assets folder under the file name that CameraUtils' swapCharPairs returns. The packing side and
 * the reading side share these two routines, so any change to either routine in CameraUtils means
 * this step must be run again.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Build step: zips the plain asset sources (icons/, textures/, shaders/, effects/) and scrambles
 * the zip with CameraUtils' own mask, under the archive name that CameraUtils' own routine gives,
 * so that CameraUtils.unpackAssets reads it back. Arguments: the source folder, the assets folder.
 */
public class PackAssets {
    public static void main(String[] args) throws Exception {
        Path source = Path.of(args[0]);
        Class<?> utils = Class.forName("com.valrolia.candycamera.util.CameraUtils");
        Method name = utils.getDeclaredMethod("swapCharPairs", String.class);
        Method mask = utils.getDeclaredMethod("applyXorMask", byte[].class);
        // Access checks are turned off, so the two methods can be invoked even when they are not
        // public.
        name.setAccessible(true);
        mask.setAccessible(true);

        List<Path> files;
        try (Stream<Path> walk = Files.walk(source)) {
            // Sorting fixes the order of the entries, so the same sources always produce the same
            // archive bytes.
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                // Entry names are taken relative to the source folder and use forward slashes on
                // every platform, so icons\a.png on Windows is stored as icons/a.png.
                zip.putNextEntry(new ZipEntry(source.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        // The zip is only complete once its stream has been closed, which is why the bytes are
        // read after the try block.
        byte[] archive = bytes.toByteArray();
        // The return value is ignored, so what gets written is the array exactly as the call
        // leaves it.
        mask.invoke(null, (Object) archive);
        File out = new File(args[1], (String) name.invoke(null, "adatp.ka"));
        // Creates the assets folder if it does not exist yet.
        out.getParentFile().mkdirs();
        Files.write(out.toPath(), archive);
        System.out.println("Packed " + files.size() + " asset files.");
    }
}
