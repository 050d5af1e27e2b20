package com.pelbedor.scope.tracing.utils.sourcecode;

import com.pelbedor.scope.tracing.logger.ScopeLogger;
import com.pelbedor.scope.tracing.settings.ScopeSettingsResolver;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the source file of a class under SCOPE_SOURCE_ROOT. The root is scanned once, when the
 * enum is first used.
 */
public enum SourceCodeUtils {
    INSTANCE;

    /**
     * File name ("C.java") to the paths, relative to the source root, of the files of that name.
     */
    private final Map<String, List<String>> sourceFilesByName = new HashMap<>();

    SourceCodeUtils() {
        final Path sourceRoot = Paths.get((String) ScopeSettingsResolver.INSTANCE.get().getSetting("SCOPE_SOURCE_ROOT")).toAbsolutePath().normalize();
        try {
            Files.walkFileTree(sourceRoot, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    String fileName = file.getFileName().toString();
                    if (fileName.endsWith(".java")) {
                        List<String> paths = sourceFilesByName.get(fileName);
                        if (paths == null) {
                            paths = new ArrayList<>();
                            sourceFilesByName.put(fileName, paths);
                        }
                        paths.add(sourceRoot.relativize(file).toString().replace(File.separatorChar, '/'));
                    }
                    return FileVisitResult.CONTINUE;
                }

                // Unreadable folders are skipped instead of ending the scan.
                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            ScopeLogger.INSTANCE.warn("Could not scan the source root " + sourceRoot, e);
        }
    }

    /**
     * The source of `a.b.C$D` is the file whose path ends in `a/b/C.java`. Null when there is none.
     */
    public SourceCode get(String className) {
        int innerIndex = className.indexOf('$');
        String outerClassName = innerIndex < 0 ? className : className.substring(0, innerIndex);
        String pathSuffix = outerClassName.replace('.', '/') + ".java";
        String fileName = pathSuffix.substring(pathSuffix.lastIndexOf('/') + 1);
        List<String> paths = sourceFilesByName.get(fileName);
        for (String path : paths != null ? paths : Collections.<String>emptyList()) {
            if (path.equals(pathSuffix) || path.endsWith("/" + pathSuffix)) {
                SourceCodeType type = ("/" + path).contains("/test/") ? SourceCodeType.TEST : SourceCodeType.MAIN;
                return new SourceCode(className, path, fileName, getClassFilePath(className), type);
            }
        }
        return null;
    }

    private String getClassFilePath(String className) {
        URL resource = ClassLoader.getSystemClassLoader().getResource(className.replace('.', '/') + ".class");
        if (resource == null) {
            return null;
        }
        // A class inside a jar has no file of its own; its URL path is kept instead.
        try {
            return new File(resource.toURI()).getPath();
        } catch (URISyntaxException | IllegalArgumentException e) {
            return resource.getPath();
        }
    }
}
