/*
 * Decrypts text held in Vault. decrypt posts the ciphertext through SecurityClient with the Vault
 * token's client token and tenant, and turns a failed response into a user-origin
 * ComponentException with a localized message. On success it hands the body to
 * extractDecryptedText, which Base64-decodes data.plaintext as UTF-8.
 */
package org.talend.components.dataprep.service.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.dataprep.CommonUtils;
import org.talend.components.dataprep.security.VaultToken;
import org.talend.components.dataprep.service.I18nMessage;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.http.Response;

/**
 * Service to access security related client.
 */
@Slf4j
@Service
public class SecurityService extends BaseService {

    @Service
    private SecurityClient clientSecurity;

    @Service
    private I18nMessage i18n;

    /**
     * Decrypt a Vault text.
     *
     * @param vaultEndpoint the endpoint to request the decrypt.
     * @param token the VaultToken to execute the request.
     * @param encryptedText the text to decrypt.
     * @return the clear text, null if the response holds no plaintext.
     */
    public String decrypt(final String vaultEndpoint, final VaultToken token, final String encryptedText) {
        // The request body has the form {"ciphertext": encryptedText}; the tenant id from the
        // token fills the path parameter.
        final JsonObject encryptedValue = Json.createObjectBuilder().add("ciphertext", encryptedText).build();
        final Response<JsonObject> decryptResponse = clientSecurity.decrypt(vaultEndpoint, token.getClientToken(),
                token.getTenant(), encryptedValue);
        if (CommonUtils.isNOK(decryptResponse)) {
            final String errorText = i18n.vaultDecryptError(decryptResponse.error(String.class));
            log.error(errorText);
            throw new ComponentException(ComponentException.ErrorOrigin.USER, errorText);
        }
        final String clearText = this.extractDecryptedText(decryptResponse.body());
        return clearText;
    }

    /**
     * Returns null when "data" is absent or not an object, or when "plaintext" is absent or not a
     * string; otherwise a plaintext of "aGk=" decodes to "hi". Invalid Base64 makes the decoder
     * throw IllegalArgumentException.
     */
    private String extractDecryptedText(final JsonObject decrypted) {
        final JsonValue data = decrypted.get("data");
        if (!(data instanceof JsonObject)) {
            return null;
        }

        final String clearBase64Text = data.asJsonObject().getString("plaintext", null);
        if (clearBase64Text == null) {
            return null;
        }

        return new String(Base64.getDecoder().decode(clearBase64Text), StandardCharsets.UTF_8);
    }
}
