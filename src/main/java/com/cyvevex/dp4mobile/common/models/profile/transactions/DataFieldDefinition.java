package com.cyvevex.dp4mobile.common.models.profile.transactions;

import lombok.Getter;
import lombok.Setter;

/**
 * Where one data field of a transaction comes from.
 */
@Getter
@Setter
public class DataFieldDefinition
{
    /**
     * 0 typed by the user, 1 scanned, anything else generated (see type).
     */
    private int source;

    /**
     * Kind of a generated value: 0 app version, 1 operation-mode flag, 2 serial number without its
     * first 3 characters, 3 sequence number.
     */
    private int type;
}
