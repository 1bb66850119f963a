// Stand-in for the IntelliJ platform: what a file chooser may choose and how it looks.
package com.intellij.openapi.fileChooser;

public class FileChooserDescriptor {
    private final boolean mChooseFiles;
    private final boolean mChooseFolders;
    private final boolean mChooseJars;
    private final boolean mChooseJarsAsFiles;
    private final boolean mChooseJarContents;
    private final boolean mChooseMultiple;
    private String mTitle = "";
    private String mDescription = "";
    private boolean mHideIgnored = true;

    public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars,
                                 boolean chooseJarsAsFiles, boolean chooseJarContents, boolean chooseMultiple) {
        mChooseFiles = chooseFiles;
        mChooseFolders = chooseFolders;
        mChooseJars = chooseJars;
        mChooseJarsAsFiles = chooseJarsAsFiles;
        mChooseJarContents = chooseJarContents;
        mChooseMultiple = chooseMultiple;
    }

    public boolean isChooseFiles() { return mChooseFiles || mChooseJars || mChooseJarsAsFiles || mChooseJarContents; }
    public boolean isChooseFolders() { return mChooseFolders; }
    public boolean isChooseMultiple() { return mChooseMultiple; }
    public String getTitle() { return mTitle; }
    public void setTitle(String title) { mTitle = title; }
    public String getDescription() { return mDescription; }
    public void setDescription(String description) { mDescription = description; }
    /**
     * Ignored in this stub; in the platform it decides whether file system roots appear in the
     * chooser.
     */
    public void setShowFileSystemRoots(boolean showFileSystemRoots) { }
    public boolean isHideIgnored() { return mHideIgnored; }
    public void setHideIgnored(boolean hideIgnored) { mHideIgnored = hideIgnored; }
}
