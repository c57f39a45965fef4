package com.cyvevex.dp4mobile.common.models.customization.text;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The texts of one screen or flow: title, list entry, options and the entries looked up by id. A
 * missing id gives null. Base class of nearly every settings class.
 */
public class MessageCatalog
{
    /**
     * May be null when the settings give the screen no title; unlike screenOptions, it has no
     * default.
     */
    @Getter
    @Setter
    private TextElement title;

    /**
     * Always present, so screens need no null check.
     */
    @Getter
    @Setter
    private ScreenOptions screenOptions = new ScreenOptions();

    @Getter
    @Setter
    private MenuItemText menuItem;

    /**
     * The id maps are final and start empty, so each getter gives null for an unknown or null id
     * and never throws.
     */
    private final Map<String, TextElement> errors = new HashMap<>();

    private final Map<String, TextElement> messages = new HashMap<>();

    private final Map<String, TextElement> labels = new HashMap<>();

    private final Map<String, TextElement> buttons = new HashMap<>();

    private final Map<String, InputLabel> inputs = new HashMap<>();

    private final Map<String, TextElement> texts = new HashMap<>();

    private final Map<String, ElementStyle> styles = new HashMap<>();

    public TextElement getError(String id)
    {
        return errors.get(id);
    }

    public TextElement getMessage(String id)
    {
        return messages.get(id);
    }

    /**
     * Prompt and dialog labels (Cancel, OK, Fallback).
     */
    public TextElement getLabel(String id)
    {
        return labels.get(id);
    }

    /**
     * Labels of the screen's buttons.
     */
    public TextElement getButtonLabel(String id)
    {
        return buttons.get(id);
    }

    /**
     * Input entries are InputLabels, so the hint for the empty field comes with the label.
     */
    public InputLabel getInputLabel(String id)
    {
        return inputs.get(id);
    }

    public TextElement getText(String id)
    {
        return texts.get(id);
    }

    public ElementStyle getElementStyle(String id)
    {
        // Named styles for texts made at run time; null when the screen defines none under that
        // id.
        return styles.get(id);
    }
}
