/*
 * Recognises workspace roots for the IDE. A path counts as a root only when it holds a .plastic
 * directory that contains a regular plastic.workspace file, and .plastic is treated as the
 * metadata directory name regardless of letter case.
 */
package com.zenbevio.versioncontrol.application;

import com.intellij.openapi.vcs.VcsKey;
import com.intellij.openapi.vcs.VcsRootChecker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

final class PlasticRootChecker extends VcsRootChecker {
    @NonNls
    public static final String DOT_PLASTIC = ".plastic";
    @NonNls
    public static final String PLASTIC_DOT_WORKSPACE = "plastic.workspace";

    @Override
    public boolean isRoot(@NotNull String path) {
        final Path rootDir = Paths.get(path);
        final Path dotPlastic = rootDir.resolve(DOT_PLASTIC);

        final BasicFileAttributes attributes;
        try {
            // Any failure to read the attributes, such as the entry not existing, means the path
            // is not a root.
            attributes = Files.readAttributes(dotPlastic, BasicFileAttributes.class);
        } catch (final IOException ignore) {
            return false;
        }

        // A .plastic entry that is a plain file is not enough; it must be a directory holding the
        // workspace file.
        if (attributes.isDirectory()) {
            try {
                final BasicFileAttributes workspaceFileAttributes =
                        Files.readAttributes(dotPlastic.resolve(PLASTIC_DOT_WORKSPACE),
                                BasicFileAttributes.class);
                return workspaceFileAttributes.isRegularFile();
            } catch (final IOException ignore) {
                return false;
            }
        }

        return false;
    }

    @Override
    public @NotNull VcsKey getSupportedVcs() {
        return PlasticVcs.getKey();
    }

    @Override
    public boolean isVcsDir(@NotNull String dirName) {
        // Unlike isRoot, which resolves the exact name, this match ignores case, so a directory
        // named .PLASTIC also counts.
        return dirName.equalsIgnoreCase(DOT_PLASTIC);
    }
}
