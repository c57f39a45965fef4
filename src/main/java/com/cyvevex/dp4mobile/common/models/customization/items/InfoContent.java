/*
 * Only a Lombok getter exists, so paragraphs are added to the returned list, which is never
 * replaced.
 */
package com.cyvevex.dp4mobile.common.models.customization.items;

import com.cyvevex.dp4mobile.common.models.customization.text.TextElement;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * The paragraphs of an information page.
 */
@Getter
public class InfoContent
{
    private final List<TextElement> paragraphs = new ArrayList<>();
}
