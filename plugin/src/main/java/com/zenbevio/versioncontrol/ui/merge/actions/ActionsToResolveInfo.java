/*
 * Holds the three localized resolution choices for one directory conflict, which choice the user
 * picked, and the new name used by the rename choice. Index 0 pairs with the source text, 1 with
 * the destination text and 2 with rename, in both the full texts and the shared short texts, so
 * selectedAction indexes either array.
 */
package com.zenbevio.versioncontrol.ui.merge.actions;

import com.zenbevio.versioncontrol.i18n.Localization;

public class ActionsToResolveInfo
{
    private String[] actionTexts;
    private int selectedAction = 0;
    private String renameNewItemName;
    /**
     * Bound once when the class loads and shared by every instance, since the short labels do not
     * depend on the conflict.
     */
    private static String[] shortActionTexts = {
        Localization.bind("merge.dirconflict.resolution.shortname.keepsource"),
        Localization.bind("merge.dirconflict.resolution.shortname.keepdestination"),
        Localization.bind("merge.dirconflict.resolution.shortname.rename")};

    public ActionsToResolveInfo(String keySrc, String keyDst)
    {
        this(keySrc, keyDst, "merge.dirconflict.rename");
    }

    public ActionsToResolveInfo(String keySrc, String keyDst, String keyRename)
    {
        actionTexts = new String[3];
        actionTexts[0] = Localization.bind(keySrc);
        actionTexts[1] = Localization.bind(keyDst);
        actionTexts[2] = Localization.bind(keyRename);
    }

    /**
     * index must be 0..2; any other index throws ArrayIndexOutOfBoundsException.
     */
    public String getActionText(int index)
    {
        return actionTexts[index];
    }

    public String getSelectedShortActionText()
    {
        return shortActionTexts[selectedAction];
    }

    public String getNewName()
    {
        return renameNewItemName;
    }

    public void setNewName(String renameNewItemName)
    {
        this.renameNewItemName = renameNewItemName;
    }

    public int getSelectedAction()
    {
        return selectedAction;
    }

    public void setSelectedAction(int selectedAction)
    {
        // No range check here; a value outside 0..2 makes getSelectedShortActionText throw
        // ArrayIndexOutOfBoundsException.
        this.selectedAction = selectedAction;
    }
}
