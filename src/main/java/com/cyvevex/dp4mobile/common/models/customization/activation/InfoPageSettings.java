package com.cyvevex.dp4mobile.common.models.customization.activation;

import lombok.Getter;
import lombok.Setter;

/**
 * Settings of a step that is introduced by an info page.
 */
@Getter
@Setter
public class InfoPageSettings
{
    /**
     * Id of the info page that introduces the step.
     */
    private int infoPageId;
}
