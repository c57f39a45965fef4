/*
 * Wraps a single ResponseTemplate; Lombok generates getTemplate and setTemplate, and the field
 * stays null until set.
 */
package com.cyvevex.dp4mobile.common.models.customization.transactions;

import com.cyvevex.dp4mobile.common.models.xml.templates.ResponseTemplate;

import lombok.Getter;
import lombok.Setter;

/**
 * The templates of a response.
 */
@Getter
@Setter
public class ResponseTemplates
{
    private ResponseTemplate template;
}
