package com.cyvevex.dp4mobile.common.models.customization.transactions;

import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;
import com.cyvevex.dp4mobile.common.models.profile.transactions.DataFieldDefinition;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * A response (or signature) transaction of the home screen: data fields in, response out.
 */
@Getter
@Setter
public class Transaction extends MessageCatalog
{
    private String id;

    /**
     * Only modes 0 and 2 are listed on the home screen.
     */
    private int mode;

    /**
     * Index of the crypto application that computes the response.
     */
    private int applicationName;

    /**
     * No Lombok getter for these two flags, so they read as requiresInput() and
     * hasEditableDataFields().
     */
    @Getter(AccessLevel.NONE)
    private boolean requiresInput;

    @Getter(AccessLevel.NONE)
    private boolean editableDataFields;

    private boolean pinRequired;

    private boolean prefilledDataAllowed;

    /**
     * Info page shown as the disclaimer (scanner) screen.
     */
    private int disclaimerId;

    /**
     * The list itself is never handed out; getDataFieldDefinitions gives only an array copy.
     */
    @Getter(AccessLevel.NONE)
    private final List<DataFieldDefinition> dataFieldDefinitions = new ArrayList<>();

    private OutputSettings output;

    private ResponseSettings responseSettings;

    /**
     * Whether the flow asks the user for anything (data fields or PIN) before the response.
     */
    public boolean requiresInput()
    {
        return requiresInput;
    }

    public boolean hasEditableDataFields()
    {
        return editableDataFields;
    }

    /**
     * One definition per data field of the crypto application, in field order.
     */
    public DataFieldDefinition[] getDataFieldDefinitions()
    {
        // A new array on each call, so changes to it don't reach the transaction; it is empty when
        // no fields are defined.
        return dataFieldDefinitions.toArray(new DataFieldDefinition[0]);
    }
}
