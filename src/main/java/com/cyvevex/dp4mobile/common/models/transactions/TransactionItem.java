package com.cyvevex.dp4mobile.common.models.transactions;

import com.cyvevex.dp4mobile.common.models.tds.TdsField;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A pending transaction fetched from the server: its id, list title, the message data it was sent
 * with and the fields to show and sign.
 */
@Getter
@Setter
public class TransactionItem
{
    private String id;

    private String title;

    private String data;

    /**
     * Final and created empty; fields are added to it in place, since the list has no setter.
     */
    private final List<TdsField> fields = new ArrayList<>();
}
