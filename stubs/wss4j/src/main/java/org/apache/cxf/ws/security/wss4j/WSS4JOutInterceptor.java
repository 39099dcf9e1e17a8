// Stand-in for the SOAP stack's WS-Security out-interceptor: for the UsernameToken action it adds the
// wsse:Security header (Username, Password of type PasswordText, Nonce, Created) to each outgoing request; the
// password comes from the CallbackHandler under PW_CALLBACK_REF. Other actions and password types are refused.
package org.apache.cxf.ws.security.wss4j;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.cxf.binding.soap.SoapHeader;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;
import org.apache.wss4j.common.ext.WSPasswordCallback;
import org.apache.wss4j.dom.handler.WSHandlerConstants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WSS4JOutInterceptor extends AbstractSoapInterceptor {

    public static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    public static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

    public static final String PASSWORD_TEXT = "PasswordText";

    private static final String TOKEN_PROFILE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0";

    private final Map<String, Object> properties = new HashMap<>();

    public WSS4JOutInterceptor() {
        super(Phase.PRE_PROTOCOL);
    }

    public void setProperty(final String key, final Object value) {
        properties.put(key, value);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public void handleMessage(final SoapMessage message) {
        final String action = String.valueOf(properties.getOrDefault(WSHandlerConstants.ACTION, ""));
        // Only the single action UsernameToken passes here; the real CXF interceptor also accepts
        // a space-separated list of actions and others such as Timestamp, Signature and Encrypt,
        // which this stub refuses with a Fault.
        if (!action.equals(WSHandlerConstants.USERNAME_TOKEN)) {
            throw new Fault(new IllegalStateException("Unsupported WS-Security action: " + action));
        }
        final String type = String.valueOf(properties.getOrDefault(WSHandlerConstants.PASSWORD_TYPE, PASSWORD_TEXT));
        // This stub writes only PasswordText, while WSS4J also supports PasswordDigest, which
        // sends a hash of the password instead of the password itself.
        if (!PASSWORD_TEXT.equals(type)) {
            throw new Fault(new IllegalStateException("Unsupported password type: " + type));
        }
        final String user = (String) properties.get(WSHandlerConstants.USER);
        final WSPasswordCallback callback = new WSPasswordCallback(user, WSPasswordCallback.USERNAME_TOKEN);
        try {
            ((CallbackHandler) properties.get(WSHandlerConstants.PW_CALLBACK_REF)).handle(new Callback[] { callback });
            final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            final Element security = document.createElementNS(WSSE, "wsse:Security");
            final Element token = child(security, WSSE, "wsse:UsernameToken", null);
            child(token, WSSE, "wsse:Username", user);
            child(token, WSSE, "wsse:Password", callback.getPassword()).setAttribute("Type", TOKEN_PROFILE + "#" + PASSWORD_TEXT);
            final byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            child(token, WSSE, "wsse:Nonce", Base64.getEncoder().encodeToString(nonce));
            child(token, WSU, "wsu:Created", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
            final SoapHeader header = new SoapHeader(new QName(WSSE, "Security"), security);
            header.setMustUnderstand(true);
            message.getHeaders().add(header);
        } catch (final Fault e) {
            throw e;
        } catch (final Exception e) {
            throw new Fault(e);
        }
    }

    private static Element child(final Element parent, final String ns, final String name, final String text) {
        final Element element = parent.getOwnerDocument().createElementNS(ns, name);
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }
}
