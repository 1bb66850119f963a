/*
 * Marks files under the IDE's own system, log, config and temp directories as ignored for version
 * control. A file is ignored when its absolute path starts with any of those absolute directory
 * paths. No fixed ignore patterns are registered; each file is decided in isIgnoredFile.
 */
package com.zenbevio.versioncontrol.intellij.application.ignore;

import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.changes.IgnoredFileDescriptor;
import com.intellij.openapi.vcs.changes.IgnoredFileProvider;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PlasticIgnoredFileProvider implements IgnoredFileProvider
{
	@Override
	public boolean isIgnoredFile(@NotNull Project project, @NotNull FilePath filePath)
	{
		Path path = filePath.getIOFile().toPath();

		return isInSystemPath(path) ||
				isInLogPath(path) ||
				isInConfigPath(path) ||
				isInTempPath(path);
	}

	@NotNull
	@Override
	public Set<IgnoredFileDescriptor> getIgnoredFiles(@NotNull Project project)
	{
		return Set.of();
	}

	@NlsContexts.DetailedDescription
	@NotNull
	@Override
	public String getIgnoredGroupDescription()
	{
		return "Unity Version Control ignored files";
	}

	private boolean isInSystemPath(Path file)
	{
		return isInPath(file, PathManager.getSystemPath());
	}

	private boolean isInLogPath(Path file)
	{
		return isInPath(file, PathManager.getLogPath());
	}

	private boolean isInConfigPath(Path file)
	{
		return isInPath(file, PathManager.getConfigPath());
	}

	private boolean isInTempPath(Path file)
	{
		return isInPath(file, PathManager.getTempPath());
	}

	private boolean isInPath(Path file, String targetPath)
	{
		Path path = Paths.get(targetPath).toAbsolutePath();
		// Path.startsWith compares whole name elements, not characters. With the config directory
		// at /ide/config, /ide/config/options/a.xml matches, but /ide/config2/a.xml does not.
		return file.toAbsolutePath().startsWith(path);
	}
}
