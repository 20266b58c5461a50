/*
 * Converts ESB messages to and from JMS TextMessages. toJms copies every header to a string
 * property and writes one attachment_ property per attachment holding a store reference, storing
 * attachments that lack one. It then records bodySize and sets the text. fromJms reverses this,
 * wrapping each attachment reference in a store-backed handler, skipping blacklisted properties
 * and stamping receiveDate. AbstractMessageListener calls fromJms for each incoming message.
 */
package ch.vd.technical.esb.marshaler;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageFactory;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.store.EsbStore;
import ch.vd.technical.esb.util.TechnicalConstants;
import ch.vd.technical.esb.util.handler.EsbDataHandler;
import ch.vd.technical.esb.util.handler.EsbStoreDataHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Permet le passage des messages EsbMessage dans un format interpretable et compatible avec l'api Jms
 * (jms), tout en sauvant les attachements dans un entrepot de données  
 *  
 *
 */
public class JmsMarshaler {

    private static final Logger log = LoggerFactory.getLogger(JmsMarshaler.class);

    private JmsMarshaler() {
    }
    

    /**
     * Unlike toHttp, this adds no sendDate or version headers and does not call validate.
     */
    public static TextMessage toJms(EsbMessage message, Session session, EsbStore esbStore)  throws Exception {
        final TextMessage textMessage = session.createTextMessage();
        
        for ( String name : message.getHeadersNames() ) {
            textMessage.setStringProperty(name, message.getHeader(name));
        }
        
        for ( String name : message.getAttachmentsNames() ) {
            EsbDataHandler edh = message.getAttachment(name);
            String ref = edh.getRef();
            // Only attachments without a reference are written to the store; the reference is what
            // travels, never the content.
            if (ref==null) {
                ref = esbStore.store(message.getDomain(), message.getContext(), message.getApplication(),  
                        message.getAttachmentAsStream(name));
             }
            // An attachment named doc becomes property attachment_doc; fromJms strips the prefix
            // back off.
            textMessage.setStringProperty("attachment_"+name, ref);
        }
        
        String text = message.getBodyAsString();
        // The size here is counted in characters, not bytes. bodySize is set before the check, so
        // a rejected message still gets the property. Above MAX_LIMIT_SIZE the message is rejected;
        // above WARN_LIMIT_SIZE it only warns, and the text is still sent.
        long textLength = text.length();
        textMessage.setStringProperty("bodySize", Long.toString(textLength));
        if (textLength > TechnicalConstants.MAX_LIMIT_SIZE) {
            log.error("Attention ! la taille du body dépasse la limite autorisé de 20480 kbytes");
            throw new Exception("Message too large");
        } else if (textLength > TechnicalConstants.WARN_LIMIT_SIZE) {
            log
                    .warn("Attention ! le message dépasse la limite de 300kbytes. Veuillez envisager la possibilité de passer le message en attachement");
            textMessage.setText(text);
        } else {
            textMessage.setText(text);
        }

        return textMessage;
    }
    
    public static EsbMessage fromJms(TextMessage textMessage, EsbStore esbStore) throws Exception {

        EsbMessageImpl message = (EsbMessageImpl) EsbMessageFactory.createMessage();
        Enumeration<String> names = textMessage.getPropertyNames();
        while ( names.hasMoreElements() ) {
            String name = names.nextElement();
            // Properties are read in whatever order the provider enumerates them.
            if (name.startsWith("attachment_")) {
                String refName = name.substring("attachment_".length());
                String ref = textMessage.getStringProperty(name);
                // Attachments are rebuilt from their reference and the given store, not from
                // message content.
                EsbDataHandler edh = new EsbStoreDataHandler(ref, esbStore);
                message.addAttachment(refName, edh);
            } else if (isNotBlackListed(name)){
                // Any other property that is not blacklisted becomes a header, so bodySize set by
                // toJms also comes through here unless it is blacklisted.
                message.addHeaderInternal(name, textMessage.getStringProperty(name));
            }
        }
        
        String text = textMessage.getText();
        // Null or empty text leaves the body unset.
        if (text != null && text.length() != 0) {
            message.setBody(text);
        }

        // AbstractMessageListener stamps receiveDate again after filtering, at the moment of
        // dispatch.
        message.addHeaderInternal("receiveDate", getCurrentDateAsString());

        return message;
    }

    private static boolean isNotBlackListed(String name) {
        return !TechnicalConstants.blackListProperties.contains(name);
    }

    /**
     * A new SimpleDateFormat per call, since that class is not safe to share between threads.
     */
    private static String getCurrentDateAsString() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date());
    }

}
