package com.cyvevex.dp4mobile.common.models.customization.text;

/**
 * The text of a list entry, with the name of the icon image drawn beside it.
 */
public class MenuItemText extends TextElement
{
    private String imageName;

    public MenuItemText()
    {
    }

    public MenuItemText(String text)
    {
        super(text);
    }

    /**
     * The setter and getter use different names, iconName and imageName, for the same field.
     */
    public void setIconName(String iconName)
    {
        this.imageName = iconName;
    }

    public String getImageName()
    {
        return imageName;
    }
}
