/*
 * Converts ESB messages to and from Apache HttpClient requests and responses. toHttp fills an
 * HttpPost with Basic credentials, timestamp and version headers, and every message header. It
 * adds one attachment_ header per attachment holding a store reference, storing any attachment
 * that lacks one first, then sets the body as UTF-8 text/xml. fromHttp rebuilds a message from a
 * response, turning attachment_ headers back into URL-backed attachments and dropping blacklisted
 * headers. httpRequest only probes an endpoint by status.
 */
package ch.vd.technical.esb.marshaler;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageException;
import ch.vd.technical.esb.EsbMessageFactory;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.store.EsbStore;
import ch.vd.technical.esb.util.EsbClientVersion;
import ch.vd.technical.esb.util.EsbProviderVersion;
import ch.vd.technical.esb.util.TechnicalConstants;
import ch.vd.technical.esb.util.handler.EsbDataHandler;
import ch.vd.technical.esb.util.handler.EsbUrlDataHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Permet le passage des messages EsbMessage dans un format interpretable et compatible
 * avec HTTP, tout en sauvant les attachements dans un entrepot de données
 *
 */
public class HttpMarshaler {

    private static final Logger log = LoggerFactory.getLogger(HttpMarshaler.class);

    private static final EsbMessageFactory esbMessagefactory = new EsbMessageFactory();

    /**
     * Static methods only; the class is never instantiated.
     */
    private HttpMarshaler() {
    }


    /**
     * Posts an empty request to endpoint. A 200 response returns the given message unchanged and a
     * 404 returns null. Any other status throws EsbMessageException, built from the
     * exceptionMessage, errorType and errorCode response headers, or from the status where they are
     * absent. The credentials and esbStore are not used here.
     */
    public static final EsbMessage httpRequest(EsbMessage message, String endpoint, String username, String password, EsbStore esbStore) throws Exception {
        // A new client is built for each call and closed by try-with-resources, also when the
        // exception is thrown.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpPost httppost = new HttpPost(endpoint);
            HttpResponse httpResponse = httpClient.execute(httppost);
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
                return message;
            } else if (HttpStatus.SC_NOT_FOUND != httpResponse.getStatusLine().getStatusCode()) {
                throw new EsbMessageException(httpResponse, null);
            } else {
                return null;
            }
        }
    }

    public static final void toHttp(EsbMessage message, HttpPost httppost, String username, String password, EsbStore esbStore) throws Exception {
        //Basic Authen
        httppost.addHeader("Authorization", "Basic " + new String(Base64.encodeBase64((username + ":" + password).getBytes())));
        EsbMessageImpl m = (EsbMessageImpl) message;
        // These stamps are written into the caller's message itself, not only the request, using
        // the local time zone and millisecond precision.
        m.addHeaderInternal("sendDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date()));
        // Add client version
        m.addHeaderInternal("esbClientVersion", EsbClientVersion.getVersion());
        // Add provider version
        m.addHeaderInternal("esbProviderVersion", EsbProviderVersion.getVersion());
        // Validation runs after the stamps and before any message header is copied, so a failure
        // leaves the request with only the Authorization header.
        m.validate();

        for (String name : message.getHeadersNames()) {
            // addHeader appends, so calling toHttp twice on one HttpPost repeats every header.
            httppost.addHeader(name, message.getHeader(name));
        }
        for (String name : message.getAttachmentsNames()) {
            EsbDataHandler edh = message.getAttachment(name);
            String ref = edh.getRef();
            // Attachments that already have a reference are sent as is; others are first written
            // to the store and the returned reference is sent.
            if (ref == null) {
                ref = esbStore.store(message.getDomain(), message.getContext(), message.getApplication(),
                        message.getAttachmentAsStream(name));
            }
            httppost.addHeader("attachment_" + name, ref);
        }

        // Limits are counted in UTF-8 bytes. More than MAX_LIMIT_SIZE bytes are rejected, and more
        // than WARN_LIMIT_SIZE only logs a warning.
        byte[] text = message.getBodyAsByteArray("utf-8");
        long textLength = text.length;
        if (textLength > TechnicalConstants.MAX_LIMIT_SIZE) {
            log.error("Attention ! la taille du body dépasse la limite autorisé de 20480 kbytes");
            throw new Exception("Message too large");
        } else if (textLength > TechnicalConstants.WARN_LIMIT_SIZE) {
            log.warn("Attention ! le message dépasse la limite de 300kbytes. Veuillez envisager la possibilité de passer le message en attachement");
        }

        // The entity is built from getBodyAsString, while the size checks above measured the UTF-8
        // bytes.
        StringEntity reqEntity = new StringEntity(message.getBodyAsString(), ContentType.create("text/xml", "UTF-8"));
        httppost.setEntity(reqEntity);
    }

    public static final EsbMessage fromHttp(HttpResponse httpResponse) throws Exception {
        EsbMessageImpl response = (EsbMessageImpl) EsbMessageFactory.createMessage();
        Header[] headers = httpResponse.getAllHeaders();
        for (Header header : headers) {
            final String name = header.getName();
            // A header attachment_doc comes back as attachment doc whose reference is read as a
            // URL, unlike the store-backed handler on the JMS side.
            if (name.startsWith("attachment_")) {
                String refName = name.substring("attachment_".length());
                String ref = header.getValue();
                EsbDataHandler edh = new EsbUrlDataHandler(ref);
                response.addAttachment(refName, edh);
            } else if (isNotBlackListed(name)) {
                response.addHeaderInternal(name, header.getValue());
            }
        }

        String responseText = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        // An empty or missing body leaves the message body unset rather than set to an empty
        // string.
        if (responseText != null && responseText.length() != 0) {
            response.setBody(responseText);
        }
        // receiveDate is stamped after the headers are copied, with local time and millisecond
        // precision.
        response.addHeaderInternal("receiveDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date()));
        return response;
    }

    private static boolean isNotBlackListed(String name) {
        return !TechnicalConstants.blackListProperties.contains(name);
    }
}
