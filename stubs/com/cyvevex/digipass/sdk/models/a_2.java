// Stand-in for the maker's SDK model com.cyvevex.digipass.sdk.models.a_2: a transaction message as
// the SDK hands it to the app (built by core.mobile.auth.response.AuthResponse), plus the token state
// that DigipassWrapper.authenticate leaves for the following DigipassWrapper.generateOtp.
package com.cyvevex.digipass.sdk.models;

/**
 * A transaction message received from the server, with the SDK-internal state of an unlocked token.
 */
public class a_2
{
    /** True when the message is a secure-channel message ({@code f} then is not plain text). */
    public boolean i;

    /** The message text. */
    public String f;

    /** SDK-internal: the token seed, set by a successful DigipassWrapper.authenticate; null before. */
    public byte[] unlockedSeed;

    /** SDK-internal: the dynamic vector the token was unlocked with (DigipassWrapper.authenticate). */
    public byte[] unlockedVector;
}
