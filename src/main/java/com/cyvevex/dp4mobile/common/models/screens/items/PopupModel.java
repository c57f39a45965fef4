package com.cyvevex.dp4mobile.common.models.screens.items;

import java.util.List;

import lombok.Getter;

/**
 * A titled list of options the user must pick one of; the picked option's action goes to the flow
 * manager. The popup cannot be dismissed otherwise, so one option always declines.
 */
@Getter
public class PopupModel
{
    /**
     * The popup's title.
     */
    private final String name;

    /**
     * Tag of the option list view.
     */
    private final String listTag;

    private final List<Option> options;

    public PopupModel(String name, String listTag, List<Option> options)
    {
        this.name = name;
        this.listTag = listTag;
        // The list is stored as passed, so changes the caller makes to it later still show.
        this.options = options;
    }

    /**
     * One choice of a popup: its text and the action it sends.
     */
    @Getter
    public static class Option
    {
        private final String label;

        /**
         * Action sent to the flow manager when this option is picked.
         */
        private final int actionId;

        public Option(String label, int actionId)
        {
            this.label = label;
            this.actionId = actionId;
        }
    }
}
