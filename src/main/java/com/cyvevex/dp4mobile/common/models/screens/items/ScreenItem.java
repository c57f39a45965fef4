package com.cyvevex.dp4mobile.common.models.screens.items;

/**
 * Marker of everything a screen lists in its item area (inputs, texts, list entries, ...). The host
 * renders each kind by its class.
 */
public interface ScreenItem
{
}
