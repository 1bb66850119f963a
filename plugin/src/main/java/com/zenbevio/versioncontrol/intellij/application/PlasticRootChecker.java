/*
 * Tells the IDE's VCS root detection whether a directory is a Plastic workspace root, and which
 * directory name holds version-control metadata. A path counts as a root only when it contains a
 * .plastic directory that itself contains a plastic.workspace regular file.
 */
package com.zenbevio.versioncontrol.intellij.application;

import com.intellij.openapi.vcs.VcsKey;
import com.intellij.openapi.vcs.VcsRootChecker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

final class PlasticRootChecker extends VcsRootChecker
{
    @NonNls
    public static final String DOT_PLASTIC = ".plastic";
    @NonNls public static final String PLASTIC_DOT_WORKSPACE = "plastic.workspace";

    @Override
    public boolean isRoot(@NotNull String path) {
        Path rootDir = Paths.get(path);
        Path dotPlastic = rootDir.resolve(DOT_PLASTIC);
        BasicFileAttributes attributes;
        try {
            // Any failure reading the attributes, such as the .plastic entry not existing, means
            // the path is not a root.
            attributes = Files.readAttributes(dotPlastic, BasicFileAttributes.class);
        } catch(IOException ignore) {
            return false;
        }

        if (!attributes.isDirectory()) {
            return false;
        }

        try {
            // readAttributes follows symbolic links by default, so a link that points to a regular
            // file also counts.
            BasicFileAttributes workspaceFileAttributes = Files.readAttributes(dotPlastic.resolve(PLASTIC_DOT_WORKSPACE), BasicFileAttributes.class);
            return workspaceFileAttributes.isRegularFile();
        } catch(IOException ignore) {
            return false;
        }
    }

    @Override
    public @NotNull VcsKey getSupportedVcs() {
        return PlasticVcs.getKey();
    }

    @Override
    public boolean isVcsDir(@NotNull String dirName) {
        // The match ignores case, so .PLASTIC is also treated as a metadata directory.
        return dirName.equalsIgnoreCase(DOT_PLASTIC);
    }
}
