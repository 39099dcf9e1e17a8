package org.talend.components.dataprep.service.security;

import java.io.Serializable;

import javax.json.JsonObject;

import org.talend.components.common.service.http.bearer.BearerAuthConfigurer;
import org.talend.sdk.component.api.service.http.Base;
import org.talend.sdk.component.api.service.http.ConfigurerOption;
import org.talend.sdk.component.api.service.http.Header;
import org.talend.sdk.component.api.service.http.HttpClient;
import org.talend.sdk.component.api.service.http.Path;
import org.talend.sdk.component.api.service.http.Request;
import org.talend.sdk.component.api.service.http.Response;
import org.talend.sdk.component.api.service.http.UseConfigurer;

/**
 * Request to get authentication credential.
 */
public interface SecurityClient extends HttpClient, Serializable {

    /**
     * Request to log in with user credentials to obtain a new JWT PreparationToken.
     */
    @UseConfigurer(AccessTokenConfigurer.class)
    @Request(method = "POST", path = "login")
    Response<Void> newToken(@Base final String endpoint, final String content);

    /**
     * Request to obtain a new JWT PreparationToken.
     */
    @UseConfigurer(BearerAuthConfigurer.class)
    @Request(method = "POST", path = "gateway/jwt")
    Response<String> newJWT(@Base final String endpoint,
            @ConfigurerOption("bearerToken") final String pat);

    /**
     * Request to obtain a new VaultToken based on a JWT PreparationToken.
     */
    @Request(method = "POST", path = "v1/auth/jwt/login")
    Response<JsonObject> loginVault(@Base final String endpoint, final JsonObject jwtPayload);


    /**
     * Decrypts through the tenant keyring. The Vault token goes in the X-Vault-Token header and
     * the tenant id fills the path. The body is expected as {"ciphertext": ...}, and the reply is
     * read from "data"."plaintext" as Base64 text.
     */
    @Request(method = "POST", path = "v1/tenants-keyrings/decrypt/{tenant_id}")
    Response<JsonObject> decrypt(@Base final String endpoint, @Header("X-Vault-Token") final String vaultToken,
            @Path("tenant_id") final String tenantId, final JsonObject encryptText);

}
