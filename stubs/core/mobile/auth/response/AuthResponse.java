// Stand-in for the maker's SDK builder core.mobile.auth.response.AuthResponse: turns a transaction's
// data as received from the server into the SDK model com.cyvevex.digipass.sdk.models.a_2.
package core.mobile.auth.response;

import com.cyvevex.digipass.sdk.models.a_2;

/**
 * Builds the SDK message model of a received transaction. The stand-in server sends plain
 * transaction messages (no secure channel), so the built model holds the data as its text.
 */
public final class AuthResponse
{
    private AuthResponse()
    {
    }

    /**
     * @param data the transaction data as received
     * @return a builder of the message model
     */
    public static Builder parse(String data)
    {
        return new Builder(data);
    }

    /**
     * Builder returned by {@link #parse(String)}.
     */
    public static final class Builder
    {
        private final String data;

        private Builder(String data)
        {
            this.data = data;
        }

        /**
         * @return the model: text = the data, not a secure-channel message
         */
        public a_2 build()
        {
            a_2 model = new a_2();
            model.f = data;
            return model;
        }
    }
}
