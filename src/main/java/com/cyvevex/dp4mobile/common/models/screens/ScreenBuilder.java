package com.cyvevex.dp4mobile.common.models.screens;

import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.models.customization.text.ScreenOptions;
import com.cyvevex.dp4mobile.common.models.customization.text.TextElement;
import com.cyvevex.dp4mobile.common.models.screens.items.ActionButton;
import com.cyvevex.dp4mobile.common.models.screens.items.ScreenItem;
import com.cyvevex.dp4mobile.common.models.style.RgbColor;
import com.cyvevex.dp4mobile.common.models.style.text.TextStyle;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Everything the host needs to draw one screen: its id (the state the flow is in while it is shown),
 * title, colours, items and buttons. ScreenFactory fills it, the host reads it. Some values are set and
 * read under different names (e.g. the screen id is read as the state id).
 */
public class ScreenBuilder
{
    /**
     * The screen id; the host makes it its current state.
     */
    @Setter
    private int screenId;

    @Getter
    private String title;

    /**
     * Style of the title; <code>null</code> when the title has none, so the host draws its default header.
     */
    @Getter
    private TextStyle titleStyle;

    /**
     * The items in display order, <code>null</code> until the first one is added.
     */
    @Getter
    private List<ScreenItem> items;

    /**
     * The buttons in display order, <code>null</code> until the first one is added.
     */
    @Getter
    private List<ActionButton> buttons;

    @Setter
    private RgbColor titleTextColor;

    @Setter
    private RgbColor titleBackgroundColor;

    @Getter
    @Setter
    private RgbColor backgroundColor;

    @Setter
    private RgbColor buttonBackgroundColor;

    @Setter
    private RgbColor textColor;

    @Setter
    private RgbColor listBackgroundColor;

    @Setter
    private RgbColor buttonTextColor;

    @Setter
    private RgbColor listTextColor;

    @Setter
    private RgbColor statusBarColor;

    /**
     * Per-screen options of the customization; the background image and its placement come from them.
     */
    @Setter
    private ScreenOptions screenOptions;

    /**
     * A text screen has no title or items of its own: the host hands it to the scanner.
     */
    @Setter
    private boolean textScreen;

    /**
     * For a text screen, the kind of code the scanner reads (0, 1, other).
     */
    @Setter
    private int titleId;

    /**
     * The "add" gesture is offered: list entries take a long press (action 20).
     */
    @Setter
    private boolean addButtonVisible;

    /**
     * Result screens: the content fills the screen width.
     */
    @Setter
    private boolean secureScreen;

    /**
     * Style of the buttons and of the input hints; no screen of the customization sets one, so the host's
     * defaults apply.
     */
    @Getter
    private TextStyle buttonStyle;

    @Getter
    private TextStyle inputStyle;

    /**
     * Image of the header notification button: screens built while notifications wait carry it.
     */
    @Getter
    private String notificationImage = AppContext.getInstance().getRegistry().getNotifications()
        .getNotifications().isEmpty() ? null : "notification.png";

    /**
     * Takes the title's text and, when it has one, its style.
     */
    public void setTitle(TextElement title)
    {
        // A null title clears both the text and the style, so the host falls back to its default
        // header.
        this.title = title == null ? null : title.getText();
        this.titleStyle = title == null ? null : title.getStyle();
    }

    public void addItem(ScreenItem item)
    {
        // The lists are created lazily, so getItems and getButtons return null for a screen with
        // no items or buttons.
        if (items == null)
        {
            items = new ArrayList<ScreenItem>();
        }
        items.add(item);
    }

    public void addButton(ActionButton button)
    {
        if (buttons == null)
        {
            buttons = new ArrayList<ActionButton>();
        }
        buttons.add(button);
    }

    /**
     * Replaces the screen's text (its title) before the host shows it again.
     */
    public void updateText(String text)
    {
        // Only the text changes; titleStyle keeps the value from the last setTitle.
        this.title = text;
    }

    /**
     * These accessors expose fields under other names: screenId as state id, textScreen as
     * scanner, titleId as scanner type, addButtonVisible as countdown, and secureScreen as full
     * width.
     */
    public int getStateId()
    {
        return screenId;
    }

    public RgbColor getTitleColor()
    {
        return titleTextColor;
    }

    public RgbColor getHeaderColor()
    {
        return titleBackgroundColor;
    }

    public boolean isScanner()
    {
        return textScreen;
    }

    public int getScannerType()
    {
        return titleId;
    }

    public boolean hasCountdown()
    {
        return addButtonVisible;
    }

    public boolean isFullWidth()
    {
        return secureScreen;
    }

    /**
     * Name of the background image (under <code>images/</code>), from the screen options; <code>null</code>
     * for none.
     */
    public String getBackgroundImage()
    {
        // Without screen options there is no background image or mode.
        return screenOptions == null ? null : screenOptions.getBackgroundImage();
    }

    /**
     * Placement of the background image, from the screen options.
     */
    public String getBackgroundMode()
    {
        return screenOptions == null ? null : screenOptions.getBackgroundMode();
    }
}
